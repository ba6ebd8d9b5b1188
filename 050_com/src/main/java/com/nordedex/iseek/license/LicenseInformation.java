package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.annotation.Nullable;

/**
 * This class is for encapsulating license information that can be used by arbitrary plugins/modules to check crudely
 * what type of license the user has and whether it is still valid.
 *
 */
public abstract class LicenseInformation {
    /**
     * How many days before the issue date before the license becomes valid
     */
    private static final int DAYS_VALID_BEFORE_ISSUE = 7;
    
    public static enum Modality {
        floating, personal, group;
    }

    abstract List<String> getSerializableFields();

    public abstract int getNumberOfPermittedConcurrentUsers();

    public abstract Date getExpiryDate();

    abstract Date getIssueDate();

    /**
     * @return the issue date of this license
     */
    public Date getStartDate() {
        return getIssueDate();
    }

    /**
     * Gets the {@link LicenseType} of the current license. Use getDescription to get the text that can be sensibly
     * shown to a user for describing the type of their license.
     */
    public abstract LicenseType getLicenseType();

    public abstract String getKey();

    public abstract String getLicenseeName();

    abstract boolean isPurchased();

    public abstract boolean isLicensedToAComputerNotAUser();

    public abstract boolean hasKey();

    abstract boolean hasLicensee();

    abstract boolean isUsingLicenseServer();

    /**
     * The "Ultra Version" refers to the first two digits of the current geneious version as an integer.
     * i.e. Geneious Pro r11.0.0 is ultra version 11.
     * A license with {@link #getUltraVersion()} is a license that can be used for Geneious r6 through {@link #getUltraVersion()}.
     * i.e. a Geneious Pro license with an ultra version of 11 can be used to activate Geneious 6.x.x through 11.x.x.
     * @return the Ultra Version
     */
    public abstract int getUltraVersion();

    /**
     * Return the supplied version, or if it is a post-R11 version (12+) mapped to the "virtual ultra version" used
     * internally.
     *
     * @param ultraVersion the ultra version to adjust
     * @return 2019+ for post-r11, else input value
     */
    protected static int adjustUltraVersionForPostR11(int ultraVersion) {
        // Values 12 to 2007 are shifted by 2007, so 12 becomes 2019 and 13 becomes 2020. Values
        // above 2007 are treated as already mapped and returned unchanged, so mapping a value
        // twice leaves it as it is. Values below 12 also pass through unchanged.
        if(ultraVersion >= 12 && ultraVersion <= 2007) {
            return ultraVersion + 2007;
        } else {
            return ultraVersion;
        }
    }

    /**
     * Similar to getLicenseExpiredMessage, but for a license whose ultra version is older than the current one.
     * An ultra version of -1 means the license is not restricted by version.
     * @param however whether the message should begin with "However, this" instead of "This"
     * @return a message to state this license won't work due to the ultra version being mismatched or null if it isn't.
     *
     */
    public final String getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(boolean however) {
        int ultraVersion = getUltraVersion();
        // -1 means the license is not tied to a version. Otherwise only a version older than the
        // current ultra version gives a message; an equal or newer version gives null.
        if(ultraVersion != -1 && ultraVersion < ProductInfo.getCurrentUltraVersion()) {
            String prefix = however ? "However, this" : "This";
            // From version 6 on, the message names the licensed version. Below that it names only
            // the current product version.
            if (ultraVersion >= 6) {
                return prefix+" license is for "+ Geneious.getName()+" "+ultraVersion+"  and earlier";
            } else {
                return prefix+" license does not support "+ProductInfo.getProductVersionName();
            }
        }
        return null;
    }

    public abstract Date getUpgradeEligibilityExpiryIfOldPerpetual();

    public static class LicenseParseException extends InvalidLicenseException {
        public LicenseParseException() {
            super("<html><b>Invalid license data</b><br><br>Make sure you have entered the license key exactly as " +
                    "provided.</html>");
        }
    }

    /**
     * @param when  date used to check if license is expired
     * @return true if the supplied date is past the expiry datetime, or prior to the license becoming usable (currently
     * from a week before the start date)
     */
    public final synchronized boolean isExpiredAt(Date when) {
        // Expired means outside the usable window on either side: before the usable date (seven
        // days before the start date), or after the expiry date. A null expiry date means there is
        // no upper bound. A time exactly at either edge counts as not expired. when must not be
        // null.
        return when.compareTo(getDateBecomesUsable()) < 0  ||
                (getExpiryDate() != null && when.after(getExpiryDate()));
    }

