/*
 * Lets the user pick either a zip backup or a database file, and sends each down one of two paths.
 * A plain .zip is first checked by isGeneiousBackup for the expected folder layout, then a target
 * folder is chosen through DirectoryOptions. A background thread then unzips into that folder,
 * flattens a single top-level folder, and offers to switch the data location to it on the Swing
 * event thread. Any other chosen file is passed to the database importer on its own thread while
 * the UI shows busy.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.standard.preferences.GeneralPreferencePane;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

/**
 * Action for restoring a backup. A backup zip archive is extracted to a new or empty directory which can then
 * be loaded as the data location; other database files (.geneious, .geneious.zip, .xml) are imported.
 */
public class RestoreBackupAction extends GeneiousAction {
    private static final String DATABASE_FILE_EXTENSION_COMPRESSED = ".geneious.zip";
    private static final String DATABASE_XML_FILE_EXTENSION = ".xml";
    /**
     * Lists all three database extensions for the chooser; GENEIOUS_FORMAT_FILTER accepts the same
     * three suffixes.
     */
    private static final String DATABASE_XML_FILE_DESCRIPTION = FileUtils.verboseFileTypeDescription(Program.name() + " database files", new String[]{".geneious", ".geneious.zip", DATABASE_XML_FILE_EXTENSION});

    public RestoreBackupAction() {
        super("Restore Backup...", "Restore data from a backup");
        setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.74);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        List<FileUtils.LoadFileNameFilter> allowedFileFormats = new ArrayList<FileUtils.LoadFileNameFilter>();
        
        allowedFileFormats.add(ZIP_ARCHIVE_FILTER);
        allowedFileFormats.add(GENEIOUS_FORMAT_FILTER);

