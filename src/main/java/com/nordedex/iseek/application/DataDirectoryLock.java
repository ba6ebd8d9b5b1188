/*
 * Guards the user data directory so only one running copy of the program uses it, checks that the
 * location is usable, and handles data left by older versions. lockDataDirectory is the entry
 * point. It calls acquireLock to take an exclusive file lock on a lock file inside the directory,
 * then runs checkWritable and verifySubFolderWrite to probe free space, file creation, resizing,
 * renaming and path resolution. Next it compares the running version with the version recorded as
 * last using the data. For older data, promptForUpgrade asks the user, or decides itself when
 * headless, and moveDataDirectory backs up, replaces or renames the data, releasing the lock and
 * taking it again around that work. The lock, its channel and two flags are static state shared by
 * all these methods, and isFirstTimeRunningThisVersion may only be read after lockDataDirectory
 * has set lockAttempted.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.LicenseFacade;
import com.nordedex.iseek.license.LicenseFlags;
import com.nordedex.iseek.license.LicenseLinks;
import com.nordedex.iseek.license.LicenseSetup;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.VersionNumberUtilities;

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

/**
 * Manages the process of locking the data directory
 */
public class DataDirectoryLock {
    /**
     * The lock currently held on the lock file, or null when none is held. It is static so it
     * lasts for the life of the process and can be released from anywhere; releaseLock clears it.
     */
    private static FileLock lockHeld;
    /**
     * Channel the lock was taken through. It must stay open while the lock is held, and
     * releaseLock closes it after releasing. Each acquireLock call replaces it.
     */
    private static FileChannel lockChannel;
    /**
     * Set by lockDataDirectory to whether existing data was last used by an older version; read
     * through isFirstTimeRunningThisVersion.
     */
    private static boolean firstRunOfThisVersion = false;
    /**
     * Becomes true when locking fails or once the preference check in lockDataDirectory passes;
     * until then isFirstTimeRunningThisVersion throws.
     */
    private static boolean lockAttempted = false;

    public static final String LOCK_FILE_NAME = "application.lock";

    /**
     * Serves as both the number of tries for canonical path resolution and the number of
     * write-and-rename rounds in checkWritable.
     */
    private static final int MAX_ATTEMPTS = 10;

    private DataDirectoryLock() {
    }

    /**
     * Outcome of locking and checking a data location. Each constant carries text meant for the
     * user, built from Program.name() when the enum is first initialised.
     */
    public enum LockResult {
        success("Success"),
        alreadyLocked("Another copy of " + Program.name() + " is already using this data location.\n\n" +
                "A data location can only be used by one copy of " + Program.name() + " at a time. " + Program.name() + " may already be running on your computer or " +
                "somebody else may be using the same data location if it is stored on a network drive."),
        incompatibleVersion("The data location contains data from a newer version of " + Program.name() + " that can no longer be accessed by this version of " + Program.name() + "."),
        upgradeDeclined("Chose not to upgrade the data to the newer version of " + Program.name() + "."),
        cantWrite(Program.name() + " is unable to write data to that location, probably because you do not have sufficient permissions or you are out of disk space. " +
                "Contact your system administrator or try another location.\n\n" +
                "If you store your data on an external drive make sure the drive is connected before starting " + Program.name() + "."),
        cantRead(Program.name() + " is unable to read the contents of that location, probably because you do not have sufficient permissions. " +
                "Contact your system administrator or try another location."),
        badFileSystem("Most likely this is a network drive that is badly configured and would probably cause data loss and/or crashes if " + Program.name() + " tried to work with it.\n\n" +
                "You should put your data folder on a local disk drive and make regular backups to the network drive instead."),
        notEnoughFreeSpace("There is less than 10 MB of available disk space on this drive. You'll need to free up some space before Geneious can work with it.");

        private final String message;

        public String getMessage() {
            return message;
        }

        LockResult(String message) {
            this.message = message;
        }
    }

    /**
     * The path is resolved on each call, so after moveDataDirectory the lock follows whatever
     * directory DataDirectory reports at that moment.
     */
    static File getLockFile() {
        return DataDirectory.getFileInUserDataDirectory(LOCK_FILE_NAME);
    }

