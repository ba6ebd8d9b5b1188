/*
 * Picks the license the application runs under and holds it in a static field, which the acquire,
 * refresh and waiting methods later update in place through its notifier. obtainLicense starts
 * from the preferred licensing method and falls through borrowed, floating, local FlexLM and
 * key-server sources. It ends at a license resolved from file storage, preference storage and .txt
 * files in the working directory. The label of the method that failed is put on the returned
 * license. getLicense must run before any method that dereferences currentLicense, because those
 * lock on its notifier without a null check.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationTypes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import org.virion.jam.util.SimpleListener;

final class LicenseManager2 {

    /**
     * Null until getLicense runs, which isLicenseLoaded reports. Only getLicense replaces the
     * reference; the other methods change its contents through its notifier.
     */
    private static LicenseManager currentLicense;

    static LicenseManager getLicense() {
        LicenseManager license = obtainLicense(true);
        currentLicense = license;
        return license;
    }

    /**
     * Each branch returns as soon as a source yields a license. Otherwise method may change from
     * borrowed to server, and failedLicensingMethod keeps the label the fallback license ends up
     * with. silent is passed on to the providers.
     */
    private static LicenseManager obtainLicense(boolean silent) {
        LicensingMethod method = LicensingMethod.getPreferredLicensingMethod();


        LicensingMethod failedLicensingMethod = null;

        // Determines which license to use from the following preference based
        // list of possible licenses:
        //
        // * LicensingMethod.Flexnet_borrowed
        if (method == LicensingMethod.Flexnet_borrowed) {
            try {
                // * LicenseProvider.Type.Borrowed: borrowed-from-server license.
                //   If that fails, reset the activation if there is one,
                //   then make floating the preferred method and fall through
                LicenseManager license = (new FlexnetLicenseProvider()).fetch(silent, LicenseProvider.Type.Borrowed);
                if (license != null) {
                    license.setLicensingMethod(LicensingMethod.Flexnet_borrowed);
                    LicenseState.setState(null);
                    return license;
                } else if (isActivated()) {
                    LicenseSetup.resetActivation();
                    Activation.deactivate(Activation.getActivations(ApplicationActivationTypes.DEFAULT));
                }
                // The switch is saved as the preferred method, so the next start skips borrowing
                // too.
                method = LicensingMethod.Flexnet_server;
                LicensingMethod.setPreferredLicensingMethod(method);
            } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
                // do nothing; continue trying licenses even if queued
            }
        }

        // * LicensingMethod.Flexnet_server
        if (method == LicensingMethod.Flexnet_server) {
            // * LicenseProvider.Type.Floating: floating-from-server license.  If that fails,
            LicenseResult result = tryFloatingServer(silent);
            // On failure method is still Flexnet_server, so the local and key-server branches are
            // skipped and control reaches resolveLicense.
            if (result.license != null) {
                return result.license;
            } else {
                failedLicensingMethod = result.method;
            }
        }

        // * LicensingMethod.Flexnet_local
        if (method == LicensingMethod.Flexnet_local) {
            // * LicenseProvider.Type.TrialOrLocal:
            //   local license.  If that fails,
            try {
                LicenseManager license = (new FlexnetLicenseProvider()).fetch(silent, LicenseProvider.Type.TrialOrLocal);
                // A local license is accepted only once its usable date has passed. A purchased
                // one is kept as Flexnet_local; any other is started as a trial and labelled
                // Geneious.
                if (license != null && license.getLicenseData().getDateBecomesUsable().before(new Date())) {
                    LicenseState.setState(null);
                    if (license.isPurchased()) {
                        license.setLicensingMethod(LicensingMethod.Flexnet_local);
                        license.refreshLicense();
                        return license;
                    } else {
                        license.startTrialLicense();
                        license.setLicensingMethod(LicensingMethod.Geneious);
                        return license;
                    }
                }
                // Reached when no local license was found or it is not usable yet; a
                // QueuingException skips this assignment.
                failedLicensingMethod = LicensingMethod.Geneious_wishing_it_were_flexnet;
            } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
                // do nothing
            }
        }

        // * LicensingMethod.Sassafras
        if (method == LicensingMethod.Sassafras) {
            // * A Geneious key from KeyServer.  If that fails,
            LicenseManager license = connectKeyServer();
            if (license != null) {
                license.setLicensingMethod(LicensingMethod.Sassafras);
                return license;
            } else {
                // LicenseState.waiting, set by the key-server attempt, chooses between the waiting
                // label and the wishing label.
                failedLicensingMethod = LicenseState.waiting ? LicensingMethod.Geneious_waiting_for_sassafras :
                                        LicensingMethod.Geneious_wishing_it_were_sassafras;
            }
        } else {
            // * LicensingMethod.Geneious
            assert(method == LicensingMethod.Geneious || failedLicensingMethod == LicensingMethod.Geneious_wishing_it_were_flexnet || failedLicensingMethod == LicensingMethod.Geneious_queueing_for_flexnet);
        }
        // * A license stored locally or in license files; a default one is
        //   created if none exists.
        //   If it is a free license and a server address file exists,
        //   try to get a floating license from the server.
        LicenseManager license = resolveLicense();
        // A local Flexnet license found in storage makes Flexnet_local both the label and the
        // preferred method for the next start.
        if ( license.getLicenseData() instanceof LocalFlexnetLicense) {
            failedLicensingMethod = LicensingMethod.Flexnet_local;
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
        }
        // isServerConfigured stores the address from server.txt as a side effect, and
        // tryFloatingServer then uses it. Because && short-circuits, the file is read only for
        // FREE licenses.
        if (license.getLicenseData().getLicenseType() == LicenseTypeIssuedByGeneious.FREE
                && isServerConfigured()) {
            LicenseResult result = tryFloatingServer(silent);
            if (result.license != null) {
                return result.license;
            } else {
                failedLicensingMethod = result.method;
            }
        }

        // When no source reported a failure, the license is labelled plain Geneious.
        if (failedLicensingMethod == null) {
            failedLicensingMethod = LicensingMethod.Geneious;
        }
        license.setLicensingMethod(failedLicensingMethod);
        LicenseState.setState(null);

        return license;
    }

    /**
     * Carries either a license or the label that explains why none was obtained.
     */
    private static class LicenseResult {
        private final LicenseManager license;
        private final LicensingMethod method;

        public LicenseResult(LicenseManager license, LicensingMethod method) {
            this.method = method;
            this.license = license;
        }
    }

    /**
     * Every result holds exactly one non-null member. A null license gives
     * Geneious_wishing_it_were_flexnet, and a QueuingException, meaning the request is in the
     * server queue, gives Geneious_queueing_for_flexnet.
     */
    private static LicenseResult tryFloatingServer(boolean silent) {
         try {
            LicenseManager license = (new FlexnetServerLicenses()).fetch(silent, LicenseProvider.Type.Floating);
            if (license != null) {
                license.setLicensingMethod(LicensingMethod.Flexnet_server);
                LicenseState.setState(null);
                return new LicenseResult(license, null);
            }
            return new LicenseResult(null, LicensingMethod.Geneious_wishing_it_were_flexnet);
        } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
            return new LicenseResult(null, LicensingMethod.Geneious_queueing_for_flexnet);
        }
    }

    private static boolean isActivated(){
        return !Activation.getActivations(ApplicationActivationTypes.DEFAULT).isEmpty();
    }

    private static class LicensePair{
        final LicenseManager userLicense;
        final LicenseManager computerLicense;

        LicensePair(LicenseManager userLicense, LicenseManager computerLicense) {
            this.computerLicense = computerLicense;
            this.userLicense = userLicense;
        }
    }

    /**
     * Either side null returns the other. Otherwise both are wrapped in temporary managers only so
     * that LicenseMerger can choose between them.
     */
    private static LicenseData mergeLicenses(LicenseData left, LicenseData right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return LicenseMerger.merge(new LicenseManager(true,
                                                      new LicenseNotifier(),
                                                      left),
                                   new LicenseManager(true,
                                                      new LicenseNotifier(),
                                                      right)).getLicenseData();
    }

    /**
     * Parses every plain .txt file in the working directory as a license named after the file, and
     * merges the results separately for computer scope and user scope. The file name kept for each
     * scope is the last matching file in listing order.
     */
    private static LicensePair loadLicenseFiles(LicenseManager user, LicenseManager computer) {
        LicenseData userLicenseFromFile = null;
        String userLicenseFileName = null;
        LicenseData computerLicenseFromFile = null;
        String computerLicenseFileName = null;

        for (File file : new File(System.getProperty("user.dir")).listFiles()) {
            if (!file.isDirectory() && file.getName().endsWith(".txt")) {
                LicenseData licenseData = readLicenseFile(file.getName());
                if (licenseData != null) {
                    if (licenseData.isLicensedToAComputerNotAUser()) {
                        computerLicenseFromFile = mergeLicenses(licenseData, computerLicenseFromFile);
                        computerLicenseFileName = file.getName();
                    } else {
                        userLicenseFromFile = mergeLicenses(licenseData, userLicenseFromFile);
                        userLicenseFileName = file.getName();
                    }
                }
            }
        }

        computer = applyLicenseFile(computer, computerLicenseFromFile, computerLicenseFileName);
        user = applyLicenseFile(user, userLicenseFromFile, userLicenseFileName);
        return new LicensePair(user, computer);
    }

    /**
     * With no stored license, the file data becomes a new manager. With one, the file key is
     * applied only when the merge returns the file data itself (reference equality), that is, when
     * the file wins. Read or key errors are ignored and the stored license is kept unchanged.
     */
    private static LicenseManager applyLicenseFile(
            LicenseManager existingLicense, LicenseData licenseDataFromFile, String licenseFileName)
    {
        if (licenseDataFromFile != null) {
            if (existingLicense == null) {
                existingLicense = new LicenseManager(true, new LicenseNotifier(), licenseDataFromFile);
            } else {
                if (mergeLicenses(existingLicense.getLicenseData(), licenseDataFromFile) == licenseDataFromFile) {
                    try {
                        // Strips the four-character ".txt" suffix, so "site.txt" gives "site".
                        String licenseName = licenseFileName.substring(0, licenseFileName.length() - 4);
                        existingLicense.applyKey(FileUtilities.getTextFromFile(new File(licenseFileName)).trim(), licenseName);
                    } catch (InvalidLicenseException | IOException e) {
                    }
                }
            }
        }
        return existingLicense;
    }

    /**
     * The relative name resolves against the working directory, the same one that was scanned.
     * Unreadable or invalid files give null and are skipped by the caller.
     */
    private static LicenseData readLicenseFile(String fileName) {
        try {
            return BaseLicense.parseLicense(FileUtilities.getTextFromFile(new File(fileName)).trim(),
                    fileName.substring(0, fileName.length() - 4));
        } catch (IOException e) {
            return null;
        } catch (InvalidLicenseException e1) {
            return null;
        }
    }

    /**
     * server.txt in the working directory holds the host on its first line and the port on its
     * second, each trimmed. An IOException gives false.
     */
    private static boolean isServerConfigured() {
        File file = new File("server.txt");
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                FlexnetServerLicenses.setServer(reader.readLine().trim(), reader.readLine().trim());
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * The startup message and the fallback to Geneious happen only on the first run, and
     * isFirstTime is cleared after either outcome. On failure LicenseState is cleared; on success
     * it takes the provider's state.
     */
    private static LicenseManager connectKeyServer() {
        SassafrasLicenseProvider prov = new SassafrasLicenseProvider();
        if (LicensingMethod.isFirstTime()) {
            ISeekMain.showStartupMessage("Attempting to connect to KeyServer...");
        }
        LicenseManager newLic = prov.fetch(LicensingMethod.isFirstTime());
        if (newLic == null) {
            LicenseState.setState(null);
            if (LicensingMethod.isFirstTime()) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                LicensingMethod.setNotFirstTime();
            }
        } else {
            LicenseState.setState(prov.getState());
        }

        LicensingMethod.setNotFirstTime();
        return newLic;
    }

    /**
     * Same as loadSassafrasLicense, with a listener that ignores changes.
     */
    static boolean refreshLicense(boolean silent) {
        return loadSassafrasLicense(silent, new SimpleListener() {
            @Override
            public void objectChanged() {}
        });
    }

    /**
     * Copies a license whose server queue has cleared into currentLicense, or else labels it
     * waiting for Flexnet. The update and the labels are set under the notifier lock, and the
     * dialog is shown after the lock is released.
     */
    static boolean completeQueuedFloatingLicense() {
        LicenseManager license = FlexnetServerLicenses.checkOutQueuedLicense();

        if (license != null) {
            synchronized (currentLicense.getNotifier()) {
                currentLicense.getNotifier().update(license, true);
                currentLicense.setLicensingMethod(LicensingMethod.Flexnet_server);
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
            }
            Dialogs.showMessageDialog("You have obtained a floating license from the server", "Obtained License", null, Dialogs.DialogIcon.INFORMATION);
        } else {
            synchronized (currentLicense.getNotifier()) {
                currentLicense.setLicensingMethod(LicensingMethod.Geneious_waiting_for_flexnet);
            }
        }
        return license != null;
    }

    static boolean isLicenseLoaded(){
        return currentLicense != null;
    }


     /**
      * Unlike getLicense, this keeps the currentLicense reference, copies the new license into it
      * and fires a license-changed event. getLicense must have run first.
      */
     public static void reloadLicense(boolean silent) {
        LicenseManager license = obtainLicense(silent);

        currentLicense.getNotifier().update(license, true);

        GeneiousLicenseImplementation.fireLicenseChanged();
    }


    /**
     * tryFetch may throw InvalidLicenseException to the caller, and a null result changes nothing.
     * Borrowed maps to Flexnet_borrowed and any other type to Flexnet_local, both for the label
     * and for the preferred method.
     */
    static boolean acquireFlexnetLicense(LicenseProvider.Type flexnetType) throws InvalidLicenseException {
        LicenseManager license = (new FlexnetLicenseProvider()).tryFetch(true, flexnetType);

        if (license == null) {
            return false;
        }

        synchronized (currentLicense.getNotifier()) {
            currentLicense.getNotifier().update(license, true);
            currentLicense.setLicensingMethod(flexnetType == LicenseProvider.Type.Borrowed ? LicensingMethod.Flexnet_borrowed : LicensingMethod.Flexnet_local);
            currentLicense.refreshLicense();

            LicensingMethod.setPreferredLicensingMethod(flexnetType == LicenseProvider.Type.Borrowed ? LicensingMethod.Flexnet_borrowed : LicensingMethod.Flexnet_local);
        }

        return true;
    }

    /**
     * The progress frame exists only when not silent, so each use is guarded by the same test, and
     * the finally block completes it on every exit. tryFetch is always called with true. A
     * QueuingException labels the current license as queueing without replacing it.
     */
    static boolean acquireFloatingLicense(boolean silent) throws InvalidLicenseException {
        ProgressFrame progress = silent ? null : new ProgressFrame("Connecting to License Server", "Attempting to get license from license server");
        try {
            if (!silent) {
                progress.setProgress(0);
                progress.setIndeterminateProgress();
            }

            LicenseManager license = (new FlexnetServerLicenses()).tryFetch(true, LicenseProvider.Type.Floating);

            if (license == null) {
                return false;
            }

            synchronized (currentLicense.getNotifier()) {
                currentLicense.getNotifier().update(license, true);
                currentLicense.setLicensingMethod(LicensingMethod.Flexnet_server);
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
            }

            return true;
        } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
            currentLicense.setLicensingMethod(LicensingMethod.Geneious_queueing_for_flexnet);
            return false;
        }
        finally {
            if (!silent) {
                progress.setComplete();
            }
        }
    }

    /**
     * When the current license is already Sassafras, this returns true without replacing it or its
     * state. The provider state is set before the notifier update.
     */
    static boolean loadSassafrasLicense(boolean silent, SimpleListener listener) {
        SassafrasLicenseProvider prov = new SassafrasLicenseProvider();
        LicenseManager newLicense = prov.fetch(silent, listener);

        if (newLicense != null) {
            synchronized (currentLicense.getNotifier()) {
                if (currentLicense.getLicensingMethod() == LicensingMethod.Sassafras) {
                    return true;
                }

                LicenseState.setState(prov.getState());

                currentLicense.getNotifier().update(newLicense, true);

                currentLicense.setLicensingMethod(LicensingMethod.Sassafras);
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Sassafras);
            }
        } else {
            currentLicense.setLicensingMethod(LicenseState.waiting ? LicensingMethod.Geneious_waiting_for_sassafras :
                                                      LicensingMethod.Geneious_wishing_it_were_sassafras);
        }
        return newLicense != null;
    }

    /**
     * resolveLicense runs outside the lock. The old method is therefore read first and checked
     * again inside, and the fallback is dropped if another thread changed the method meanwhile.
     * Flexnet_server as the preferred method gives waiting_for_flexnet; anything else gives
     * waiting_for_sassafras.
     */
    static void markLicenseWaiting() {
        LicensingMethod oldMethod = currentLicense.getLicensingMethod();
        LicenseManager newLicense = resolveLicense();
        synchronized (currentLicense.getNotifier()) {
            if (currentLicense.getLicensingMethod() != oldMethod) {
                return;
            }
            LicensingMethod waitingMethod = LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Flexnet_server ? LicensingMethod.Geneious_waiting_for_flexnet : LicensingMethod.Geneious_waiting_for_sassafras;
            currentLicense.setLicensingMethod(waitingMethod);
            currentLicense.getNotifier().update(newLicense, false);
            LicenseState.setState(null);
        }
    }

    /**
     * Swallows load failures and keeps the latest one so resolveLicense can report it; a later
     * failure overwrites an earlier one.
     */
    private static class LicenseLoader{
        private InvalidLicenseException loadError;

        LicenseManager load(LicenseStore source) {
            try {
                return source.loadLicense();
            } catch (LicenseStore.LicenseLoadException e) {
                loadError = e;
                return null;
            }
        }
    }

    private static LicenseManager resolveLicense() {
        LicenseLoader loader = new LicenseLoader();
        // The file store's result is passed as the user license and the preference store's result
        // as the computer license; files in the working directory may then change either.
        LicensePair pair = loadLicenseFiles(loader.load(FileLicenseStore.getInstance()), loader.load(PreferenceLicenseStore.getInstance()));
        LicenseManager rawUserLicense = pair.userLicense;
        LicenseManager rawComputerLicense = pair.computerLicense;

        // report the load error only if no license could be found at all
        if (rawUserLicense == null && rawComputerLicense == null && loader.loadError != null) {
            Dialogs.showMessageDialog(loader.loadError.getMessage(), "Error", null, Dialogs.DialogIcon.WARNING);
        }

        // The trial start below runs only when the user license itself was selected, compared by
        // reference.
        LicenseManager result = selectLicense(rawUserLicense, rawComputerLicense);

        // start trial 7-day license
        if (rawUserLicense != null
                && rawUserLicense == result
                && rawUserLicense.getLicenseData().getLicenseType() == LicenseTypeIssuedByGeneious.TRIAL_7_DAYS
                && rawUserLicense.needsTrialStart()) {
            // suppress dialog when running tests
            if (!TestGeneious.isRunningTest()) {
                LicenseSetup.showSetupDialog(null);
            }
            rawUserLicense.startTrialLicense();
        }

        return result;
    }

    /**
     * LicenseMerger chooses between the two. If it returns null the user license is used, and if
     * that is null too a default is created. The result is saved when it is a new default or when
     * refreshLicense returns true.
     */
    private static LicenseManager selectLicense(LicenseManager userLicense, LicenseManager computerLicense) {
        LicenseManager result = LicenseMerger.merge(userLicense, computerLicense);

        if (result == null) {
            result = userLicense;
        }

        boolean usedDefault = false;
        if (result == null) {
            result = LicenseManager.createDefault();
            usedDefault = true;
        }

        if (usedDefault || result.refreshLicense()) {
            result.saveLicense();
        }
        return result;
    }
}
