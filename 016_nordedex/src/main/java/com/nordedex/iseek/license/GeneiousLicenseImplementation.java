/*
 * Acts as the static front for the application's licensing. The class initializer loads the shared
 * license manager, attaches a concurrent-use checker to it, registers a callback for keys the user
 * enters and initialises plugin licenses. Most static methods delegate to that manager or to
 * LicenseLoader, and changes end in fireLicenseChanged, which recomputes the cached key hash,
 * notifies listeners and refreshes the checker. Constructing the single instance starts a
 * LicenseTimer that periodically cross-checks license answers, rechecks the license and refreshes
 * the checker until shutdown sets the stop flag.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.License.PluginLicense;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.Licensing;
import com.nordedex.iseek.license.registration.RegistrationHandler;
import com.nordedex.utilities.LicensingEnvironment;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

import unnamed.ConcurrentLicenseChecker;
import unnamed.LicenseHasher;

public final class GeneiousLicenseImplementation implements Licensing.LicenseImplementation {

    static LicenseManager license;
    private static ConcurrentLicenseChecker concurrentLicenseChecker;
    private static final AtomicBoolean isShutdown = new AtomicBoolean(false);
    static final String FAKE_PLUGIN_NAME = "fake";

    static {
        // Any Throwable here is printed and swallowed. If loading fails, license can stay null,
        // which is the case licenseInitialized reports and fireLicenseChanged returns early on.
        try {
            license = LicenseLoader.getLicense();

            concurrentLicenseChecker = ConcurrentLicenseChecker.create(license);

            // While licensing is disabled, the checker keeps whatever method it was created with.
            if (!LicensingEnvironment.isDisabled()) {
                concurrentLicenseChecker.getSettings().setLicensingMethod(license.getLicensingMethod());
            }

            RegistrationHandler.register(new RegistrationHandler.KeyCallback() {
                @Override
                public void onKeyEntered(String key, String licenseeName) throws InvalidLicenseException {
                    // registerKey throws for a repeated or unparsable key, so listeners are
                    // notified only after a key has been accepted.
                    license.registerKey(key, licenseeName);
                    GeneiousLicenseImplementation.fireLicenseChanged();
                }
            });
            PluginLicenses.initialise();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void makeSureInitialized() {
        LicensingEnvironment.initialise();
    }

    public static String getLicenseHash() {
        // Only purchased licenses produce a hash. Unpurchased licenses and an IOException while
        // hashing both return null.
        if (!license.getLicenseData().isPurchased()) {
            return null;
        }
        try {
            return new LicenseHasher(license.getLicenseData()).hash();
        } catch (IOException e) {
            return null;
        }
    }

    public static LicensingMethod currentLicensingMethod() {
        return license.getLicensingMethod();
    }

    public static boolean licenseInitialized() {
        return license != null;
    }

    /**
     * The null check covers calls made before or after a failed static initialization, when there
     * is no manager to read.
     */
    public static void fireLicenseChanged() {

        if (license == null) {
            return;
        }

        // The hash is recomputed before listeners run, so they see the hash for the new key. The
        // concurrent checker is refreshed last.
        updateLicenseKeyHash();
        LicenseListeners.fireChanged();

        concurrentLicenseChecker.refresh();
    }

    static void updateLicenseKeyHash() {
        // Set to null for licenses without a key, and getLicenseKeyHash then computes it lazily on
        // first use.
        licenseKeyHash = license.getLicenseData().hasKey() ? LicenseKeyHashes.hashOf(license.getLicenseData()) : null;
    }

    public static String getLicenseKeyHash() {
        // Callers must only ask when a licensee exists. The assert checks this only when
        // assertions are enabled.
        assert hasLicensee();
        if (licenseKeyHash == null) {
            licenseKeyHash = LicenseKeyHashes.hashOf(license.getLicenseData());
        }
        return licenseKeyHash;
    }

    public static boolean hasLicensee() {
        return license.getLicenseData().hasLicensee();
    }

    private static GeneiousLicenseImplementation implementation = new GeneiousLicenseImplementation();
    private static boolean initialised = false;
    private static String licenseKeyHash = null;
    /**
     * Set by initAfterBeingSet. Until then, the timer skips checkForOriginalLicenseClass.
     */
    private static AtomicBoolean isSet = new AtomicBoolean(false);

    @Override
    public void initAfterBeingSet() {
        isSet.set(true);
    }

    /**
     * Asks both this implementation and the library's License class whether Pro is on and whether
     * a throwaway plugin license is active, and shuts the main frame down if their answers differ.
     * The message code packs the four answers as bits: implementation Pro 2, library Pro 1,
     * implementation plugin 4, library plugin 8. For example, if only the implementation reports
     * Pro and neither plugin is active, the code is 2.
     */
    public static void checkForOriginalLicenseClass() {

        try {

            boolean implProVersion;
            boolean libProVersion;

            // Both Pro reads happen under the manager's lock, so a synchronized change to the
            // license cannot land between them.
            synchronized (license) {
                implProVersion = implementation.isProVersion();
                libProVersion = License.isProVersion();
            }

            // The plugin comparison, and with it the message and shutdown, are skipped when
            // running under tests.
            if (!TestGeneious.isRunningTest()) {
                boolean implPluginActive;
                boolean libPluginActive;
                synchronized (PluginLicenses.lock) {
                    final PluginLicense pluginLicense = new PluginLicense(FAKE_PLUGIN_NAME, "Fake", 0, 0);

                    GeneiousPlugin plugin = new GeneiousPlugin() {
                        @Override
                        public String getName() {
                            return FAKE_PLUGIN_NAME;
                        }

                        @Override
                        public String getDescription() {
                            return null;
                        }

                        public String getHelp() {
                            return null;
                        }

                        @Override
                        public String getAuthors() {
                            return null;
                        }

                        @Override
                        public String getVersion() {
                            return "1.0";
                        }

                        @Override
                        public String getMinimumApiVersion() {
                            return null;
                        }

                        @Override
                        public int getMaximumApiVersion() {
                            return 0;
                        }

                        @Override
                        public List<PluginLicense> getPluginLicenses() {
                            return Collections.singletonList(pluginLicense);
                        }
                    };

                    // The fake plugin license is registered only on the first pass, and later
                    // timer runs reuse it. The flag is read and set under the plugin-license lock.
                    if (!loadedFakePluginLicense) {
                        loadedFakePluginLicense = true;
                        PluginLicenses.register(pluginLicense, false);
                    }

                    implPluginActive = implementation.isPluginLicenseActive(plugin, pluginLicense, false);
                    libPluginActive = License.isPluginLicenseActive(plugin, pluginLicense, false);
                }

                // The static flag ensures the message and the shutdown request happen at most once
                // while the class is loaded.
                if ((libProVersion != implProVersion || libPluginActive != implPluginActive) && !showedDisabledBecauseOfLicenseHackMessage) {
                    showedDisabledBecauseOfLicenseHackMessage = true;
                    LicenseSetup.showDisabledMessage((implProVersion ? 2 : 0) + (libProVersion ? 1 : 0) + (implPluginActive ? 4 : 0) + (libPluginActive ? 8 : 0));
                    ((ISeekFrame)GuiUtilities.getMainFrame()).tryShutdown(true, true, null, null);
                }
            }
        }
        catch(OutOfMemoryError ignored) {
        }
    }

    private static boolean loadedFakePluginLicense = false;

    private static boolean showedDisabledBecauseOfLicenseHackMessage = false;

    public static final long TIMER_INTERVAL = 30 * 1000;

    public static boolean wouldLoseProIfBuildDateWas(Date buildDate) {
        return license.wouldLoseProAt(buildDate);
    }

    /**
     * With licensing disabled, no timer starts, so none of the periodic checks ever run.
     */
    private GeneiousLicenseImplementation() {
        if (LicensingEnvironment.isDisabled()) {
            return;
        }
        new LicenseTimer(TIMER_INTERVAL, new Runnable() {
            @Override
            public void run() {

                // Once shutdown has set the flag, any tick that starts after that point does
                // nothing.
                if (isShutdown.get()) {
                    return;
                }

                if (isSet.get()) {
                    checkForOriginalLicenseClass();
                }

                // checkLicense returns true only on an expiry change or a backward clock jump, and
                // listeners are notified only in those cases.
                if (license.checkLicense()) {
                    fireLicenseChanged();
                }

                // Locking the manager's change notifier keeps this refresh from interleaving with
                // other code that locks the same object, such as saveLicense and
                // setPreferredLicensingMethod.
                synchronized (license.getChangeNotifier()) {
                    //make sure to force the concurrent checker to refresh
                    concurrentLicenseChecker.refresh();
                }
            }
        }).start();
    }

    public static String getFrameTitle() {
        return license.getFrameTitle();
    }

    public static String getLicenseDescription() {
        return license.getLicenseDescription();
    }

    public static boolean isPerUserLicense() {
        return currentLicensingMethod() != LicensingMethod.Sassafras && !license.getLicenseData().isLicensedToAComputerNotAUser();
    }

    public static void shutdown() {
        // The flag is set first, so timer ticks that begin during the rest of shutdown return
        // early.
        isShutdown.set(true);
        // The license is saved before the checker stops and the manager shuts down. saveLicense
        // itself writes nothing for the three methods it excludes.
        license.saveLicense();
        //stop the concurrent thread checker
        concurrentLicenseChecker.stop();
        license.shutdownLicense();
        PluginLicenses.setActive(false);
    }

    /**
     * Only the first call adds the listener that force-saves when Pro is off. Later calls trip the
     * assert when assertions are enabled, and otherwise return the same instance.
     */
    public static GeneiousLicenseImplementation constructAndGetGeneiousLicenseImplementation() {
        synchronized (constructAndGetGeneiousLicenseImplementationLock) {
            if (initialised) {
                assert false: "Constructing the license implementation more than once!";
            }
            else {
                initialised = true;
                LicenseListeners.add(new SimpleListener() {
                    public void objectChanged() {
                        if (!LicenseUtilities.isProVersion()) {
                            License.forceSave();
                        }
                    }
                });
            }
        }
        return implementation;
    }

    public static GeneiousLicenseImplementation getGeneiousLicenseImplementation() {
        assert initialised;
        return implementation;
    }

    private static final Object constructAndGetGeneiousLicenseImplementationLock = new Object();

    public static boolean isCurrentPurchasedLicense() {
        return license.isFullyActive();
    }

    public static LicenseStatus getCurrentProStatus() {
        return license.getProStatus();
    }

    public static boolean doesntProvideProPurelyBecauseOfTheBuildDate() {
        return license.doesntProvideProPurelyBecauseOfTheBuildDate();
    }

    public static Date getUpgradeEligibilityExpiryDate() {
        return license.getUpgradeEligibilityExpiryDate();
    }

    public static void setActive(boolean active) {
        if (license.setEnabled(active)) {
            fireLicenseChanged();
        }
    }

    static LicenseType getCurrentLicenseType() {
        return license.getLicenseData().getLicenseType();
    }

    /**
     * Eligible only when a trial would improve on the current license and that license is legacy.
     */
    public static boolean isEligibleForTrial() {
        return trialIsbetterThan(license) && license.isLegacy();
    }

    /**
     * A fully active license never loses to a trial, and an unpurchased Standard-level license
     * always does. Otherwise a TRIAL_7_DAYS trial starting now is built only to read its expiry
     * date, and the trial wins if the current license has expired by that date.
     */
    private static boolean trialIsbetterThan(LicenseManager licenseManager) {
        if (licenseManager.isFullyActive()) {
            return false;
        }
        boolean trialIsBetter;
        if (licenseManager.getLicenseData().getLicenseType().getLevel() == Level.Standard && !licenseManager.isPurchased()) {
            trialIsBetter = true;
        }
        else {
            TrialLicense trial = new TrialLicense(new Date(), LicenseTypeIssuedByGeneious.TRIAL_7_DAYS);
            trialIsBetter = licenseManager.getLicenseData().isExpiredAt(trial.getExpiryDate());
        }
        return trialIsBetter;
    }

    public static void startTrial() {
        license.startTrialLicense();
    }

    @Override
    public void addLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.add(listener);
    }

    @Override
    public void removeLicenseTypeChangeListener(SimpleListener simpleListener) {
        LicenseListeners.remove(simpleListener);
    }

    @Override
    public void addWeakLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.addWeak(listener);
    }

    @Override
    public void removeWeakLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.removeWeak(listener);
    }

    @Override
    public boolean isProVersion() {
        return license.isActive();
    }

    @Override
    public boolean isCommercialUser() {
        return license.getLicenseData().getLicenseType().isForCommercialUse();
    }

    public static void setPreferredLicensingMethod(final LicensingMethod method) {

        // Returns at once when nothing would change.
        if (method == license.getLicensingMethod()) {
            return;
        }

        if (method == LicensingMethod.Geneious) {
            LicensingMethod.setPreferredLicensingMethod(method);
            // If the current method is the one compared here, the switch is left to the loader
            // through markLicenseWaiting. Otherwise the manager's method is changed directly.
            if (license.getLicensingMethod() == LicensingMethod.Sassafras) {
                LicenseLoader.markLicenseWaiting();
            }
            else {
                // Changed under the notifier lock so it does not interleave with saveLicense's
                // method check.
                synchronized (license.getChangeNotifier()) {
                    license.setLicensingMethod(LicensingMethod.Geneious);
                }
            }
        }
        else {
            assert method == LicensingMethod.Sassafras;
            // Switching in this direction runs on its own thread, because loading shows a progress
            // frame and blocks until the loader returns.
            new Thread("Switch to Sassafras license") {
                @Override
                public void run() {
                    LicensingMethod.setPreferredLicensingMethod(method);
                    switchToSassafrasLicenseIfPossible(false);
                }
            }.start();
        }
    }

    /**
     * Does nothing until the static initializer has created the checker. This matters because the
     * manager can call here while it is still being loaded.
     */
    static void setLicensingMethod(LicensingMethod method) {
        if (concurrentLicenseChecker != null) {
            concurrentLicenseChecker.getSettings().setLicensingMethod(method);
            fireLicenseChanged();
        }
    }

    public static void switchToGeneiousLicense() {
        LicenseLoader.markLicenseWaiting();
    }

    /**
     * With refresh set, the loader reloads instead and no progress frame appears. Otherwise the
     * frame is completed both by the loader's callback and again after loading returns, so it
     * closes whether or not the callback fires.
     */
    public static boolean switchToSassafrasLicenseIfPossible(boolean refresh) {
        if (refresh) {
            return LicenseLoader.refreshLicense(true);
        }
        final ProgressFrame progress = new ProgressFrame("Switching to Sassafras K2 License", "");
        progress.setIndeterminateProgress();
        boolean loaded = LicenseLoader.loadSassafrasLicense(false, new SimpleListener() {
            @Override
            public void objectChanged() {
                progress.setComplete();
            }
        });
        progress.setComplete();
        return loaded;
    }

    public static boolean switchToQueuedFlexNetLicense() {
        return LicenseLoader.completeQueuedFloatingLicense();
    }

    public static boolean tryToGetFlexNetServerLicense(boolean lazy) throws InvalidLicenseException {
        return LicenseLoader.tryFloatingServer(lazy);
    }

    public static boolean tryToGetFlexNetLocalLicense(LicenseProvider.Type type) throws InvalidLicenseException {
        return LicenseLoader.acquireFlexnetLicense(type);
    }

    public static void reload(boolean lazyReload) {
        LicenseLoader.reloadLicense(lazyReload);
    }

    public static Date getExpiryDate() {
        return license.getLicenseData().getExpiryDate();
    }

    public static boolean releaseFlexNetServerLicense() {
        // The cast succeeds only while the current license data is an
        // ActiveFlexNetLicenseInformation. Any other data throws ClassCastException.
        return ((ActiveFlexNetLicenseInformation)license.getLicenseData()).release(false);
    }

    public static String getKeyOfCurrentlyActivatedFlexNetSingleUserLicense() {
        // Gives the key only under the Flexnet_local method, and null under any other.
        return currentLicensingMethod() == LicensingMethod.Flexnet_local ? license.getLicenseData().getKey() : null;
    }

    @Override
    public boolean isPluginLicenseActive(GeneiousPlugin plugin, PluginLicense pluginLicense, boolean allowLimitCheating) {
        return PluginLicenses.isPluginLicenseActive(plugin, pluginLicense, allowLimitCheating);
    }
}
