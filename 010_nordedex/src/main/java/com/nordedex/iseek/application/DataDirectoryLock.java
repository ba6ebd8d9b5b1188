/*
 * Guards exclusive use of a data folder: openDataDirectory takes an OS file lock on
 * application.lock, runs write, list, rename and canonical-path probes, compares versions and may
 * show an upgrade dialog with backup choices before it turns preference writing on. The lock, its
 * channel and the verification flags are static fields, so the whole JVM shares one lock. Two
 * threads started when the class loads keep rewriting a verify file and keep checking that the
 * folder still exists. Both do nothing until openDataDirectory succeeds and sets verifyActive, and
 * releaseLock clears it again. Each outcome is a LockResult whose message explains the failure.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.F;
import com.nordedex.geneious.common.g;
import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.sequence.OpenFilesManagerAccessor;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.H;
import com.nordedex.iseek.license.aD;
import com.nordedex.iseek.license.aa;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.O;
import com.nordedex.utilities.u;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

import org.virion.jam.framework.JeblFrame;

public class DataDirectoryLock {
    /**
     * OS lock on the lock file, non-null only from a successful tryLock until releaseLock. Because
     * it is static there is one per JVM, and a second tryLock on the same file from this JVM ends
     * in OverlappingFileLockException.
     */
    private static FileLock lockHandle = null;
    /**
     * Channel of the RandomAccessFile opened on the lock file. It has to stay open while
     * lockHandle is held, because closing a channel releases its locks. releaseLock closes it but
     * keeps the reference.
     */
    private static FileChannel lockChannel;
    /**
     * Set by openDataDirectory when the folder already held data and the O.a comparison is
     * positive. It also decides whether the Windows verification flag can be switched on.
     */
    private static boolean upgradeNeeded = false;

    public static final String LOCK_FILE_NAME = "application.lock";
    /**
     * Used both as the number of canonical-path attempts and as the number of write-rename-read
     * rounds in checkDataDirectoryWritable.
     */
    private static final int RETRY_COUNT = 10;
    /**
     * Exposed through isVerificationEnabled. openDataDirectory recomputes it on every call and
     * turns it on only after a successful Windows upgrade of existing data where O.b(appVersion,
     * "9.0.0") is negative.
     */
    private static boolean verificationEnabled = false;

    /**
     * The verify folder may hold only the verify file and .DS_Store. verifyConflictFolder deletes
     * anything else it finds there.
     */
    private static final String VERIFY_FOLDER_NAME = "verify";
    private static final String VERIFY_FILE_NAME = "verify.dat";
    /**
     * Guards verifyActive and serializes verify-file writes with the missing-folder dialog, so the
     * two timer threads and the startup code never work on the folder at the same moment.
     */
    private static final Object verifyLock = new Object();

    /**
     * Gate for both background threads. It stays false until openDataDirectory succeeds and
     * becomes false again in releaseLock, so no verify file is written and no missing-folder
     * dialog appears while the folder is unlocked.
     */
    private static boolean verifyActive = false;

    /**
     * Keeps only the first two numbers when the string starts with at least three dot-separated
     * numbers. "10.2.3" and "10.2.3-beta" both give "10.2", while "10.2" or "beta" don't match and
     * come back unchanged. The upgrade dialog uses it to label the version of the existing data.
     */
    public static String versionMajorMinor(String version) {
        Matcher m = Pattern.compile("^(\\d+\\.\\d+)\\.\\d+").matcher(version);
        if(m.find()) {
            return m.group(1);
        }
        else {
            return version;
        }
    }

    /**
     * Choices from the upgrade dialog, carried out by applyBackupChoice. backup copies the current
     * folder first, dontBackup skips the copy, and newDatabase switches to a freshly created empty
     * folder. In promptForUpgrade a null choice means the user cancelled.
     */
    private enum BackupChoice {
        backup, dontBackup, newDatabase
    }

    /**
     * Returns the File that u.a gives for LOCK_FILE_NAME. tryLockDataDirectory creates, checks and
     * locks that file's parent folder.
     */
    static File lockFile() {
        return u.a(LOCK_FILE_NAME);
    }

    /**
     * No way to recover from a failure during this method.
     */
    public static void releaseLockQuietly() {
        // Besides releasing the lock it turns off preference writing and closes open files, so
        // nothing keeps writing into the folder once it has been given up. releaseLock(false)
        // prints its own IOException instead of throwing, so a failed release still lets both
        // later calls run.
        try {
            releaseLock(false);
            FilePreferencesFactory.setAllowPreferenceWriting(false);
            OpenFilesManagerAccessor.closeAllOpenFiles();
        }
        catch (IOException e) {
            //ignore
        }
    }

    /**
     * @param throwError true if should throw when exception while releasing the lock.
     *                     No way to recover from an error during this method if true
     */
    public static void releaseLock(boolean throwError) throws IOException {
        // Switched off first so the timer threads stop writing the verify file and stop watching
        // the folder before the lock goes away.
        setVerifyActive(false);
        try {
            // The lock is released before its channel is closed, and the lock file is deleted
            // afterwards.
            if (lockHandle != null) {
                lockHandle.release();
                lockHandle = null;
                lockChannel.close();
            }
            lockFile().delete();
        }
        catch (IOException e) {
            // Whichever step fails, the steps after it (including deleting the lock file) don't
            // run. throwError only decides whether the caller sees the exception.
            if(throwError) {
                throw e;
            }
            else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Outcome codes of the locking and upgrade steps. The methods here treat any value other than
     * success as failure, and each failure value carries the user-facing explanation that
     * getMessage returns for the dialogs in applyBackupChoice.
     */
    public enum LockResult {
        success("Success"),
        alreadyLocked("Another copy of " + F.c() + " is already using this data location.\n\nA data location can only be used by one copy of " + F.c() + " at a time. " + F.c() + " may already be running on your computer or somebody else may be using the same data location if it is stored on a network drive."),
        invalidData("This is not a valid Geneious data folder"),
        incompatibleVersion("The data location contains data from a newer version of " + F.c() + " that can no longer be accessed by this version of " + F.c() + "."),
        upgradeDeclined("Chose not to upgrade the data to the newer version of " + F.c() + "."),
        cantWrite(F.c() + " is unable to write data to that location, probably because you do not have sufficient permissions or you are out of disk space. " +
                "Contact your system administrator or try another location.\n\n" +
                "If you store your data on an external drive make sure the drive is connected before starting " + F.c() + "."),
        cantRead(F.c() + " is unable to read the contents of that location, probably because you do not have sufficient permissions. Contact your system administrator or try another location."),
        badFileSystem("Most likely this is a network drive that is badly configured and would probably cause data loss and/or crashes " +
                "if " + F.c() + " tried to work with it.\n\n" +
                "You should put your data folder on a local disk drive and make regular backups to the network drive instead."),
        notEnoughFreeSpace("There is less than 10 MB of available disk space on this drive. You'll need to free up some space " +
                "before Geneious can work with it.");
        private final String message;

        public String getMessage() {
            return message;
        }

        LockResult(String message) {
            this.message = message;
        }
    }

    /**
     * Takes the OS lock without the write probes of lockDataDirectory. As side effects it sets
     * lockChannel and lockHandle, which releaseLock later undoes. It returns success,
     * alreadyLocked, invalidData or cantWrite.
     */
    private static LockResult tryLockDataDirectory() {
        File lockFile = lockFile();

        // The condition requires the lock file to sit at least two levels below /Volumes. Example:
        // for /Volumes/Drive/Data/application.lock the walk starts at /Volumes/Drive/Data and
        // stops at /Volumes/Drive, whose great-grandparent is null. If that volume entry is
        // missing, the method returns cantWrite before mkdirs below could create the folders on
        // the local disk under /Volumes.
        if(lockFile.getParent().startsWith("/Volumes") && SystemUtilities.isMac() && lockFile.getParentFile().getParentFile().getParentFile() != null) {
            //walk up to the folder directly below /Volumes
            File f = lockFile.getParentFile();
            while(f.getParentFile().getParentFile().getParentFile() != null) {
                f = f.getParentFile();
            }
            assert f.getParent().equals("/Volumes");
            if(!f.exists()) {
                b.e("Invalid data directory: folder doesn't exist: " + f);
                return LockResult.cantWrite;
            }
        }

        // Read before the RandomAccessFile is opened, because opening it in rw mode creates the
        // file. After that point the file's existence no longer shows whether another process left
        // it behind.
        boolean lockExisted = lockFile.exists();
        File folder = lockFile.getParentFile();
        // A folder that markInvalid flagged earlier is refused outright, before anything is
        // created or locked.
        if (hasInvalidMarker(folder)) {
            return LockResult.invalidData;
        }
        // A folder that had to be created here must also pass the u.c check. A folder that already
        // existed skips that check.
        if (!folder.exists()) {
            folder.mkdirs();

            if (!u.c(folder)) {
                return LockResult.cantWrite;
            }
        }
        //make sure this directory exists
        folder.mkdirs();

        //take a lock on this file
        try {
            folder.getCanonicalFile(); //throws an IOException when there is a network error
            RandomAccessFile randomAccessFile = new RandomAccessFile(lockFile, "rw");
            lockChannel = randomAccessFile.getChannel();
        } catch (IOException e) {
            b.e("Data directory lock IOException: " + e.getMessage());
            return LockResult.cantWrite;
        }
        if (lockChannel == null) {
            b.e("Data directory already locked: channel == null");
            //this is a public facing error so we need to give a reasonable explanation
            return LockResult.alreadyLocked;
        }
        // tryLock doesn't block. It returns null when another process holds the lock, throws
        // OverlappingFileLockException when this JVM already holds it, and throws IOException when
        // the file system can't lock at all.
        try {
            lockHandle = lockChannel.tryLock();
        } catch (IOException e) {
            GeneralUtilities.attemptClose(lockChannel);
            // After an IOException the channel is closed and earlier state picks the outcome. A
            // lock file that already existed gives alreadyLocked. A freshly created one gives
            // success when the file is writable and alreadyLocked otherwise.
            if(lockExisted) {
                //the lock file exists, we assume there is another copy of Geneious using it
                b.e("Data directory already locked: lock file exists");
                return LockResult.alreadyLocked;
            }
            //otherwise it will be due to a network error and we should give the user a different error
            e.printStackTrace();
            b.e("Data directory lock: IOException. canWrite=" + lockFile.canWrite() + " msg=" + e.getMessage());
            return lockFile.canWrite() ? LockResult.success : LockResult.alreadyLocked;
        }
        catch (OverlappingFileLockException e) {
            //double lock in same JVM
            b.e("Data directory already locked: OverlappingFileLockException: " + e.getMessage());
            e.printStackTrace();
            return LockResult.alreadyLocked;
        }
        if (lockHandle == null) {
            b.e("Data directory already locked: lock == null");
            //this is a public facing error so we need to give a reasonable explanation
            return LockResult.alreadyLocked;
        }
        return LockResult.success;
    }

    /**
     * Full lock sequence: the OS lock, then the write probes, then the conflict-folder check. If
     * either check fails the lock is released again. applyBackupChoice also calls it to relock
     * after copying or moving the data.
     */
    private static LockResult lockDataDirectory() {
        File dataDirectory = u.a();
        LockResult resultCode = tryLockDataDirectory();
        b.c("lockDataDirectory result=" + resultCode + " for " + dataDirectory + ". Running under " +
                (SystemUtilities.is64BitVM() ? "64" : "32") + " bit Java " + System.getProperty("java.version") +
                " with max memory=" + StringUtilities.commaFormat(Runtime.getRuntime().maxMemory()));
        // On a server the lock outcome is forced to success, so the write probes still run even
        // when tryLock reported alreadyLocked or cantWrite.
        if(Geneious.isServer()) {
            //server doesn't use the data directory lock
            resultCode = LockResult.success;
        }
        if(resultCode != LockResult.success) {
            return resultCode;
        }

        //test whether can write
        LockResult writeResult = checkDataDirectoryWritable(dataDirectory);
        // checkDataDirectoryWritable returns null when every probe passed, otherwise the first
        // failure code.
        if(writeResult != null) {
            releaseLockQuietly();
            return writeResult;
        }

        //ensure conflict folder exists and is empty
        if(!verifyConflictFolder(dataDirectory)) {
            releaseLockQuietly();
            return LockResult.cantWrite;
        }

        return resultCode;
    }

    /**
     * Locks the data directory if necessary.
     */
    public static LockResult openDataDirectory(boolean coreStartOnly) {
        // Entry point of the startup sequence. When it returns success the lock is held,
        // preference writing is on and verifyActive is set. Every failure after a successful lock
        // releases it through releaseLockQuietly, or through promptForUpgrade and
        // applyBackupChoice.
        File dataDir = u.a();
        // Any data folder path containing this string returns notEnoughFreeSpace at once, without
        // touching the disk.
        if (dataDir.toString().contains("specialFolderNameThatCausesNotEnoughFreeSpaceFailure")) {
            return LockResult.notEnoughFreeSpace;
        }
        //look for signs that the data directory already contains data
        String[] contents = dataDir.list();
        // Sampled before locking, so the lock file that locking creates isn't counted. Only two or
        // more entries count as existing data. A missing folder, or one whose listing returns
        // null, counts as empty.
        boolean containsData = dataDir.exists() && contents != null && contents.length > 1;

        LockResult resultCode = lockDataDirectory();

        if(resultCode != LockResult.success) {
            return resultCode;
        }


        //make sure we can locate the core plugin preference node
        boolean previousAllow = FilePreferencesFactory.isAllowPreferenceReading();
        // Reading is forced on so the node lookup below can load stored preferences. Further down
        // it is switched back off only when startup fails and it had been off before.
        FilePreferencesFactory.setAllowPreferenceReading(true);
        try {
            Preferences.userNodeForPackage(DataDirectoryLock.class);
        } catch(RuntimeException e) {
            // If the Throwable obtained through ErrorUtilities.a is an IOException, startup fails
            // with cantWrite. Any other failure is rethrown unchanged.
            Throwable throwable = ErrorUtilities.a(e);
            if(throwable instanceof IOException) {
                b.e("Cannot start Geneious due to preference failure.  Reason: "+throwable.getMessage());
                return LockResult.cantWrite;
            }
            throw e;
        }
        String appVersion = u.c();
        // versionCompare comes from O.b on the same pair. It later chooses between the upgrade
        // prompt (where a value of 0 is passed as upgradeFromBeta) and incompatibleVersion (when
        // negative).
        upgradeNeeded = containsData && O.a(F.a(), appVersion) > 0;
        int versionCompare = O.b(F.a(), appVersion);
        // When aa.a is set, H.a_3 runs and startup succeeds at once. This skips the upgrade
        // prompt, the version check, the verification flag and setVerifyActive(true).
        if(aa.a) {
            H.a_3();
            FilePreferencesFactory.setAllowPreferenceWriting(true);
            return LockResult.success;
        }
        // The prompt appears only when preferences were actually loaded from an existing file. A
        // true result means the user backed out or carrying out the chosen option failed.
        if(upgradeNeeded && FilePreferencesFactory.isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile()) {
            if(promptForUpgrade(versionCompare == 0, appVersion, coreStartOnly)) {
                resultCode = LockResult.upgradeDeclined;
            }
        } else if(versionCompare < 0) {
            //the data is from a newer version
            resultCode = LockResult.incompatibleVersion;
            // Checked only when the prompt branch wasn't taken, which includes an upgrade that is
            // needed when no existing preferences file was loaded. The lock is released before the
            // incompatible result is returned.
            releaseLockQuietly();
        }
        
        // Preferences become writable only at this point, after any upgrade decision. A
        // BackingStoreException from u.b() gives up the lock and turns the result into cantWrite.
        if (resultCode == LockResult.success) {
            FilePreferencesFactory.setAllowPreferenceWriting(true);
            UtilitiesAccessor.clearIconUrlCache();
            if(!Geneious.isHeadless() || PrivateApiUtilities.isRunningFromServlet()) {
                u.b(u.a());
            }
            else {
                b.c("Thinks this is a debugging version of server");
            }
            try {
                u.b();
            } catch (BackingStoreException e) {
                e.printStackTrace();
                releaseLockQuietly();
                resultCode = LockResult.cantWrite;
            }
        }

        // On failure, reading goes back to off if it was off on entry, and writing is always
        // turned off.
        if(resultCode != LockResult.success) {
            if(!previousAllow) {
                FilePreferencesFactory.setAllowPreferenceReading(false);
            }
            FilePreferencesFactory.setAllowPreferenceWriting(false);
        }

        if(resultCode == LockResult.success && upgradeNeeded && containsData && SystemUtilities.isWindows()) {
            if(O.b(appVersion, "9.0.0") < 0) {
                //upgrading under Windows from a version earlier than 9.0.0
                setVerificationEnabled(true);
            }
            else {
                setVerificationEnabled(false);
            }
        }
        else {
            // Every other outcome clears the flag, so a value from an earlier call never carries
            // over.
            setVerificationEnabled(false);
        }

        // Only from here on do the two timer threads write the verify file and check that the
        // folder exists.
        if(resultCode == LockResult.success) {
            setVerifyActive(true);
        }

        return resultCode;
    }

    public static boolean isVerificationEnabled() {
        return verificationEnabled;
    }

    public static void setVerificationEnabled(boolean verificationEnabled) {
        DataDirectoryLock.verificationEnabled = verificationEnabled;
    }

    /**
     * While this file exists, tryLockDataDirectory rejects the folder as invalidData.
     */
    private static File invalidMarkerFile(File directory) {
        return new File(directory, "invalidGeneiousFolder.txt");
    }

    /**
     * Prints the error and returns false when the marker can't be written, for example because the
     * folder has disappeared again. The callers here ignore the result.
     */
    private static boolean markInvalid(File directory) {
        try {
            FileUtilities.writeTextToFile(invalidMarkerFile(directory), "x");
        } catch (IOException e) {
            b.e("Can't write to data directory " + directory + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean hasInvalidMarker(File f) {
        return invalidMarkerFile(f).exists();
    }

    static {
        // Both threads start as soon as the class loads and loop forever. Each iteration
        // synchronizes on u.class and then, inside the called method, on verifyLock. Until
        // verifyActive is set, every iteration returns at once.
        Thread conflictDetectionTimer = new Thread("ConflictDetectionTimer") {
            @Override
            public void run() {
                for(;;) {
                    // Every 60 seconds the verify file is rewritten with a fresh value.
                    ThreadUtilities.sleep(60*1000);
                    synchronized (u.class) {
                        verifyDataDirectory(u.a());
                    }
                }
            }
        };
        conflictDetectionTimer.start();

        Thread checkFileExistsTimer = new Thread("DataDirectoryExistsTimer") {
            @Override
            public void run() {
                for(;;) {
                    // Every 200 ms the folder is checked again, so a vanished data location is
                    // noticed within about a fifth of a second.
                    ThreadUtilities.sleep(200);
                    synchronized (u.class) {
                        checkDataDirectoryExists(u.a());
                    }
                }
            }
        };
        checkFileExistsTimer.start();
    }

    /**
     * verifyLock stays held while the modal dialog is up, so verify writes and setVerifyActive
     * wait for the user's answer. The loop runs until the u.b check passes or the process exits.
     * Choosing Continue without restoring the folder brings the dialog back.
     */
    private static void checkDataDirectoryExists(File currentDirectory) {
        synchronized(verifyLock) {
            if(!verifyActive) {
                return;
            }
            while(!u.b(currentDirectory)) {
                // An existing folder that still fails the check is the partly recreated case
                // described in the message. It gets the invalid marker so later starts refuse it.
                boolean hadExisting = currentDirectory.exists();
                if(hadExisting && !u.b(currentDirectory)) {
                        markInvalid(currentDirectory);
                }
                boolean initializationFinished = ISeekFrame.IsFinishedInitializing();

                String initialMessage = "<html><b>Your data location at " + currentDirectory + " can't be found!</b><br><br>Unfortunately Geneious can't handle your data being externally deleted or moved while Geneious is running.";
                if(hadExisting) {
                    initialMessage += "<br><br>An operation in Geneious was writing a file at the time the data location disappeared, so an invalid and incomplete data folder has been recreated as a side effect of that.";
                }
                initialMessage += "<br><br>";
                String continueOption = "Continue";
                String quitOption = "Quit";
                String[] options;
                // Continue is offered only after initialization has finished and when the folder
                // is entirely gone. During initialization, or with a partial folder present, Quit
                // is the only button.
                if(initializationFinished && !hadExisting) {
                    TalkbackIncidentFactory.a("DataDirectoryDisappearedAfterInitializing");
                    options = new String[] {continueOption, quitOption};
                    initialMessage += "<b>We strongly recommend restarting Geneious</b>, but if you can restore your data location and then click continue, Geneious might recover, but could still run into problems later.";
                }
                else {
                    TalkbackIncidentFactory.a("DataDirectoryDisappearedWhileInitializing");
                    options = new String[] {quitOption};
                    initialMessage += "You'll need to restart Geneious.";
                }
                b.e(initialMessage);
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Geneious Data Missing");
                dialogOptions.setDefaultButton(quitOption);
                dialogOptions.setModal(true);
                String result = Dialogs.showDialog(dialogOptions, initialMessage);
                // Any answer other than Continue exits the JVM. Before exiting, a folder that is
                // present but still fails the check is marked invalid.
                if(!continueOption.equals(result)) {
                    if(currentDirectory.exists()) {
                        if (!u.b(currentDirectory)) {
                            markInvalid(currentDirectory);
                        }
                    }
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Taken under verifyLock, so it waits for any missing-folder dialog or verify write in
     * progress.
     */
    private static void setVerifyActive(boolean active) {
        synchronized(verifyLock) {
            verifyActive = active;
        }
    }

    /**
     * Called every 60 seconds by the timer thread, and does nothing until openDataDirectory has
     * succeeded.
     */
    public static void verifyDataDirectory(File dataDirectory) {
        synchronized(verifyLock) {
            if(!verifyActive) {
                return;
            }
            writeVerifyFile(dataDirectory);
        }
    }

    /**
     * Never creates the verify folder. A missing folder counts as failure, so this write can't
     * silently rebuild a data location that has vanished. Returns true only after the write
     * succeeds, and an OutOfMemoryError during the write also becomes false.
     */
    public static boolean writeVerifyFile(File dataDirectory) {
        synchronized(verifyLock) {
            File verifyFolder = new File(dataDirectory, VERIFY_FOLDER_NAME);
            File verifyFile = new File(verifyFolder, VERIFY_FILE_NAME);
            try {
                if(!verifyFolder.exists()) {
                    throw new IOException("folder doesn't exist");
                }
                // The content is System.nanoTime, so each write changes the file.
                FileUtilities.writeTextToFile(verifyFile, "" + System.nanoTime());
                return true;
            } catch (IOException e) {
                b.e("Failed to write to " + verifyFile + ": " + e.getMessage() + " dataDirectory.exists=" + dataDirectory.exists() + " folder.exists=" + verifyFolder.exists() + " file.exists=" + verifyFile.exists());
                e.printStackTrace();
                return false;
            }
            catch (OutOfMemoryError e) {
                b.e("Failed to write to " + verifyFile + ": OutOfMemoryError: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Creates the verify folder and proves it writable by writing the verify file. Every other
     * entry except .DS_Store is then treated as stray: the first is named in a warning and all are
     * deleted. Returns false only when the folder can't be created, written or listed. Stray files
     * alone don't fail the lock.
     */
    private static boolean verifyConflictFolder(File dataDirectory) {
        File folder = new File(dataDirectory, VERIFY_FOLDER_NAME);

        folder.mkdirs();
        if (!folder.exists()) {
            b.e("Invalid data directory: conflict folder missing: " + folder);
            return false;
        }

        if(!writeVerifyFile(dataDirectory)) {
            return false;
        }

        String[] files = folder.list();
        if (files == null) {
            b.e("Invalid data directory: conflict folder contents can't be listed: " + folder);
            return false;
        }

        List<String> list = new ArrayList(Arrays.asList(files));
        // List.remove(Object) drops one occurrence, and a directory listing can't hold a name
        // twice.
        list.remove(".DS_Store");
        list.remove(VERIFY_FILE_NAME);

        if(!list.isEmpty()) {
            String offendingFile = list.get(0);
            String message = "<html>Geneious has detected that an unknown file called \"" + folder.getName() + File.separator + offendingFile + "\" has appeared in your Geneious data location.<br><br>";
            message += " This may be caused by the use of file synchronization software (e.g. Dropbox or Google drive) on your Geneious data location. We strongly advise against this because if these programs are unable to fully synchronize all your data before you use it from another location, you can end up with conflicting files such as this which can lead to data loss and crashes.<br><br>Geneious will attempt to delete any problematic files it finds (including this one), but it is not always possible to recover from this situation.<html>";
            b.e(message);
            u.a(offendingFile);
            Dialogs.showMessageDialog(message, "Potential Data Problem");
            // File.delete removes only files and empty folders, so a non-empty stray folder is
            // left in place without any error.
            for(String fileName : list) {
                new File(folder, fileName).delete();
            }
        }

        return true;
    }

    /**
     * Returns null when all probes pass, otherwise the first failing code: notEnoughFreeSpace,
     * cantWrite, cantRead or badFileSystem. The probes cover writing, rewriting, listing and
     * deleting at the top level and in subfolders, canonical paths, and repeated write-rename-read
     * rounds. Some test files remain on disk after success.
     */
    private static LockResult checkDataDirectoryWritable(File dataDirectory) {
        long usableSpace = dataDirectory.getUsableSpace();
        // The limit is 10,000,000 bytes, so 5,000,000 usable bytes fails. A value of 0 is let
        // through because getUsableSpace also returns 0 when it can't determine the size.
        if(usableSpace > 0 && usableSpace < 10 * 1000 * 1000) {
            b.e("Invalid data directory: not enough free space: " + usableSpace);
            return LockResult.notEnoughFreeSpace;
        }

        //make sure this directory exists
        dataDirectory.mkdirs();
        if (!dataDirectory.exists()) {
            b.e("Invalid data directory: folder doesn't exist: " + dataDirectory);
            return LockResult.cantWrite;
        }

        //make sure we can list the contents of the data directory
        String[] contents = dataDirectory.list();
        if(contents == null) {
            b.e("Invalid data directory: can't list contents of top level data location: " + dataDirectory);
            return LockResult.cantRead;
        }

        // Written, deleted and written again, with an existence check after each step. The second
        // copy stays on disk.
        File testCanWriteFile = new File(dataDirectory, "testCanWrite.txt");
        try {
            FileUtilities.writeTextToFile(testCanWriteFile, "testCanWrite");
        } catch (IOException e) {
            b.e("Invalid data directory: IOException writing to file 1: " + testCanWriteFile + ": " + e.getMessage());
            e.printStackTrace();
            // An out-of-space message from the OS maps to notEnoughFreeSpace even when the
            // free-space test above passed.
            if(e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                return LockResult.notEnoughFreeSpace;
            }
            return LockResult.cantWrite;
        }
        if(!testCanWriteFile.exists()) {
            b.e("Invalid data directory: test file doesn't exist 1: " + testCanWriteFile);
            return LockResult.cantWrite;
        }
        testCanWriteFile.delete();
        if(testCanWriteFile.exists()) {
            b.e("Invalid data directory: test file not deleted: " + testCanWriteFile);
            return LockResult.cantWrite;
        }

        String writtenText = "testCanWriteFile";
        try {
            FileUtilities.writeTextToFile(testCanWriteFile, writtenText);
        } catch (IOException e) {
            b.e("Invalid data directory: IOException writing to file 2: " + testCanWriteFile + ": " + e.getMessage());
            e.printStackTrace();
            return LockResult.cantWrite;
        }
        if(!testCanWriteFile.exists()) {
            b.e("Invalid data directory: test file doesn't exist 2: " + testCanWriteFile);
            return LockResult.cantWrite;
        }

        // Any leftover from an earlier run is removed first, and mkdirs must then report that it
        // created the folder.
        File testCanWriteFolder = new File(dataDirectory, "testCanWrite.folder");
        FileUtilities.deleteDirectory(testCanWriteFolder, jebl.util.ProgressListener.EMPTY);
        if(testCanWriteFolder.exists()) {
            b.e("Invalid data directory: test folder not deleted 1: " + testCanWriteFolder);
            return LockResult.cantWrite;
        }
        if(!testCanWriteFolder.mkdirs()) {
            b.e("Invalid data directory: can't make dir: " + testCanWriteFolder);
            return LockResult.cantWrite;
        }

        //test sub-directories
        if (!testCanWriteFolder.exists()) {
            b.e("Invalid data directory: test folder doesn't exist: " + testCanWriteFolder);
            return LockResult.cantWrite;
        }
        File testCanWriteFileInSubFolder = new File(testCanWriteFolder, "testCanWrite");
        try {
            FileUtilities.writeTextToFile(testCanWriteFileInSubFolder, writtenText);
        } catch (IOException e) {
            b.e("Invalid data directory: IOException writing to file 3: " + testCanWriteFileInSubFolder + ": " + e.getMessage());
            e.printStackTrace();
            return LockResult.cantWrite;
        }
        if(!testCanWriteFileInSubFolder.exists()) {
            b.e("Invalid data directory: test file doesn't exist 3: " + testCanWriteFileInSubFolder);
            return LockResult.cantWrite;
        }
        // Compares bytes on disk with characters written. The two match only because the test text
        // is plain ASCII, one byte per character.
        if(testCanWriteFileInSubFolder.length() != writtenText.length()) {
            b.e("Invalid data directory: Size=" + testCanWriteFileInSubFolder.length() + " but expected " + writtenText.length() + " for " + testCanWriteFileInSubFolder);
            return LockResult.cantWrite;
        }

        // Listing a subfolder is checked separately from listing the top level and fails with
        // cantRead.
        contents = testCanWriteFolder.list();
        if(contents == null) {
            b.e("Invalid data directory: Can't list contents of data location sub-folder: " + testCanWriteFolder);
            return LockResult.cantRead;
        }

        testCanWriteFileInSubFolder.delete();
        if(testCanWriteFileInSubFolder.exists()) {
            b.e("Invalid data directory: test file in subfolder not deleted: " + testCanWriteFileInSubFolder);
            return LockResult.cantWrite;
        }
        testCanWriteFolder.delete();

        if(testCanWriteFolder.exists()) {
            b.e("Invalid data directory: test folder not deleted 2: " + testCanWriteFolder);
            return LockResult.cantWrite;
        }

        //test another sub-folder
        if(!checkSubFolderWritable(dataDirectory, writtenText)) {
            return LockResult.cantWrite;
        }

        //test that getCanonicalPath works
        File testCanonicalPathFile = new File(dataDirectory, "testCanonicalPath.txt");
        // The file is deleted first, so the canonical-path probe runs on a path that isn't on
        // disk. The second probe uses .localDatabase/index whether or not that exists.
        testCanonicalPathFile.delete();
        if(testCanonicalPathFile.exists()) {
            b.e("Invalid data directory: canonical path doesn't exist: " + testCanonicalPathFile);
            return LockResult.cantWrite;
        }
        if(!canonicalPathWorks(testCanonicalPathFile)) {
            return LockResult.badFileSystem;
        }

        File localLocalDatabaseIndex = new File(dataDirectory, ".localDatabase/index");
        if(!canonicalPathWorks(localLocalDatabaseIndex)) {
            return LockResult.badFileSystem;
        }

        //try renames multiple times
        for(int i=0; i<RETRY_COUNT; i++) {
            // Ten write-rename-read rounds. Rounds 0, 3, 6 and 9 use numbered names such as
            // testWriteAndRenameA3.txt, while the other six rounds reuse testWriteAndRenameA.txt
            // and testWriteAndRenameB.txt. Rounds 6 to 9 write GATTACA repeated with a count of
            // 10000 instead of the seven-character text, so larger writes pass through the same
            // checks.
            String suffix = i % 3 == 0 ? "" + i : "";
            File fileA = new File(dataDirectory, "testWriteAndRenameA" + suffix + ".txt");
            File fileB = new File(dataDirectory, "testWriteAndRenameB" + suffix + ".txt");
            fileA.delete();
            fileB.delete();

            if(fileA.exists()) {
                b.e("Invalid data directory: test rename fail 1");
                return LockResult.cantWrite;
            }
            if(fileB.exists()) {
                b.e("Invalid data directory: test rename fail 2");
                return LockResult.cantWrite;
            }
            writtenText = "GATTACA";
            if(i > 5) {
                CharSequence longSequence = CharSequenceUtilities.repeatedCharSequence(writtenText, 10000);

                writtenText = CharSequenceUtilities.toString(longSequence);
            }
            try {
                FileUtilities.writeTextToFile(fileA, writtenText);
            } catch (IOException e2) {
                b.e("Invalid data directory: test rename fail 3: " + e2.getMessage());
                e2.printStackTrace();
                return LockResult.cantWrite;
            }
            if(!fileA.exists()) {
                b.e("Invalid data directory: test rename fail 4");
                return LockResult.badFileSystem;
            }
            if(fileA.length() != writtenText.length()) {
                b.e("Invalid data directory: test rename fail 5");
                return LockResult.badFileSystem;
            }

            //rename the file, then check that the contents after the rename are ok
            boolean result = FileUtilities.renameToWithRetry(fileA, fileB);
            // A failed renameToWithRetry gives cantWrite. A rename that reports success but leaves
            // A in place, or B missing, or B with the wrong length or contents, gives
            // badFileSystem.
            if(!result) {
                b.e("Invalid data directory: test rename fail 6");
                return LockResult.cantWrite;
            }
            if (fileA.exists()) {
                b.e("Invalid data directory: test rename fail 7");
                return LockResult.badFileSystem;
            }
            if(!fileB.exists()) {
                b.e("Invalid data directory: test rename fail 8");
                return LockResult.badFileSystem;
            }
            if(fileB.length() != writtenText.length()) {
                b.e("Invalid data directory: test rename fail 9");
                return LockResult.badFileSystem;
            }
            String contentsText = null;
            try {
                contentsText = FileUtilities.getTextFromFile(fileB);
                if(!writtenText.equals(contentsText)) {
                    b.e("Invalid data directory: test rename fail 10");
                    return LockResult.badFileSystem;
                }
            } catch (IOException e1) {
                b.e("Invalid data directory: test rename fail 11: " + e1.getMessage());
                e1.printStackTrace();
                return LockResult.badFileSystem;
            }

            // Each round ends by deleting B, so the next round starts with neither file present. A
            // B that survives gives badFileSystem.
            FileUtilities.deleteFileOrDirectory(fileB, FileUtilities.RetryPolicy.Now);
            if(fileB.exists()) {
                b.e("Invalid data directory: test rename fail 12");
                return LockResult.badFileSystem;
            }
        }

        return null;
    }

    /**
     * Tries getCanonicalPath up to RETRY_COUNT times and sleeps 100 ms after each failure. A
     * persistent failure therefore costs about one second before false is returned.
     */
    private static boolean canonicalPathWorks(File f) {
        boolean worked = false;
        for(int i=0; i<RETRY_COUNT && !worked; i++) {
            try {
                f.getCanonicalPath(); //make sure this works
                worked = true;
            } catch (IOException e1) {
                b.e("getCanonicalPath(" + f + ") failed: " + e1.getMessage());
                ThreadUtilities.sleep(100);
            }
        }
        if(!worked) {
            b.e("Invalid data directory: canonical path didn't work: " + f);
        }
        return worked;
    }

    /**
     * Writes the same file in testCanWrite.subFolder three times: fresh, overwritten with one more
     * character, and again after deleting it, checking existence and length each time. With
     * "testCanWriteFile" the expected lengths are 16, then 17 and 17. The folder and the final
     * file are left in place.
     */
    private static boolean checkSubFolderWritable(File dataDirectory, String writtenText) {
        File testSubFolder2 = new File(dataDirectory, "testCanWrite.subFolder");

        testSubFolder2.mkdirs();
        if(!testSubFolder2.exists()) {
            b.e("Invalid data directory: testSubFolder2 doesn't exist: " + testSubFolder2);
            return false;
        }
        //write a file here
        File fileInTestSubFolder2 = new File(testSubFolder2, "testCanWrite");
        try {
            FileUtilities.writeTextToFile(fileInTestSubFolder2, writtenText);
        } catch (IOException e2) {
            b.e("Invalid data directory: IOException writing to fileInTestSubFolder2: " + fileInTestSubFolder2 +": " + e2.getMessage());
            e2.printStackTrace();
            return false;
        }
        if(!fileInTestSubFolder2.exists()) {
            b.e("Invalid data directory: fileInTestSubFolder2 doesn't exist: " + fileInTestSubFolder2);
            return false;
        }
        if(fileInTestSubFolder2.length() != writtenText.length()) {
            b.e("Invalid data directory: Size=" + fileInTestSubFolder2.length() + " but expected " + writtenText.length() + " for " + fileInTestSubFolder2);
            return false;
        }

        //now write it again
        writtenText += "x";
        // The appended x exists only in this method's copy of the text. Writing one more character
        // than before shows that the overwrite replaced the old contents rather than keeping the
        // earlier length.
        try {
            FileUtilities.writeTextToFile(fileInTestSubFolder2, writtenText);
        } catch (IOException e2) {
            b.e("Invalid data directory: IOException writing to fileInTestSubFolder2 2: " + fileInTestSubFolder2 +": " + e2.getMessage());
            e2.printStackTrace();
            return false;
        }
        if(!fileInTestSubFolder2.exists()) {
            b.e("Invalid data directory: fileInTestSubFolder2 doesn't exist 2: " + fileInTestSubFolder2);
            return false;
        }
        if(fileInTestSubFolder2.length() != writtenText.length()) {
            b.e("Invalid data directory: 2 Size=" + fileInTestSubFolder2.length() + " but expected " + writtenText.length() + " for " + fileInTestSubFolder2);
            return false;
        }
        fileInTestSubFolder2.delete();
        if(fileInTestSubFolder2.exists()) {
            b.e("Invalid data directory: fileInTestSubFolder2 not deleted: " + fileInTestSubFolder2);
            return false;
        }

        //now write it again
        try {
            FileUtilities.writeTextToFile(fileInTestSubFolder2, writtenText);
        } catch (IOException e2) {
            b.e("Invalid data directory: IOException writing to fileInTestSubFolder2 3: " + fileInTestSubFolder2 +": " + e2.getMessage());
            e2.printStackTrace();
            return false;
        }
        if(!fileInTestSubFolder2.exists()) {
            b.e("Invalid data directory: fileInTestSubFolder2 doesn't exist 3: " + fileInTestSubFolder2);
            return false;
        }
        if(fileInTestSubFolder2.length() != writtenText.length()) {
            b.e("Invalid data directory: 3 Size=" + fileInTestSubFolder2.length() + " but expected " + writtenText.length() + " for " + fileInTestSubFolder2);
            return false;
        }

        File localDatabase = new File(dataDirectory, ".localDatabase");
        if(localDatabase.exists()) {
            File testCanWriteFile = new File(localDatabase, "testCanWrite.dat");
            // Any old probe file inside .localDatabase is removed first. Failing to remove it, or
            // to write a new one, fails the check.
            if(!FileUtilities.deleteFileOrDirectory(testCanWriteFile, true)) {
                b.e("Invalid data directory: Can't delete testCanWriteFileInLocalDatabase: " + testCanWriteFile);
                return false;
            }
            try{
                FileUtilities.writeTextToFile(testCanWriteFile, "testData");
            } catch(IOException e) {
                b.e("Invalid data directory: IOException writing to testCanWriteFileInLocalDatabase: " + testCanWriteFile + ": " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when startup should stop with upgradeDeclined: the user cancelled, or carrying
     * out the chosen option failed. Returns false to continue, which includes a headless beta
     * upgrade and every upgradeFromBeta case with a GUI.
     */
    private static boolean promptForUpgrade(boolean upgradeFromBeta, String existingVersion, boolean coreStartOnly) {
        if(Geneious.isHeadless()) {
            if(upgradeFromBeta) {
                //headless always accepts an upgrade from beta
                return false;
            }
            else {
                //headless continues without keeping a backup
                releaseLockQuietly();
                // Headless non-beta upgrades release the lock and apply dontBackup with no frame.
                // applyBackupChoice relocks on success, and its false result is inverted here to
                // mean stop.
                return !applyBackupChoice(BackupChoice.dontBackup, false, null);
            }
        }
        // licenseExpired is never true for a core-only start.
        boolean licenseExpired = GeneiousLicenseImplementation.licenseUnavailablePurelyBecauseOfTheUltraVersion() && !coreStartOnly;

        // A beta upgrade with a valid license falls through to false. With licenseExpired the
        // frame and message are built, but the upgradeFromBeta check still returns false before
        // any dialog.
        if (licenseExpired || !upgradeFromBeta) {
            JFrame frame = null;
            // During a full start, an undecorated, fully transparent frame becomes the owner
            // passed to the dialogs. Core-only starts pass a null frame.
            if(!coreStartOnly) {
                frame = new JeblFrame("Geneious");
                frame.setUndecorated(true);
                frame.getContentPane().setBackground(new Color(0, 0, 0, 0));
                GuiUtils.a(frame);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
                frame.toFront();
            }
            String message = "";
            String title = "Welcome to " + F.f() + (g.a() ? " Beta" : "");

            boolean showIcon = false;

            if(licenseExpired) {
                message += "<b>License expired</b><br>" + (g.a() ? "You can use the beta for a limited period, but after that, f" : ("Your license doesn't allow upgrade to " + F.g() + ". F"))
                    + "eatures will be " + License.restrictedName(false) + " until you <a href=\"" + F.a.k() + "\">purchase an upgrade</a> or <a href=\"" + aD.a_3() + "\">request a trial</a>.<br><br>";
                showIcon = true;
            }

            if(upgradeFromBeta) {
                return false;
            }

            final String continueOption = "Continue";
            String quitText = coreStartOnly ? "Cancel" : "Quit";

            final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{continueOption, quitText}, title, frame, showIcon ? Dialogs.DialogIcon.WARNING : Dialogs.DialogIcon.QUESTION);

            String upgradeWarning = (coreStartOnly ? "This" : "Your") + " data needs to be upgraded, meaning " + Geneious.getName() + " " + versionMajorMinor(existingVersion) + " will no longer be able to access it.";
            String existingLabel = versionMajorMinor(existingVersion);

            // When true, the dialog offers a Keep a backup checkbox. When false (outside tests,
            // not core-only, with g.a() and F.a() true), it offers radio buttons for copying the
            // data or starting a new empty database.
            boolean backupNotAvailable = TestGeneious.isRunningTest() || !g.a() || coreStartOnly || !F.a();

            if (!backupNotAvailable) {
                upgradeWarning += "<br><br>Because this is a beta, your " + existingLabel + " data will be backed up automatically. Choose which data you want to use with " + F.b() + ":";
            }

            message += upgradeWarning;

            final String messageFinal = message;
            // invokeNowOrWait runs the dialog on the event thread. The AtomicReferences carry the
            // choice and the optional usage-tracking checkbox back, because the anonymous Runnable
            // can only capture final locals. A null choice stands for the quit or cancel button.
            AtomicReference<BackupChoice> choice = new AtomicReference<BackupChoice>();
            final AtomicReference<JCheckBox> usageTrackingCheckbox = new AtomicReference<JCheckBox>();
            final String finalExistingLabel = existingLabel;
            final boolean finalBackupNotAvailable = backupNotAvailable;
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    JComponent messageComponent = Dialogs.createTextComponentForDialog(messageFinal, true, dialogOptions);
                    OptionsPanel panel = new OptionsPanel(true, false);
                    panel.addSpanningComponent(messageComponent);
                    if(!com.nordedex.plugins.usageTracking.b.b()) {
                        usageTrackingCheckbox.set(com.nordedex.plugins.usageTracking.b.a_3());
                    }
                    if(finalBackupNotAvailable) {
                        JCheckBox keep = new JCheckBox("<html>Keep a backup <font color=\"gray\">(for " + Geneious.getName() + " " + finalExistingLabel + ")</font></html>", true);
                        panel.addSpanningComponent(keep, false, GridBagConstraints.WEST);
                        if(usageTrackingCheckbox.get() != null) {
                            panel.addGap();
                            panel.addSpanningComponent(usageTrackingCheckbox.get(), false, GridBagConstraints.WEST);
                        }
                        final String result = Dialogs.showDialog(dialogOptions, panel);
                        if (result.equals(continueOption)) {
                            choice.set(keep.isSelected() ? BackupChoice.backup : BackupChoice.dontBackup);
                        } else {
                            choice.set(null);
                        }
                    }
                    else {
                        JRadioButton backup = new JRadioButton("Copy my " + finalExistingLabel + " data", true);
                        JRadioButton newDatabase = new JRadioButton("New empty database", false);
                        ButtonGroup buttonGroup = new ButtonGroup();
                        buttonGroup.add(backup);
                        buttonGroup.add(newDatabase);
                        panel.addSpanningComponent(backup, false, GridBagConstraints.WEST);
                        panel.addSpanningComponent(newDatabase, false, GridBagConstraints.WEST);
                        if(usageTrackingCheckbox.get() != null) {
                            panel.addGap();
                            panel.addSpanningComponent(usageTrackingCheckbox.get(), false, GridBagConstraints.WEST);
                        }
                        final String result = Dialogs.showDialog(dialogOptions, panel);
                        if (result.equals(continueOption)) {
                            choice.set(backup.isSelected() ? BackupChoice.backup : BackupChoice.newDatabase);
                        } else {
                            choice.set(null);
                        }
                    }
                }
            });
            // The lock is released in both branches: on cancel to give the folder up, and
            // otherwise because applyBackupChoice copies or renames the folder and then takes the
            // lock again through lockDataDirectory.
            if(choice.get() == null) {
                releaseLockQuietly();
                if(frame != null) {
                    frame.dispose();
                }
                return true;
            } else {
                releaseLockQuietly();
                boolean result = applyBackupChoice(choice.get(), coreStartOnly, frame);
                if(frame != null) {
                    frame.dispose();
                }
                // The usage-tracking answer is applied only after the backup choice has been
                // carried out, whatever its result.
                if(usageTrackingCheckbox.get() != null) {
                    com.nordedex.plugins.usageTracking.b.a_6(usageTrackingCheckbox.get().isSelected());
                    com.nordedex.plugins.usageTracking.b.a_8();
                }
                return !result;
            }
        }
        return false;
    }

    /**
     * Returns true when startup may go on. That means the lock was taken again, or the user agreed
     * to proceed in the root-folder or failed-backup cases. It has to be called without the lock
     * held, because the final lockDataDirectory would otherwise hit the same JVM's lock and report
     * alreadyLocked.
     */
    private static boolean applyBackupChoice(BackupChoice backupChoice, boolean coreStartup, JFrame frame) {
        boolean haveGui = frame != null && !Geneious.isHeadless();
        File currentDirectory = u.a();
        String backupFolderName = u.a(false);

        // A core-only backup is named after the current folder, so "data" becomes "data backup".
        // Otherwise the name comes from u.a(false).
        if(coreStartup && backupChoice.equals(BackupChoice.backup)) {
            backupFolderName = currentDirectory.getName() + " backup";
        }

        File currentDirectoryParent = currentDirectory.getParentFile();
        // A folder at the root of a drive has no parent to hold a sibling, so nothing is copied or
        // moved and the lock is not taken again here. For dontBackup, proceed stays true without a
        // dialog.
        if(currentDirectoryParent == null) {
            String error = "because your existing data folder is at the root of a hard drive. Earlier versions of Geneious will not be able to access this data folder if you continue now. It is recommended to manually back up your data before proceeding.";
            boolean proceed = true;
            if (backupChoice.equals(BackupChoice.backup)) {
                proceed = Dialogs.showContinueCancelDialog("Geneious can't create a backup of your data " + error, "Can't create backup", frame, Dialogs.DialogIcon.WARNING);
            }
            else if (backupChoice.equals(BackupChoice.newDatabase)) {
                proceed = Dialogs.showContinueCancelDialog("Geneious can't create a new empty database " + error, "Can't create new empty database", frame, Dialogs.DialogIcon.WARNING);
            }
            return proceed;
        }

        File newDirectory = new File(currentDirectoryParent, backupFolderName);
        int suffix = 1;
        // Picks the first free sibling name. If "data backup" exists the next tries are "data
        // backup 2", then "data backup 3", because suffix is incremented before its first use.
        while (newDirectory.exists()) {
            suffix++;
            newDirectory = new File(currentDirectoryParent, backupFolderName + " " + suffix);
        }

        b.c("moveDataDirectory from " + currentDirectory + " to " + newDirectory + " backupChoice=" + backupChoice);

        String resultText;
        if (backupChoice.equals(BackupChoice.backup)) {
            newDirectory.mkdirs();

            try {
                // A ProgressFrame is used only when there is a frame and a GUI. Cancelling it
                // deletes the partial copy, releases the lock and stops startup.
                jebl.util.ProgressListener progressListener = haveGui ? new ProgressFrame("Backing up data", "") : ProgressListener.EMPTY;
                FileUtilities.copyDirectory(currentDirectory, newDirectory, false, progressListener);
                if(progressListener.isCanceled()) {
                    FileUtilities.deleteDirectory(newDirectory, new ProgressFrame("Backup canceled", "Cleaning up...."));
                    releaseLockQuietly();
                    return false;
                }
            } catch (IOException e) {
                // The partial copy is deleted. With a GUI the user decides whether to continue
                // without a backup, while headless runs always continue.
                b.e("backup failed: " + e.getMessage() + " currentDirectory.exists=" + currentDirectory.exists() + " newDirectory.exists=" + newDirectory.exists() + " haveGui=" + haveGui);

                FileUtilities.deleteDirectory(newDirectory, jebl.util.ProgressListener.EMPTY);

                boolean upgradeSuccessful;
                if (haveGui) {
                    String message = F.c() + " failed to create a backup of your data. Do you wish to continue (and lose the ability to downgrade)?\n\nDetails: " + e.getMessage();
                    String[] options = new String[]{"Continue", "Quit"};

                    final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Backup Failed", frame, Dialogs.DialogIcon.WARNING);
                    String result = Dialogs.showDialog(dialogOptions, message);

                    upgradeSuccessful = "Continue".equals(result);
                }
                else {
                    upgradeSuccessful = true;
                }
                //continue with the original data location
                if(upgradeSuccessful) {
                    // Continuing relocks the original folder with tryLockDataDirectory alone, so
                    // the write probes of lockDataDirectory are skipped. Both success and
                    // alreadyLocked are accepted.
                    u.b(currentDirectory);
                    LockResult result = tryLockDataDirectory();
                    if(result == LockResult.success || result == LockResult.alreadyLocked) {
                        return true;
                    }
                    Dialogs.showMessageDialog("Failed to lock original data location: " + result.getMessage(), "Data location Lock Failed", frame, Dialogs.DialogIcon.ERROR);
                    return false;
                }
                releaseLockQuietly();
                return false;
            }
            // After a successful copy, a core-only start only reports where the backup went. A
            // full start first passes newDirectory to u.a.
            if (coreStartup) {
                resultText = "Your data was successfully backed up to " + newDirectory;
            } else {
                u.a(newDirectory);
                resultText = "Your data was successfully backed up.\n\n" +
                        "If you wish to downgrade in future, any changes you make in the new version will be lost.\n\n" +
                        "If you decide to continue using this version you can safely delete the backup from " + currentDirectory;
            }
        } else if (backupChoice.equals(BackupChoice.newDatabase)) {
            // mkdirs must create the new folder. If it can't, the choice fails with an error
            // dialog.
            if (!newDirectory.mkdirs()) {
                Dialogs.showMessageDialog(F.c() + " failed to create a new database at " + newDirectory.getAbsolutePath() + ".\n\nPlease ensure that " + newDirectory.getParentFile().getAbsolutePath() + " is writable and try again. If the problem persists, please contact support@helpdesk.example.", "Failed to Create Database", frame, Dialogs.DialogIcon.ERROR);
                return false;
            }
            u.a(newDirectory);
            resultText = "Your new database has been created.";
        } else {
            if (coreStartup) {
                resultText = "Your data has been upgraded for this version of Geneious.";
            } else {
                // A full-start dontBackup tries to rename the current folder to the new name. On
                // failure u.b receives the current folder and the message says the old version
                // can't read the data. On success u.a receives the new folder and the message says
                // the old version will start empty.
                newDirectory.getParentFile().mkdirs();
                boolean successfulMove = currentDirectory.renameTo(newDirectory);
                if (!successfulMove) {
                    u.b(currentDirectory);
                    resultText = "Your data has been upgraded for this version of Geneious." +
                            "\n\nIf you downgrade, the previous version of Geneious will not be able to access your data.";
                } else {
                    u.a(newDirectory);
                    resultText = "Your data has been upgraded for this version of Geneious." +
                            "\n\nIf you downgrade, the previous version of Geneious will start with no data.";
                }
            }
        }

        // Without a GUI the result text goes to b.c instead of a dialog.
        if (haveGui) {
            Dialogs.showMessageDialog(resultText, "Message", frame, Dialogs.DialogIcon.INFORMATION);
        }
        else {
            b.c(resultText);
        }

        // Every path that reaches this point relocks through the full lockDataDirectory sequence,
        // so the write probes and the conflict-folder check run again. A failure is shown and
        // returns false.
        LockResult resultCode = lockDataDirectory();
        if(resultCode != LockResult.success) {
            Dialogs.showMessageDialog("Failed to lock new data location: " + resultCode.getMessage(), "New Data location Lock Failed", frame, Dialogs.DialogIcon.ERROR);
            return false;
        }
        return true;
    }
}
