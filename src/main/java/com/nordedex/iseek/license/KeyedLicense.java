/*
 * Represents a license unlocked by a registration key together with a licensee name. parse chooses
 * the concrete subclass from the form of the key. Equality, hashing and the serialized fields all
 * use only the key and the licensee. When there is no expiry date, upgrade eligibility falls back
 * to one year after the issue date.
 */
package com.nordedex.iseek.license;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A license that has a name and a registration code that together enable this license.
 * <p/>
 * A user might own multiple named licenses and choose which one to enable at runtime.
 */
public abstract class KeyedLicense extends License2 {

    /**
     * Keys starting with "G" are checked before the legacy test, so a key that matches both
     * becomes a GeneiousKeyLicense. Any other key throws LicenseParseException.
     */
    static License2 parse(String registration, String name) throws InvalidLicenseException {
        final KeyedLicense result;
        if(registration.startsWith("G")) {
            result = GeneiousKeyLicense.fromKey(registration, name);
        }
        //Legacy license
        else if(LegacyLicense.isLegacyKey(registration)) {
            result = LegacyLicense.fromKey(registration, name);
        } else {
            throw new LicenseParseException();
        }
        return result;
    }

    private final String key;
    private final String licensee;
    private final Date issueDate;
    private final LicenseTypeImpl type;

    KeyedLicense(String key, String licensee, LicenseTypeImpl type, Date issueDate) {
        this.key = key;
        this.licensee = licensee;
        this.type = type;
        this.issueDate = issueDate;
    }


    @Override
    public String getLicenseeName() {
        return licensee;
    }

    @Override
    String getKey() {
        return key;
    }

    @Override
    LicenseDetails getLicenseType() {
        return type;
    }

    @Override
    Date getIssueDate() {
        // Returns a fresh Date, so changing the result leaves the stored issue date untouched.
        return new Date(issueDate.getTime());
    }

    @Override
    Date getUpgradeEligiblityExpiryDate() {
        Date result = getExpiryDate();
        // With no expiry date, eligibility ends one calendar year after issue. For example, an
        // issue date on day 15 of a month gives day 15 of the same month in the following year.
        if (result == null) {
            Calendar cal = new GregorianCalendar();
            Date startDate = getIssueDate();
            cal.setTime(startDate);
            cal.add(Calendar.YEAR, 1);
            result = cal.getTime();
        }
        return result;
    }


    @Override
    List<String> getSerializableFields() {
        // The raw cast lets the Arrays list fit the declared List<String>. The order is key first,
        // then licensee.
        return (List)Arrays.asList(this.key, this.licensee);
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
        // Uses the same two fields as equals, so equal licenses hash alike. A null key or licensee
        // would throw here.
        return key.hashCode() * 31 + licensee.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof KeyedLicense)) {
            return false;
        }
        KeyedLicense other = (KeyedLicense)obj;
        return other.key.equals(this.key) && other.licensee.equals(this.licensee);
    }
}