    /**
     * Releases the lock without throwing.
     */
    public static void releaseDataLock() {
        // releaseLock(false) already prints and swallows IO errors, so this catch exists only to
        // satisfy the checked signature.
        try {
            releaseLock(false);
        } catch (IOException ignore) {
            //we tried
        }
    }

    /**
     * Releases the lock, closes its channel and deletes the lock file. With throwOnFailure false,
     * an IOException is printed instead of rethrown.
     */
    public static void releaseLock(boolean throwOnFailure) throws IOException {
        try {
            if(lockHeld != null) {
                lockHeld.release();
                // Cleared before the channel is closed, so a failing close leaves no stale lock
                // reference and a later call goes straight to deleting the file.
                lockHeld = null;
                lockChannel.close();
            }
            // Runs even when no lock is held, which removes a lock file left behind. The delete
            // result is ignored, so a failed delete is silent.
            getLockFile().delete();
        } catch (IOException e) {
            if(throwOnFailure) {
                throw e;
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the lock file, creating it if needed, and tries a non-blocking exclusive lock. Returns
     * success when the lock is obtained, alreadyLocked when another holder has it, and cantWrite
     * when the directory or its volume cannot be reached.
     */
    private static LockResult acquireLock() throws IOException {
        File lockFile = getLockFile();

        // ensure that the volume is mounted
        if(lockFile.getParent().startsWith("/Volumes") && SystemUtilities.isMac() && lockFile.getParentFile().getParentFile().getParentFile() != null) {
            File volume = lockFile.getParentFile();
            // Walks up until the folder's parent is /Volumes. Example: for /Volumes/Ext/Data/app
            // as the lock file's parent, the loop stops at /Volumes/Ext, whose grandparent / has
            // no parent.
            while(volume.getParentFile().getParentFile().getParentFile() != null) {
                volume = volume.getParentFile();
            }
            assert(volume.getParent().equals("/Volumes"));
            if(!volume.exists()) {
                return LockResult.cantWrite;
            }
        }
        // Recorded before the channel is opened, because opening in "rw" mode creates the file. It
        // later separates an IO failure on a file that already existed from one on a fresh file.
        boolean alreadyExists = lockFile.exists();

        File dataDirectory = lockFile.getParentFile();
        if(!dataDirectory.exists()) {
            dataDirectory.mkdirs();
            // mkdirs can return false if another process created the folder at the same moment, so
            // the outcome is judged by isDirectory instead.
            if(!dataDirectory.isDirectory()) {
                return LockResult.cantWrite;
            }
        }

        dataDirectory.mkdirs();
        // The result is discarded; the only effect is that a path that cannot be resolved surfaces
        // here as an IOException thrown to the caller.
        dataDirectory.getCanonicalFile();

        // "rw" mode opens for reading and writing and creates the file if it is absent. The
        // channel is kept in the static field so releaseLock can close it later.
        lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
        if (lockChannel == null) {
            return LockResult.alreadyLocked;
        }

        try {
            // tryLock returns at once: null if another process holds an overlapping lock, rather
            // than waiting for it.
            lockHeld = lockChannel.tryLock();
        } catch(IOException e) {
            lockChannel.close();
            // Some file systems reject locking with an IOException. An existing file is then taken
            // as being held by another copy. A fresh file counts as success if it is writable, and
            // in that case this call stores no lock object.
            if(alreadyExists) {
                return LockResult.alreadyLocked;
            }
            e.printStackTrace();
            return lockFile.canWrite() ? LockResult.success : LockResult.alreadyLocked;
        } catch(OverlappingFileLockException e) {
            return LockResult.alreadyLocked;
        }
        // A null from tryLock means another process holds the lock.
        if (lockHeld == null) {
            return LockResult.alreadyLocked;
        }
        return LockResult.success;
    }

    /**
     * Attempts to lock the data directory, checks that it is writable and performs any necessary data migration.
     *
     * @param promptCancelOnly true if the upgrade prompt should offer Cancel rather than Quit.
     * @return the result of the locking operation
     * @throws IOException if the lock file can't be opened
     */
    public static LockResult lockDataDirectory(boolean promptCancelOnly) throws IOException {
        // Only a directory with more than one entry counts as existing data, so a folder holding
        // just one file, such as a leftover lock file, is treated as fresh. list() returns null
        // for a missing or unreadable directory, which also counts as no data.
        File dataDirectory = DataDirectory.getUserDataDirectory();
        String[] contents = dataDirectory.list();
        boolean dataAlreadyExists = dataDirectory.exists() && ((contents != null) && (contents.length > 1));

        LockResult finalLockResult = acquireLock();
        Logs.info("lockDataDirectory result=" + finalLockResult + " for " + dataDirectory);
        // A server overrides any lock result with success and carries on; the writability and
        // version checks below still run.
        if (Geneious.isServer()) {
            finalLockResult = LockResult.success;
        }
        if(finalLockResult == LockResult.success) {
            // checkWritable returns null when every probe passes. On failure the lock is released
            // so a retry, or another location, starts with nothing held.
            LockResult dataError = checkWritable(dataDirectory);
            if(dataError != null) {
                releaseDataLock();
                return dataError;
            }
        } else {
            // Set on failure too, so isFirstTimeRunningThisVersion can be called afterwards and
            // returns false.
            lockAttempted = true;
            return finalLockResult;
        }
        try {
            // Touching the preferences node makes the backing store load. If the root cause of a
            // failure is an IOException, the store cannot be used and cantWrite is returned; any
            // other runtime failure is rethrown.
            Preferences.userNodeForPackage(DataDirectoryLock.class);
        } catch (RuntimeException e) {
            Throwable rootCause = e;
            while (rootCause.getCause() != null) {
                rootCause = rootCause.getCause();
            }
            if (rootCause instanceof IOException) {
                Logs.warning("Cannot start Geneious due to preference failure.  Reason: " + rootCause.getMessage());
                return LockResult.cantWrite;
            }
            throw e;
        }

        String dataVersionWhenLocked = DataDirectory.getLatestVersionThatAccessedCurrentData();
        // Counts as an upgrade only when existing data is present and the running version is
        // strictly newer. For example, running 5.5.1 against data last used by 5.4.2 gives a
        // positive comparison, so isUpgrade is true.
        boolean isUpgrade = dataAlreadyExists && (VersionNumberUtilities.compare(Program.version(), dataVersionWhenLocked) > 0);
        firstRunOfThisVersion = isUpgrade;

        lockAttempted = true;

        // A result of 0 means the versions match once minor numbers are ignored; this tells the
        // prompt that no move is needed. A negative result means the data belongs to a newer
        // release than this one.
        int dataMajorVersionWhenLocked = VersionNumberUtilities.compareIgnoringMinorVersionNumbers(Program.version(), dataVersionWhenLocked);
        // With this flag set, the upgrade prompt, the incompatible-version check, the readme copy
        // and the version stamping are all skipped, and success is returned.
        if(LicenseFlags.skipUpgradePrompt) {
            // skip the upgrade prompt
            LicenseSetup.initialize();
            return LockResult.success;
        }
        // promptForUpgrade returns true when the data will not be used.
        if(isUpgrade) {
            // promptForUpgrade returns true when the data will not be used. On that path it has
            // already released the lock, or moveDataDirectory failed to take it again.
            if (promptForUpgrade(dataMajorVersionWhenLocked == 0, dataVersionWhenLocked, promptCancelOnly)) {
                finalLockResult = LockResult.upgradeDeclined;
            }
        } else if(dataMajorVersionWhenLocked < 0) {
            finalLockResult = LockResult.incompatibleVersion;
            releaseDataLock();
        }


        // Only on success is the current version recorded as the latest to use the data. A
        // declined or refused upgrade therefore leaves the recorded version unchanged.
        if(finalLockResult == LockResult.success) {
            // A headless run that is not a server only logs, and the readme copy is skipped.
            if (Geneious.isHeadless() && !Geneious.isServer()) {
                Logs.info("Thinks this is a debugging version of server");
            }
            else {
                DataDirectory.copyDataDirectoryReadme();
            }
            try {
                // If the preference store cannot be written, the lock is released and the whole
                // result becomes cantWrite.
                DataDirectory.setCurrentVersionAsLatestToAccessCurrentData();
            } catch (BackingStoreException e) {
                //Can't write to the preferences store
                e.printStackTrace();
                releaseDataLock();
                finalLockResult = LockResult.cantWrite;
            }
        }

        return finalLockResult;
    }

    /**
     * Runs a fixed sequence of probes and returns the first failure as a LockResult, or null when
     * all pass. The sequence is: free space, creation, listing, file create/delete/rewrite, folder
     * with file, sub-folder edits, canonical path, then repeated write-and-rename rounds.
     */
    private static LockResult checkWritable(File dataDirectory) {
        long freeSpace = dataDirectory.getUsableSpace();
        // getUsableSpace returns 0 when the size cannot be determined, so zero is not treated as
        // full. Anything from 1 byte to just under 10,000,000 bytes counts as too little.
        if(freeSpace > 0 && freeSpace < 10000000) {
            return LockResult.notEnoughFreeSpace;
        }

        dataDirectory.mkdirs();
        if(!dataDirectory.exists()) {
            return LockResult.cantWrite;
        }

        ProgressListener cancelable = ProgressListener.EMPTY;

        // A null listing means the directory cannot be read, which is reported as cantRead rather
        // than cantWrite.
        if(dataDirectory.list() == null) {
            Logs.warning("Can't list contents of top level data location: " + dataDirectory);
            return LockResult.cantRead;
        }

        //try creating some files
        File file1 = new File(dataDirectory, "testCanWrite.txt");
        try {
            FileUtilities.writeTextToFile(file1, "testCanWrite");
        } catch (IOException e) {
            e.printStackTrace();

            // Checking the message text separates a full disk from other write failures; it
            // depends on the platform's wording of the error.
            if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                return LockResult.notEnoughFreeSpace;
            }

            return LockResult.cantWrite;
        }
        if(!file1.exists()) {
            return LockResult.cantWrite;
        }
        // Each delete is followed by an existence check, because File.delete can fail silently.
        file1.delete();
        if(file1.exists()) {
            return LockResult.cantWrite;
        }

        String testString = "testCanWriteFile";
        try {
            FileUtilities.writeTextToFile(file1, testString);
        } catch (IOException e) {
            e.printStackTrace();
            return LockResult.cantWrite;
        }
        if(!file1.exists()) {
            return LockResult.cantWrite;
        }

        //create a folder
        File testFolder = new File(dataDirectory, "testCanWrite.folder");
        // Removes any folder left by an earlier run, so mkdirs must create it anew; a folder that
        // survives deletion means cantWrite.
        FileUtilities.deleteDirectory(testFolder, cancelable);
        if(testFolder.exists()) {
            return LockResult.cantWrite;
        }
        if(!testFolder.mkdirs()) {
            return LockResult.cantWrite;
        }
        if(!testFolder.exists()) {
            return LockResult.cantWrite;
        }

        //create some files/folders inside the folder
        File file2 = new File(testFolder, "testCanWrite");
        try {
            FileUtilities.writeTextToFile(file2, testString);
        } catch (IOException e) {
            e.printStackTrace();
            return LockResult.cantWrite;
        }
        if(!file2.exists()) {
            return LockResult.cantWrite;
        }
        // A file shorter or longer than the text written shows a write that was accepted but not
        // stored as sent.
        if(file2.length() != testString.length()) {
            Logs.warning("Size=" + file2.length() + " but expected " + testString.length() + " for " + file2);
            return LockResult.cantWrite;
        }
        if(testFolder.list() == null) {
            Logs.warning("Can't list contents of data location sub-folder: " + testFolder);
            return LockResult.cantRead;
        }

        //clean up
        file2.delete();
        if(file2.exists()) {
            return LockResult.cantWrite;
        }
        testFolder.delete();
        if(testFolder.exists()) {
            return LockResult.cantWrite;
        }


        // Adds overwrite and rewrite-after-delete checks in a separate sub-folder; see
        // verifySubFolderWrite.
        if(!verifySubFolderWrite(dataDirectory, testString)) {
            return LockResult.cantWrite;
        }

        //test that the canonical path can be resolved
        File testFile = new File(dataDirectory, "testCanonicalPath.txt");
        // The canonical path is resolved for a file that was just deleted, so only path resolution
        // is tested, not file contents.
        testFile.delete();
        if(testFile.exists()) {
            return LockResult.cantWrite;
        }
        //retry, in case of transient errors
        boolean canonicalPathOk = false;
        // Up to MAX_ATTEMPTS tries with 100 ms sleeps, about one second in total, before the file
        // system is judged bad.
        for(int i=0; i < MAX_ATTEMPTS && !canonicalPathOk; i++) {
            try {
                testFile.getCanonicalPath();
                canonicalPathOk = true;
            }catch(IOException e) {
                ThreadUtilities.sleep(100);
            }
        }
        if(!canonicalPathOk) {
            return LockResult.badFileSystem;
        }

        //test file renaming
        for(int i=0; i < MAX_ATTEMPTS; i++) {
            String extra = (i % 3 == 0) ? "" + i : "";
            File source = new File(dataDirectory, "testWriteAndRenameA" + extra + ".txt");
            File dest = new File(dataDirectory, "testWriteAndRenameB" + extra + ".txt");
            source.delete();
            dest.delete();
            // A leftover file that cannot be deleted is a permission problem, hence cantWrite.
            if(source.exists()) {
                return LockResult.cantWrite;
            }
            if(dest.exists()) {
                return LockResult.cantWrite;
            }

            String msg = "GATTACA";
            if(i > 5) {
                msg = CharSequenceUtilities.toString(CharSequenceUtilities.repeatedCharSequence(msg, 10000));
            }
            try {
                FileUtilities.writeTextToFile(source, msg);
            } catch (IOException e) {
                return LockResult.cantWrite;
            }
            // After a write that reported success, a missing or wrongly sized file points to an
            // unreliable file system rather than missing rights, hence badFileSystem.
            if(!source.exists()) {
                return LockResult.badFileSystem;
            }
            if(source.length() != msg.length()) {
                return LockResult.badFileSystem;
            }

            // A failed rename is cantWrite. After a reported rename, a surviving source or a
            // missing, resized or altered destination is badFileSystem.
            if(!FileUtilities.renameToWithRetry(source, dest)) {
                return LockResult.cantWrite;
            }
            if(source.exists()) {
                return LockResult.badFileSystem;
            }
            if(!dest.exists()) {
                return LockResult.badFileSystem;
            }
            if(dest.length() != msg.length()) {
                return LockResult.badFileSystem;
            }
            try {
                if(!msg.equals(FileUtilities.getTextFromFile(dest))) {
                    return LockResult.badFileSystem;
                }
            } catch (IOException e) {
                return LockResult.badFileSystem;
            }
            // The destination is removed each round, so the next round that reuses its name starts
            // clear.
            FileUtilities.deleteFileOrDirectory(dest, FileUtilities.RetryPolicy.Now);
            if(dest.exists()) {
                return LockResult.badFileSystem;
            }
        }

        // Null signals that every probe passed.
        return null;
    }

    /**
     * Writes testString into a file in its own sub-folder, overwrites it with one extra character,
     * then deletes and writes it again, checking the size after each step. It returns false at the
     * first failure; the folder and file are left in place.
     */
    private static boolean verifySubFolderWrite(File dataDirectory, String testString) {
        File testFolder = new File(dataDirectory, "testCanWrite.subFolder");
        testFolder.mkdirs();
        if(!testFolder.exists()) {
            return false;
        }
        
        //write a file
        File file2 = new File(testFolder, "testCanWrite");
        try {
            FileUtilities.writeTextToFile(file2, testString);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if(!file2.exists()) {
            return false;
        }
        // For the 16-character testCanWriteFile the file must be exactly 16 long.
        if(file2.length() != testString.length()) {
            Logs.warning("Size=" + file2.length() + " but expected " + testString.length() + " for " + file2);
            return false;
        }

        //modify a file
        String testString2 = testString + "x";
        try {
            // The 17-character overwrite must change the size from 16 to 17, which catches
            // overwrites that do not update the file length.
            FileUtilities.writeTextToFile(file2, testString2);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if(!file2.exists()) {
            return false;
        }
        if(file2.length() != testString2.length()) {
            Logs.warning("Size=" + file2.length() + " but expected " + testString2.length() + " for " + file2);
            return false;
        }

        //re-write a file
        file2.delete();
        if(file2.exists()) {
            return false;
        }

        try {
            FileUtilities.writeTextToFile(file2, testString2);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if(!file2.exists()) {
            return false;
        }
        if(file2.length() != testString2.length()) {
            Logs.warning("Size=" + file2.length() + " but expected " + testString2.length() + " for " + file2);
            return false;
        }

        return true;
    }

    /**
     * Returns true when the data will not be used, and false when startup should go on with it.
     * When headless, data of the same major.minor is kept as is; otherwise the lock is dropped and
     * the data upgraded in place without a backup.
     */
    private static boolean promptForUpgrade(boolean sameMajorMinor, String oldVersion, boolean cancel) {
        if(Geneious.isHeadless()) {
            if(sameMajorMinor) {
                return false;
            }
            // Released before the move, because the lock file sits inside the directory being
            // copied or renamed; moveDataDirectory takes the lock again at its end.
            releaseDataLock();
            return !moveDataDirectory(BackupChoice.dontBackup, false, null);
        } else {
            boolean allowUltra = !LicenseFacade.hasPro();
            // A window is created only when hasPro is true outside Cancel mode, or when the
            // major.minor versions differ. Otherwise the method falls through and returns false.
            if(!allowUltra && !cancel || !sameMajorMinor) {

                // In Quit mode, an undecorated transparent frame gives the dialogs an owner on
                // screen. In Cancel mode the parent stays null, and moveDataDirectory then shows
                // no messages.
                JFrame dialogParent = null;
                if(!cancel) {
                    dialogParent = new JFrame("Geneious");
                    dialogParent.setUndecorated(true);
                    dialogParent.getContentPane().setBackground(new Color(0, 0, 0, 0));
                    dialogParent.setLocationRelativeTo(null);
                    dialogParent.setVisible(true);
                    dialogParent.toFront();
                }

                String message = "";
                String title = "Welcome to " + Program.name() + (Program.version().contains("beta") ? " Beta" : "");

                boolean showingExpiredLicense = false;

                if (!allowUltra && !cancel) {
                    message += "<b>License expired</b><br>Your license doesn't allow upgrade to " + Program.nameAndVersion() + ". " + (Program.version().contains("beta") ? "You can use the beta for a limited period, but after that, f" : "F") + "eatures will be " + License.restrictedName(false) + " until you" +
                            " <a href=\"" + Program.URLs.store() + "\">purchase an upgrade</a> or <a href=\"" + LicenseLinks.getTrialUrl() + "\">request a trial</a>.<br><br>";
                    showingExpiredLicense = true;
                }

                // Same major.minor data needs no move, so startup continues with it.
                if(sameMajorMinor) {
                    return false;
                }

                String continueText = "Continue";
                String quitCancelText = cancel ? "Cancel" : "Quit";
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{continueText, quitCancelText}, title, dialogParent, showingExpiredLicense ? Dialogs.DialogIcon.WARNING : Dialogs.DialogIcon.QUESTION);

                message += (cancel ? "This" : "Your") + " data needs to be upgraded, meaning " + Geneious.getName() + " " + getMajorMinorVersion(oldVersion) + " will no longer be able to access it.";

                final String oldVersionFormatted = getMajorMinorVersion(oldVersion);
                // In a beta build, outside tests and Cancel mode, the user chooses between copying
                // the old data and a new empty database, rather than getting a backup checkbox.
                boolean betaBackup = !TestGeneious.isRunningTest() && Program.version().contains("beta") && !cancel;
                if(betaBackup) {
                    message += "<br><br>Because this is a beta, your " + oldVersionFormatted + " data will be backed up automatically. Choose which data you want to use with " + Program.name() + ":";
                }
                final String finalMessage = message;

                // The AtomicReferences carry the choice out of the Runnable, whose captured locals
                // must be final.
                AtomicReference<BackupChoice> backupData = new AtomicReference<BackupChoice>();
                final AtomicReference<JCheckBox> usageTracking = new AtomicReference<JCheckBox>();
                final boolean finalBetaBackup = betaBackup;

                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        JComponent label = Dialogs.createTextComponentForDialog(finalMessage, true, dialogOptions);

                        OptionsPanel options = new OptionsPanel(true, false);

                        options.addSpanningComponent(label);

                        if(finalBetaBackup) {
                            JRadioButton backup = new JRadioButton("Copy my " + oldVersionFormatted + " data", true);
                            JRadioButton newDatabase = new JRadioButton("New empty database", false);
                            ButtonGroup buttonGroup = new ButtonGroup();
                            buttonGroup.add(backup);
                            buttonGroup.add(newDatabase);

                            options.addSpanningComponent(backup, false, GridBagConstraints.WEST);
                            options.addSpanningComponent(newDatabase, false, GridBagConstraints.WEST);
                            if(usageTracking.get() != null) {
                                options.addGap();
                                options.addSpanningComponent(usageTracking.get(), false, GridBagConstraints.WEST);
                            }

                            Object result = Dialogs.showDialog(dialogOptions, options);
                            // Any answer other than Continue, including closing the dialog, stores
                            // null, which means the upgrade was declined.
                            if(result.equals(continueText)) {
                                backupData.set(backup.isSelected() ? BackupChoice.backup : BackupChoice.newDatabase);
                            } else {
                                backupData.set(null);
                            }
                        } else {
                            JCheckBox backupCheckBox = new JCheckBox("<html>Keep a backup <font color=\"gray\">(for " + Geneious.getName() + " " + oldVersionFormatted + ")</font></html>", true);
                            options.addSpanningComponent(backupCheckBox, false, GridBagConstraints.WEST);
                            if(usageTracking.get() != null) {
                                options.addGap();
                                options.addSpanningComponent(usageTracking.get(), false, GridBagConstraints.WEST);
                            }

                            Object result = Dialogs.showDialog(dialogOptions, options);
                            if(result.equals(continueText)) {
                                backupData.set(backupCheckBox.isSelected() ? BackupChoice.backup : BackupChoice.dontBackup);
                            } else {
                                backupData.set(null);
                            }
                        }
                    }
                });

                // A declined upgrade releases the lock, closes the helper frame and returns true,
                // which the caller turns into upgradeDeclined.
                if(backupData.get() == null) {
                    releaseDataLock();
                    if(dialogParent != null) {
                        dialogParent.dispose();
                    }
                    return true;
                }
                releaseDataLock();
                // moveDataDirectory returns true when the data may be used, so the value is
                // inverted to fit this method's true-means-not-used contract.
                boolean res = moveDataDirectory(backupData.get(), cancel, dialogParent);
                if(dialogParent != null) {
                    dialogParent.dispose();
                }
                return !res;
            }
        }
        return false;
    }

    /**
     * Convert a version string such as "5.5.1" to "5.5"
     * @param version the version to transform
     * @return the major-minor version
     */
    public static String getMajorMinorVersion(String version) {
        // Keeps the first two numbers only when a third follows. For example, "5.5.1 beta" gives
        // "5.5", while "5.5" has no third number and is returned unchanged.
        Matcher majorMinorMatcher = Pattern.compile("^(\\d+\\.\\d+)\\.\\d+").matcher(version);
        if(majorMinorMatcher.find()) {
            return majorMinorMatcher.group(1);
        }
        return version;
    }
    
    /**
     * Choice made in the upgrade dialog, or forced to dontBackup when headless; null stands for a
     * declined upgrade.
     */
    private static enum BackupChoice {
        backup,
        dontBackup,
        newDatabase;
    }

    /**
     * Returns false when the user cancels or quits, or when taking the lock again throws an
     * IOException. The LockResult from acquireLock is not examined.
     */
    private static boolean moveDataDirectory(BackupChoice backupData, boolean cancel, JFrame dialogParent) {
        // True only in a GUI session in Quit mode, since the parent frame exists only there;
        // otherwise messages go to the log.
        boolean showMessages = dialogParent != null && !Geneious.isHeadless();
        File dataDir = DataDirectory.getUserDataDirectory();
        File newLocation;

        String suffix = DataDirectory.getDefaultDataDirectoryName(false);
        // In Cancel mode a backup is named after the current folder plus " backup"; otherwise the
        // default folder name from DataDirectory is used.
        if(cancel && backupData.equals(BackupChoice.backup)) {
            suffix = dataDir.getName() + " backup";
        }

        File parentDir = dataDir.getParentFile();
        // At a drive root there is no parent to place a sibling folder in, so nothing is copied or
        // moved. The user confirms continuing, dontBackup continues without asking, and the lock
        // is not taken again.
        if(parentDir == null) {
            //we're in the root dir
            String detailsString = "because your existing data folder is at the root of a hard drive. Earlier versions of Geneious will not be able to access this data " +
                "folder if you continue now. It is recommended to manually back up your data before proceeding.";
            boolean success = true;
            if(backupData.equals(BackupChoice.backup)) {
                success = Dialogs.showContinueCancelDialog("Geneious can't create a backup of your data " + detailsString, "Can't create backup", dialogParent, Dialogs.DialogIcon.WARNING);
            } else if(backupData.equals(BackupChoice.newDatabase)) {
                success = Dialogs.showContinueCancelDialog("Geneious can't create a new empty database " + detailsString, "Can't create new empty database", dialogParent, Dialogs.DialogIcon.WARNING);
            }
            return success;
        }
        newLocation = new File(parentDir, suffix);

        // Picks the first free name. If "X" is taken, the next tries are "X 2", "X 3" and so on;
        // the pre-increment makes 2 the first number used.
        int tries = 1;
        while(newLocation.exists()) {
            newLocation = new File(parentDir, suffix + " " + ++tries);
        }

        Logs.info("moveDataDirectory from " + dataDir + " to " + newLocation + " backupChoice=" + backupData);
        String title = "Message";
        String message;

        if(backupData.equals(BackupChoice.backup)) {
            newLocation.mkdirs();
            try {
                ProgressListener copying;
                if(showMessages) {
                    copying = new ProgressFrame("Backing up data", "", 0, true);
                } else {
                    copying = ProgressListener.EMPTY;
                }
                FileUtilities.copyDirectory(dataDir, newLocation, false, copying);
                // Canceling the copy deletes the partial backup and returns false, so the data is
                // not used.
                if(copying.isCanceled()) {
                    FileUtilities.deleteDirectory(newLocation, new ProgressFrame("Backup canceled", "Cleaning up....", 0, true));
                    releaseDataLock();
                    return false;
                }
            } catch (IOException e) {
                // On copy failure the partial backup is removed. The GUI asks whether to continue
                // without a backup, while headless runs always continue.
                FileUtilities.deleteDirectory(newLocation, ProgressListener.EMPTY);
                boolean success;

                if(showMessages) {
                    String moveFailedMessage = Program.name() + " failed to create a backup of your data. Do you wish to continue (and lose the ability to downgrade)?\n\nDetails: " + e.getMessage();     
                    success = "Continue".equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Continue","Quit"}, "Backup Failed", dialogParent, Dialogs.DialogIcon.WARNING), moveFailedMessage));
                } else {
                    success = true;
                }

                if(success) {
                    // Makes sure the data folder exists before the lock is taken again on it.
                    dataDir.mkdirs();
                    try {
                        acquireLock();
                    } catch (IOException ignored) {
                        return false;
                    }
                    return true;
                } else {
                    releaseDataLock();
                    return false;
                }
            }
            if(cancel) {
                message = "Your data was successfully backed up to " + newLocation;
            } else {
                message = "Your data was successfully backed up.\n\n" +
                        "If you wish to downgrade in future, any changes you make in the new version will be lost.\n\n" +
                        "If you decide to continue using this version you can safely delete the backup from " + dataDir;
            }
        } else if(backupData.equals(BackupChoice.newDatabase)) {
            newLocation.mkdirs();
            message = "Your new database has been created.";
        } else {
            if(cancel) {
                message = "Your data has been upgraded for this version of Geneious.";
            } else {
                newLocation.getParentFile().mkdirs();
                // If the rename fails, the data stays where it is and is upgraded in place; mkdirs
                // changes nothing if the folder still exists. The message tells the user which of
                // the two cases happened.
                if(!dataDir.renameTo(newLocation)) {
                    dataDir.mkdirs();
                    message = "Your data has been upgraded for this version of Geneious.\n\nIf you downgrade, the previous version of Geneious will not be able to access your data.";
                } else {
                    message = "Your data has been upgraded for this version of Geneious.\n\nIf you downgrade, the previous version of Geneious will start with no data.";
                }
            }
        }

        if(showMessages) {
            Dialogs.showMessageDialog(message, title, dialogParent, Dialogs.DialogIcon.INFORMATION);
        } else {
            Logs.info(message);
        }

        // Takes the lock again on the current data directory, since promptForUpgrade released it
        // before calling here.
        try {
            acquireLock();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns whether this is the first time this version has been run with the current data location.
     *
     * @return  true if this is the first time running this version of the data.
     * @throws IllegalStateException if called before locking the data directory was attempted
     */
    public static boolean isFirstTimeRunningThisVersion() {
        // Throws until lockDataDirectory sets lockAttempted. Failures from checkWritable or from
        // the preference check return before that point and leave it unset.
        if(!lockAttempted) {
            throw new IllegalStateException("Can't call isFirstTimeRunningThisVersion this early");
        }
        return firstRunOfThisVersion;
    }
}
