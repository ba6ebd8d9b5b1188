/*
 * Coordinates start-up ownership of the application's data directory: it takes an exclusive file
 * lock, checks that the directory is writable and that preferences load, compares the last-run
 * version with the current one, and may prompt to back up, replace or upgrade the data before
 * allowing preference writes. startUp drives the flow through acquireLock, canWriteDirectory,
 * promptForUpgrade and backupOrUpgradeData. The static lockHandle and lockChannel are shared by
 * acquireLock and releaseLock, and every path that gives up the data calls
 * unlockAndDisablePreferenceWriting. backupOrUpgradeData releases the lock before moving data and
 * calls acquireLock again afterwards. isFirstTimeRunningThisVersion may only be called once
 * startUp has set initialized.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.DatabaseFeatures;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.ThrowableUtilities;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseFlags;
import com.nordedex.iseek.license.LicenseSetup;
import com.nordedex.plugins.usageTracking.UsageTrackingOptions;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.FrameUtilities;
import com.nordedex.utilities.VersionUtilities;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRadioButton;

import jebl.util.ProgressListener;

import unnamed.Log;

/**
 * Provides a file lock which prevents multiple instances of the application from using the same data concurrently,
 * and handles upgrading the data between versions.
 */
public class ApplicationLock {

    /**
     * Non-null only while this process holds the lock; releaseLock sets it back to null, so it
     * also shows whether a release is needed.
     */
    private static FileLock lockHandle;
    /**
     * Channel opened on the lock file by acquireLock; releaseLock closes it only when lockHandle
     * was non-null.
     */
    private static FileChannel lockChannel;
    /**
     * Set by startUp from the version comparison and read through isFirstTimeRunningThisVersion.
     */
    private static boolean firstTimeRunning = false;
    /**
     * Guards isFirstTimeRunningThisVersion; startUp sets it on the lock-failure path as well as
     * the normal path, but not when it returns early for an unwritable directory or a preference
     * failure.
     */
    private static boolean initialized = false;

    public static final String LOCK_FILE_NAME = "application.lock";

    private ApplicationLock(){}

    /**
     * Outcome of startUp; callers continue with the data only on success, and each other value
     * names the reason the data was not taken.
     */
    public enum LockResult
    {
        success,
        alreadyLocked,
        incompatibleVersion,
        upgradeDeclined,
        cantWrite
    }

    static File getLockFile()
    {
        return DataDirectory.getDataFile(LOCK_FILE_NAME);
    }

    /**
     * releaseLock(false) reports its own IOException instead of throwing it, so preference writing
     * is switched off once it returns; the empty catch only meets the checked signature.
     */
    public static void unlockAndDisablePreferenceWriting() {
        try {
            ApplicationLock.releaseLock(false);
            FilePreferencesFactory.setAllowPreferenceWriting(false);
        }
    	catch(IOException ex)
    	{
    	}
    }

