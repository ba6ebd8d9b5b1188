package com.nordedex.iseek.license;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class AbstractLicense {

    abstract LicenseType getLicenseType();

    abstract boolean isPurchased();

    public abstract String getLicenseeName();

    /**
     * Gets the number of users this license is allowed to be used by.
     *
     * @return The number of users this license is allowed to be used by
     */
    public int getNumberOfPermittedConcurrentUsers() {
        // Defaults to one seat. getDescription treats Integer.MAX_VALUE as a site license.
        return 1;
    }

    abstract String getKey();

    abstract Date getIssueDate();

    abstract Date getExpiryDate();

    abstract Date getUpgradeEligiblityExpiryDate();

    /**
     * @return true if the license is tied to a computer rather than a user
     */
    public abstract boolean isLicensedToAComputerNotAUser();

    abstract boolean isUsingLicenseServer();

    abstract boolean hasLicensee();

    public abstract boolean hasKey();

    /**
     * @return A list of strings representing fields in the license object that can be saved.
     */
    abstract List<String> getSerializableFields();

    public static class LicenseParseException extends InvalidLicenseException {
        public LicenseParseException() {
            super("<html><b>Invalid license data</b><br><br>" +
                    "Make sure you have entered the Licensee Name and Registration Number exactly as provided.</html>");
        }
    }

    /**
     * Returns true if the date is before this license becomes usable or after its expiry date.
     */
    final synchronized boolean isExpiredAt(final Date date)
    {
        // Usable from seven days before the issue date, inclusive. The expiry instant itself still
        // counts as valid, and a null expiry means no upper bound.
        return date.compareTo(getDateBecomesUsable()) < 0 ||
               getExpiryDate() != null && date.after(getExpiryDate());
    }

    protected Date getDateBecomesUsable() {
        return aWeekBefore(getIssueDate());
    }

    /**
     * Steps back by calendar days in the default time zone, so the result keeps the same
     * wall-clock time across a daylight-saving change.
     */
    static Date aWeekBefore(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, -DAYS_VALID_BEFORE_ISSUE);
        return cal.getTime();
    }

    private static final int DAYS_VALID_BEFORE_ISSUE = 7;

    /**
     * A non-server license for one user on a computer with subtype "X" reads "X single-computer
     * license". Floating licenses under Flexnet server or Sassafras omit the seat count: "X
     * floating license". Without a licensee it is just "X license".
     */
    String getDescription() {
        String seats = getLicenseType().getSubtype();
        if (hasLicensee()) {
            seats += " ";
            final int numberOfPermittedConcurrentUsers = getNumberOfPermittedConcurrentUsers();
            if (isUsingLicenseServer()) {
                if (numberOfPermittedConcurrentUsers == Integer.MAX_VALUE) {
                    seats += "site";
                } else if (GeneiousLicenseImplementation.currentLicensingMethod() != LicensingMethod.Flexnet_server &&
                        GeneiousLicenseImplementation.currentLicensingMethod() != LicensingMethod.Sassafras) {
                    seats += (numberOfPermittedConcurrentUsers == 1 ? "single" : numberOfPermittedConcurrentUsers);
                    seats += "-seat";
                }
                seats += " floating";
            } else if(GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_borrowed) {
                seats += "borrowed";
            } else {
                seats += (numberOfPermittedConcurrentUsers == 1 ? "single" : numberOfPermittedConcurrentUsers);
                seats += isLicensedToAComputerNotAUser() ? "-computer" : "-user";
            }
        }
        return seats + " license";
    }
}
