/*
 * Holds the current license state: the parsed license data, an enabled flag, the expiry seen at
 * the last check, the licensing method and persisted field values. The first field value is a
 * version string and the second is the last-seen time in milliseconds. Status questions go to a
 * LicenseStatusChecker built over this manager, and clock checks go through the LicenseNotifier.
 * refreshLicense updates the expiry flag and looks for a backward clock jump, while registerKey
 * and startTrialLicense replace the license data, persist it and switch the licensing method. Many
 * methods synchronize on the manager, and the StateCopier serves as a second lock for saving and
 * method changes.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Product;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.Versions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

public final class LicenseManager {

    private LicenseNotifier licenseInfo;

    final LicenseNotifier getLicenseInfo() {
        return licenseInfo;
    }

    private boolean enabled = true;

    private boolean expired = false;

    private List<String> fieldValues;

    /**
     * Each call overwrites index 1 with the notifier's last-seen time in milliseconds, then
     * returns a copy so callers cannot alter the stored list.
     */
    List<String> getFieldValues() {
        //make sure date is up to date
        fieldValues.set(1, "" + licenseInfo.getLastSeenDate().getTime());
        return new ArrayList<String>(fieldValues);
    }

    private LicenseData licenseData = null;
    private final Date createdDate;

    private boolean legacyVersion;

    boolean isLegacy() {
        return legacyVersion;
    }

    /**
     * The default state has a default TrialLicense, a fresh notifier and version "1.0", and the
     * manager counts as legacy.
     */
    LicenseManager() {
        createdDate = new Date();
        licenseData = new TrialLicense();
        licenseInfo = new LicenseNotifier();
        fieldValues = Arrays.asList("1.0", "" + licenseInfo.getLastSeenDate());
        legacyVersion = true;
    }

    LicenseManager(boolean enabled, LicenseNotifier licenseInfo, LicenseData data) {
        this(enabled, licenseInfo, data, Arrays.asList(Product.currentVersion()));
    }

    /**
     * Copies the values into a LinkedList so the append below works even when the caller passes a
     * fixed-size Arrays.asList. For example, the three-argument constructor passes only the
     * current version, so the else branch appends the last-seen time and the list then has two
     * entries.
     */
    LicenseManager(boolean enabled, LicenseNotifier licenseInfo, LicenseData data, List<String> fieldValues) {
        createdDate = new Date();
        this.enabled = enabled;
        this.licenseInfo = licenseInfo;
        this.licenseData = data;
        // Expiry here is tested against the notifier's clock date rather than now().
        expired = licenseData.isExpiredAt(licenseInfo.getClockDate());
        this.fieldValues = new LinkedList<String>(fieldValues);

        String version = fieldValues.get(0);
        // A saved version of "_" is read as 2.0.10 before the legacy comparison.
        if(version.equals("_")) {
            version = "2.0.10";
        }

        legacyVersion = isLegacyVersion(version);

        if(fieldValues.size() > 1) {
            licenseInfo.setLastSeenDate(new Date(Long.parseLong(fieldValues.get(1))));
        } else {
            this.fieldValues.add("" + licenseInfo.getLastSeenDate().getTime());
        }
    }

    static boolean isLegacyVersion(String version) {
        // Legacy means the saved version sorts below the product's upgrade version.
        return Versions.compare(version, Product.upgradeVersion()) < 0;
    }

    void startTrialLicense() {
        // The state changes and the save happen under the manager lock. The preferred method, the
        // method switch and the listener notification follow outside it.
        synchronized (this) {
            licenseData = new TrialLicense(now(), LicenseTypeIssuedByGeneious.TRIAL_7_DAYS);
            expired = false;
            licenseInfo.reset();
            // Marking the manager non-legacy and stamping the current version keeps the trial's
            // saved data from being read back as legacy.
            legacyVersion = false;
            fieldValues.set(0, Product.currentVersion());
            saveLicense();
        }
        LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
        setLicensingMethod(LicensingMethod.Geneious);
        GeneiousLicenseImplementation.fireLicenseChanged();
    }

    public void setLicensingMethod(LicensingMethod licensingMethod) {
        // Returning early on no change means GeneiousLicenseImplementation fires a license event
        // only for a real change.
        if (this.licensingMethod == licensingMethod) {
            return;
        }
        this.licensingMethod = licensingMethod;
         GeneiousLicenseImplementation.setLicensingMethod(licensingMethod);
    }

    public LicensingMethod getLicensingMethod() {
        return licensingMethod;
    }

    public Date getCreatedDate() {
        return new Date(createdDate.getTime());
    }

    static LicenseManager createDefault() {
        return new LicenseManager();
    }

    synchronized boolean isPurchased() {
        return licenseData.isPurchased();
    }

    public LicenseData getLicenseData() {
        return licenseData;
    }

    boolean isEnabled() {
        return enabled;
    }

    synchronized boolean isFullyActive() {
        // Requires a purchased license that is not expired at now() and an untampered clock.
        return isPurchased() && !isExpired() && isClockUntampered();
    }

    synchronized boolean isActiveStatus() {
        return getStatus().activeLicense();
    }

    synchronized public final LicenseStatus getStatus() {
        return licenseStatusChecker.getStatus(true);
    }

    //returns whether a change has occurred
    synchronized boolean setEnabled(boolean enabled) {
        boolean changed = this.enabled != enabled;
        this.enabled = enabled;
        return changed;
    }

    synchronized boolean isActive() {
        return licenseStatusChecker.getCurrentStatus().equals(LicenseStatus.Active);
    }

    synchronized String getFrameTitle() {
        return LicenseSetup.frameTitle(licenseData, expired, isClockUntampered(), doesntProvideProPurelyBecauseOfTheBuildDate());
    }

    synchronized String getLicenseDescription() {
        return LicenseSetup.description(licenseData, expired, isClockUntampered(), doesntProvideProPurelyBecauseOfTheBuildDate());
    }

    @Override
    public String toString() {
        return getLicenseDescription();
    }

    /**
     * Checks now() directly, whereas hasExpiredBefore returns the value stored by the last
     * updateExpiry.
     */
    synchronized boolean isExpired() {
        return licenseData.isExpiredAt(now());
    }

    boolean hasExpiredBefore() {
        return expired;
    }

    //returns whether a change has occurred
    private boolean updateExpiry() {
        synchronized (this) {
            // Example: a license that was valid at the last check but is expired now flips expired
            // to true, returns true, and makes refreshLicense report a change.
            boolean initialExpiry = expired;
            expired = isExpired();
            return expired != initialExpiry;
        }
    }

    Date getUpgradeEligibilityExpiryDate() {
        Date date = licenseData.getUpgradeEligiblityExpiryDate();
        // Copies the date so callers cannot change the license's own value, and leaves null as
        // null.
        return date == null ? null : new Date(date.getTime());
    }

    /**
     *
     * @return true if anything has changed
     */
    boolean checkLicense() {
        return refreshLicense();
    }

    public synchronized boolean wouldLoseProAt(Date date) {
        return licenseStatusChecker.wouldLoseProAt(date);
    }

    public synchronized LicenseStatus getProStatus() {
        return licenseStatusChecker.getCurrentStatus();
    }

    public synchronized boolean doesntProvideProPurelyBecauseOfTheBuildDate() {
        return licenseStatusChecker.doesntProvideProPurely();
    }

    private LicenseStatusChecker licenseStatusChecker = new LicenseStatusChecker(this);

    interface DateSource {
        Date getDate();
    }

    /**
     * Copies another manager's data, enabled flag, notifier, field list, expiry flag, method and
     * legacy flag into this one, optionally saving first, then notifies listeners. The status
     * checker and tamper detector are not copied, and the field list is shared by reference rather
     * than duplicated.
     */
    public class StateCopier {
        StateCopier() {
        }

        void copyFrom(LicenseManager from, boolean saveFromBefore) {
            if(saveFromBefore) {
                saveLicense();
            }

            LicenseManager.this.licenseData = from.licenseData;
            LicenseManager.this.enabled = from.enabled;
            LicenseManager.this.licenseInfo = from.licenseInfo;
            LicenseManager.this.fieldValues = from.fieldValues;
            LicenseManager.this.expired = from.expired;
            LicenseManager.this.licensingMethod = from.licensingMethod;
            LicenseManager.this.legacyVersion = from.legacyVersion;
            LicenseListeners.fireChanged();
        }
    };

    private final StateCopier changeNotifier = new StateCopier();

    public StateCopier getChangeNotifier() {
        return changeNotifier;
    }

    private final LicenseExpiryNotifier tamperDetector = new LicenseExpiryNotifier();

    /**
     * @return True if anything has changed.
     */
    boolean refreshLicense() {

        boolean wasActive;
        synchronized (this) {
            // The Active state is read before expiry is updated, so the tamper detector can
            // compare the state before and after.
            wasActive = licenseStatusChecker.getCurrentStatus().equals(LicenseStatus.Active);
        }
        boolean expiryChanged = updateExpiry();

        // Clock checks are skipped for ActiveFlexNetLicenseInformation data, and only a
        // WentBackwards result counts as a change. The callbacks let the notifier read the current
        // Pro state and the license type's tamper limit.
        final boolean wentBackInTime =
                !(licenseData instanceof ActiveFlexNetLicenseInformation) &&
                licenseInfo.checkDateChange(new LicenseNotifier.ClockCheck() {
                    @Override
                    public boolean isProActive() {
                        return LicenseManager.this.isActive();
                    }

                    @Override
                    public int maxTampers() {
                        return LicenseManager.this.getLicenseData().getLicenseType().getMaxDateTampers();
                    }
                }) == LicenseNotifier.DateChange.WentBackwards;

       // Runs on every refresh, whether or not anything changed.
       tamperDetector.notifyIfNeeded(wasActive, expiryChanged, this);

        return expiryChanged || wentBackInTime;
    }

    synchronized void registerKey(final String key, String licenseeName) throws InvalidLicenseException {
        // Re-entering the current key is rejected with a message that describes the present state,
        // and the key is not parsed again.
        if (key.equals(licenseData.getKey())) {
            throw new InvalidLicenseException("<html>This license has already been registered with " +
                    Product.productName() + ". " + describeRegistrationState(), false);
        }
        applyKey(key, licenseeName);
    }

    void applyKey(final String key, String licenseeName) throws InvalidLicenseException {
        // Parsing comes first, so an invalid key throws before any state changes. Only then are
        // the notifier reset, the data written and the license rechecked.
        licenseData = BaseLicense.parseLicense(key, licenseeName);
        licenseInfo.reset();
        licenseData.getSerializer().write(this);
        checkLicense();
        LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
        setLicensingMethod(LicensingMethod.Geneious);

    }

    private String describeRegistrationState() {
        String message = "";
        // Picks one explanation in priority order: active, expired, past the free-upgrade period,
        // clock tampering, then manually disabled. If none matches, only the closing tag is
        // returned.
        if(getStatus() == LicenseStatus.Active) {
            message = "No further action is required." +
                    "<br><br>Thank you for purchasing " + Geneious.getName() + ".";
        } else {
            if(isExpired()) {
                message = LicenseSetup.expiredMessage(true);
            } else if(doesntProvideProPurelyBecauseOfTheBuildDate()) {
                message = "However, the period of free upgrades has expired so features will be " +
                    License.restrictedName(false) + " in this version." +
                    "\n\nEither downgrade to a previous version or purchase a license for " + Product.licensedProductName() + " " +
                        "online at " + Product.Links.url(Product.Links.siteKey()) + ".";
            } else if(!isClockUntampered()) {
                message = "However, features have been " + License.restrictedName(false) +
                (licenseInfo.isTamperFree() ?
                        "." :
                        " because " + Product.productName() + " has detected that you have been tampering with your system clock.");
            } else if(!isEnabled()) {
                message = "However, you have temporarily " + License.restrictedName(false) + " features.  To turn them back on, uncheck " +
                            "\"Temporarily Restrict Features\" in the Help menu.";
            }
        }
        return message + "</html>";
    }

    public static boolean canAccessSystemPreferences() {
        return PreferenceUtils.canAccess(Preferences.systemRoot());
    }

    public void shutdownLicense() {
        licenseInfo.shutdown();
    }

    boolean isClockUntampered() {
        return licenseInfo.isClockOk();
    }

    public int getMaxConcurrentUsers(){
        return licenseData.getNumberOfPermittedConcurrentUsers();
    }

    void saveLicense() {
        // Only the method check runs under the notifier lock, and the save itself runs outside it.
        // For the three listed methods, this manager writes nothing.
        synchronized(changeNotifier) {
            if(licensingMethod == LicensingMethod.Sassafras ||
                    licensingMethod == LicensingMethod.Flexnet_server ||
                    licensingMethod == LicensingMethod.Flexnet_local) {
                return;
            }
        }
        LicenseManager manager = this;
        licenseData.getSerializer().save(manager);
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, using the multiply-by-31 scheme.
        int result = licenseData.hashCode();
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (licenseInfo.hashCode());
        result = 31 * result + (fieldValues.hashCode());
        result = 31 * result + (expired ? 1 : 0);
        result = 31 * result + (licenseStatusChecker.hashCode());
        result = 31 * result + (tamperDetector.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof LicenseManager) {
            LicenseManager other = (LicenseManager) obj;
            // getFieldValues refreshes index 1 from each manager's notifier before the lists are
            // compared.
            return licenseData.equals(other.licenseData) &&
                   enabled == other.enabled &&
                   licenseInfo.equals(other.licenseInfo) &&
                   getFieldValues().equals(other.getFieldValues()) &&
                   expired == other.expired &&
                   licenseStatusChecker.equals(other.licenseStatusChecker) &&
                   tamperDetector.equals(other.tamperDetector);
        }
        return false;
    }

    /**
     * Every expiry check that uses now() reads the system time through clockSource.
     */
    public static Date now() {
        return clockSource.getDate();
    }

    private static DateSource clockSource = new DateSource(){
        @Override
        public Date getDate(){
            return new Date();
        }
    };

    /**
     * Volatile so that readers outside the manager lock see the latest method. It stays null until
     * a method is first set.
     */
    volatile private LicensingMethod licensingMethod;
}