    public boolean shouldDisplayExpiringSoonWarning() {
        return true;
    }

    /**
     * @return the date a week before the start date
     */
    protected Date getDateBecomesUsable() {
        // A start date of 10 March makes the license usable from 3 March. Overriding getStartDate
        // or getIssueDate moves this window.
        return aWeekBefore(getStartDate());
    }

    /**
     * @param date the {@link Date} to get the date a week earlier than
     * @return the date a week before the supplied date
     */
    static Date aWeekBefore(Date date) {
        // Uses the default time zone. Subtracting from DAY_OF_MONTH rolls across month boundaries,
        // so 3 March minus 7 days gives 24 February in a non-leap year.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -DAYS_VALID_BEFORE_ISSUE);
        return calendar.getTime();
    }


    /**
     * @return A description of the license type and, for versioned licenses, the ultra version.
     */
    public final String getDescription() {
        // The ultra version is appended only when it is 6 or more, so an unversioned license (-1)
        // gets no version suffix.
        String description = getLicenseType().getSubtype() + _getDescription();
        int ultraVersion = getUltraVersion();
        if(ultraVersion >= 6) {
            description += " " + ultraVersion + " license";
        }
        return description;

    }


    protected abstract String _getDescription();

    abstract Modality getLicenseModality();

    public String getExpiryDateForLicenseDescription(boolean isExpired) {

        // The LKS token branch takes precedence and ignores isExpired. A subclass that returns a
        // token must also return a non-null token expiry date.
        if (getLksToken() != null) {
            if (getLksTokenExpiryDate().isBefore(OffsetDateTime.now())) {
                return " - expired";
            }

            String expiryDate = _getExpiryDateForDescription();
            return (isPurchased() ? " subscription" : "") + " - expires " + expiryDate;
        } else if (getExpiryDate() != null) {
            if (isExpired) {
                // A license flagged as expired whose usable date is still ahead is shown as not
                // yet usable, rather than as expired.
                if (getDateBecomesUsable().after(new Date())) {
                    return " - usable from " + formatDate(getDateBecomesUsable());
                }
                return " - expired";
            } else {
                String expiryDate = _getExpiryDateForDescription();
                return (isPurchased() ? " subscription" : "") + " - expires " + expiryDate;
            }
        } else if (getUltraVersion() != -1) {
            String licenseUnavailablePurelyBecauseOfTheUltraVersionMessage = getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
            if (licenseUnavailablePurelyBecauseOfTheUltraVersionMessage != null) {
                return "<br><b>" + licenseUnavailablePurelyBecauseOfTheUltraVersionMessage+".</b>";
            }
        }
        return "";
    }

    protected String _getExpiryDateForDescription() {
        return formatDate(getExpiryDate());
    }

    protected static String formatDate(Date date) {
        // A new formatter is built on each call, so no instance is shared between threads. Month
        // names follow the default locale.
        return new SimpleDateFormat("dd MMMM yyyy").format(date);
    }

    public String getActivationId() {
        return null;
    }

    /**
     * @return the "Licensing Key Service" data
     */
    public String getLksToken() {
        return null;
    }
    
    public OffsetDateTime getLksTokenExpiryDate() {
        return null;
    }    
    
    @Nullable
    public String getIsulActivationToken() {
        return null;
    }

    @Nullable
    public String getIsulSessionToken() {
        return null;
    }

    public final LicenseSerializer getSerializerForWriting() {
        return isLicensedToAComputerNotAUser() ? ComputerLicenseSerializers.create(true) : UserLicenseSerializers
                .create();
    }

    public String  getLicenseExpiredMessage(boolean however) {
        // Returns an HTML fragment. however only changes the opening words.
        return            (however ? "<p>However, your " : "<p>Your ")+" license has expired."+
                        "</p><p>If you want to keep using "+ ProductInfo.getProductName()+
                        ", you can do so by purchasing a license (or requesting a quote first) at "+
                        ProductInfo.Links.toHtmlLink(ProductInfo.Links.getPurchaseUrl())+".</p>";
    }
}
