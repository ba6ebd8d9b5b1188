/*
 * Background thread that unzips an archive into restoreDir under a progress frame, lifts the
 * contents of a single wrapping folder up into restoreDir, and then asks the user whether to load
 * the restored data. Choosing to load switches the data location on the Swing event thread. An
 * IOException from any step shows an error message, and the progress frame is completed in the
 * finally block in every case.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.standard.preferences.DataLocationSetter;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

class RestoreBackupThread extends Thread {
    final File archive;
    final File restoreDir;
    final RestoreBackupAction restoreAction;

    RestoreBackupThread(RestoreBackupAction restoreAction, String name, File archive, File restoreDir) {
        super(name);
        this.restoreAction = restoreAction;
        this.archive = archive;
        this.restoreDir = restoreDir;
    }

    public void run() {
        ProgressFrame progress = new ProgressFrame("Restoring Backup", "Restoring Backup...", 800, true);
        try {
            FileUtilities.unzip(archive, restoreDir, progress);

            // find child directory
            File[] files = restoreDir.listFiles();
            // listFiles returns null when restoreDir is not a readable directory, and that case is
            // reported through the IOException handler below.
            if (files == null) throw new IOException("Restored directory doesn't exist: " + restoreDir);
            // A backup accepted by isGeneiousBackup unpacks into one top-level folder; moving its
            // children up means restoreDir itself holds the data, for example
            // restoreDir/Backup/x.localDatabase becomes restoreDir/x.localDatabase.
            if (files.length == 1) {
                // move all children to parent
                File child = files[0];
                File[] contents = child.listFiles();
                for (File aFile : contents) {
                    aFile.renameTo(new File(restoreDir, aFile.getName()));
                }
                // File.delete removes a directory only when it is empty, so the wrapper folder is
                // removed only if every rename succeeded.
                child.delete();
            }

            String loadText = "Load Restored Data";
            String closeText = "Close";
            String sel = Dialogs.showDialog(
                    new Dialogs.DialogOptions(new String[]{loadText, closeText}, "Restore Backup", null, Dialogs.DialogIcon.INFORMATION),
                    "<html>" +
                        "<b>Backup successfully extracted</b><br><br>" +
                        "The restore directory can now be loaded as your data location. You may want to " +
                        "first export data from your current database so it can be imported in to the restored " +
                        "database. The data location can later be set in the <b>General</b> section of Preferences." +
                    "</html>");

            // Only the load button triggers loading; the close button or any other dialog result
            // leaves the current data location unchanged.
            if (loadText.equals(sel)) {
                // invokeLater runs setDataLocation on the Swing event thread instead of on this
                // worker thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        DataLocationSetter.setDataLocation(null, restoreDir, true);
                    }
                });
            }

        } catch (IOException ex) {
            Dialogs.showMessageDialog("<html>"
                    + "<b>Failed to restore backup</b><br><br>"
                    + "Try unzipping with another program then loading the unzipped data by setting <b>Data Storage Location</b> in the General section of the Preferences."
                    + "<br><br>Error: " + ex.getMessage()
                    + "</html>");
        } finally {
            progress.setComplete();
        }
    }
}
