/*
 * Adds a File menu action that asks for a backup file and restores it in the background. A plain
 * .zip archive (any name ending in .zip except .geneious.zip) is first checked by isGeneiousBackup
 * for the expected folder layout; the user then picks a new or empty folder through
 * DirectoryOptions, and RestoreBackupThread unzips the archive there. Any other selected file is
 * passed to BackupImporter.importFile on a separate thread, between OperationTracker.begin and
 * end. Both file filters compare names case-insensitively.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.utilities.DataStorage;
import com.nordedex.utilities.FileChoosers;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.OperationTracker;

import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;

public class RestoreBackupAction extends GeneiousAction {

    private static final String DATABASE_FILE_EXTENSION_COMPRESSED = ".geneious.zip";
    private static final String DATABASE_XML_FILE_EXTENSION = ".xml";

    /**
     * The chooser description lists the three accepted database extensions after the product name.
     */
    private static final String DATABASE_XML_FILE_DESCRIPTION = FileChoosers.describeExtensions(ProductInfo.getProductName() + " database files",
            new String[]{ ".geneious",
            DATABASE_FILE_EXTENSION_COMPRESSED, DATABASE_XML_FILE_EXTENSION });

    private static final FileChoosers.NamedFilter GENEIOUS_FORMAT_FILTER = new FileChoosers.NamedFilter() {

        public String getDescription() {
            return DATABASE_XML_FILE_DESCRIPTION;
        }


        // Each name is lower-cased before matching, so "DATA.XML" is accepted the same way as
        // "data.xml".
        public boolean accept(File dir, String file) {
            return (file.toLowerCase().endsWith(DATABASE_XML_FILE_EXTENSION.toLowerCase()) ||
                    file.toLowerCase().endsWith(DATABASE_FILE_EXTENSION_COMPRESSED.toLowerCase()) ||
                    file.toLowerCase().endsWith(".geneious".toLowerCase()));
        }
    };

    private static final FileChoosers.NamedFilter ZIP_ARCHIVE_FILTER = new FileChoosers.NamedFilter() {

        public String getDescription() {
            return "Zip archive (*.zip)";
        }

        // This also matches names ending in .geneious.zip; actionPerformed later sends those to
        // the importer rather than to the archive restore.
        public boolean accept(File dir, String fileName) {
            if (fileName.toLowerCase().endsWith(".zip".toLowerCase())) return true;
            return false;
        }
    };

    public RestoreBackupAction() {
        super("Restore Backup...", "Restore data from a backup");
        setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.74);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        List<FileChoosers.NamedFilter> filters = new ArrayList<FileChoosers.NamedFilter>();
        filters.add(ZIP_ARCHIVE_FILTER);
        filters.add(GENEIOUS_FORMAT_FILTER);
        final FileChoosers.Selection fileSelector = FileChoosers.choose(filters, 0, false, true,
                FileUtils.FileSelectionType.FILES_ONLY, "Choose "
                + ProductInfo.getProductName() + " Database File", "Import", null);
        // A null selection means the chooser produced nothing, so the action ends without
        // restoring anything.
        if (fileSelector == null) {
            return;
        }

        // Only the first selected file is used.
        final File backupFile = fileSelector.getFiles()[0];
        if (backupFile == null) {
            return;      // cancelled
        }

        // Examples: "backup.zip" takes the archive branch, while "data.GENEIOUS.ZIP", once
        // lower-cased, ends in .geneious.zip and goes to the importer branch.
        if (backupFile.getName().toLowerCase().endsWith(".zip") && !backupFile.getName().toLowerCase().endsWith(".geneious.zip")) {
            // it's a zipped archive, so ask where to unzip it to.
            try {
                boolean result = isGeneiousBackup(backupFile);
                if (!result) {
                    Dialogs.showMessageDialog("<html>"
                        + "<b>The selected zip file is not a valid " + ProductInfo.getProductName() + " backup</b><br><br>"
                        + "Only a backup created using the Back Up command in " + ProductInfo.getProductName() + " can be restored."
                        + "</html>");
                    return;
                }
            } catch (IOException ex) {
                Dialogs.showMessageDialog("<html>"
                        + "<b>Failed to read from backup file</b><br><br>"
                        + "Try unzipping with another program then loading the unzipped data by setting <b>Data Storage Location</b> in the General section of the Preferences."
                        + "<br><br>Error: " + ex.getMessage()
                        + "</html>");
            }

            DirectoryOptions options = new DirectoryOptions();
            // If the options dialog is not confirmed, the method returns and no thread is started.
            if (!Dialogs.showOptionsDialog(options, "Restore Archive Backup", true)) {
                return;
            }
            // The folder comes from the option's current text, which verifyOptionsAreValid checks
            // and may create.
            final File restoreDir = options.getSelectedDirectory();

            // start background thread to do the RestoreBackup
            new RestoreBackupThread(this, "Restore backup", backupFile, restoreDir).start();
        } else {

            // start background thread to do the RestoreBackup
            new Thread("Import backup") {
                public void run() {
                    // importFile runs between begin and end on this background thread, so it stays
                    // off the thread that delivered the action event.
                    OperationTracker.begin();
                    BackupImporter.importFile(backupFile, false, true);
                    OperationTracker.end();
                }
            }.start();
        }

    }

    /**
     * Checks that the contents of the zip file look like a geneious backup in that it contains
     * the .localDatabase directory etc.
     *
     * @return true if the contents of the zip file look like they came from a Geneious localDatabase
     * @throws IOException if it fails to unzip
     */
    private static boolean isGeneiousBackup(File zipFile) throws IOException {

        // The stream is closed in the finally block by attemptClose on every return path,
        // including the early returns inside the loop.
        ZipInputStream stream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        ZipEntry entry;

        boolean foundLocalDatabase = false;
        boolean foundTopLevelDir = false;
        boolean foundData = false;
        try {
            // Entries are read in archive order, and the loop stops as soon as the layout is
            // proven or ruled out.
            while ((entry = stream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    // String.split drops trailing empty strings, so "Backup/" splits into 1 part,
                    // "Backup/x.localDatabase/" into 2 and "Backup/x.localDatabase/data/" into 3.
                    if (entry.getName().split("/").length == 1) {
                        // A second top-level directory means the archive does not have a single
                        // root folder, so it is rejected.
                        if (foundTopLevelDir) {
                            // There is more than one directory
                            return false;
                        }
                        foundTopLevelDir = true;
                    } else if (entry.getName().split("/").length == 2 &&
                            entry.getName().endsWith(".localDatabase/")) {
                        foundLocalDatabase = true;
                    } else if (entry.getName().split("/").length == 3 &&
                            entry.getName().endsWith("data/")) {
                        foundData = true;
                    }

                    // The three flags are checked after each directory entry, so true is returned
                    // at the first directory entry that completes the set, however the three
                    // arrive.
                    if (foundLocalDatabase && foundTopLevelDir && foundData) {
                        return true;
                    }
                } else {
                    // A file entry whose name has no "/" sits at the archive root, outside the
                    // single top-level folder, so it is rejected.
                    if (!entry.getName().contains("/")) {
                        // There is a file that is not within the top level directory
                        return false;
                    }
                }
            }
            // Reaching the end without all three directories, including an archive that lists no
            // directory entries at all, counts as not a backup.
            return false;
        } finally {
            GeneralUtilities.attemptClose(stream);
        }
    }

    /**
     * Options panel with a single directory field. Its validation rejects an existing non-empty
     * folder or a plain file, and creates the folder when it does not exist yet.
     */
    private static class DirectoryOptions extends Options {
        private final FileSelectionOption directoryOption;

        private DirectoryOptions() {
            super(RestoreBackupAction.class);
            this.addLabel("Choose a new or empty directory to restore the backup to:");
            // The default path places "Geneious Data Restored" beside the current data directory,
            // inside that directory's parent.
            directoryOption = this.addFileSelectionOption("restoreTo", "",  DataStorage.getDataDirectory().getParent() + File.separator + "Geneious Data Restored");
            //noinspection ConstantConditions
            directoryOption.setSelectionType(JFileChooser.DIRECTORIES_ONLY);
        }


        public String verifyOptionsAreValid() {
            String pathname = directoryOption.getValue();
            // A value without a path separator, such as "Restored", is rejected; a value that
            // contains one is accepted even when it is relative.
            if (!pathname.contains(File.separator)) {
                return "You must enter a complete path to the folder - use the browse button if unsure.";
            }
            File restoreDirectory = new File(pathname);

            // Validation has a side effect: a missing folder is created here by mkdirs, so it
            // exists before any restore begins.
            if (restoreDirectory.exists()) {
                if (!restoreDirectory.isDirectory()) {
                    return "You must select a new or empty folder, a file was selected.";
                }
                // An existing folder must be empty so the unzipped files do not mix with what is
                // already there.
                if (restoreDirectory.list().length > 0) {
                    return "You must select a new or empty folder, the selected folder is not empty.";
                }
            } else {
                if (!restoreDirectory.mkdirs()) {
                    return "Cannot create a folder at " + pathname;
                }
            }
            // Returning null signals that the options are valid.
            return null;
        }

        public File getSelectedDirectory() {
            return new File(directoryOption.getValue());
        }
    }
}
