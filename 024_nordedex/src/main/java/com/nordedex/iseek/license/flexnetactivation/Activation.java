/*
 * Manages FlexNet licenses by running the licensing command-line tool through
 * ApplicationActivationExecution and then reading trusted storage back with TrustStorageReader.
 * Activation deletes the key's existing entries and runs a served activation. It then reads back
 * the granted feature names and releases entries of other keys that clash with them. Release,
 * return, borrow and reactivation follow the same pattern: one or more tool commands, then a
 * LicenseStateNotifier notification or a license reload. The most recently activated key is kept
 * in file-backed preferences. The lists of keys the user was already told about live in user
 * preferences and are migrated from the file node the first time they are read.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.ActivationType;
import com.nordedex.activation.MatchingEntriesListener;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.InstallFlexnetAction;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseInfo;
import com.nordedex.iseek.license.LicenseManager;
import com.nordedex.iseek.license.LicenseStateNotifier;
import com.nordedex.iseek.license.LicenseUsageLogger;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.iseek.license.ServerFlexnetLicenseLoader;
import com.nordedex.iseek.license.TrialChecker;
import com.nordedex.utilities.FilePreferencesFactory;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Activates, releases, borrows and returns FlexNet licenses held in trusted storage.
 */
@SuppressWarnings("StringConcatenationMissingWhitespace")
public class Activation {
    private static final Logger logger = Logger.getLogger(Activation.class.getName());
    /**
     * Preference keys: the first is read and written only on the file-backed node, while the two
     * informed lists go through getStoredValue and are written to the user node.
     */
    private static final String mostRecentlyActivatedKey = "mostRecentlyActivated";
    private static final String informedExpiredKey = "informedExpired";
    private static final String informedNotYetValidKey = "informedNotYetValid";

    private Activation() {
    }

