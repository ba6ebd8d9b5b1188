/*
 * Exposes license status and license actions as static calls over one LicenseState, obtained from
 * LicenseResolver when the class loads. The static block sets up the registration flow so that a
 * submitted key is registered and then refreshed, and it creates the single instance, whose
 * constructor starts a PeriodicThread built with CHECK_INTERVAL. Each run of that thread compares
 * the two pro status sources, re-checks the state and updates the log. refresh recomputes the
 * cached key hash and notifies LicenseListeners. Most queries delegate to the state or to
 * LicenseResolver.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.application.LicenseImplementationSetter;
import com.nordedex.iseek.license.registration.LicenseRegistrationFlow;
import com.nordedex.utilities.Utils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

import unnamed.Logger2;

public final class LicenseFacade implements LicenseImplementationSetter.LicenseImplementation {
    /**
     * Declared first among the statics because log, the static block and the check thread all read
     * it.
     */
    private static final LicenseState state = LicenseResolver.getActiveLicense();

    private static final Logger2 log = Logger2.create(state);
    private static LicenseFacade instance;
    /**
     * Records whether getInstance has run, not whether instance exists; instance itself is built
     * in the static block.
     */
    private static boolean constructed;

    public static void assertNotOnDispatchThread() {
        Utils.assertIsNotDispatchThread();
    }

    public static LicensingMethod getLicensingMethod() {
        return state.getLicensingMethod();
    }

    /**
     * Each run first compares pro status, but only after initAfterBeingSet has been called. It
     * then calls checkState and refreshes when that reports a change. Finally it updates the log
     * while holding the state's updater lock, the same lock that setLicensingMethod and
     * LicenseState.refreshSource take.
     */
    private Thread checkThread = new PeriodicThread
                (CHECK_INTERVAL, new Runnable() {
                    public void run() {
                        if(initialized.get()) {
                            notifyProChange();
                        }
                        final LicenseState state = LicenseFacade.state;
                        if(state.checkState()) {
                            refresh();
                        }
                        synchronized (state.getUpdater()) {
                            log.update();
                        }
                    }
                });

    public static final long CHECK_INTERVAL = 30000;

    /**
     * Hash of the current license key, or null when the license has no key. refresh and the
     * getInstance listener recompute it, and getLicenseKey fills it lazily.
     */
    private static String cachedLicenseKey;

    static {
            // Under performance testing, the method tracker is not seeded with the state's
            // licensing method.
            if(!Utils.isPerformanceTesting()) {
                log.getMethodTracker().setLicensingMethod(state.getLicensingMethod());
            }
            // A submitted key goes through state.register, which can throw InvalidLicenseException
            // back to the flow. refresh runs only after a successful register.
            LicenseRegistrationFlow.setSubmitter(new LicenseRegistrationFlow.CredentialSubmitter() {
            public void submit(String key, String entry) throws InvalidLicenseException {
                state.register(key, entry);
                LicenseFacade.refresh();
            }
        });
        // Building the instance here starts the check thread as soon as the class loads.
        instance = new LicenseFacade();
        constructed = false;
        cachedLicenseKey = null;
    }

    public static void refresh() {
        if(state == null) {
            return;
        }
        // The hash is updated before listeners fire, so any listener that calls getLicenseKey sees
        // the new key.
        updateCachedKey();
        LicenseListeners.fireChanged();
        log.update();
    }

    private static void updateCachedKey() {
        cachedLicenseKey = state.getLicense().hasKey() ? LicenseKeyHasher.licenseKeyHash(state.getLicense()) : null;
    }

    public static String getLicenseKey() {
        // The assert requires a licensee. With assertions off, a null cache is recomputed from the
        // current license even if it has no key.
        assert hasLicensee2();
        if(cachedLicenseKey == null) {
            cachedLicenseKey = LicenseKeyHasher.licenseKeyHash(state.getLicense());
        }
        return cachedLicenseKey;
    }

    public static boolean hasLicenseKey() {
        return state.getLicense().hasKey();
    }

    /**
     * True while a purchased, unexpired license is in use.
     */
    public static boolean hasActiveLicense() {
        return state.isActiveLicense();
    }

    /**
     * A trial can be started when the same check as the trial dialog's precondition passes.
     */
    public static boolean canStartTrial() {
        return isProAvailable();
    }

    /**
     * Only a locally activated FlexNet license can be released for use on another computer.
     */
    public static boolean canReleaseLicense() {
        return isFlexnetLocal();
    }

    public static boolean hasLicensee2() {
        return state.getLicense().hasLicensee();
    }

    /**
     * Stays false until initAfterBeingSet is called, and until then the check thread skips
     * notifyProChange.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);

        public void initAfterBeingSet() {
            initialized.set(true);
        }

        /**
         * Makes the tampering warning appear at most once while the class is loaded, while persist
         * still runs on every mismatch.
         */
        private static boolean changeNotified = false;

        public static void notifyProChange() {
            boolean latest, current;
            // Both values are read while holding the state's monitor, so no synchronized state
            // method can run between the two reads.
            synchronized (state) {
                latest = instance.isProVersion();
                current = License.isProVersion();
            }

        if(current != latest) {
            state.persist();
            if(!changeNotified) {
            changeNotified = true;
            // Packs both flags into one number: latest adds 2 and current adds 1. The values
            // differ here, so only 1 or 2 is passed; latest true with current false gives 2.
            LicenseDialogs.showTamperingWarning((latest?2:0)+(current?1:0));
            }
        }
    }

    /**
     * Returns allowsProAt's answer: true only when pro is allowed now and date falls after the
     * license's upgrade eligibility date.
     */
    public static boolean isExpiredAt2(Date date) {
        return state.allowsProAt(date);
    }

    private LicenseFacade() {
        checkThread.start();
    }

    public static String getStatusText() {
        return state.getFullDescription();
    }

    public static String getLicenseInfo() {
        return state.getDescription();
    }

    public static boolean isFlexnetLocal() {
        // All three must hold: the license is a LicenseBase, it is purchased, and Flexnet_local is
        // the preferred licensing method.
        return state.getLicense() instanceof LicenseBase && state.isPurchased() &&
         LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Flexnet_local;
    }

        public static boolean isUserLicensed() {
        // False under Sassafras whatever the license is, and false for licenses tied to a
        // computer.
        return getLicensingMethod() != LicensingMethod.Sassafras && !state.getLicense().isLicensedToAComputerNotAUser();
    }
    public static boolean reactivate() {

            // Reloads the license from its source first. If the log cannot reactivate, the method
            // returns false and persist is skipped.
            state.refreshSource();
            if (!log.tryReactivate()) {
                return false;
            }
            state.persist();

        return true;
    }

    private static final Object lock = new Object();

    /**
     * Always returns the instance built by the static block. Only the first call registers the
     * listener; a later call trips the assertion when assertions are enabled and otherwise just
     * returns.
     */
    public static LicenseFacade getInstance() {
        synchronized(lock) {
            if(constructed) {
                assert false : "Constructing the license implementation more than once!";
            }
            else {
                constructed = true;
                LicenseListeners.addListener(new SimpleListener() {
                    public void objectChanged() {
                        updateCachedKey();
                        // While tests run, refreshSource is skipped, so the listener only updates
                        // the key hash.
                        if (!TestGeneious.isRunningTest()) {
                            state.refreshSource();
                        }
                    }
                });
            }
        }
            return instance;
        }

        public static LicenseFacade getCurrentInstance() {
            assert constructed;
            return instance;
        }

        public static boolean isValidPro() {
                return state.isActiveLicense();
        }

        
    public static ProStatus getProStatus() {
        // Uses resolve, which applies the system-wide override before the normal checks.
        return state.getProStatusNow();
    }

    public static boolean isPro() {
        // Unlike getProStatus, this goes through resolveStatus(true), which ignores the
        // system-wide override.
        return ProStatus.Pro.equals(state.getProStatus());
    }

    public static boolean hasPro()
    {
         // True when the license would allow pro without the upgrade eligibility check but not
         // with it.
         return state.isUpgradeRestricted();
    }


        public static Date getUpgradeEligibilityDate() {
            return state.getUpgradeEligibilityDate();
    }

    public static void setDisabled(boolean disabled) {
        // Passes the argument straight to setUserEnabled and refreshes only when the stored flag
        // actually changed.
        if(state.setUserEnabled(disabled)) {
            refresh();
        }
    }


    public static boolean isProAvailable()
    {
        // Needs both isLicenseExpired and a valid state; valid comes from the stored version check
        // in LicenseState.
        return isLicenseExpired(state) && state.isValid();
    }

    /**
     * An active license is never counted as expired, and an unpurchased Standard license always
     * is. Any other license counts as expired if it is already expired on the expiry date of a new
     * seven-day trial starting now.
     */
    private static boolean isLicenseExpired(LicenseState state)
    {
        if(state.isActiveLicense())
        {
            return false;
        }
        else
        {
            if(state.getLicense().getLicenseType().getLevel() == Level.Standard && ! state.isPurchased())
            {
                return true;
            }
            else
            {
                Date firstRunDate = new FreeLicense(new Date(),LicenseTypeIssuedByGeneious.TRIAL_7_DAYS).getExpiryDate();
                return state.getLicense().isExpiredAt(firstRunDate);
            }
        }
    }

    public static void resetState()
    {
        state.resetToTrial();
    }

    public void addLicenseTypeChangeListener(SimpleListener listener)
    {
        LicenseListeners.addListener(listener);
    }

    public void removeLicenseTypeChangeListener(SimpleListener listener)
    {
        LicenseListeners.removeListener(listener);
    }
    public void addWeakLicenseTypeChangeListener(SimpleListener listener)
    {
        LicenseListeners.addWeakListener(listener);
    }
    public void removeWeakLicenseTypeChangeListener(SimpleListener listener)
    {
        LicenseListeners.removeWeakListener(listener);
    }

        public boolean isProVersion()
        {
            return state.computeProStatus();
        }

        public static void setLicensingMethod(final LicensingMethod method) {
        // Does nothing when the method is unchanged. Switching to Geneious sets the preference;
        // coming from Sassafras it asks LicenseResolver to update its status, otherwise it sets
        // the method on the state under the updater lock. Any other method is only checked by the
        // assertion and is switched to Sassafras on a separate thread.
        if(method != state.getLicensingMethod()) {
            if(method == LicensingMethod.Geneious) {
                LicensingMethod.setPreferredLicensingMethod(method);
                if (state.getLicensingMethod() == LicensingMethod.Sassafras) {
                    LicenseResolver.updateWaitingStatus();
                } else {
                    synchronized (state.getUpdater()) {
                        state.setLicensingMethod(LicensingMethod.Geneious);

                    }
                }
            }
            else {
                assert method == LicensingMethod.Sassafras;
                new Thread("Switch to Sassafras license"){
                    public void run() {
                        LicensingMethod.setPreferredLicensingMethod(method);
                        switchToSassafras(false);
                    }
                }.start();
                
            }
        }
    }

        /**
         * Called back from LicenseState.setLicensingMethod. log is still null while the static
         * fields are being initialized, and in that case nothing is recorded or refreshed.
         */
        static void applyLicensingMethod(LicensingMethod method) {
        if(log != null) {
            log.getMethodTracker().setLicensingMethod(method);
            refresh();
        }
        }

        public static void resetSassafras() {
            LicenseResolver.updateWaitingStatus();
    }

        public static boolean switchToSassafras(boolean silent) {
        // Silent mode activates Sassafras only if needed and shows no UI. Otherwise an
        // indeterminate progress frame is marked complete both by the listener and after
        // activateSassafras returns.
        if(silent) {
            return LicenseResolver.activateSassafrasIfNeeded(true);
        }
        else {
            final ProgressFrame frame = new ProgressFrame("Switching to Sassafras K2 License", "", 0, true);
            frame.setIndeterminateProgress();
            boolean activated = LicenseResolver.activateSassafras(false, new SimpleListener() {
                public void objectChanged() {
                    frame.setComplete();
                }
            });
            frame.setComplete();
            return activated;
        }
    }

        public static boolean isSassafrasLicensed() {
        return LicenseResolver.switchToServerLicense();
    }

    public static boolean activateLicense(boolean tryCheckin) throws InvalidLicenseException {
        return LicenseResolver.activateFloatingLicense(tryCheckin);
    }

    public static boolean activateWithType(BaseLicenseSource.Type type) throws InvalidLicenseException {
        return LicenseResolver.activateLicense(type);
    }

    public static void deactivate() {
        LicenseResolver.refreshLicense();
    }

        public static Date getExpiryDate2() {
            return state.getLicense().getExpiryDate();
    }

    /**
     * Casts the current license to ActiveFlexNetLicenseInformation, so any other license type
     * throws ClassCastException.
     */
    public static void releaseFlexnetLicense() {
        ((ActiveFlexNetLicenseInformation)state.getLicense()).release();
    }
}
