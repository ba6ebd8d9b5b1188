/*
 * Picks the application's license state, starting from the stored preferred licensing method and
 * trying a borrowed, server, local or key-server license in turn. When those fail it falls back to
 * the best license from the user license processor, the preferences store and .txt license files
 * in the working directory. The chosen state is cached in activeLicense. The activate, switch,
 * refresh and update methods later replace the license inside that state through its updater,
 * synchronizing on the updater and saving the new preferred method. getActiveLicense must have run
 * first, since those methods dereference activeLicense.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationTypes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.virion.jam.util.SimpleListener;

final class LicenseResolver {

    private static LicenseState activeLicense;

    static LicenseState getActiveLicense(){
        activeLicense = selectLicense();
        return activeLicense;
    }

    /**
     * outcome collects the licensing method to report when the fallback license is used. The
     * branches below either return early with a license or leave outcome set.
     */
    private static LicenseState selectLicense() {
        LicensingMethod existingMethod = LicensingMethod.getPreferredLicensingMethod();
        LicensingMethod outcome = null;
        LicenseState license = null;

        // A failed borrowed license moves the preference to the server and continues into the
        // server branch. A QueuingException leaves the method as borrowed, so no branch matches
        // and the stored license is used instead.
        if (existingMethod == LicensingMethod.Flexnet_borrowed) {
            try {
                license = new FlexLicenseSource().obtainLicense(BaseLicenseSource.Type.Borrowed);
                if (license != null) {
                    license.setLicensingMethod(LicensingMethod.Flexnet_borrowed);
                    LicenseHolder.setCurrent(null);
                    return license;
                }
                // Floating activation entries that still exist after the borrowed checkout failed
                // are reported as expired and released.
                if (hasActivatedLicense()) {
                    LicenseDialogs.showBorrowedLicenseExpired();
                    Activation.releaseEntries(Activation.getEntriesByType(ApplicationActivationTypes.floatingType));
                }
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
                existingMethod = LicensingMethod.Flexnet_server;
            } catch (ActiveFlexNetLicenseInformation.QueuingException e1) {
                // ignored; falls through to the remaining licensing methods
            }
        }

        if (existingMethod == LicensingMethod.Flexnet_server) {
            ServerResult result = tryServerLicense();
            if(result.license != null) return result.license;
            outcome = result.licensingMethod;
        }
        else if (existingMethod == LicensingMethod.Flexnet_local) {
            // A license that is not purchased is refreshed and reported under the default method.
            // Only a purchased one keeps Flexnet_local.
            try {
                license = new FlexLicenseSource().obtainLicense(BaseLicenseSource.Type.TrialOrLocal);
                if (license != null) {
                    LicenseHolder.setCurrent(null);
                    if (!license.isPurchased()) {
                        license.refreshSource();
                        license.setLicensingMethod(LicensingMethod.Geneious);
                        return license;
                    }
                    license.setLicensingMethod(LicensingMethod.Flexnet_local);
                    license.refreshLicenseState();
                    return license;
                }
                outcome = LicensingMethod.Geneious_wishing_it_were_flexnet;
            }
            catch (ActiveFlexNetLicenseInformation.QueuingException e1) {
                // ignored; falls through to the remaining licensing methods
            }
        }

        if (existingMethod == LicensingMethod.Sassafras) {
            LicenseState sassafrasLicense = obtainSassafrasLicense();
            if (sassafrasLicense != null) {
                sassafrasLicense.setLicensingMethod(LicensingMethod.Sassafras);
                return sassafrasLicense;
            }
            // The key-server outcome depends on LicenseHolder.licenseChecked: waiting if a check
            // has already happened, wishing otherwise.
            outcome = LicenseHolder.licenseChecked ? LicensingMethod.Geneious_waiting_for_sassafras : LicensingMethod.Geneious_wishing_it_were_sassafras;
        }
        else {
            assert existingMethod == LicensingMethod.Geneious || outcome == LicensingMethod.Geneious_wishing_it_were_flexnet || outcome == LicensingMethod.Geneious_queueing_for_flexnet;
        }
        // Every path that did not return reaches this point. chooseLicense creates a default
        // license when nothing is found.
        license = resolveCurrentLicense();

        // A LicenseBase found among the stored licenses changes the preferred method to
        // Flexnet_local for later runs.
        if (license.getLicense() instanceof LicenseBase) {
            outcome = LicensingMethod.Flexnet_local;
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
        }
        // A FREE license combined with a server.txt file saves the server settings from that file
        // and tries the server. A server license replaces the free one.
        if(license.getLicense().getLicenseType() == LicenseTypeIssuedByGeneious.FREE && hasServerFile()) {
            ServerResult result = tryServerLicense();
            if(result.license != null) return result.license;
            outcome = result.licensingMethod;
        }
        if(outcome == null) {
            outcome = LicensingMethod.Geneious;
        }
        license.setLicensingMethod(outcome);
        LicenseHolder.setCurrent(null);
        return license;
    }



    /**
     * Each construction in tryServerLicense sets exactly one of the two fields: either the license
     * or the method to report instead.
     */
    private static class ServerResult{

        private final LicenseState license;
        private final LicensingMethod licensingMethod;

        public ServerResult(LicenseState license, LicensingMethod licensingMethod) {
            this.licensingMethod = licensingMethod;
            this.license = license;
        }
    }

    /**
     * A null state gives the wishing outcome, and a queued checkout gives the queueing outcome, so
     * the caller can show why it is running without a server license.
     */
    private static ServerResult tryServerLicense(){
        try {
            LicenseState activeServerLicense = new FlexnetServerLicenseSource().obtainLicense(BaseLicenseSource.Type.Floating);
            if(activeServerLicense != null){
                activeServerLicense.setLicensingMethod(LicensingMethod.Flexnet_server);
                LicenseHolder.setCurrent(null);
                return new ServerResult(activeServerLicense, null);
            }
            else {
                return new ServerResult(null, LicensingMethod.Geneious_wishing_it_were_flexnet);
            }
        } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
            return new ServerResult(null, LicensingMethod.Geneious_queueing_for_flexnet);
        }
    }

    private static boolean hasActivatedLicense() {
        return !Activation.getEntriesByType(ApplicationActivationTypes.floatingType).isEmpty();
    }


    private static class LicensePair{

        /**
         * Despite the names, resolveCurrentLicense puts the user-processor state in localLicense
         * and the preferences-store state in serverLicense.
         */
        final LicenseState localLicense;
        final LicenseState serverLicense;

        LicensePair(LicenseState localLicense, LicenseState serverLicense) {
            this.serverLicense = serverLicense;
            this.localLicense = localLicense;
        }
    }

    /**
     * Either argument may be null, in which case the other is returned. The returned object is one
     * of the inputs, and applyLicenseFile depends on that when it compares by identity.
     */
    private static License2 mergeLicenses(License2 oldLicense, License2 newLicense) {
        if (oldLicense == null) {
            return newLicense;
        }
        if (newLicense == null) {
            return oldLicense;
        }
        return LicensePicker.pick(new LicenseState(true, new LicenseClockGuard(), oldLicense), new LicenseState(true, new LicenseClockGuard(), newLicense)).getLicense();
    }

    /**
     * Each non-directory .txt file in the working directory that parses as a license goes to the
     * server slot if it is licensed to a computer, and to the local slot otherwise. Several files
     * in one slot are merged by LicensePicker, but the recorded file name is that of the last
     * matching file read.
     */
    private static LicensePair loadLicenseFiles(LicenseState localLicenseState, LicenseState serverLicenseState) {
        File workDir = new File(System.getProperty("user.dir"));
        File[] files = workDir.listFiles();
        License2 firstLocalLicense = null;
        String firstLocalLicenseFileName = null;
        License2 serverLicenseFile = null;
        String serverLicenseFileName = null;
        for (File file : files) {
            if (!file.isDirectory() && file.getName().endsWith(".txt")) {
                License2 license = readLicenseFile(file.getName());
                if (license != null) {
                    if(license.isLicensedToAComputerNotAUser()){
                        serverLicenseFile = mergeLicenses(license, serverLicenseFile);
                        serverLicenseFileName = file.getName();
                    }
                    else {
                        firstLocalLicense = mergeLicenses(license, firstLocalLicense);
                        firstLocalLicenseFileName = file.getName();
                    }

                }
            }
        }
        LicenseState newServerLicenseState = applyLicenseFile(serverLicenseState, serverLicenseFile, serverLicenseFileName);
        LicenseState newLocalLicenseState = applyLicenseFile(localLicenseState, firstLocalLicense, firstLocalLicenseFileName);
        return new LicensePair(newLocalLicenseState, newServerLicenseState);
    }

    /**
     * With no existing state, the file license becomes a new state. With an existing state, the
     * file's text is applied only when the picker prefers the loaded license object. The name
     * drops the last four characters, so "abc.txt" gives "abc".
     */
    private static LicenseState applyLicenseFile(LicenseState existingLicenseState, License2 loadedLicense, String loadedLicenseFileName) {
        if (loadedLicense != null) {
            if(existingLicenseState == null){
                existingLicenseState = new LicenseState(true, new LicenseClockGuard(), loadedLicense);
            }
            else if (mergeLicenses(existingLicenseState.getLicense(), loadedLicense) == loadedLicense) {
                try {
                    String licenseString = FileUtilities.getTextFromFile(new File(loadedLicenseFileName));
                    String licenseName = loadedLicenseFileName.substring(0, loadedLicenseFileName.length() - 4);
                    existingLicenseState.applyLicense(licenseString, licenseName);
                } catch (InvalidLicenseException | IOException ignored) {
                    //if we can't read the file then it's not a good file, so ignore it.
                }
            }
        }
        return existingLicenseState;
    }

    /**
     * The relative name resolves against the working directory, the same directory
     * loadLicenseFiles lists. The text is trimmed before parsing, and read or parse failures
     * return null.
     */
    private static License2 readLicenseFile(String loadedLicenseFileName){
        try {
            String licenseString = FileUtilities.getTextFromFile(new File(loadedLicenseFileName)).trim();
            String licenseName = loadedLicenseFileName.substring(0, loadedLicenseFileName.length() - 4);
            return KeyedLicense.parse(licenseString, licenseName);
        } catch (IOException ex) {
            // an unreadable file is treated as holding no license
            return null;
        } catch (InvalidLicenseException e) {
            // the file contents are not a valid license
            return null;
        }
    }

    /**
     * server.txt in the working directory holds the host on its first line and the port on its
     * second. It returns true once they are read and saved, even if the settings did not change.
     */
    private static boolean hasServerFile() {
        File file = new File("server.txt");
        if(file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String host = reader.readLine().trim();
                String port = reader.readLine().trim();
                FlexnetServerLicenseSource.saveServerSettings(host, port);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * The status message and the reset to the default method happen only on the first attempt. The
     * first-time flag is cleared whatever the result.
     */
    private static LicenseState obtainSassafrasLicense(){
        KeyServerClient client = new KeyServerClient();
        if (LicensingMethod.isFirstTime()) {
            ISeekMain.fireStatusChange("Attempting to connect to KeyServer");
        }
        // The connection is kept in LicenseHolder only when a license is returned. Otherwise the
        // holder is cleared.
        LicenseState license = client.requestLicense(LicensingMethod.isFirstTime());
        if (license == null) {
            LicenseHolder.setCurrent(null);
            if (LicensingMethod.isFirstTime()) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                LicensingMethod.setNotFirstTime();
            }
        } else {
            LicenseHolder.setCurrent(client.getConnection());
        }
        LicensingMethod.setNotFirstTime();
        return license;
    }

    /**
     * Passes a listener that does nothing, so only the activation itself takes effect.
     */
    static boolean activateSassafrasIfNeeded(boolean refresh) {
        return activateSassafras(refresh, new SimpleListener() {
            @Override
            public void objectChanged() {
            }
        });
    }

    static boolean switchToServerLicense() {
        LicenseState serverLicense = FlexnetServerLicenseSource.takeServerLicense();
        if (serverLicense != null) {

            // The updater's lock keeps the license swap, the method and the preference consistent
            // for other code that synchronizes on the same updater.
            synchronized (activeLicense.getUpdater()) {
                activeLicense.getUpdater().setLicense(serverLicense, true);
                activeLicense.setLicensingMethod(LicensingMethod.Flexnet_server);
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
            }

            Dialogs.showMessageDialog("You have obtained a license from the server", "Obtained License", null, Dialogs.DialogIcon.INFORMATION);

        }
        else{
            synchronized (activeLicense.getUpdater()){
                activeLicense.setLicensingMethod(LicensingMethod.Geneious_waiting_for_flexnet);
            }
        }
        return serverLicense != null;
    }

    static boolean hasActiveLicense() {
        return activeLicense != null;
    }

    /**
     * Reruns the whole selection and pushes the new state into the existing activeLicense through
     * its updater. The cached field itself is not replaced.
     */
    public static void refreshLicense() {
        LicenseState newLicenseState = selectLicense();
        activeLicense.getUpdater().setLicense(newLicenseState, true);
        LicenseFacade.refresh();
    }

    /**
     * Activation is allowed, so resolution errors reach the caller as InvalidLicenseException
     * instead of a dialog. A null state returns false and leaves activeLicense untouched.
     */
    static boolean activateLicense(BaseLicenseSource.Type type) throws InvalidLicenseException {
        LicenseState licenseState = new FlexLicenseSource().obtainLicenseFor(true, type);
        if(licenseState == null) {
            return false;
        }
        synchronized (activeLicense.getUpdater()){
            activeLicense.getUpdater().setLicense(licenseState, true);
            activeLicense.setLicensingMethod(type == BaseLicenseSource.Type.Borrowed ? LicensingMethod.Flexnet_borrowed : LicensingMethod.Flexnet_local);
            activeLicense.refreshLicenseState();
            LicensingMethod.setPreferredLicensingMethod(type == BaseLicenseSource.Type.Borrowed ? LicensingMethod.Flexnet_borrowed : LicensingMethod.Flexnet_local);
        }
        return true;
    }

    /**
     * allowActivation only decides whether a progress frame is shown. The checkout itself always
     * passes true. The finally block completes the frame even when an exception escapes.
     */
    static boolean activateFloatingLicense(boolean allowActivation) throws InvalidLicenseException {
        ProgressFrame progressFrame = allowActivation ? null : new ProgressFrame("Connecting to License Server", "Attempting to get license from license server", 0L, true);
        try{
            if(!allowActivation){
                progressFrame.setProgress(0.0);
                progressFrame.setIndeterminateProgress();
            }
            FlexnetServerLicenseSource source = new FlexnetServerLicenseSource();
            LicenseState floatingLicense = source.obtainLicenseFor(true, BaseLicenseSource.Type.Floating);
            if(floatingLicense == null) {
                return false;
            }
            synchronized (activeLicense.getUpdater()){
                activeLicense.getUpdater().setLicense(floatingLicense, true);
                activeLicense.setLicensingMethod(LicensingMethod.Flexnet_server);
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
            }
            return true;
        }
        catch(ActiveFlexNetLicenseInformation.QueuingException e){
            activeLicense.setLicensingMethod(LicensingMethod.Geneious_queueing_for_flexnet);
            return false;
        }
        finally {
            if(!allowActivation){
                progressFrame.setComplete();
            }
        }
    }

    static boolean activateSassafras(boolean allowActivation, SimpleListener updateLookListener){
        KeyServerClient client = new KeyServerClient();
        // Both a new method and a new preference are set only when the state is not already on
        // this method, so a repeated success does not replace the license again.
        LicenseState licenseState = client.requestLicenseAndNotify(allowActivation, updateLookListener);
        if(licenseState != null) {
            synchronized (activeLicense.getUpdater()){
                if(activeLicense.getLicensingMethod() != LicensingMethod.Sassafras) {
                    LicenseHolder.setCurrent(client.getConnection());
                    activeLicense.getUpdater().setLicense(licenseState, true);
                    activeLicense.setLicensingMethod(LicensingMethod.Sassafras);
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Sassafras);
                }
            }
        }
        else {
            activeLicense.setLicensingMethod(LicenseHolder.licenseChecked ? LicensingMethod.Geneious_waiting_for_sassafras : LicensingMethod.Geneious_wishing_it_were_sassafras);
        }

        return licenseState != null;
    }

    /**
     * The current license is resolved before taking the lock, and the update is skipped if the
     * licensing method changed meanwhile. This keeps a concurrent switch to another license from
     * being overwritten by the waiting status.
     */
    static void updateWaitingStatus() {
        LicensingMethod savedMethod = activeLicense.getLicensingMethod();
        LicenseState licenseState = resolveCurrentLicense();
        synchronized (activeLicense.getUpdater()){
            if(activeLicense.getLicensingMethod() != savedMethod){
                return;
            }
            activeLicense.setLicensingMethod(LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Flexnet_server ? LicensingMethod.Geneious_waiting_for_flexnet : LicensingMethod.Geneious_waiting_for_sassafras);
            activeLicense.getUpdater().setLicense(licenseState, false);
            LicenseHolder.setCurrent(null);
        }
    }

    /**
     * Keeps the last LicenseLoadException seen across several loadLicense calls, so
     * resolveCurrentLicense can report it once after all sources are tried.
     */
    private static class LicenseFetcher{
        private InvalidLicenseException loadError;
        LicenseState loadLicense(LicenseProcessor processor){
            LicenseState loadedLicense;
            try {
                loadedLicense = processor.load();
            } catch (LicenseProcessor.LicenseLoadException ex) {
                loadError = ex;
                loadedLicense = null;
            }
            return loadedLicense;
        }

    }
    private static LicenseState resolveCurrentLicense() {
        LicenseFetcher fetcher = new LicenseFetcher();
        LicenseState licenseState = fetcher.loadLicense(UserLicenseProcessor.getInstance());
        if(licenseState != null &&  licenseState.getLicense().getLicenseType() == LicenseTypeIssuedByGeneious.TRIAL_7_DAYS && !licenseState.isExpired() && licenseState.isValid()){
            // refresh the source of a valid, unexpired 7-day trial
            licenseState.refreshSource();
        }
        LicenseState localStorageLicenseState = fetcher.loadLicense(PreferencesLicenseStore.getInstance());

        // The user-processor state is passed as the local license and the preferences-store state
        // as the server license.
        LicensePair pair = loadLicenseFiles(licenseState, localStorageLicenseState);

        LicenseState workingLicense = pair.localLicense;
        localStorageLicenseState = pair.serverLicense;
        // The error dialog appears only when no source gave a license and at least one load
        // failed.
        if (workingLicense == null && localStorageLicenseState == null && fetcher.loadError != null) {
            Dialogs.showMessageDialog(fetcher.loadError.getMessage(), "Error", null, Dialogs.DialogIcon.WARNING);
        }
        return chooseLicense(workingLicense, localStorageLicenseState);
    }

    /**
     * If the picker returns null the local state is used, and if that is also null a default is
     * created. A new default is always persisted, and an existing state is persisted only when
     * refreshLicenseState reports a change.
     */
    private static LicenseState chooseLicense(LicenseState localLicenseState, LicenseState serverLicenseState) {

        LicenseState licenseState = LicensePicker.pick(localLicenseState, serverLicenseState);
        if(licenseState == null) {
            licenseState = localLicenseState;
        }
        boolean manufactureNewLicense = false;
        if (licenseState == null) {
            manufactureNewLicense = true;
            licenseState = LicenseState.createDefault();
        }
        if (manufactureNewLicense || licenseState.refreshLicenseState()) {
            licenseState.persist();
        }
        return licenseState;
    }
}