    private static Preferences getFilePreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(Activation.class);
    }
    private static Preferences getUserPreferences() {
        return Preferences.userNodeForPackage(Activation.class);
    }

    /**
     * An empty string counts as absent. A value found only in the file node is copied into the
     * user node, so later reads are answered from the user node alone, and "" is returned when
     * neither node holds the key.
     */
    private static String getStoredValue(String key) {
        Preferences prefs = getUserPreferences();
        String value = prefs.get(key, "");
        if (!value.equals("")) {
            return value;
        }

        //migrate from file preferences if they exist
        prefs = getFilePreferences();
        value = prefs.get(key, "");
        if (!value.equals("")) {
            getUserPreferences().put(key, value);
        }
        return value;
    }

    /**
     * Holds what activate granted: the feature names read back from trusted storage for the key,
     * plus the licensing-service install state found before activation.
     */
    public static class ActivationResult {
        public final List<String> featureNames;
        public final InstallFlexnetAction.FlexNetInstalled installStatus;

        public ActivationResult(List<String> featureNames, InstallFlexnetAction.FlexNetInstalled installStatus) {
            this.featureNames = featureNames;
            this.installStatus = installStatus;
        }
    }

    /**
     * @param key The FlexNet license key to grant the license from.
     * @return the feature names granted by the key and the licensing service install state, or null if nothing was activated
     * @throws DocumentOperationException if license activation fails
     */
    public static ActivationResult activate(String key, List<String> oldLocks, Window owner) throws DocumentOperationException {
        // Keys containing any of these substrings are rejected before anything is installed or
        // deleted, and the same test appears in isIneligibleToActivate.
        if (key.contains("SVR") || key.contains("GSAL") || key.contains("GSCL")) {
            throw new DocumentOperationException("This license needs to be activated via the Geneious Server Admin Console");
        }

        // Only the two refusal states stop activation here; every other install state carries on
        // and is handed back in the result.
        InstallFlexnetAction.FlexNetInstalled flexNetInstalled = InstallFlexnetAction.checkAndInstallFlexNet(false, owner);
        if (flexNetInstalled == InstallFlexnetAction.FlexNetInstalled.No) {
            showErrorDialog("Activation", "Installation of licensing service failed.");
            return null;
        } else if (flexNetInstalled == InstallFlexnetAction.FlexNetInstalled.NoAndUserDidntWantToInstallIt) {
            return null;
        }

        // Entries are grouped by entitlement before activating, so the key's own old entries can
        // be deleted first and the remaining groups can be checked for conflicts afterwards.
        Map<String, Collection<MatchingEntriesListener.Entry>> entitlementToEntries = getLicensesByKey();
        if (entitlementToEntries.containsKey(key)) {
            Collection<MatchingEntriesListener.Entry> entries = entitlementToEntries.get(key);
            if (!TrialChecker.isTrial(key)) {
                for (MatchingEntriesListener.Entry entry : entries) {
                    deleteLicense(entry.getFeatureId());
                }
            }
        }

        if (TrialChecker.isTrial(key) && !LicenseUsageLogger.hasUsedTrial()) {
            Dialogs.showMessageDialog("You have already activated a trial on " + ApplicationInfo.getComputerName() + ".  You cannot activate another one.");
            return null;
        }

        // The execution may write trusted storage and passes needsSaving true. A failure throws
        // DocumentOperationException out of activate, after the old non-trial entries have already
        // been deleted.
        ApplicationActivationExecution execution = new ApplicationActivationExecution(true);
        execution.execute(new String[] {
                "-served",
                "-entitlementID", key},
                true);

        // Feature names come from a fresh read of storage filtered to this key, not from the map
        // read before activation.
        List<MatchingEntriesListener.Entry> entries = TrustStorageReader.forEntitlement(key).getEntries();
        List<String> features = new ArrayList<String>();
        for (MatchingEntriesListener.Entry entry : entries) {
            features.add(entry.getFeatureName());
        }
        // Removing the key from the asMap view leaves only other entitlements, so
        // releaseConflictingLicenses never releases the license that was just activated.
        entitlementToEntries.remove(key);
        releaseConflictingLicenses(oldLocks, entitlementToEntries, features);
        LicenseStateNotifier.notifyChanged(key);
        return new ActivationResult(features, flexNetInstalled);
    }

    /**
     * @param licenseKey The FlexNet license key to grant the license from.
     * @return Whether the provided license key can now activate a feature in geneious.
     */
    public static boolean activateLicense(String licenseKey) {
        // Returns false before trimming, so a null, blank, server or trial key, or a licensing
        // service that was not already installed, never reaches the tool.
        if(isIneligibleToActivate(licenseKey)) {
            return false;
        }
        licenseKey = licenseKey.trim();
        try {
            List<MatchingEntriesListener.Entry> entries = TrustStorageReader.forEntitlement(licenseKey).getEntries();
            if (entries.size() > 0) {
                // Only the first stored entry is checked. If it is not served, the key is treated
                // as already usable and true is returned without running any command.
                if (!entries.get(0).isServed()) {
                    return true;
                }
                deleteLicense(entries.get(0).getFeatureId());
            }
            new ApplicationActivationExecution(true).execute(new String[] {
                    "-served",
                    "-entitlementID", licenseKey},
                    true);

            List<String> featureNames = TrustStorageReader.forEntitlement(licenseKey).getFeatureNames();
            // Success needs one of these two feature names among the key's entries after
            // activation. A key that equals the recorded most recent key, ignoring case, also
            // returns false even though it activated. For example, with "abc" stored, activating
            // "ABC" returns false and the recorded key and notification are left untouched.
            boolean licenseActivated = featureNames.contains("single_user_license") || featureNames.contains("group_license");
            if (!licenseActivated || licenseKey.equalsIgnoreCase(getMostRecentlyActivated())) {
                return false;
            }

            setMostRecentlyActivated(licenseKey);
            LicenseStateNotifier.notifyChanged(licenseKey);
            return true;
        } catch (DocumentOperationException e) {
            logger.log(Level.WARNING, "failed to activate  license " + e.getMessage());
            return false;
        }
    }

    /**
     * @return true if the key is empty, a server or trial key, or the licensing service was not already installed.
     */
    protected static boolean isIneligibleToActivate(String licenseKey) {
        boolean eligible = licenseKey != null && !licenseKey.trim().isEmpty()
                && !(licenseKey.contains("SVR") || licenseKey.contains("GSAL") || licenseKey.contains("GSCL"))
                && !TrialChecker.isTrial(licenseKey);
        // The install check runs only when the key itself passed the tests, because ||
        // short-circuits on an ineligible key.
        return !eligible || InstallFlexnetAction.checkAndInstallFlexNet(true, null) != InstallFlexnetAction.FlexNetInstalled.ItWasAlready;
    }

    /**
     * For each entitlement, its served entries are deleted and then the entitlement is activated
     * again. A DocumentOperationException skips the rest of that entitlement and moves on to the
     * next.
     */
    public static void removeExpiredLicenses() {
        Map<String, Collection<MatchingEntriesListener.Entry>> licensesByKey = getLicensesByKey();
        // The execution is created with false, so LicenseSourceCleaner is not run after these
        // commands. One instance is shared by every delete and reactivation in the loop.
        ApplicationActivationExecution execution = new ApplicationActivationExecution(false);
        for (Map.Entry<String, Collection<MatchingEntriesListener.Entry>> entryEntry : licensesByKey.entrySet()) {
            String entitlement = entryEntry.getKey();
            try {
                Collection<MatchingEntriesListener.Entry> entries = entryEntry.getValue();
                boolean deleted = false;
                for (MatchingEntriesListener.Entry entry : entries) {
                    if (entry.isServed()) {
                        execution.execute(new String[]{
                                "-delete", entry.getFeatureId()
                        }, false);
                        deleted = true;
                    }
                }
                // Re-activation happens only when at least one served entry was deleted, so
                // entitlements that hold only unserved entries are left untouched.
                if (deleted) {
                    execution.execute(new String[]{
                            "-served",
                            "-entitlementID", entitlement},
                            true);
                }
            } catch (DocumentOperationException ex) {
                //couldn't delete the entry, move on to next
            }
        }
    }

    /**
     * Decides which entries of other entitlements to release after an activation; trial
     * entitlements are always kept.
     */
    private static void releaseConflictingLicenses(List<String> oldLocks, Map<String, Collection<MatchingEntriesListener.Entry>> entitlementToEntries, List<String> featureNames) {
        List<MatchingEntriesListener.Entry> toRelease = new ArrayList<>();
        for (Collection<MatchingEntriesListener.Entry> entries : entitlementToEntries.values()) {
            for (MatchingEntriesListener.Entry entry : entries) {
                String entitlement = entry.getEntitlementId();
                if (TrialChecker.isTrial(entitlement)) {
                    continue;
                }
                // A new single-user license releases every entry whose entitlement is the recorded
                // or currently active single-user key. Otherwise an entry is released only when
                // its feature name is among the newly granted names and not among oldLocks. For
                // example, with new features [x, y] and oldLocks [y], an entry for x is released
                // and one for y is kept.
                if (featureNames.contains("single_user_license")) {
                    if (isCurrentlyActivatedLicense(entitlement)) {
                        toRelease.add(entry);
                    }
                } else if (!oldLocks.contains(entry.getFeatureName()) && featureNames.contains(entry.getFeatureName())) {
                    toRelease.add(entry);
                }
            }
        }
        // Releasing runs only when LicenseManager.shouldShowReleaseFailures() is true, and any
        // failures are shown together in one dialog joined by newlines.
        if (!toRelease.isEmpty() && LicenseManager.shouldShowReleaseFailures()) {
            List<String> failures = releaseLicenses(toRelease);
            if (!failures.isEmpty()) {
                Dialogs.showMessageDialog(StringUtilities.join("\n", failures), "Release failed");
            }
        }
    }

    /**
     * Matches the key exactly, case-sensitively, against either the recorded key or the key of the
     * active non-trial single-user license.
     */
    public static boolean isCurrentlyActivatedLicense(String licenseKey) {
        return licenseKey.equals(getMostRecentlyActivated()) || licenseKey.equals(GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense());
    }

    /**
     * The delete command runs without needsSaving, but with an execution that runs
     * LicenseSourceCleaner afterwards.
     */
    public static void deleteLicense(String featureID) throws DocumentOperationException {
        new ApplicationActivationExecution(true).execute(new String[] {"-delete", featureID}, false);
    }

    /**
     * @param expirationDate expiration passed to the borrow command.
     * @return true if the borrow succeeded, false after showing an error otherwise
     */
    static boolean borrowLicense(String expirationDate, String fid) {
            try {
                new ApplicationActivationExecution(true).execute(new String[] {
                                "-borrow",
                                "-commServer", ServerFlexnetLicenseLoader.getCommServer(),
                                "-entitlementID", fid,
                                "-expiration", expirationDate},
                        false);
                return true;
            } catch (DocumentOperationException ex) {
                showErrorDialog("Borrow", ex.getMessage());
                return false;
        }
    }

    /**
     * Covers only entries matched by the application activation types. Each value keeps the order
     * of the entries, and an entitlement with no entries has no map key.
     */
    private static Map<String, Collection<MatchingEntriesListener.Entry>> getLicensesByKey() {
        Multimap<String, MatchingEntriesListener.Entry> result = ArrayListMultimap.create();
        TrustStorageReader trustStorageReader = TrustStorageReader.createReader();
        List<MatchingEntriesListener.Entry> entries = trustStorageReader.getEntries();
        entries.forEach(entry -> result.put(entry.getEntitlementId(), entry));
        return result.asMap();
    }

    /**
     * @return the application's activation types followed by those of the plugins.
     */
    public static List<ActivationType> getActivationTypes() {
        List<ActivationType> result = new ArrayList<ActivationType>();
        result.addAll(Arrays.asList(ApplicationActivationType.TYPES));
        result.addAll(PluginLicenses.getActivationTypes());
        return result;
    }

    /**
     * The stored value is split on commas, so a stored "a,b" gives [a, b], and an absent value
     * gives an empty immutable list.
     */
    private static List<String> getStoredList(String key) {
        String value = getStoredValue(key);
        return "".equals(value) ? Collections.<String>emptyList() : Arrays.asList(value.split(","));
    }

    /**
     * @return <code>true</code> if the user was already informed about every current license, <code>false</code> if there are new ones (which are then recorded as informed).
     */
    public static boolean checkNewLicenseNotifications(boolean onStartup, boolean isExpiredCheck) {
        TrustStorageReader trustStorageReader = TrustStorageReader.createReader();
        List<String> currentLicenseKeys = trustStorageReader.getLicenseKeys();
        // Startup and expired checks share one informed list; the not-yet-valid check keeps its
        // own.
        String preferenceKey = (onStartup || isExpiredCheck) ? informedExpiredKey : informedNotYetValidKey;
        Set<String> previouslyInformedKeysSet =  new HashSet<>(getStoredList(preferenceKey));
        // Only keys never recorded in the chosen list remain. For example, current [A, B] with
        // stored "A" leaves [B], so "A" and "B" are stored, in hash-set order, and false is
        // returned.
        currentLicenseKeys.removeAll(previouslyInformedKeysSet);
        if (currentLicenseKeys.isEmpty()) {
            return true;
        }
        previouslyInformedKeysSet.addAll(currentLicenseKeys);
        getUserPreferences().put(preferenceKey, StringUtilities.join(",", previouslyInformedKeysSet));
        return false;
    }

    /**
     * Returns a list of error messages for failed releases
     *
     * @param entries entries to return
     * @return a list of error messages for failed releases, or empty if all succeed
     */
    public static List<String> releaseLicenses(Collection<MatchingEntriesListener.Entry> entries) {
        // Every entry is tried even after failures. Success and failure are recorded per entry by
        // entitlement ID, so one entitlement can appear in both lists.
        List<String> failures = new LinkedList<String>();
        List<String> succeeded = new LinkedList<String>();
        for (MatchingEntriesListener.Entry entry : entries) {
            String featureId = entry.getFeatureId();
            try {
                if (!"PUBLISHER ACTIVATION".equals(entry.getType())) {
                    deleteLicense(featureId);
                } else {
                    //publisher-activated licenses are returned rather than deleted
                    new ApplicationActivationExecution(true).execute(new String[] {"-return", featureId}, true);
                }
                succeeded.add(entry.getEntitlementId());
            } catch (DocumentOperationException ex) {
                failures.add("Release of license " + entry.getEntitlementId() + " failed with message: " + ex.getMessage());
            }
        }

        // Listeners are told only about the entitlements that were released successfully.
        LicenseStateNotifier.notifyChanged(succeeded);
        return failures;
    }

    /**
     * Returns the license info for the most recently activated license, or for the first activated entry if none is recorded.
     */
    public static LicenseInfo getMostRecentLicense() throws InvalidLicenseException {
        // The local variable shadows the preference-key constant of the same name. A null key,
        // either absent or cleared to "", falls back to reading all application entries.
        String mostRecentlyActivatedKey = getMostRecentlyActivated();
        TrustStorageReader trustStorageReader;
        if(mostRecentlyActivatedKey == null){
            trustStorageReader = TrustStorageReader.createReader();
        }else{
            trustStorageReader = TrustStorageReader.forEntitlement(mostRecentlyActivatedKey);
        }
        List<MatchingEntriesListener.Entry> entries = trustStorageReader.getEntries();
        // Only the first entry is used, and an empty result gives null rather than an exception.
        return entries.isEmpty() ? null : new LicenseInfo(entries.get(0));
    }

    public static String getMostRecentlyActivated() {
        // This reads the file node directly, with no migration, and maps the "" written by
        // returnLicenses to null.
        String key = getFilePreferences().get(mostRecentlyActivatedKey, null);
        return "".equals(key) ? null : key;
    }

    public static void setMostRecentlyActivated(String fid) {
        getFilePreferences().put(mostRecentlyActivatedKey, fid);
    }

    /**
     * The help text is built once, at class initialisation, with advice that depends on the
     * platform.
     */
    private static final String activationHelpMessage = (SystemUtilities.isMac() ? "Try running 'Install FLEXnet' from the Help menu." :
            "Try reinstalling " + Geneious.getName() + ".") + "  If the problem persists, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON;
    public static final String launchFailedMessage = "Failed to launch FLEXnet licensing service.  " + activationHelpMessage;
    public static final String trustStorageErrorMessage = "Trusted Storage libraries are absent or do not match your version of Java. " + activationHelpMessage;

    public static boolean returnLicenses(List<String> keys, boolean deactivatePlugins, boolean removeKey) {
        boolean returned = true;
        for (String key : keys) {
            // The whole list is checked before anything runs, so one trial key aborts the call
            // with no license returned. The assert is only checked when assertions are enabled.
            assert key != null;
            if (TrialChecker.isTrial(key)) {
                throw new IllegalStateException("Trying to return " + key + ". Return of trial not allowed.");
            }
        }

        // Entries are read for every key at once; when none match, an information dialog is shown
        // and false is returned.
        TrustStorageReader trustStorageReader = TrustStorageReader.forEntitlements(keys);
        List<MatchingEntriesListener.Entry> entries = trustStorageReader.getEntries();
        if (entries.isEmpty()) {
            Dialogs.showMessageDialog("You have no licenses that can be released.", "No Licenses", null, Dialogs.DialogIcon.INFORMATION);
            return false;
        }

        // return only unique FIDs, as there might be multiple entries with the same fid
        Set<String> fids = new HashSet<String>();

        for (MatchingEntriesListener.Entry entry : entries) {
            fids.add(entry.getFeatureId());
        }

        try {
            // Returns stop at the first failure, leaving later fids unreturned. The clearing steps
            // for removeKey repeat after each fid, not once at the end.
            for (String fid : fids) {
                new ApplicationActivationExecution(true).execute(new String[]{"-return", fid}, true);
                // Clearing the recorded key to "" makes getMostRecentlyActivated return null. The
                // preferred method is then switched to Geneious and licenses are reloaded.
                if (removeKey) {
                    getFilePreferences().put(mostRecentlyActivatedKey, "");
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                    GeneiousLicenseImplementation.reload(false);
                }
            }
        } catch (DocumentOperationException ex) {
            showErrorDialog("Release", ex.getMessage());
            returned = false;
        } finally {
            if (deactivatePlugins) {
                PluginLicenses.refreshLicenses(true);
            }
        }

        return returned;
    }

    public static boolean returnBorrowedLicense() {
        // Only entries of the borrowed activation type are read, and only the first one is
        // returned to the server.
        TrustStorageReader trustStorageReader = TrustStorageReader.createActivatedReader();
        List<MatchingEntriesListener.Entry> entries = trustStorageReader.getEntries();
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        MatchingEntriesListener.Entry entry = entries.get(0);
        if (entry == null) {
            return false;
        }
        String fid = entry.getFeatureId();
        if (fid != null) {
            try {
                String host = ServerFlexnetLicenseLoader.getCommServer();
                // The borrowed feature is handed back to the same comm server that borrowLicense
                // uses. Licenses are reloaded before the confirmation dialog appears.
                new ApplicationActivationExecution(true).execute(new String[]{ "-rborrow", fid, "-commServer", host }, false);
                GeneiousLicenseImplementation.reload(false);
                Dialogs.showMessageDialog("The license has been returned to the server.", "License Returned", null, Dialogs.DialogIcon.INFORMATION);
                return true;
            } catch (DocumentOperationException ex) {
                showErrorDialog("Borrow Return", ex.getMessage());
                return false;
            }
        }

        return false;
    }

    private static void showErrorDialog(String action, String message) {
        Dialogs.showMessageDialog(message, action + " Failed", null, Dialogs.DialogIcon.ERROR);
    }

    /**
     * Synchronized, so overlapping reactivations cannot interleave their delete and activate
     * commands. Eligibility is tested on fid, while serial is what gets deleted.
     */
    public static synchronized void reactivateLicense(String fid, String serial) {
        try {
            if(isIneligibleToActivate(fid)){
                logger.log(Level.INFO, serial + " is not eligible to activate from heartbeat");
                // This early return also skips the reload at the end.
                return;
            }
            new ApplicationActivationExecution(true).execute(new String[] {"-delete", serial}, false);
            logger.log(Level.FINE, serial + "is deleted successfully");
        } catch (DocumentOperationException e) {
            // A failed delete is only logged, and the served activation is still attempted.
            logger.log(Level.INFO, "Error deleting fid:" + serial + " exception:" + e.getMessage());
        }

        try {
            new ApplicationActivationExecution(true).execute(new String[] {
                    "-served",
                    "-entitlementID", fid}, true);
            // The preferred method switches to local FlexNet only after a successful activation; a
            // failure calls LicenseManager.handleReactivationFailure instead.
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
            logger.log(Level.FINE, fid + "is reactivated successfully");
        } catch (DocumentOperationException e) {
            logger.log(Level.INFO, "Error reactivating license :" + fid, e);
            LicenseManager.handleReactivationFailure();
        }
        // The reload runs after both success and failure of the activation.
        GeneiousLicenseImplementation.reload(true);
    }

    public static String getFeatureId(String licenseKey) {
        Collection<MatchingEntriesListener.Entry> entries = TrustStorageReader.forEntitlement(licenseKey).getEntries();
        if(entries == null){
            return null;
        }

        // Gives the feature ID of one of the key's entries, or null when the key has no entries.
        return entries.stream().findAny().map(MatchingEntriesListener.Entry::getFeatureId).orElse(null);
    }

    public static LicenseInfo getLicenseInfo(String licenseKey) {
        LicenseInfo info = null;
        List<MatchingEntriesListener.Entry> entries = TrustStorageReader.forEntitlement(licenseKey).getEntries();
        // Returns null both when the key has no entries and when LicenseInfo rejects the first
        // entry; the rejection is logged only at fine level.
        try {
            if (!entries.isEmpty()) {
                info = new LicenseInfo(entries.get(0));
            }
        } catch (InvalidLicenseException e) {
            Logs.fine("Exception in retrieving information for licenseKey from truststore" + e.getMessage());
        }
        return info;
    }
}