        FileUtils.UserSelectedFiles selectedFiles = FileUtils.promptForLoadFile(allowedFileFormats,
                0, false, true, FileUtils.FileSelectionType.FILES_ONLY, "Choose " + Program.name() + " Database File", "Import", null);
        // A null result ends the action without any message.
        if (selectedFiles == null) {
            return;
        }
        // Only the first selected file is used.
        final File file = selectedFiles.getFiles()[0];
        if (file == null) {
            return;
        }
        // The second test is needed because ".geneious.zip" also ends with ".zip": "lab.zip" takes
        // the restore branch, while "lab.geneious.zip" falls through to the import branch.
        if (file.getName().toLowerCase().endsWith(".zip") && !file.getName().toLowerCase().endsWith(DATABASE_FILE_EXTENSION_COMPRESSED)) {
            try {
                // The layout is checked before asking for a folder, so an unrelated zip is
                // rejected before DirectoryOptions validation can create any directory.
                if (!isGeneiousBackup(file)) {
                    Dialogs.showMessageDialog("<html><b>The selected zip file is not a valid " + Program.name() + " backup</b><br><br>" +
                            "Only a backup created using the Back Up command in " + Program.name() + " can be restored.</html>");
                    return;
                }
            } catch (IOException ex) {
                Dialogs.showMessageDialog("<html><b>Failed to read from backup file</b><br><br>" + ex.getMessage() + "</html>");
                return;
            }
            DirectoryOptions directoryOptions = new DirectoryOptions();
            if (!Dialogs.showOptionsDialog(directoryOptions, "Restore Archive Backup", true)) {
                return;
            }
            final File restoreToDir = directoryOptions.getFile();
            // Unzipping runs off the event thread, with progress shown in a ProgressFrame; the
            // result dialogs are also shown from this thread.
            new Thread("Restore backup") {
                @Override
                public void run() {
                    try {
                        FileUtilities.unzip(file, restoreToDir, new ProgressFrame("Restoring Backup", "Restoring Backup...", 800, true));
                        // The target was empty before unzipping, so one entry means the archive
                        // held a single top-level folder, as isGeneiousBackup requires. Its
                        // children are moved up so restoreToDir itself becomes the data location,
                        // e.g. restoreToDir/Backup/x.localDatabase becomes
                        // restoreToDir/x.localDatabase.
                        if (restoreToDir.list().length == 1) {
                            // Only one folder was unzipped: move its contents up into the restore directory
                            File subDir = restoreToDir.listFiles()[0];
                            for (File child : subDir.listFiles()) {
                                child.renameTo(new File(restoreToDir, child.getName()));
                            }
                            // Removes the emptied folder; File.delete does not remove a directory
                            // that still holds entries.
                            subDir.delete();
                        }
                            
                        String loadText = "Load Restored Data";
                        String clicked = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{loadText, "Close"}, "Restore Backup", null, Dialogs.DialogIcon.INFORMATION),
                                "<html><b>Backup successfully extracted</b><br><br>" +
                                "The restore directory can now be loaded as your data location. " +
                                "You may want to first export data from your current database so it can be imported in to the restored database. " +
                                "The data location can later be set in the <b>General</b> section of Preferences.</html>");
                        // Comparing against loadText separates the load button from Close or
                        // dismissing the dialog.
                        if (loadText.equals(clicked)) {
                            // The data directory switch is posted to the Swing event thread
                            // because this code runs on the background restore thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    GeneralPreferencePane.switchDataDirectory(restoreToDir, true, null);
                                }
                            });
                        }
                    } catch (IOException ex) {
                        Dialogs.showMessageDialog("<html><b>Failed to restore backup</b><br><br>" + ex.getMessage() + "</html>");
                    }
                }
            }.start();
        } else {
            new Thread("Import backup") {
                @Override
                public void run() {
                    // The busy state wraps the whole-database import on this thread.
                    GuiUtils.setBusy();
                    // User chose a database file to import (either compressed or not)
                    LocalDatabaseExporterImporter.importEntireDatabase(file, false, true);
                    GuiUtils.clearBusy();
                }
            }.start();
        }
    }

    /**
     * @return true if a file is a Geneious backup. Checks the directory structure is as expected.
     */
    private static boolean isGeneiousBackup(File zipFile) throws IOException {
        // The archive is only read for its entry names; nothing is extracted here.
        ZipFile file = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = file.entries();
            // The flags record one top-level folder, a ".localDatabase" folder inside it and a
            // "data" folder one level deeper; the method returns true as soon as all three have
            // been seen.
            boolean encounteredRootDirectory = false;
            boolean encounteredDatabaseDirectory = false;
            boolean encounteredDataDirectory = false;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    // split drops the trailing empty string, so "Backup/" gives length 1,
                    // "Backup/x.localDatabase/" gives 2 and "Backup/x.localDatabase/data/" gives
                    // 3.
                    if (entry.getName().split("/").length == 1) {
                        // A second top-level folder means the archive is not a backup.
                        if (encounteredRootDirectory) {
                            return false;
                        }
                        encounteredRootDirectory = true;
                    } else if (entry.getName().split("/").length == 2 && entry.getName().endsWith(".localDatabase/")) {
                        encounteredDatabaseDirectory = true;
                    } else if (entry.getName().split("/").length == 3 && entry.getName().endsWith("data/")) {
                        encounteredDataDirectory = true;
                    }
                    // Checked only on directory entries, so all three folders must appear as
                    // explicit directory entries; an archive that lists only files never returns
                    // true.
                    if (encounteredDatabaseDirectory && encounteredRootDirectory && encounteredDataDirectory) {
                        return true;
                    }
                } else if(!entry.getName().contains("/")) {
                    return false;
                }
            }
            // Reached when entries run out before all three folders are found, including for an
            // empty archive.
            return false;
        } finally {
            // A failure to close is ignored so it cannot replace the result or an exception
            // already thrown.
            try {
                file.close();
            } catch (IOException e) {
            }
        }
    }

    private static final FileUtils.LoadFileNameFilter GENEIOUS_FORMAT_FILTER = new FileUtils.LoadFileNameFilter() {
        @Override
        public String getDescription() {
            return DATABASE_XML_FILE_DESCRIPTION;
        }

        @Override
        public boolean accept(File dir, String name) {
            // Matching is case-insensitive, so "Lab.GENEIOUS.ZIP" is accepted; such names also
            // pass ZIP_ARCHIVE_FILTER, and the suffix test in actionPerformed decides which path
            // they take.
            if (name.toLowerCase().endsWith(DATABASE_XML_FILE_EXTENSION.toLowerCase()) || name.toLowerCase().endsWith(DATABASE_FILE_EXTENSION_COMPRESSED.toLowerCase())
                    || name.toLowerCase().endsWith(".geneious".toLowerCase())) {
                return true;
            }
            return false;
        }
    };

    private static final FileUtils.LoadFileNameFilter ZIP_ARCHIVE_FILTER = new FileUtils.LoadFileNameFilter() {
        @Override
        public String getDescription() {
            return "Zip archive (*.zip)";
        }

        @Override
        public boolean accept(File dir, String name) {
            // Accepts any ".zip" name, including compressed database files.
            if (name.toLowerCase().endsWith(".zip".toLowerCase())) {
                return true;
            }
            return false;
        }
    };

    /**
     * Options page with a single folder field whose validation requires the chosen folder to exist
     * and be empty before restoring.
     */
    private static class DirectoryOptions extends Options {
        private final Options.FileSelectionOption fileOption;

        private DirectoryOptions() {
            super(RestoreBackupAction.class);
            addLabel("Choose a new or empty directory to restore the backup to:");
            // Defaults to a folder beside the current user data directory.
            fileOption = addFileSelectionOption("restoreTo", "", DataDirectory.getUserDataDirectory().getParent() + File.separator + "Geneious Data Restored");
            // directories only
            fileOption.setSelectionType(1);
        }

        @Override
        public String verifyOptionsAreValid() {
            String path = fileOption.getValue();
            // Requiring a separator rejects bare names such as "Restored", which would otherwise
            // resolve against the working directory.
            if (!path.contains(File.separator)) {
                return "You must enter a complete path to the folder - use the browse button if unsure.";
            }
            File dir = new File(path);
            if (dir.exists()) {
                if (!dir.isDirectory()) {
                    return "You must select a new or empty folder, a file was selected.";
                }
                // An empty folder is required so that, after unzipping, a lone entry can only have
                // come from the archive.
                if (dir.list().length > 0) {
                    return "You must select a new or empty folder, the selected folder is not empty.";
                }
            } else {
                // Validation creates the folder and any missing parents, so a passing check leaves
                // the folder in place.
                if (!dir.mkdirs()) {
                    return "Cannot create a folder at " + path;
                }
            }
            // Returning null marks the options as valid.
            return null;
        }

        public File getFile() {
            // Builds a new File from the field's current value on each call.
            return new File(fileOption.getValue());
        }
    }
}
