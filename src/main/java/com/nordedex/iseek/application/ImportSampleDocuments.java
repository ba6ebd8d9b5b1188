/*
 * Imports a bundled sample-documents file into the primary local database on a background thread,
 * and copies a bundled folder of sample importable files into the user data directory. Both steps
 * record the program version in this package's preferences so they are not repeated for the same
 * version. importNow sets a static flag that isSampleImportingDone reports once the import has
 * finished or been skipped.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

public class ImportSampleDocuments {
    private ImportSampleDocuments() { }

    /**
     * Makes up to two import attempts, each after service initialization has completed. When
     * usePreferenceCheck is false, the import runs whatever versions were recorded. If there is no
     * primary database, the thread returns without setting isDone.
     */
    public static void importNow(final boolean usePreferenceCheck, final boolean showImportProgress){
        Thread importDocumentsThread = new Thread("import sample documents") {
            @Override
            public void run() {
                File sampleDocuments = new File("sampleDocuments.XML");
                // A build that ships no sample documents has nothing to import.
                if(!sampleDocuments.exists()) {
                    isDone = true;
                    return;
                }
                int numberOfAttempts = 2;
                for(int i = 0; i < numberOfAttempts; i++) {
                    ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                    WritableDatabaseService primaryLocalDatabaseService = CommonUtilities.getPrimaryLocalDatabaseService();
                    if(primaryLocalDatabaseService == null) {
                        return;
                    }
                    // Example with the check on: an empty stored value imports. A value equal to
                    // the current version ends at once. Any other value with no "Sample Documents"
                    // folder in the database also ends without importing.
                    String alreadyImportedSamplesForVersion = preferences.get("importedSamplesForVersion", "");
                    if(usePreferenceCheck) {
                        if(alreadyImportedSamplesForVersion.equals(Program.version())) {
                            isDone = true;
                            return;
                        } else if(alreadyImportedSamplesForVersion.length() > 0) {
                            if(primaryLocalDatabaseService.getChildService("Sample Documents") == null) {
                                isDone = true;
                                return;
                            }
                        }
                    }


                    // The busy state is cleared right after the import call whatever its result.
                    GuiUtils.setBusy();
                    long startTime = System.currentTimeMillis();
                    boolean success = LocalDatabaseExporterImporter.importDocumentsFromFile(sampleDocuments, primaryLocalDatabaseService, true, showImportProgress);
                    long time = System.currentTimeMillis() - startTime;
                    Logs.temp("took "+time+" milliseconds to import sample documents. Success = "+success);
                    GuiUtils.clearBusy();
                    if(success) {
                        break;
                    }
                    // After a failed attempt, waits for the primary database to stop shutting
                    // down, fetching it again each time in case it was replaced, then retries.
                    while(primaryLocalDatabaseService.hasShutdownOrStartedShuttingDown()) {
                        Logs.temp("Waiting for database to be available for importing to");
                        ThreadUtilities.sleep(100);
                        primaryLocalDatabaseService = CommonUtilities.getPrimaryLocalDatabaseService();
                    }
                }
                // Reached after success and also after both attempts fail, so the version is
                // recorded either way and a later start with the check on will not retry.
                isDone = true;
                preferences.put("importedSamplesForVersion", Program.version());
            }
        };
        importDocumentsThread.start();
    }

    private static boolean isDone = false;
    public static boolean isSampleImportingDone() {
        return isDone;
    }

    private static Preferences preferences = Preferences.userNodeForPackage(ImportSampleDocuments.class);

    private static final String SAMPLE_IMPORTABLE_FILES = "Sample Importable Files";

    public static void importOnStartupCheck() {
        importNow(true, false);
    }

    /**
     * Copies when forced, when the destination is missing, or when the recorded version differs.
     * The destination becomes the default load directory even when nothing is copied. A missing
     * source folder leaves the recorded version unchanged, but a failed copy still records it.
     */
    public static void copySampleImportableFiles(boolean force) {
        String copiedSamplesForVersion = preferences.get("copiedSamplesForVersion", "");
        File destinationDirectory = DataDirectory.getFileInUserDataDirectory(SAMPLE_IMPORTABLE_FILES);
        //Make this the default directory for loading files in Geneious
        FileUtils.setDefaultSaveAndLoadDirectory(destinationDirectory.getPath());
        if(force || !destinationDirectory.exists() || !copiedSamplesForVersion.equals(Program.version())){
            File sampleFiles = new File(SAMPLE_IMPORTABLE_FILES);
            if(sampleFiles.exists() && sampleFiles.isDirectory()) {
                // Copy the sample importable files to the user's data directory.
                try {
                    FileUtilities.copyDirectory(sampleFiles, destinationDirectory, true, ProgressListener.EMPTY);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                preferences.put("copiedSamplesForVersion", Program.version());
            }
        }

    }


}
