package com.nordedex.iseek.license;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A license.
 * <p/>
 * Consumers should query instances using {@link #getLicenseType()} and receive an appropriate {@link LicenseDetails}
 * instance.
 * </p>
 */
public abstract class License2 {
    /**
     * The number of days before the issue date that the license is still valid
     */
    private static final int DAYS_VALID_BEFORE_ISSUE = 7;

    abstract List<String> getSerializableFields();

    /**
     * Returns the number of copies that this license will allow at one time
     *
     * @return if license is licensed to a user, returns the number of concurrent users that can have this license installed on their computers at any one time.
     * If the license is licensed to a computer, returns the number of concurrent copies of Geneious that are allowed to be running on a computer.
     */
    public int getNumberOfPermittedConcurrentUsers() {
        // Subclasses override this for more than one concurrent user.
        return 1;
    }

    /**
     * @return the date the license expires or null if in perpetuity
     */
    abstract Date getExpiryDate();

    abstract Date getIssueDate();

    abstract LicenseDetails getLicenseType();


    abstract String getKey();

    abstract Date getUpgradeEligiblityExpiryDate();

    public abstract String getLicenseeName();

    /**
     * @return true if the license was purchased. That is, if it has/should have a key and is not a trial
     */
    abstract boolean isPurchased();

    public abstract boolean isLicensedToAComputerNotAUser();

    /**
     * @return true if the license has a key
     */
    public abstract boolean hasKey();

    /**
     * @return true if the license can be described by "for &lt;licensee&gt;".
     */
    abstract boolean hasLicensee();

    /**
     * @return true for a floating license, false otherwise.
     */
    abstract boolean isUsingLicenseServer();

    public static class LicenseParseException extends InvalidLicenseException {
        public LicenseParseException() {
            super("<html><b>Invalid license data</b>" +
                    "<br><br>Make sure you have entered the Licensee Name and Registration Number exactly as provided." +
                    "</html>");
        }
    }

    /**
     * A key is expired if the date is before the DateBecomesUsable date or after the expiry date.
     *
     * @param time the new date to test
     *
     * @return true if the license is expired at the date
     */
    final synchronized boolean isExpiredAt(Date time) {
        // A license is usable from a week before its issue date. Issued on the 10th, it is usable
        // from the 3rd; a null expiry date never expires.
        return time.compareTo(getDateBecomesUsable()) < 0 ||
                getExpiryDate() != null && time.after(getExpiryDate());
    }

    protected Date getDateBecomesUsable() {
        return aWeekBefore(getIssueDate());
    }

    static Date aWeekBefore(Date issueDate) {
        // Uses the default time zone. Calendar.add carries over month and year boundaries.
        final Calendar calendar = new GregorianCalendar();
        calendar.setTime(issueDate);
        calendar.add(Calendar.DATE, -DAYS_VALID_BEFORE_ISSUE);
        return calendar.getTime();
    }

    String getDescription() {
        // Examples: "Commercial single-user license", "Commercial 5-seat floating license",
        // "Commercial site floating license", and "Commercial license" when there is no licensee.
        String result = getLicenseType().getSubtype();
        if(hasLicensee()) {
            result += " ";
            int numConcurrentUsers = getNumberOfPermittedConcurrentUsers();
            if (isUsingLicenseServer()) {
                // Integer.MAX_VALUE users is described as a site license.
                if (numConcurrentUsers == Integer.MAX_VALUE) {
                    result += "site";
                } else if (LicenseFacade.getLicensingMethod() != LicensingMethod.Flexnet_server &&
                        LicenseFacade.getLicensingMethod() != LicensingMethod.Sassafras) {
                    result += (numConcurrentUsers == 1) ? "single" : numConcurrentUsers;
                    result += "-seat";
                }
                result += " floating";
            } else {
                if (LicenseFacade.getLicensingMethod() == LicensingMethod.Flexnet_borrowed) {
                    result += "borrowed";
                } else {
                    result += (numConcurrentUsers == 1) ? "single" : numConcurrentUsers;
                    result += isLicensedToAComputerNotAUser() ? "-computer" : "-user";
                }
            }
        }
        result += " license";

        return result;
    }
}
