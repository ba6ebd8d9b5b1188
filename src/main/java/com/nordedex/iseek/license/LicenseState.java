/*
 * Holds the current license together with the flags that decide pro access: a user switch, a
 * recorded expiry flag, a validity flag derived from the stored version, and a LicenseClockGuard
 * store whose enabled state can switch pro off. Status questions go to a ProStatusResolver built
 * over this object, and most accessors synchronize on this instance. refreshLicenseState updates
 * expiry, the system-wide override and the clock check, and reports whether anything changed. The
 * nested updater copies another state's fields into this one, and register and applyLicense
 * install a parsed key through a processor chosen by licensing target.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.utilities.VersionNumberUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

public final class LicenseState {
    /**
     * The updater replaces it as a whole, so getStore can return different objects over time.
     */
    private LicenseClockGuard store;
    private ProStatusResolver statusResolver = new ProStatusResolver(this);

    final LicenseClockGuard getStore() {
        return store;
    }

    private boolean userEnabled = true;
    private boolean expired = false;
    /**
     * Index 0 holds a version string and index 1 the store's latest date. Every constructor leaves
     * at least these two entries.
     */
    private List<String> meta;

    List<String> getMeta() {
        // Rewrites index 1 as milliseconds before returning a copy, so callers cannot change the
        // stored list.
        meta.set(1, ""+store.getLatestDate().getTime());
        return new ArrayList<String>(meta);
    }
    private License2 license = null;
    private final Date creationDate;


    boolean isValid() {
        return valid;
    }

    /**
     * True only when the stored version orders before "5.1"; resetToTrial clears it.
     */
    private boolean valid;
    /**
     * Static, so one system-wide override is shared by every LicenseState, and only
     * updateSystemState sets it.
     */
    private static boolean systemProDisabled = false;

    static boolean isSystemProDisabled() {
        return systemProDisabled;
    }

    LicenseState() {
        creationDate = new Date();
        license = new FreeLicense();
        store = new LicenseClockGuard();
        meta = Arrays.asList("1.0", "" + store.getLatestDate());
        valid = true;
    }

    LicenseState(boolean userEnabled, LicenseClockGuard store, License2 license) {
        this(userEnabled, store, license, Arrays.asList(Program.version()));
    }
    /**
     * Index 0 of meta decides valid, with "_" read as 2.0.10. If index 1 is present it is parsed
     * as milliseconds and becomes the store's latest date, throwing NumberFormatException if it is
     * not a number; otherwise the store's current latest date is appended. expired is computed
     * against the store's last seen date, not against now.
     */
    LicenseState(boolean userEnabled, LicenseClockGuard store, License2 license, List<String> meta) {
        this.creationDate = new Date();
        this.userEnabled = userEnabled;
        this.store = store;
        this.license = license;
        this.expired = license.isExpiredAt(store.getLastSeenDate());
        this.meta = new LinkedList<String>(meta);
        String version = meta.get(0);
        if (version.equals("_")) {
            version = "2.0.10";
        }

        valid = isLegacyVersion(version);
        if (meta.size() > 1) {
            store.setLatestDate(new Date(Long.parseLong(meta.get(1))));
        } else {
            this.meta.add("" + store.getLatestDate().getTime());
        }
    }

    private boolean isLegacyVersion(String version) {
        // A negative compare result marks versions that order before "5.1".
        return VersionNumberUtilities.compare(version, "5.1") < 0;
    }

    /**
     * Installs a seven-day trial starting now, clears expiry, enables the store, marks the state
     * invalid and records the running version. refresh is called only after the lock is released.
     */
    void resetToTrial() {
        synchronized (this) {
            license = new FreeLicense(currentDate(), LicenseTypeIssuedByGeneious.TRIAL_7_DAYS);
            expired = false;
            store.enable();
            valid = false;
            meta.set(0, Program.version());
        }
        LicenseFacade.refresh();
    }

    /**
     * Volatile because the check thread and refreshSource read it without holding this object's
     * lock.
     */
    private volatile LicensingMethod licensingMethod;

    public void setLicensingMethod(LicensingMethod method) {
        // Returns early on an unchanged method, so the facade's tracker and listeners are not
        // refreshed for nothing.
        if(licensingMethod == method) {
            return;
        }
        this.licensingMethod = method;
        LicenseFacade.applyLicensingMethod(method);
    }

    public LicensingMethod getLicensingMethod() {
        return licensingMethod;
    }

    public Date getCreationDate() {
        return new Date(creationDate.getTime());
    }

        static LicenseState createDefault() {
        return new LicenseState();
    }

        synchronized boolean isPurchased() {
        return license.isPurchased();
    }

    public License2 getLicense() {
        return license;
    }
        boolean isUserEnabled() {
        return userEnabled;
    }

        synchronized boolean isActiveLicense() {
        // Requires a purchased license, no expiry as of now and an enabled store; the user switch
        // plays no part.
        return isPurchased() && !isExpired() && isStoreEnabled();
    }

    synchronized boolean allowsPro() {
        return getProStatus().allowsUserToHavePro();
    }

    public final synchronized ProStatus getProStatus() {
        return statusResolver.resolveStatus(true);

    }

    synchronized boolean setUserEnabled(boolean userEnabled) {
        // Returns true only when the stored value actually changes.
        final boolean out = this.userEnabled != userEnabled;
        this.userEnabled = userEnabled;
        return out;
    }

    /**
     * Set while updateExpiry tries a renewal under this object's lock, so that computeProStatus
     * can answer from cachedPro instead of blocking on that lock.
     */
    private volatile boolean checking = false;

    private volatile boolean cachedPro;

    boolean computeProStatus() {
        // During a renewal, returns the last cached answer without locking. Otherwise it resolves
        // under the lock and refreshes the cache, using resolve, which honours the system-wide
        // override.
        if(checking) {
            return cachedPro;
        }
        synchronized (this) {
            final ProStatus proStatus = statusResolver.resolve();
        final boolean pro = proStatus.equals(ProStatus.Pro);
        cachedPro = pro;
        return pro;
        }

    }

    synchronized String getFullDescription() {
        return LicenseDialogs.describeLicenseStatus(license, expired, isStoreEnabled(), isUpgradeRestricted());
    }

    synchronized String getDescription() {
        return LicenseDialogs.describeLicenseEntry(license, expired, isStoreEnabled());
    }

    public String toString() {
        return getDescription();
    }

        synchronized boolean isExpired() {
        // Checks against the clock now, whereas expired keeps the value recorded at the last
        // update.
        return license.isExpiredAt(currentDate());
    }

        boolean wasExpired() {
        return expired;
    }
    /**
     * Records expiry and reports whether it changed. On the first move to expired, a user-licensed
     * LicenseBase license tries a renewal; if renewal and local activation succeed, it returns
     * false without recording expiry. An InvalidLicenseException from activation falls through and
     * the expiry is recorded.
     */
    private boolean updateExpiry() {
        synchronized (this) {
        boolean wasExpired = expired;
        boolean nowExpired = isExpired();

        if (nowExpired && !expired) {
            if (license instanceof LicenseBase) {
                if (!license.isLicensedToAComputerNotAUser()) {
                    checking = true;
                    try {
                        if (Activation.tryRenewLicense()) {
                            LicenseFacade.activateWithType(BaseLicenseSource.Type.LocalOnly);
                            return false;
                        }
                    } catch (InvalidLicenseException e) {
                        // the expiry is recorded below
                    } finally {
                        checking = false;
                    }
                }
            }
        }
        expired = nowExpired;
        return nowExpired != wasExpired;
        }
    }
        Date getUpgradeEligibilityDate() {
        final Date upgradeEligiblityExpiryDate = license.getUpgradeEligiblityExpiryDate();
        // Returns a copy so callers cannot alter the license's date; returns null when the license
        // has no such date.
        return upgradeEligiblityExpiryDate == null ? null : new Date(upgradeEligiblityExpiryDate.getTime());
    }
    private boolean updateSystemState() {

            synchronized (this) {
                final boolean was = systemProDisabled;
                final ProStatus before = statusResolver.resolve();
                // The override is on when ProSystemCheck is active and this is not a clean
                // install.
                systemProDisabled = ProSystemCheck.isActive() && !CommonUtilities.isCleanInstall();
                final ProStatus after = statusResolver.resolve();
                final boolean change = was != systemProDisabled;
                // When the override newly turns on and changes the resolved status, the user
                // switch is forced back on. The return value reports only whether the override
                // flipped.
                final boolean log = !before.equals(after) && systemProDisabled && !was;
                if (log) {
                    userEnabled = true;

                }
                return change;
            }
    }


    boolean checkState() {
        return refreshLicenseState();
    }


    interface DateSource {
        Date now();
    }

    public synchronized boolean allowsProAt(Date date) {
        return statusResolver.allowsProAt(date);
    }

    public synchronized ProStatus getProStatusNow() {
        return statusResolver.resolve();
    }

    public synchronized boolean isUpgradeRestricted() {
        return statusResolver.isUpgradeRestricted();
    }

    public class LicenseStateUpdater {
        LicenseStateUpdater() {
        }

        /**
         * When reactivating, the old source is refreshed first. Then every field is copied from
         * cloneIt; store and meta are copied by reference, so the two states share those objects.
         * Listeners fire at the end.
         */
        void setLicense(LicenseState cloneIt, boolean beingReactivated) {
            if (beingReactivated) {
                refreshSource();
            }

            license = cloneIt.license;
            userEnabled = cloneIt.userEnabled;
            store = cloneIt.store;
            meta = cloneIt.meta;
            expired = cloneIt.expired;
            licensingMethod = cloneIt.licensingMethod;
            valid = cloneIt.valid;
            LicenseListeners.fireChanged();
        }
    }

    /**
     * Also used as a lock object: refreshSource and the facade synchronize on it.
     */
    private final LicenseStateUpdater updater = new LicenseStateUpdater();

    public LicenseStateUpdater getUpdater() {
        return updater;
    }

    private final ChangeTracker changeTracker = new ChangeTracker();

    boolean refreshLicenseState() {

            final boolean was;
            synchronized (this) {
                // The old pro status is read before any update, so the change tracker can compare
                // old and new.
                was = statusResolver.resolve().equals(ProStatus.Pro);
            }
            // All three updates run before the results are combined, so none is skipped. The clock
            // check is skipped only for active FlexNet licenses.
            final boolean l = updateExpiry();
            final boolean sys = updateSystemState();
            final boolean clock = !(license instanceof ActiveFlexNetLicenseInformation) && store.checkClock(this);
            changeTracker.update(was, l, sys, this);
            return l || sys || clock;
    }

        synchronized void register(String key, String entry) throws InvalidLicenseException {
        // Registering the key that is already in use throws, with a message describing the current
        // status.
        if (key.equals(license.getKey())) {
            throw new InvalidLicenseException("<html>This license has already been registered with " +
                    Program.name()+". "+
                    getRegistrationMessage(), false);
        }
        applyLicense(key, entry);
    }

    void applyLicense(String key, String entry) throws InvalidLicenseException {
        // Parse errors throw before any field changes. A license tied to a computer goes to the
        // preferences store when the system root is writable, otherwise to the per-user processor.
        // After storing, the state is re-checked and Geneious becomes both the preferred and the
        // current method.
        final License2 keyedLicense = KeyedLicense.parse(key, entry);
        final boolean useRegistry = keyedLicense.isLicensedToAComputerNotAUser() && isRegistryAvailable();
        license = keyedLicense;
        store.enable();
        final LicenseProcessor processor = selectProcessor(useRegistry);
        processor.storeLicense(this);
        refreshLicenseState();
        LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
        setLicensingMethod(LicensingMethod.Geneious);
    }

    private String getRegistrationMessage() {

        String message = "";
        // The branches are tested in order: pro, expired, upgrade-restricted, store disabled, user
        // disabled. If none matches, only the closing tag is returned.
        if(getProStatus() == ProStatus.Pro) {
            message = "No further action is required.<br><br>Thank you for purchasing "+License.proVersionName()+".";
        }
        else if(isExpired()) {
            message = LicenseDialogs.expiredLicenseMessage(true);


            if(isSystemProDisabled()) {
                message+=("Luckily for you, today is "+Program.name()+" day, which means that you get ")+
                        ("another day's use of your license. After that, you will have to purchase a license.");
                    }
        }
        else if(isUpgradeRestricted()) {
            message += "However, the period of free upgrades has expired so you will not be able to use "+
                    License.proVersionSuffix()+" features in this version.";
            message += "\n\nEither downgrade to a previous "+
                        "version or purchase an upgrade online at "+Program.URLs.asLink(Program.URLs.store())+".";
            
        }
        else if (!isStoreEnabled()) {
            message = "However, "+License.proVersionSuffix()+" features have been disabled"+
                        (store.isTemporarilyDisabled()?".":" because "+Program.name()+
                                " has detected that you have been tampering with your system clock.");
        }
        else if (!isUserEnabled()) {
            message = "However, you have temporarily disabled "+License.proVersionSuffix()+
                        " features.  To turn them back on, uncheck \"Temporarily Disable "+
                        License.proVersionSuffix()+" Features\" in the "+License.proVersionSuffix()+"menu";
            
        }
        return message+"</html>";

            }

    public static boolean isRegistryAvailable() {
        return PreferencesUtils.isWritable(Preferences.systemRoot());
    }

    public void persist() {
        // Disables the store temporarily; getRegistrationMessage reports such a disable without
        // the clock-tampering wording.
        store.disableTemporarily();
    }

        boolean isStoreEnabled() {
        return store.isEnabled();
    }

    public int getConcurrentUsers() {
        return license.getNumberOfPermittedConcurrentUsers();
    }

    void refreshSource() {
        synchronized (updater) {
            // Sassafras and both FlexNet methods are skipped, so only other methods reload from a
            // processor. The method is read under the updater lock, but the reload runs outside
            // it.
            if (licensingMethod == LicensingMethod.Sassafras || licensingMethod == LicensingMethod.Flexnet_server || licensingMethod == LicensingMethod.Flexnet_local) {
                return;
            }
        }

        selectProcessor(license.isLicensedToAComputerNotAUser() && isRegistryAvailable()).refresh(this);
    }

    private static LicenseProcessor selectProcessor(boolean isRegistryCompatible) {
        return isRegistryCompatible? PreferencesLicenseStore.getInstance() : UserLicenseProcessor.getInstance();
    }
    /**
     * The single time source behind currentDate and therefore behind every expiry check.
     */
    private static DateSource clock = new DateSource() {
        public Date now() {
            return new Date();
        }
    };

    public static Date currentDate() {
        return clock.now();
    }

    public int hashCode()
    {
        // Combines the same seven fields that equals compares, with the multiplier 31, so equal
        // states get equal hashes.
        int hashValue = license.hashCode();
        int hashValue1 = userEnabled?1:0;
        int hashValue2 = hashValue1 + 31*hashValue;
        int hashValue3 = store.hashCode()+31*hashValue2;
        int hashValue4 = meta.hashCode() + 31*hashValue3;
        int hashValue5 = expired?1:0;
        int hashValue6 = hashValue5 + 31*hashValue4;
        int hashValue7 = statusResolver.hashCode() + 31*hashValue6;
        return changeTracker.hashCode()+31*hashValue7;
    }

    public boolean equals(Object o) {
        if (!(o instanceof LicenseState)) {
            return false;
        }
        final LicenseState other = (LicenseState)o;
        return license.equals(other.license) && userEnabled == other.userEnabled &&
            store.equals(other.store) && meta.equals(other.meta) && expired == other.expired &&
                statusResolver.equals(other.statusResolver) && changeTracker.equals(other.changeTracker);
    }
}
