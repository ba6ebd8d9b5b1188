/*
 * A toolbar and menu action that backs up user data in one of two ways. The folder option writes
 * the selected folder of a writable database to a .geneious file on a background thread. The full
 * option zips the whole user data directory, so the program is first shut down; afterwards the
 * data directory is re-locked and the frame restarted, unless the backup runs during exit. The
 * time of the last full backup is kept in preferences, and checkLastBackupDate uses it to show a
 * weekly reminder.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.DataDirectory;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

public class BackupAction extends GeneiousAction {
    public static final String ARCHIVE_EXTENSION = ".zip";
    /**
     * Evaluates to "Zip archive (*.zip)" and is shown as the file type for full backups.
     */
    public static final String ARCHIVE_DESCRIPTION = "Zip archive (*" + ARCHIVE_EXTENSION + ")";

    /**
     * Holds the last full backup time as text in the yyyy-MM-dd HH:mm:ss form produced by
     * getDateFormat.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(BackupAction.class);

    /**
     * Shared Dialogs node where the "dontRemindToBackup" flag is stored.
     */
    private static final Preferences DIALOGS_PREFS = Preferences.userNodeForPackage(Dialogs.class).node("Dialogs");

    private static final String KEY_LAST_BACKUP = "lastFullBackup";

    public BackupAction() {
        super(new GeneiousActionOptions("Back Up Data...", "Back up your data to a file", IconUtilities.getIcons("backup16.png", "backup24.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.73)
                .setToolbarName("Back Up").setInMainToolbar(true, 0.98));
        // Reading the date here stores the current time when no valid value exists yet, so the
        // one-week reminder clock starts when the action is first created.
        getLastBackupDate();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        GeneiousService selectedService = ServiceUtilities.getSelectedService();
        final WritableDatabaseService service;
        // service stays null unless the selected service is a WritableDatabaseService; in that
        // case the folder option's label names no folder and its last argument is false.
        if (selectedService != null && selectedService instanceof WritableDatabaseService) {
            service = (WritableDatabaseService) selectedService;
        } else {
            service = null;
        }
        Options options = new Options(StandardActions.class);
        Options.OptionValue exportFolder = new Options.OptionValue("exportFolder", "Export selected folder" + (service != null ? " \"" + service.getFolderName() + "\"" : ""), null, service != null);
        Options.OptionValue exportAll = new Options.OptionValue("exportAll", "Archive all local data and settings");

        // The full-archive choice is preselected.
        final Options.RadioOption radioOption = options.addRadioOption("exportWhat", "", new Options.OptionValue[]{exportFolder, exportAll}, exportAll, Options.Alignment.VERTICAL_ALIGN);
        final Options.Option databaseExportDescription = options.addLabel("<html><center><i><font size=\"-1\">Export the selected folder in .geneious format.<br>Can be re-imported in to a database.</font></i></center></html>", true, false);
        final Options.Option lastOneDescription = options.addLabel("<html><center><i><font size=\"-1\">Zip your entire data folder, including settings.<br>Can only be loaded as an entire database.</font></i></center></html>", true, false);
        options.addLabel(" ");
        options.addLabel("<html><center><font size=\"-1\">Store backups on a separate hard drive if possible</font></center></html>");


        radioOption.setDependentPosition(Options.RadioOption.DependentPosition.BELOW);
        // Each description label is attached to its own radio value and placed below it.
        radioOption.addDependent(exportFolder, databaseExportDescription, true);
        radioOption.addDependent(exportAll, lastOneDescription, true);

        if (!Dialogs.showOptionsDialog(options, "Back Up Data", true)) {
            return;
        }

        // Compares the chosen value by identity with the exportFolder OptionValue object built
        // above.
        doBackup(service, radioOption.getValue() == exportFolder, false);
    }

    /**
     * Performs the backup of either all data, or a selected folder.
     *
     * @param selectedDatabase the database containing the currently selected folder.
     * @param exportFolder     <code>true</code> to export the selected folder, <code>false</code>
     *                         to export the entire data directory.
     * @param isExiting        <code>true</code> if we are exiting, otherwise <code>false</code>.
     */

    public static void doBackup(final WritableDatabaseService selectedDatabase, final boolean exportFolder, final boolean isExiting) {

        // The suggested name is the folder name or the program name plus " Backup", then a space
        // and today's date as yyyy-MM-dd. When exportFolder is true, selectedDatabase must be
        // non-null because getFolderName is called on it here.
        final File file = LocalDatabaseExporterImporter.getSaveFile(
                "Back Up",
                "Back Up Data",
                (exportFolder ? selectedDatabase.getFolderName() : Program.name() + " Backup") +
                        " " + getDateFormatForBackupName().format(new Date()),
                exportFolder ? ".geneious" : ARCHIVE_EXTENSION,
                exportFolder ? "Geneious (*.geneious)" : ARCHIVE_DESCRIPTION);
        // With no file chosen nothing is backed up and no shutdown happens.
        if (file == null) {
            return;
        }

        if (exportFolder) {
            // Folder export needs no shutdown; it runs on its own thread, and a
            // DatabaseServiceException is reported in a warning dialog.
            Thread thread = new Thread("Back up folder") {
                @Override
                public void run() {
                    try {
                        LocalDatabaseExporterImporter.exportFolder(file, selectedDatabase);
                    } catch (DatabaseServiceException e) {
                        Dialogs.showMessageDialog(e.getMessage(), "Failed to Back Up", null, Dialogs.DialogIcon.WARNING);
                    }
                }
            };
            thread.start();
        } else {
            Runnable backupAction = new Runnable() {
                public void run() {
                    try {
                        // When exiting, tryShutdown is not used, so plugins are shut down here
                        // before the data directory is zipped.
                        if (isExiting) {
                            PluginManager.shutdownPlugins();
                        }
                        ProgressFrame progressFrame = new ProgressFrame("Backing Up", "",
                                800L, true, GuiUtilities.getMainFrame());
                        try {
                            FileUtilities.zip(DataDirectory.getUserDataDirectory(), file, true, progressFrame);
                            // Reached only if zip returns normally, so a failed backup leaves the
                            // stored date unchanged.
                            resetLastBackupDate();
                        } finally {
                            // The finally block re-locks and restarts even after an IOException,
                            // and only then does the outer catch show the failure. During exit
                            // nothing is re-locked or restarted.
                            if (!isExiting) {
                                // Re-lock the data directory
                                lockDataDirectory();


                                // Restart after the shutdown
                                ((ISeekFrame) GuiUtilities.getMainFrame()).startupAfterShutdown();
                                // A backup cancelled from the progress frame still re-locks and
                                // restarts, but no success message is shown.
                                if (!progressFrame.isCanceled()) {
                                    Dialogs.showMessageDialog("Back up completed successfully", "Back Up Complete", null, Dialogs.DialogIcon.INFORMATION);
                                }
                            }
                        }
                    } catch (IOException e) {
                        Dialogs.showMessageDialog(e.getMessage(), "Failed to Back Up", null, Dialogs.DialogIcon.WARNING);
                    }
                }
            };
            if (!isExiting) {
                // The program is shut down and the backup runs once shutdown has completed
                ISeekFrame frame = (ISeekFrame) GuiUtilities.getMainFrame();
                // backupAction is handed to tryShutdown, which the comment above says runs it
                // after shutdown; a false result means no shutdown and no backup.
                if(!frame.tryShutdown(false, true, backupAction)) {
                    Dialogs.showMessageDialog("Backup canceled");
                }
            } else {
                // During exit the backup runs at once on the calling thread.
                backupAction.run();
            }
        }
    }

    private static void lockDataDirectory() {
        try {
            DataDirectoryLock.LockResult result = DataDirectoryLock.lockDataDirectory(true);
            // Any result other than success is turned into a RuntimeException that carries the
            // result value.
            if (result != DataDirectoryLock.LockResult.success) {
                throw new RuntimeException("Couldn't re-lock data directory after backup: " + result);
            }
        } catch (IOException e1) {
            throw new RuntimeException("Couldn't re-lock data directory after backup", e1);
        }
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat instances are not thread-safe.
     */
    private static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    private static SimpleDateFormat getDateFormatForBackupName() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Returns true only when the reminder is shown and the user picks "Back Up Now"; it returns
     * false when reminders are switched off, when the last backup is less than a week old, or when
     * the user declines.
     */
    public static boolean checkLastBackupDate() {
        if(DIALOGS_PREFS.getBoolean("dontRemindToBackup", false))
            return false;

        Date lastArchive = getLastBackupDate();
        Calendar lastArchiveCalendar = new GregorianCalendar();
        lastArchiveCalendar.setTime(lastArchive);
        // The reminder is due once one week after the last backup lies in the past; a backup
        // stored seven days and one hour ago triggers it.
        lastArchiveCalendar.add(Calendar.WEEK_OF_YEAR, 1);

        if (lastArchiveCalendar.getTime().before(new Date())) {
            String now = "Back Up Now";
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{now, "Not Now"},
                    "Back Up", null, Dialogs.DialogIcon.INFORMATION);
            GCheckBox component = new GCheckBox("Don't remind me to back up", false);
            Object doArchive = Dialogs.showDialog(dialogOptions,
                    "<html>" +
                            "<b>You haven't backed up your data this week.</b><br><br>" +
                            "Your data is precious so we recommend backing up frequently. " +
                            Program.name() + " will quit when finished.<br><br>" +
                            "Store backups on a separate hard drive if possible." +
                            "</html>",
                    component);
            // The checkbox state is saved whichever button is pressed, so ticking it also turns
            // off later reminders.
            DIALOGS_PREFS.putBoolean("dontRemindToBackup", component.isSelected());

            if(doArchive.equals(now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing or unparseable stored value is replaced with the current time and the current time
     * is returned, which puts the next reminder a week away.
     */
    private static Date getLastBackupDate() {
        String lastFullBackup = PREFS.get(KEY_LAST_BACKUP, null);
        if(lastFullBackup == null) {
            resetLastBackupDate();
            return new Date();
        } else {
            try {
                return getDateFormat().parse(lastFullBackup);
            } catch (ParseException e) {
                resetLastBackupDate();
            }
        }
        // Reached only after a parse failure.
        return new Date();
    }

    private static void resetLastBackupDate() {
        PREFS.put(KEY_LAST_BACKUP, getDateFormat().format(new Date()));
    }
}