    /**
     * Deletes the lock file even when no lock was held. With allowExceptionToBeThrown false, an IO
     * failure is printed and the method returns normally, possibly leaving the file or channel in
     * place.
     */
    public static void releaseLock(boolean allowExceptionToBeThrown) throws IOException {
        try{
            if (lockHandle != null)
            {
                lockHandle.release();
                // The handle is cleared before the channel is closed, so a failing close still
                // leaves the lock counted as released.
                lockHandle=null;
                lockChannel.close();
            }
            getLockFile().delete();
        }
        catch(IOException ex) {
            if (allowExceptionToBeThrown) {
                throw ex;
            } else {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Acquires the application lock.
     *
     * @return the result of the lock operation.
     * @throws java.io.IOException if any IO errors occurred
     */
    private static LockResult acquireLock() throws IOException
    {
        File lockFile = getLockFile();
        // Applies only on macOS to a data path under /Volumes that has at least three ancestors;
        // every other path skips straight to creating the lock file.
        if (!lockFile.getParent().startsWith("/Volumes") || !SystemUtilities.isMac() || lockFile.getParentFile().getParentFile().getParentFile() == null ) {
        } else {
            File dirToCheck = lockFile.getParentFile();
            // Climbs until dirToCheck sits two levels below the root. For
            // /Volumes/Disk/data/application.lock it starts at /Volumes/Disk/data and stops at
            // /Volumes/Disk, the volume's mount point.
            while (dirToCheck.getParentFile().getParentFile().getParentFile() != null) {
                dirToCheck = dirToCheck.getParentFile();
            }
            assert dirToCheck.getParent().equals("/Volumes");
            // A missing mount point means the volume is not attached; returning here stops mkdirs
            // below from building the data path under /Volumes itself.
            if (!dirToCheck.exists()) {
                return LockResult.cantWrite;
            }
        }

        // Captured before the file is created, so the IOException branch can tell a pre-existing
        // lock file from one this call made.
        boolean lockFileExisted = lockFile.exists();
        File lockDir = lockFile.getParentFile();
        if (!lockDir.exists()) {
            lockDir.mkdirs();
            // A directory created here is set up by DataDirectory before the lock file is placed
            // in it.
            DataDirectory.initializeNewDirectory(lockDir);
        }
        lockFile.getParentFile().mkdirs();
        lockChannel=new RandomAccessFile(lockFile,"rw").getChannel();
        if (lockChannel == null) {
            return LockResult.alreadyLocked;
        }
        try {
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM already holds an overlapping lock; both
            // count as alreadyLocked.
            lockHandle=lockChannel.tryLock();
        }
        catch(OverlappingFileLockException e){
            return LockResult.alreadyLocked;
        }
        catch(IOException ex) {
            lockChannel.close();
            // If the lock file already existed, a failed lock attempt is treated as another
            // instance holding it.
            if(lockFileExisted) {
                return LockResult.alreadyLocked;
            }
            ex.printStackTrace();
            // For a lock file this call just created, a failed lock attempt still counts as
            // success when the file is writable, but lockHandle then stays null, so no lock is
            // held.
            return lockFile.canWrite() ? LockResult.success : LockResult.alreadyLocked;
        }
        if(lockHandle==null) {
            return LockResult.alreadyLocked;
        } else {
            return LockResult.success;
        }
    }

    /**
     * Acquires the lock and checks whether the existing data needs to be upgraded for this version.
     *
     * @return the result of the lock operation.
     * @throws java.io.IOException if any IO errors occurred
     */
    public static LockResult startUp(boolean allowUserInteraction) throws IOException {
        File currentDataRoot = DataDirectory.getDataRoot();
        String[] data = currentDataRoot.list();
        // Counts as existing data only when the root holds more than one entry; a root that is
        // missing or holds a single entry is treated as fresh. It is measured before acquireLock
        // can add the lock file.
        boolean upgrading = currentDataRoot.exists() && data!=null && data.length>1;
        LockResult result = acquireLock();

        // Server mode overrides whatever acquireLock returned, so a server continues even if
        // another instance holds the lock.
        if(Geneious.isServer()) result = LockResult.success;
        if(result != LockResult.success)
        {
            if(TestGeneious.isRunningTest()) {
                throw new IllegalStateException("Lock was not acquired during a test: " + result);
            }
            // Marked initialized even on failure so isFirstTimeRunningThisVersion can still be
            // called; firstTimeRunning keeps its default of false.
            initialized = true;
            return result;
        }

        if(!ApplicationLock.canWriteDirectory(currentDataRoot)) {
            // The lock is given up before reporting cantWrite so the unusable directory is not
            // left locked.
            unlockAndDisablePreferenceWriting();
            return LockResult.cantWrite;
        }

        FilePreferencesFactory.setAllowPreferenceReading(true);
        try {
            // Loading this package's node forces the preferences to be read now; a root-cause
            // IOException stops start-up with cantWrite, while any other RuntimeException is
            // ignored.
            Preferences.userNodeForPackage(ApplicationLock.class);
        }
        catch (RuntimeException idg) {
            Throwable t = ThrowableUtilities.getRootCause(idg);
            if(t instanceof IOException) {
                String message = "Cannot start Geneious due to preference failure.  Reason: " + t.getMessage();
                Log.error(message);
                return LockResult.cantWrite;
            }
        }

        String lastVersion = DataDirectory.getLastRunVersion();
        // True only for existing data whose last-run version compareVersions places below the
        // current version.
        boolean backwardsUpgrade = upgrading && VersionUtilities.compareVersions(ProductInfo.getVersion(), lastVersion)>0;
        firstTimeRunning = backwardsUpgrade;
        initialized = true;

        int compare = VersionUtilities.compareCompatibility(ProductInfo.getVersion(), lastVersion);
        // The bypass flag skips the version checks and any upgrade prompt, sets up licensing and
        // allows writes straight away.
        if(LicenseFlags.bypassUpgradeCheck) {
            LicenseSetup.initialize();
            FilePreferencesFactory.setAllowPreferenceWriting(true);
            return LockResult.success;
        }
        
    	// The prompt runs only when the existing preferences file was found and loaded; compare==0
    	// is passed as the first argument, which promptForUpgrade names lastVersion.
    	if (backwardsUpgrade && FilePreferencesFactory.isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile()) {
            // A true return means the user quit, the upgrade failed, or the backup was cancelled,
            // so startUp reports upgradeDeclined.
            if (promptForUpgrade(compare==0, lastVersion, allowUserInteraction)) {
                result = LockResult.upgradeDeclined;
            }
    	}
    	else if(compare < 0) {
    		result = LockResult.incompatibleVersion;
            unlockAndDisablePreferenceWriting();
        }

    	if(result == LockResult.success) {
            FilePreferencesFactory.setAllowPreferenceWriting(true);
            // Headless runs skip the data-directory upgrade unless they run from a servlet.
            if(!Geneious.isHeadless() || PrivateApiUtilities.isRunningFromServlet()) {
                DataDirectory.upgradeDataDirectory(DataDirectory.getDataRoot());
            }
            try {
                DataDirectory.flushPreferences(); // flush now that writing is allowed
            } catch(BackingStoreException ex) {
                ex.printStackTrace();
                // If preferences cannot be flushed, the lock is released and start-up reports
                // cantWrite.
                unlockAndDisablePreferenceWriting();
                result = LockResult.cantWrite;
            }
        }
        // Any failed start-up also blocks preference reading, so nothing else reads the data it
        // does not own.
        if(result != LockResult.success) {
            FilePreferencesFactory.setAllowPreferenceReading(false);
            FilePreferencesFactory.setAllowPreferenceReading(false);
        }
    	return result;
    }

    /**
     * Returns true only if a file can be created, deleted and created again, and a test folder can
     * be created and removed; the first step that fails returns false. The second test file is
     * left in place.
     */
    private static boolean canWriteDirectory(File f) {
        f.mkdirs();
        if(!f.exists()) {
            return false;
        }

        // The same name is written twice so that both creating a new file and recreating a
        // just-deleted one are tested.
        File testWrite = new File(f, "testCanWrite.txt");
        try {
            FileUtilities.writeTextToFile(testWrite, "testCanWrite");
        } catch(IOException ex) {
            ex.printStackTrace();
            return false;
        }

        if(!testWrite.exists()) {
            return false;
        }
        testWrite.delete();
        if(testWrite.exists()) {
            return false;
        }

        try {
            FileUtilities.writeTextToFile(testWrite, "testCanWriteFile");
        } catch(IOException ex) {
            ex.printStackTrace();
            return false;
        }

        if(!testWrite.exists()) {
            return false;
        }

        File testWriteDir = new File(f, "testCanWrite.folder");

        //make sure that test folder does not exist
        testWriteDir.delete();
        if(testWriteDir.exists()) {
            return false;
        }

        testWriteDir.mkdirs();
        if(!testWriteDir.exists()) {
            return false;
        }

        testWriteDir.delete();
        if(testWriteDir.exists()) {
            return false;
        }

        return true;
    }

    /**
     * Returns true when start-up should stop with the data not taken, and false when it should
     * continue. Here lastVersion is startUp's compare==0 flag and sessionVersion is the last-run
     * version string.
     */
    private static boolean promptForUpgrade(boolean lastVersion, String sessionVersion, boolean canInteract)
    {
        // Headless with matching compatibility needs no action. Otherwise the lock is released and
        // the data is backed up without dialogs; a failed backup counts as declined.
        if (Geneious.isHeadless()) {
            if (lastVersion) {
                return false;
            }
            unlockAndDisablePreferenceWriting();
            return !backupOrUpgradeData(BackupChoice.backup, false, null);
        }

        //if current license does not allow upgrade, instruct the user how to downgrade, then quit
        boolean licenseAllowsUpgrade = !GeneiousLicenseImplementation.doesntProvideProPurelyBecauseOfTheBuildDate();
        // Entered either when compatibility differs, or when the license blocks the upgrade and no
        // interaction is allowed; every other case continues without prompting.
        if((!licenseAllowsUpgrade && !canInteract) || !lastVersion) {
            JFrame f;
            // Without interaction an undecorated, transparent frame with an icon is shown so the
            // dialogs have a visible parent; with interaction the dialogs get a null parent.
            if (canInteract) {
                f = null;
            } else {
                f = new JFrame("Geneious");
                f.setUndecorated(true);
                f.getContentPane().setBackground(new Color(0, 0, 0, 0));
                FrameUtilities.setIconImage(f, IconUtilities.getImage("geneious_32.png"));
                f.setLocationRelativeTo(null);
                f.setVisible(true);
                f.toFront();
            }

            Preferences prefs = Preferences.userNodeForPackage(ApplicationLock.class);

            // The expired upgrade message is only shown once per license
            String licenseHash = GeneiousLicenseImplementation.hasLicensee() ? GeneiousLicenseImplementation.getLicenseKeyHash() : "none";
            String leftPrefKey = "upgraded_and_lost_pro_with";
            String productName = ProductInfo.getProductName();
            String message = "";
            String title = "Welcome to " + ProductInfo.getProductNameWithVersion();
            boolean isWarning = false;
            if(!licenseAllowsUpgrade && !canInteract) {
                message += "<b>License expired</b><br>" +
                        "Your license doesn't allow upgrade to " + ProductInfo.getProductNameWithVersion() + ". " +
                "Features will be " + License.restrictedName(false) + " until you " +
                "<a href=\"" + ProductInfo.links.getUpgradePurchaseUrl() + "\">purchase an upgrade</a>.<br><br>";
                isWarning = true;
            }


            // Reached only through the license branch of the outer test, so it only informs and
            // lets start-up continue.
            if(lastVersion) {
                if(!prefs.get(leftPrefKey, "").equals(licenseHash)) {
                    String downgradeMessage = "Alternatively, you can re-install a previous version of " + productName + " covered by your license.</p>";
                    Dialogs.showMessageDialog(message +
                            "<p>"  + downgradeMessage, "Upgrades Expired", f, Dialogs.DialogIcon.INFORMATION);
                    prefs.put(leftPrefKey, licenseHash);
                }
                f.dispose();
                return false;
            }

            // ask the user
            String okButton = "Continue";
            String cancelButton = canInteract ? "Cancel" : "Quit";
            final Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{okButton, cancelButton}, title, f,
                    isWarning ? Dialogs.DialogIcon.WARNING : Dialogs.DialogIcon.QUESTION);
            String newOrExistingData = canInteract ? "This" : "Your";
            String upgradeWarning = message +
                    newOrExistingData + " data needs to be upgraded, meaning " + Geneious.getName() + " " + getMajorMinorVersion(sessionVersion) +
                            " will no longer be able to access it.";

            final AtomicReference<BackupChoice> backupChoice = new AtomicReference<>();
            final AtomicReference<JCheckBox> surveyCheckBox = new AtomicReference<>();
            // When true, the simpler checkbox dialog is used even without interaction, so the
            // new-database choice is not offered.
            final boolean skipBackupTest = TestGeneious.isRunningTest() || !DatabaseFeatures.isNewDatabaseOptionAvailable();
            final boolean canInteract1 = canInteract;
            final String upgradeWarning1 = upgradeWarning;
            final boolean skipBackupTest1 = skipBackupTest;
            // The dialog runs through ThreadUtilities; the user's choices come back through the
            // AtomicReference holders because the anonymous class can only capture effectively
            // final locals.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    JComponent textComponentForDialog = Dialogs.createTextComponentForDialog(upgradeWarning1, true, options);
                    final OptionsPanel myPanel = new OptionsPanel(true, false);
                    myPanel.addSpanningComponent(textComponentForDialog);
                    String backupCheck = "<html>Keep a backup <font color=\"gray\">(for " + Geneious.getName() + " " + getMajorMinorVersion(sessionVersion) + ")</font></html>";
                    if(!UsageTrackingOptions.hasBeenAsked()) {
                        surveyCheckBox.set(UsageTrackingOptions.createOptInCheckBox());
                    }
                    // Without interaction the choice is between keeping a backup and a new empty
                    // database; otherwise it is between a backup and no backup.
                    if(!canInteract1 && !skipBackupTest1) {
                        final JRadioButton existingButton = new JRadioButton(backupCheck, true);
                        final JRadioButton createNewButton = new JRadioButton("Create a new empty database", false);
                        ButtonGroup buttonGroup = new ButtonGroup();
                        buttonGroup.add(existingButton);
                        buttonGroup.add(createNewButton);
                        myPanel.addSpanningComponent(existingButton, false, GridBagConstraints.WEST);
                        myPanel.addSpanningComponent(createNewButton, false, GridBagConstraints.WEST);

                        if(surveyCheckBox.get() != null) {
                            myPanel.addGap();
                            myPanel.addSpanningComponent(surveyCheckBox.get(), false, GridBagConstraints.WEST);
                        }

                        String answer = Dialogs.showDialog(options, myPanel);
                        if(answer.equals(okButton)) {
                            backupChoice.set(existingButton.isSelected() ? BackupChoice.backup : BackupChoice.newDatabase);
                        } else {
                            backupChoice.set(null);
                        }
                    } else {
                        final JCheckBox backupCheckBox = new JCheckBox(backupCheck, true);
                        myPanel.addSpanningComponent(backupCheckBox, false, GridBagConstraints.WEST);

                        if(surveyCheckBox.get() != null) {
                            myPanel.addGap();
                            myPanel.addSpanningComponent(surveyCheckBox.get(), false, GridBagConstraints.WEST);
                        }

                        String answer = Dialogs.showDialog(options, myPanel);
                        if(answer.equals(okButton)) {
                            backupChoice.set((backupCheckBox.isSelected() ? BackupChoice.backup : BackupChoice.dontBackup));
                        } else {
                            backupChoice.set(null);
                        }
                    }
                }
            });

            // A null choice means the cancel or quit button was chosen: the lock is dropped and
            // true is returned so start-up stops.
            if(backupChoice.get() == null) {
                unlockAndDisablePreferenceWriting();
                if(f != null) {
                    f.dispose();
                }
                return true;
            }

            // Back up or upgrade the data directory
            unlockAndDisablePreferenceWriting();
            // canInteract is passed as backupOrUpgradeData's lastVersion flag, so an interactive
            // session keeps its current data folder and names a backup after it.
            boolean upgradeSuccess = backupOrUpgradeData(backupChoice.get(), canInteract, f);

            if(f != null) {
                f.dispose();
            }

            // The opt-in choice is saved only when the checkbox was shown, that is when usage
            // tracking had not been asked about before.
            if(surveyCheckBox.get() != null) {
                UsageTrackingOptions.setOptedIn(surveyCheckBox.get().isSelected());
                UsageTrackingOptions.save();
            }
            return !upgradeSuccess;
        }
        else {
            return false; // Didn't need or want to upgrade
        }
    }

    static String getMajorMinorVersion(String version) {
        // Get Major.Minor version string
        Pattern p = Pattern.compile("^(\\d+\\.\\d+)\\.\\d+");
        Matcher m = p.matcher(version);
        if(!m.find()) {
            return version;
        }
        return m.group(1);
    }

    /**
     * dontBackup upgrades or moves the data without a copy, and newDatabase leaves the old data
     * and starts an empty folder.
     */
    private enum BackupChoice {
        backup,
        dontBackup,
        newDatabase
    }

    /**
     * Backs up, moves or upgrades the data directory according to the given choice, then acquires the lock again.
     *
     * @param backupChoice whether to backup or upgrade the data
     * @param lastVersion   if true the existing data folder stays in use and the backup is named after it
     * @param progressParent If not null then the user will be shown dialogs indicating progress during backing up of data
     * @return True if the upgrade was performed successfully, false otherwise
     */
    private static boolean backupOrUpgradeData(BackupChoice backupChoice, boolean lastVersion, JFrame progressParent) {
        // Progress frames and message dialogs are used only with a parent frame outside headless
        // mode; otherwise progress is silent and the message is logged.
        boolean gui = progressParent != null && !Geneious.isHeadless();
        File currentDataRoot = DataDirectory.getDataRoot();

        String backupLoc = DataDirectory.getBackupDirectoryName(false);
        String message;
        if(lastVersion && backupChoice.equals(BackupChoice.backup)) {
            // With lastVersion, a backup is named after the data root, for example "data" gives
            // "data backup".
            backupLoc = currentDataRoot.getName() + " backup";
        }

        File backup = new File(currentDataRoot.getParentFile(), backupLoc);


        int i=1;
        // Picks the first free name beside the data root. The counter starts at 1 and is
        // pre-incremented, so the sequence is "data backup", "data backup 2", "data backup 3".
        while(backup.exists()) {
            backup = new File(currentDataRoot.getParentFile(), backupLoc + " " + (++i));
        }

        if (backupChoice.equals(BackupChoice.backup)) {
            backup.mkdirs();
            //make a copy on the file system
            try {
                ProgressListener progress = gui ? new ProgressFrame("Backing up data","") : ProgressFrame.EMPTY;
                FileUtilities.copyDirectory(currentDataRoot, backup, false, progress);
                // A cancelled copy removes the partial backup, keeps the lock released and reports
                // failure.
                if(progress.isCanceled()) {
                    FileUtilities.deleteDirectory(backup, new ProgressFrame("Backup canceled", "Cleaning up...."));
                    unlockAndDisablePreferenceWriting();
                    return false;
                }
            }
            catch (IOException ioe) {
                // Delete the backup directory
                ProgressListener progress = ProgressListener.EMPTY;
                FileUtilities.deleteDirectory(backup, progress);

                //tell user that the backup failed and present an option to continue
                boolean continueWithException = true;
                if (gui) {
                    String text = ProductInfo.getProductName() + " failed to create a backup of your data. Do you wish to continue (and lose the ability to downgrade)?\n\nDetails: " + ioe.getMessage();
                    continueWithException = "Continue".equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {"Continue", "Quit"}, "Backup Failed", progressParent, Dialogs.DialogIcon.WARNING), text));
                }
                // After a failed backup, headless runs always continue, while GUI users choose
                // between continuing and quitting; continuing upgrades the data in place and
                // retakes the lock without showing the final message.
                if (continueWithException) { //continue to perform the upgrade
                    DataDirectory.upgradeDataDirectory(currentDataRoot);
                    try {
                        acquireLock();
                    }
                    catch (IOException e) {
                        return false;
                    }
                    return true;
                }
                else { //unlock files
                    unlockAndDisablePreferenceWriting();
                    return false;
                }
            }

            if(lastVersion) {
                message = "Your data was successfully backed up to " + backup;
            } else {
                // Without lastVersion the copy is registered through DataDirectory, and the
                // message says the original at currentDataRoot can be deleted.
                DataDirectory.registerDataDirectory(backup);
                message = "Your data was successfully backed up.\n\n" +
                    "If you wish to downgrade in future, any changes you make in the new version will be lost.\n\n" +
                    "If you decide to continue using this version you can safely delete the backup from " + currentDataRoot;
            }
        }
        else if (backupChoice.equals(BackupChoice.newDatabase)) {
            backup.mkdirs();
            DataDirectory.registerDataDirectory(backup);

            message = "Your new database has been created.";
        }
        else if(lastVersion) {
            message = "Your data has been upgraded for this version of Geneious.";
        }
        else {
            // Moves the data root to the backup name; if the rename fails the data is upgraded in
            // place instead, and the message differs to match.
            backup.getParentFile().mkdirs();
            if(!currentDataRoot.renameTo(backup)) {
                DataDirectory.upgradeDataDirectory(currentDataRoot);
                message = "Your data has been upgraded for this version of Geneious.\n\n" +
            "If you downgrade, the previous version of Geneious will not be able to access your data.";
            }
            else {
                DataDirectory.registerDataDirectory(backup);
                message = "Your data has been upgraded for this version of Geneious.\n\n" +
            "If you downgrade, the previous version of Geneious will start with no data.";
            }
        }

        //notify backup success
        if (gui) {
            Dialogs.showMessageDialog(message, "Message", progressParent, Dialogs.DialogIcon.INFORMATION);
        }
        else {
            Log.info(message);
        }

        //acquire locks again
        try {
            // The lock released by the caller is taken again; only an IOException here makes the
            // result false, while the LockResult itself is not checked.
            acquireLock();
        }
        catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * @return true if existing data from an older version was found at start-up
     * @throws IllegalStateException if called before start-up
     */
    public static boolean isFirstTimeRunningThisVersion() {
        // Fails fast when startUp has not yet set initialized, since firstTimeRunning would still
        // hold its default.
        if(!initialized) {
            throw new IllegalStateException("Can't call isFirstTimeRunningThisVersion this early");
    	}
    	return firstTimeRunning;
    }
}
