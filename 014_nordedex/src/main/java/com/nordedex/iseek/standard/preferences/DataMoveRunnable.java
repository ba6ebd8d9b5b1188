/*
 * Runs on a background thread to move the application's data directory while holding the plugin
 * registry lock. It waits until the progress dialog is showing and stops early if the caller
 * already recorded an error. Depending on the strategy, it then renames or copies the whole
 * current directory, or seeds the new directory with only the preferences file, and finally
 * applies the new directory. Outcomes go back to the caller through the shared succeeded flag. The
 * finally block hides the dialog on the Swing thread and restarts the main frame, whether the move
 * succeeded, returned early or threw.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DataDirectoryLock;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.plugin.PluginRegistry;
import com.nordedex.utilities.DataLocations;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

final class DataMoveRunnable implements Runnable {
    final DelayDialog dialog;
    /**
     * Holds a message set by the caller before this task runs; if it is non-null at the start,
     * nothing is moved and the message is shown instead.
     */
    final AtomicReference errorMessage;
    /**
     * Set to false on each handled failure and otherwise to the result of applyDataDirectory; it
     * is left unchanged when an exception escapes run.
     */
    final AtomicBoolean succeeded;
    final File newDirectory;
    final File currentDirectory;
    final JDialog parentDialog;
    final GeneralPreferencePane.DataMoveStrategy strategy;

    DataMoveRunnable(DelayDialog dialog, AtomicReference errorMessage, AtomicBoolean succeeded, File newDirectory, File currentDirectory, JDialog parentDialog, GeneralPreferencePane.DataMoveStrategy strategy) {
        this.dialog = dialog;
        this.errorMessage = errorMessage;
        this.succeeded = succeeded;
        this.newDirectory = newDirectory;
        this.currentDirectory = currentDirectory;
        this.parentDialog = parentDialog;
        this.strategy = strategy;
    }

    @Override
    public void run() {
        // The task blocks while polling and does file I/O, so it must not run on the Swing event
        // thread.
        Utils.assertNotSwingThread();

        // Makes sure the dialog is showing before work starts, so the hide posted in finally comes
        // after it appears. If the dialog never becomes visible, this loop does not end.
        while(!this.dialog.isVisible()) {
            ThreadUtilities.sleep(50L);
        }

        // Other code that synchronizes on the registry lock is kept out for the whole move,
        // including the restart in finally.
        Object lock = PluginRegistry.getLock();
        synchronized(lock) {
            try {
                if (this.errorMessage.get() != null) {
                    this.succeeded.set(false);
                    Dialogs.showMessageDialog((String)this.errorMessage.get(), "Could not Move Data Directory");
                    return;
                }

                File newPreferencesFile = new File(this.newDirectory, "user_preferences.xml");
                File newLockFile = new File(this.newDirectory, "application.lock");
                File currentPreferencesFile = new File(this.currentDirectory, "user_preferences.xml");

                try {
                    // A flush failure is only printed; the move carries on.
                    Preferences.userRoot().flush();
                } catch (BackingStoreException e) {
                    e.printStackTrace();
                }

                // listFiles returns null when the directory cannot be listed, for example when it
                // does not exist or an I/O error occurs, so null is reported as a write failure.
                File[] newDirectoryFiles = this.newDirectory.listFiles();
                if (newDirectoryFiles == null) {
                    this.succeeded.set(false);
                    Dialogs.showMessageDialog("An error occurred writing to the new data directory.", "Copy failed", this.parentDialog, Dialogs.DialogIcon.ERROR);
                    return;
                }

                // Copy and move only transfer data when the current directory exists. Otherwise
                // execution falls through to applyDataDirectory with nothing copied.
                if ((this.strategy == GeneralPreferencePane.DataMoveStrategy.copyCurrentData || this.strategy == GeneralPreferencePane.DataMoveStrategy.moveCurrentData) && this.currentDirectory.exists()) {
                    // The target must be completely empty. This exception passes through finally
                    // with succeeded unchanged.
                    if (newDirectoryFiles.length > 0) {
                        throw new IllegalArgumentException("copyData is not allowed if newDataDirectory is not empty");
                    }

                    try {
                        DataDirectoryLock.release();
                        long sizeBefore;
                        if (this.strategy == GeneralPreferencePane.DataMoveStrategy.moveCurrentData) {
                            // File.delete removes only an empty directory, which the emptiness
                            // check guarantees, so the rename can take the target's name.
                            this.newDirectory.delete();
                            // renameTo can fail, for instance across file systems, so the fallback
                            // copies the data and then deletes the source.
                            if (!this.currentDirectory.renameTo(this.newDirectory)) {
                                Log.warning("Can't rename '" + this.currentDirectory + "' to '" + this.newDirectory + "'. Doing copy and delete instead...");
                                // The source size is measured before and after the copy to detect
                                // concurrent writes. Release builds only log a mismatch; other
                                // builds throw IllegalStateException, and the source is then not
                                // deleted.
                                sizeBefore = FileUtilities.getFileOrFolderSize(this.currentDirectory, ProgressListener.EMPTY);
                                FileUtilities.copyDirectory(this.currentDirectory, this.newDirectory, false, ProgressListener.EMPTY);
                                long sizeAfter = FileUtilities.getFileOrFolderSize(this.currentDirectory, ProgressListener.EMPTY);
                                if (sizeBefore != sizeAfter) {
                                    String message = String.format("Nothing should be modifying data location while it is being copied. Size changed from %,d to %,d", sizeBefore, sizeAfter);
                                    Log.warning(message);
                                    if (!BuildInfo.isRelease()) {
                                        throw new IllegalStateException(message);
                                    }
                                }

                                FileUtilities.deleteDirectory(this.currentDirectory, ProgressListener.EMPTY);
                            }
                        } else {
                            FileUtilities.copyDirectory(this.currentDirectory, this.newDirectory, false, ProgressListener.EMPTY);
                        }

                        // Removes the lock file that was renamed or copied along with the data, so
                        // it does not stay in the new location.
                        newLockFile.delete();
                    } catch (IOException e) {
                        this.succeeded.set(false);
                        Dialogs.showMessageDialog("Failed to copy data to new location.", "Copy failed", this.parentDialog, Dialogs.DialogIcon.ERROR);
                        return;
                    }
                } else if (this.strategy == GeneralPreferencePane.DataMoveStrategy.createEmptyData && this.currentDirectory.exists()) {
                    // The new directory may hold at most one entry, and only the file
                    // DataLocations.getExpectedFile returns for it. For example, zero entries or
                    // exactly that one file pass, while two entries of any kind throw.
                    if (newDirectoryFiles.length > 1 || newDirectoryFiles.length == 1 && !newDirectoryFiles[0].equals(DataLocations.getExpectedFile(this.newDirectory))) {
                        throw new IllegalArgumentException("copyPreferences is not allowed if newDataDirectory is not empty");
                    }

                    try {
                        // Only the preferences file is carried over. TargetExistsAction.Fail makes
                        // the copy fail if the target already has one.
                        FileUtilities.copyFile(currentPreferencesFile, newPreferencesFile, FileUtilities.TargetExistsAction.Fail, ProgressListener.EMPTY);
                    } catch (IOException e) {
                        this.succeeded.set(false);
                        String reason = e.getMessage();
                        // An access-denied message is replaced with plain advice; any other
                        // exception message is shown as is.
                        if (reason.toLowerCase().contains("access is denied")) {
                            reason = "You don't have permission to save data in that location. Try choosing a different location.";
                        }

                        Dialogs.showMessageDialog("<html>You can't change your data location to " + this.newDirectory + "<br><br>Reason: " + reason + "<html>");
                        return;
                    }
                }

                // Also reached when the current directory does not exist, so the new location is
                // applied without copying anything.
                this.succeeded.set(GeneralPreferencePane.applyDataDirectory(this.newDirectory, false, this.parentDialog));
            } finally {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        DataMoveRunnable.this.dialog.setVisible(false);
                    }
                });
                ((ISeekFrame) GuiUtilities.getMainFrame()).startupAfterShutdown();
            }

        }
    }
}
