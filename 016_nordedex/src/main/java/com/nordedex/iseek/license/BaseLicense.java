/*
 * Holds a license built from an entered key: parseLicense picks a parser by the key's form, and
 * the resulting object keeps the key, licensee name, license kind and issue date. Equality,
 * hashing and serializable fields use only the key and licensee name, so two licenses with the
 * same pair compare equal even when their kind or issue date differ. When a license has no expiry
 * date, its upgrade eligibility runs for one year from its issue date.
 */
package com.nordedex.iseek.license;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

abstract public class BaseLicense extends LicenseData{
    /**
     * Keys starting with "G" go to the modern parser. Any other key goes to the legacy parser only
     * if that parser accepts its format, and everything else fails with LicenseParseException. A
     * null key throws NullPointerException at startsWith.
     */
    static LicenseData parseLicense(final String key, String licenseeName) throws InvalidLicenseException {
        BaseLicense result;
        if(key.startsWith("G")) {
            result = ModernLicenseParser.parse(key, licenseeName);
        } else if(LegacyLicenseParser.isValidFormat(key)) {
            result = LegacyLicenseParser.parse(key, licenseeName);
        } else {
            throw new LicenseParseException();
        }
        return result;
    }

    private final String key;
    private final String licenseeName;
    private final LicenseKind licenseType;
    private final Date issueDate;

    @Override
    public String getLicenseeName() {
        return licenseeName;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public LicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    Date getIssueDate() {
        // Returns a copy, so a caller cannot change the stored issue date through the returned
        // object.
        return new Date(issueDate.getTime());
    }

    @Override
    public Date getUpgradeEligiblityExpiryDate() {
        // Example: with no expiry date and an issue date of 10 March, the result is 10 March of
        // the following year. A license that has an expiry date returns that date unchanged.
        Date expiryDate = getExpiryDate();
        if (expiryDate == null){
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(getIssueDate());
            calendar.add(GregorianCalendar.YEAR, 1);
            expiryDate = calendar.getTime();
        }
        return expiryDate;
    }

    BaseLicense(String key, String licenseeName, LicenseKind type, Date issueDate) {
        this.key = key;
        this.licenseeName = licenseeName;
        this.licenseType = type;
        this.issueDate = issueDate;
    }

    @Override
    List<String> getSerializableFields() {
        return Arrays.asList(key, licenseeName);
    }

    @Override
    public boolean hasKey() {
        return true;
    }

    @Override
    boolean hasLicensee() {
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal licenses hash alike. Both fields must be
        // non-null, or this throws.
        int result = key.hashCode();
        result = 31 * result + (licenseeName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof BaseLicense) {
            BaseLicense other = (BaseLicense) obj;
            return other.key.equals(key) && other.licenseeName.equals(licenseeName);
        }
        return false;
    }
}
