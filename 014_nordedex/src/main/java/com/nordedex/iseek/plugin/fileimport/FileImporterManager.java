package com.nordedex.iseek.plugin.fileimport;

import ca.weblite.objc.Proxy;

import com.nordedex.core.startup.StartupListeners;
import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.timing.Timing;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.iseek.plugin.DocumentSaver;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.ObjcAutoreleasePool;
import com.google.common.collect.ListMultimap;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

import jebl.math.MachineAccuracy;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

/**
 * Handles file importing requests.  Also keeps track of all file importers registered.  Importers can be registered
 * using {@link #registerImporter(com.nordedex.geneious.publicapi.plugin.DocumentFileImporter)}.
 */
public final class FileImporterManager {

    private static ImporterRegistry importerRegistry = new ImporterRegistry();

    /**
     * This list holds files opened before initialisation and is accessed only under the class
     * lock.
     */
    private static List<File> pendingFiles;

    /**
     * Register an additional file importer.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static void registerImporter(DocumentFileImporter importer) {
        importerRegistry.register(importer);
    }

    private static boolean initialised = false;

    /**
     * Once this per-user preference is true, importFilesWithPrompt never asks for a folder again.
     */
    private static final String dontAskImportPreferenceKey = "dontAskImportAfterInitialised";

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(FileImporterManager.class);
    }

    /**
     * This is called when a file import ought to start, such as when double clicking on a file opens it.  Note that
     * this call may be made before Geneious has been initialised.  (In this case the import will be queued to occur
     * after initialisation.)
     * <p/>
     * For information on implementing import from a file, see {@link com.nordedex.geneious.publicapi.plugin.DocumentFileImporter}.
     */
    public static void openFile(final File file) {
        // The class lock orders this method against the initialisation listener. An early file
        // either joins pendingFiles before the listener drains it, or it sees initialised as true
        // and is handled directly.
        synchronized(FileImporterManager.class) {
            if (initialised) {
                if (file.getName().endsWith(".gplugin")) {
                    PluginInstaller.installPlugin(file, null);
                } else {
                    // The import runs on its own thread so openFile returns without waiting for
                    // the folder prompt or the import.
                    new Thread("Import from double click") {
                        @Override
                        public void run() {
                            importFilesWithPrompt(Collections.singletonList(file));
                        }
                    }.start();
                }
            }
            else {
                // Only the first file that arrives before initialisation registers the listener.
                // Later early files are just appended, so the listener is added once.
                if (pendingFiles == null) {
                    pendingFiles = new ArrayList<File>();
                    pendingFiles.add(file);

                    StartupListeners.addInitialisationListener(new SimpleListener() {
                        @Override
                        public void objectChanged() {
                            synchronized(FileImporterManager.class) {
                                // This guard stops the pending files being processed twice. Once
                                // initialised is set, later openFile calls take the direct path.
                                if (initialised) return; // Already handled
                                initialised = true;

                                // Plugins are installed at once, and all remaining files share a
                                // single import prompt.
                                List<File> filesToImport = new ArrayList<File>();
                                for (File pendingFile : pendingFiles) {
                                    if (pendingFile.getName().endsWith(".gplugin")) {
                                        PluginInstaller.installPlugin(pendingFile, null);
                                    } else {
                                        filesToImport.add(pendingFile);
                                    }
                                }
                                if (!filesToImport.isEmpty()) {
                                    // This call runs while the class lock is held, so openFile
                                    // calls on other threads wait until the prompt returns.
                                    importFilesWithPrompt(filesToImport);
                                }
                            }
                        }
                    });
                } else {
                    pendingFiles.add(file);
                }
            }
        }
    }

    private static final Object importLock = new Object();

    /**
     * Import a file list in the background. The user may be asked to choose a folder to import to (unless they chose
     * not to be asked again).
     */
    private static void importFilesWithPrompt(final List<File> files) {
        // This yields the file name for one file, for example "reads.fasta", or a count such as "3
        // files".
        String filesDescription = files.size() == 1 ? files.get(0).getName() : files.size() + " files";
        WritableDatabaseService serviceToImportTo = null;
        Preferences preferences = getPreferences();
        // When "don't ask" is set, the destination stays null and importDocuments resolves it
        // later through DocumentSaver.
        if(!preferences.getBoolean(dontAskImportPreferenceKey, false)) {
            AtomicBoolean dontAskAgainCheckbox = new AtomicBoolean(false);

            // Only one prompt at a time
            synchronized (importLock) {
                serviceToImportTo = DocumentSaver.resolveDestination(true, null, "<html>Choose folder to import <b>" +
                        filesDescription + "</b> to:</html>", dontAskAgainCheckbox);
            }

            if(serviceToImportTo == null)
                return; // Cancelled
            // The preference is stored only after a folder was chosen, so cancelling with the box
            // ticked does not save it.
            if(dontAskAgainCheckbox.get()) {
                preferences.putBoolean(dontAskImportPreferenceKey, true);
            }
        }
        final WritableDatabaseService finalServiceToImportTo = serviceToImportTo;

        importFilesInBackground(new FileUtils.FileSource() {

            @Override
            public File[] getFiles() {
                return files.toArray(new File[files.size()]);
            }

            @Override
            public int getLimit() {
                return -1;
            }
        }, finalServiceToImportTo);
    }

    /**
     * Import a directory in a new background thread.
     *
     * @param startDirectory    The directory to start importing from
     * @param serviceToImportTo The database service to import to.  This must be a writable database service.  A new
     *                          folder named after the directory is created within it.  If null then the destination
     *                          is resolved by {@link DocumentSaver}.
     * @param depth             The depth passed on to the directory file source.
     */
    public static void importDirectoryInBackground(final File startDirectory, final WritableDatabaseService serviceToImportTo, final int depth) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                importDirectory(startDirectory, serviceToImportTo, depth);
            }
        };

        new Thread(runnable, ".import directory").start();
    }

    /**
     * The extra character skips the separator, so base /data and file /data/run1/a.ab1 give
     * "run1/a.ab1". A file not under the base keeps its absolute path.
     */
    private static String relativePath(File baseDir, File file) {
        String filePath = file.getAbsolutePath();
        String rootPath = baseDir.getAbsolutePath();
        if(filePath.startsWith(rootPath)) {
            return filePath.substring(rootPath.length() + 1);
        }
        return filePath;
    }

    /**
     * This clears the remembered alignment-versus-sequences answer and the FASTA choice. It is
     * called before and after each import so answers never carry over between runs.
     */
    private static void resetImportDialogs() {
        Dialogs.resetDialogPreference("importCurrentSequencesAsAlignmentRatherThanAsSeparateSequences");
        FastaImporter.rememberedChoice = null;
    }

    /**
     * Same as {@link #importFolderTree} except shows a dialog with the files that were skipped.
     *
     * @param directory         The directory to start importing from
     * @param serviceToImportTo The database service to import to.  This must be a writable database service.  A new
     *                          folder named after the directory is created within it.  If null then the destination
     *                          is resolved by {@link DocumentSaver}.
     * @param depth             The depth passed on to the directory file source.
     */
    private static void importDirectory(File directory, WritableDatabaseService serviceToImportTo, int depth) {
        long startTime = Timing.start();
        ProgressFrame progressListener = new ProgressFrame("Importing Directory", "Importing directory");
        List<File> skippedFiles = new ArrayList<File>();

        resetImportDialogs();
        try {
            importFolderTree(directory, serviceToImportTo, depth, progressListener, skippedFiles);
        } catch (DocumentImportException.Canceled e) {
            progressListener.cancel();
        } catch (DocumentImportException e) {
            ErrorUtilities.reportException(e, true);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.reportException(e, true);
        } finally {
            // The reset sits in finally so remembered answers are cleared even after an error or a
            // cancel.
            resetImportDialogs();
            progressListener.setComplete();
        }

        SequenceListBuilder.reset();

        Timing.logElapsed(startTime, 1000, "ImportDirectory");

        if (!skippedFiles.isEmpty()) {
            StringBuilder sb = new StringBuilder("<html>The import format for these files is unknown or ambiguous." +
                    "<br/>Use Import From File or Multiple Files to select an import format for each file.<br/><br/>");
            for (File f : skippedFiles) {
                sb.append("<br/>").append(relativePath(directory, f));
            }
            Dialogs.showMessageDialog(sb.toString(), "Import Directory skipped files");
        }
    }

    /**
     * @param rootDirectory       The directory to start importing from
     * @param serviceToImportTo   The database service to import to.  This must be a writable database service.  A new
     *                            folder named after the directory is created within it.  If null then the destination
     *                            is resolved by {@link DocumentSaver}.
     * @param depth               The depth passed on to the directory file source.
     * @param progressListener    So the user can cancel or observe how the import is going
     * @param skippedFiles        Output parameter.  Should be initialised to an empty list.  Will be populated with all
     *                            files not imported because we are unable to confirm the format
     * @throws DocumentImportException If we are unable to import for any reason
     */
    static void importFolderTree(final File rootDirectory, WritableDatabaseService serviceToImportTo, int depth,
                                 ProgressListener progressListener, List<File> skippedFiles)
            throws DatabaseServiceException, DocumentImportException {
        // Each call creates a child folder named after its directory inside the parent's folder,
        // and recursion passes that folder down. Importing /data with sub-folder run1 into X gives
        // X/data/run1.
        WritableDatabaseService databaseServiceForThisDirectory;

        if (serviceToImportTo == null) {
            databaseServiceForThisDirectory = DocumentSaver.resolveDestination(false, null, null, null);
        } else {
            databaseServiceForThisDirectory = serviceToImportTo;
        }

        //make sure we don't import into existing directory if serviceToImportTo was passed in
        if (databaseServiceForThisDirectory != null) {
            databaseServiceForThisDirectory = databaseServiceForThisDirectory.createChildFolder(rootDirectory.getName());
        }

        // When no destination is resolved, the method returns without scanning anything and
        // without an error.
        if (databaseServiceForThisDirectory == null) {
            return;
        }

        final File[] subFolders = rootDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Dot-prefixed entries are skipped. Only directories are returned here, and plain
                // files are read by DirectoryFileSource.
                return !pathname.getName().startsWith(".") && pathname.isDirectory();
            }
        });

        // File.listFiles returns null when the path is not a directory or cannot be read.
        if (subFolders == null) {
            throw new DocumentImportException("Could not find or could not read directory '" +
                    rootDirectory.getAbsolutePath() + "'");
        }

        // The progress is split into one subtask per sub-folder plus one for this directory's own
        // files, so 3 sub-folders give 4 parts.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, subFolders.length + 1);

        for (File subFolder : subFolders) {
            compositeProgress.beginSubtask(subFolder.getName());
            // Cancellation returns quietly, and any folders already imported stay in place.
            if (compositeProgress.isCanceled()) {
                return;
            }
            importFolderTree(subFolder,
                    databaseServiceForThisDirectory,
                    depth,
                    compositeProgress,
                    skippedFiles);
        }
        compositeProgress.beginSubtask();

        if (compositeProgress.isCanceled()) {
            return;
        }
        // Files in a directory import are never selected. The sequence-list question is asked
        // once, and unrecognised files are collected in skippedFiles.
        importDocuments(new DirectoryFileSource(rootDirectory, depth), databaseServiceForThisDirectory, false, compositeProgress,
                SequenceListBuilder.CreateSequenceListAction.AskUserOnce, ImportUtilities.ImportDocumentType.AskUser, true, skippedFiles);
    }

    public static void importFilesInBackground(final FileUtils.FileSource source, final WritableDatabaseService database) {
        if (source != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    long startTime = Timing.start();
                    importFilesNow(source, database, true);
                    Timing.logElapsed(startTime, 1000, "Import");
                }
            };

            Thread thread = new Thread(r, ".import files");
            thread.start();
        }
    }

    /**
     * The check ignores case, so "Reads.ZIP" counts as plain while "x.geneious.zip",
     * "x.tutorial.zip" and compressed files such as .gz.zip do not.
     */
    static boolean isPlainZip(File file) {
        String fileName = file.getName().toLowerCase();
        return fileName.endsWith(".zip")
                && !fileName.endsWith(".geneious.zip")
                && !fileName.endsWith(".tutorial.zip")
                && CompressionUtilities.getCompressedFile(file) == null;    // For .gz.zip or .bz2.zip etc.
    }

    private static File unzipToTempDirectory(FileUtils.FileSource source) {
        // Unzipping applies only when the source holds exactly one file. On an IOException the
        // error is reported and null is returned, so the zip is then imported as an ordinary file.
        if (source != null && source.getFiles().length == 1) {
            File file = source.getFiles()[0];
            if (isPlainZip(file)) {
                String baseName = FileUtilities.getFileNameWithoutExtension(file);
                try {
                    File temp = FileUtilities.createTempFile(baseName, true);
                    temp.mkdir();
                    FileUtilities.unzip(file, temp, ProgressListener.EMPTY);
                    return temp;
                } catch (IOException ex) {
                    ErrorUtilities.reportException(ex, true);
                }
            }
        }
        return null;
    }

    public static void importFilesNow(FileUtils.FileSource source, WritableDatabaseService database, boolean selectImported) {
        // A plain zip is imported as a directory tree with depth -1 and its temp directory is
        // deleted afterwards. The selectImported flag has no effect on this path.
        File tempDir = unzipToTempDirectory(source);
        if (tempDir != null) {
            importDirectory(tempDir, database, -1);
            FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
        } else {
            resetImportDialogs();
            try {
                importDocuments(source, database, selectImported, null, SequenceListBuilder.CreateSequenceListAction.AskUser,
                        ImportUtilities.ImportDocumentType.AskUser, false, null);
            } catch (DocumentImportException.Canceled e) {
                // Cancelled by the user
            } finally {
                resetImportDialogs();
            }
        }
    }

    private static List<AnnotatedPluginDocument> importDocuments(FileUtils.FileSource source,
                                                                 WritableDatabaseService serviceToImportTo,
                                                                 final boolean selectImported,
                                                                 final ProgressListener progress,
                                                                 SequenceListBuilder.CreateSequenceListAction createSequenceListAction,
                                                                 ImportUtilities.ImportDocumentType importType,
                                                                 boolean useBatchOptionsFromUser,
                                                                 List<File> skippedFiles)
            throws DocumentImportException.Canceled {
        // This flag is atomic because the focus listener changes it from window events while the
        // import runs on a background thread. If the main frame gains focus from another JFrame
        // during the import, nothing is selected afterwards.
        final AtomicBoolean shouldSelectImported = new AtomicBoolean(selectImported);
        WindowFocusListener listener = new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                Object oppositeWindow = e.getOppositeWindow();
                if (oppositeWindow instanceof JFrame) {
                    shouldSelectImported.set(false);
                }
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                // Do nothing
            }
        };

        // The main frame may be null, so every use of it is checked.
        if (GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().addWindowFocusListener(listener);
        }

        WritableDatabaseService databaseServiceToLoadDocumentsTo;
        if (serviceToImportTo != null) {
            databaseServiceToLoadDocumentsTo = serviceToImportTo;
        } else {
            databaseServiceToLoadDocumentsTo = DocumentSaver.resolveDestination(false, null, null, null);
            if (databaseServiceToLoadDocumentsTo == null) {
                return Collections.emptyList(); // User Cancelled
            }
        }

        final AbstractFrame owningFrame = GuiUtilities.getMainFrame();

        List<AnnotatedPluginDocument> importedDocuments = Collections.emptyList();
        try {

            // This count must be read before importing, because it decides whether the target was
            // empty beforehand.
            int existingDocs = databaseServiceToLoadDocumentsTo.getDocumentCount(false);
            boolean importIntoEmptyService = existingDocs == 0;

            try {
                importedDocuments = importDocumentsInternal(source, databaseServiceToLoadDocumentsTo, null,
                        progress, createSequenceListAction, importType, null, useBatchOptionsFromUser, skippedFiles, false);
            } catch (RuntimeException ex) {
                // A RuntimeException that wraps a DocumentOperationException,
                // XMLSerializationException or IOException is turned into a
                // DocumentImportException. The catch below then reports it as "Unable to open
                // file". Any other RuntimeException leaves this method unchanged.
                Throwable cause = ex.getCause();
                if (cause instanceof DocumentOperationException ||
                        cause instanceof XMLSerializationException ||
                        cause instanceof IOException) {
                    throw new DocumentImportException(cause.getMessage(), cause);
                } else {
                    // Nobody turned this RuntimeException into a checked exception before us, so we just throw it
                    throw ex;
                }
            }

            if (!ViewPreferences.isSelectImportedDocuments() || importedDocuments.size() > 100) {
                // Don't select documents if the view preference is off, or if importing over 100 documents.
                shouldSelectImported.set(false);
            }
            // Selection rules: a tutorial document, if present, is selected on its own. Otherwise
            // documents are grouped by database, compared by identity. A database whose unique ID
            // starts with the current one's ID counts as inside it and is skipped. An unrelated
            // database discards the picks so far. For databases A, A, A/sub, B, only B's documents
            // end up selected.
            if (shouldSelectImported.get()) {
                DatabaseService lastDb = null;
                List<URN> toSelect = new ArrayList<URN>();
                for (AnnotatedPluginDocument doc : importedDocuments) {
                    if (doc.getDocumentClass().getName().contains("TutorialPluginDocument")) {
                        toSelect.clear();
                        toSelect.add(doc.getURN());
                        break;
                    } else {
                        DatabaseService db = doc.getDatabase();
                        if (db == null) {
                            continue;
                        }
                        if (lastDb != null && db != lastDb) {
                            if (db.getUniqueID().startsWith(lastDb.getUniqueID())) {
                                continue;    // Within the previous database
                            } else {
                                toSelect.clear();
                            }
                        }
                        lastDb = db;
                        toSelect.add(doc.getURN());
                    }
                }
                DocumentUtilities.selectDocuments(toSelect);
            }


            // Documents are marked unread only when they were not selected and the target already
            // held documents before the import. Only documents whose database is the target
            // itself, by identity, are marked, so documents placed in sub-folders are left alone.
            if (!shouldSelectImported.get() && !importIntoEmptyService) // Mark documents imported into a non-empty folder as unread
            {
                List<AnnotatedPluginDocument> documentsAddedToDb = new ArrayList<AnnotatedPluginDocument>();
                for (AnnotatedPluginDocument doc : importedDocuments) {
                    if (doc.getDatabase() == databaseServiceToLoadDocumentsTo)
                        documentsAddedToDb.add(doc);
                }
                markUnread(documentsAddedToDb);
            }

        } catch (FileNotFoundException e) {
            Dialogs.showMessageDialog("Unable to open file: File not found", "Unable to open file", owningFrame,
                    Dialogs.DialogIcon.ERROR);
        } catch (IOException e) {
            Dialogs.showMessageDialog("Unable to read file: " + e.getMessage(), "Unable to read file",
                    owningFrame, Dialogs.DialogIcon.ERROR);
        } catch (DocumentImportException.Canceled e) {
            throw e;
        } catch (ProOnlyException e) {
            Dialogs.showMessageDialog(e.getMessage(), "Importer Not Available", owningFrame, Dialogs.DialogIcon.INFORMATION);
        } catch (DocumentImportException e) {
            ErrorUtilities.reportExceptionWithTitle(e, true, "Unable to open file", Dialogs.DialogIcon.INFORMATION);
        }

        if (GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().removeWindowFocusListener(listener);
        }
        return importedDocuments;
    }

    private static void markUnread(List<AnnotatedPluginDocument> documentsAddedToDb) {
        // The progress fraction is i/size, so 4 documents report 0, 0.25, 0.5 and 0.75. Marking
        // stops when setProgress returns true, which leaves the remaining documents unmarked.
        ProgressListener progressListener = new ProgressFrame("Marking documents unread", "Marking documents unread");
        for (int i = 0; i < documentsAddedToDb.size(); i++) {
            documentsAddedToDb.get(i).setUnread(true);
            if (progressListener.setProgress(i / (double) documentsAddedToDb.size())) {
                break;
            }
        }
        progressListener.setComplete();
    }

    /**
     * Import files, passing the given alphabet on to the importers
     *
     * @throws IOException           If the file could not be read
     * @throws DocumentImportException
     */
    static List<AnnotatedPluginDocument> importDocumentsWithAlphabet(FileUtils.FileSource source,
                                                                     WritableDatabaseService serviceToImportTo,
                                                                     DocumentFileImporter.ImportCallback callback,
                                                                     ProgressListener progress,
                                                                     SequenceListBuilder.CreateSequenceListAction createSequenceListAction,
                                                                     ImportUtilities.ImportDocumentType importType,
                                                                     SequenceDocument.Alphabet alphabet)
            throws IOException, DocumentImportException {
        return importDocumentsInternal(source, serviceToImportTo, callback, progress, createSequenceListAction,
                importType, alphabet, false, null, true);
    }

    /**
     * @throws IOException           If the file could not be read
     * @throws DocumentImportException
     */
    private static List<AnnotatedPluginDocument> importDocumentsInternal(FileUtils.FileSource source,
                                                                         WritableDatabaseService serviceToImportTo,
                                                                         DocumentFileImporter.ImportCallback callback,
                                                                         ProgressListener progress,
                                                                         SequenceListBuilder.CreateSequenceListAction createSequenceListAction,
                                                                         ImportUtilities.ImportDocumentType importType,
                                                                         SequenceDocument.Alphabet alphabet,
                                                                         boolean useBatchOptionsFromUser,
                                                                         List<File> skippedFiles,
                                                                         boolean allowUserInteraction)
            throws IOException, DocumentImportException {
        // The registry limit is taken from every source, including the -1 of the sub-file sources
        // used in recursion.
        importerRegistry.setLimit(source.getLimit());

        if (progress == null) {
            // When a callback is given and no listener is supplied, no progress frame is shown.
            progress = callback == null ? new ProgressFrame("Importing Files", "Importing files") : ProgressListener.EMPTY;
        }

        progress.setIndeterminateProgress();

        List<AnnotatedPluginDocument> fastaCallbackDocuments = importDocumentsByImporter(source, serviceToImportTo, callback,
                progress, createSequenceListAction, importType, alphabet, useBatchOptionsFromUser, skippedFiles, allowUserInteraction);

        return fastaCallbackDocuments;

    }

    private static List<AnnotatedPluginDocument> importDocumentsByImporter(final FileUtils.FileSource source,
                                                                           WritableDatabaseService serviceToImportTo,
                                                                           DocumentFileImporter.ImportCallback callback,
                                                                           ProgressListener progress,
                                                                           final SequenceListBuilder.CreateSequenceListAction createSequenceListAction,
                                                                           final ImportUtilities.ImportDocumentType importType,final SequenceDocument.Alphabet alphabet,
                                                                           boolean useBatchOptionsFromUser,
                                                                           List<File> skippedFiles,
                                                                           boolean allowBatchDialog)
            throws DocumentImportException {
        // skippedFiles may be null here, because plain file imports pass null.
        final ListMultimap<DocumentFileImporter, ImportTask> importMap = importerRegistry.groupFiles(source, useBatchOptionsFromUser, progress, skippedFiles);
        CompositeProgressListener compositeProgress = createCompositeProgress(progress, importMap);
        if (compositeProgress == null) {
            return Collections.emptyList();
        }

        // The autorelease pool covers the whole batch import, including recursion, and is released
        // in finally.
        Proxy pool = null;
        try {
            pool = ObjcAutoreleasePool.create();
            DocumentAggregatingImportCallback.BatchResult result = BatchImporter.importDocuments(serviceToImportTo, createSequenceListAction, importType, alphabet,
                    useBatchOptionsFromUser, callback, importMap, allowBatchDialog, compositeProgress);
            // Sub-files that the batch import hands back are imported by a recursive call with the
            // same options and skipped list. Their documents are appended to this result.
            final List<File> refusedSubFiles = result.subFiles;
            if (!refusedSubFiles.isEmpty()) {
                compositeProgress.beginSubtask();
                List<AnnotatedPluginDocument> additionalDocs = importDocumentsByImporter(new FileUtils.FileSource() {
                            @Override
                            public File[] getFiles() {
                                return refusedSubFiles.toArray(new File[refusedSubFiles.size()]);
                            }

                            @Override
                            public int getLimit() {
                                return -1;
                            }
                        }, serviceToImportTo, callback,
                        compositeProgress, createSequenceListAction, importType, alphabet, useBatchOptionsFromUser, skippedFiles, allowBatchDialog);
                result.addResults(additionalDocs);
            }
            return result.results;
        } finally {
            // The composite and any outer ProgressFrame are completed even when the import throws,
            // so the frame never stays open.
            compositeProgress.setComplete();
            if (progress instanceof ProgressFrame) {
                ((ProgressFrame) progress).setComplete();
            }
            ObjcAutoreleasePool.release(pool);
        }
    }

    /**
     * Each task gets a progress weight equal to its data.length(). If any task has more than one
     * file, an extra slot worth half the total is added. For example, tasks of 600 and 400 with
     * one multi-file task give weights [600, 400, 500].
     */
    private static CompositeProgressListener createCompositeProgress(ProgressListener progress, ListMultimap<DocumentFileImporter, ImportTask> importMap) {
        boolean hasMultipleFileOptions = false;
        List<ImportTask> tasks = new ArrayList<ImportTask>(importMap.values());
        for (int i = 0; i < importMap.size(); i++) {
            hasMultipleFileOptions |= (tasks.get(i)).files.size() > 1;
        }
        double[] totalSizes = new double[importMap.size() + (hasMultipleFileOptions ? 1 : 0)];
        double sum = 0;
        for (int i = 0; i < importMap.size(); i++) {
            totalSizes[i] = (tasks.get(i)).data.length();
            sum += totalSizes[i];
        }
        // A total of zero means there is nothing to import. The progress is completed and null is
        // returned, and the caller then returns an empty list.
        if (MachineAccuracy.same(sum, 0.0)) {
            //if we have no files to import then don't display a progress bar - it would just be flashing up and then vanishing again
            progress.setProgress(1);
            return null;
        }
        if (hasMultipleFileOptions) {
            totalSizes[totalSizes.length - 1] = sum / 2;
        }
        return new CompositeProgressListener(progress, totalSizes);
    }

    /**
     * Import a file and return a list of documents corresponding to the imported file
     *
     * @param file     The file to import.
     * @param progress The progress listener to be updated during the import.
     * @return A (possibly empty) list of documents imported from file
     * @throws IOException           If there was an error saving or reading file
     * @throws DocumentImportException
     */
    public static List<AnnotatedPluginDocument> importFile(File file, ProgressListener progress) throws
            IOException, DocumentImportException {
        // This callback collects the annotated documents, and passing it a plain PluginDocument
        // throws.
        DocumentFileImporterThatRecordsDocuments callback = new DocumentFileImporterThatRecordsDocuments();

        resetImportDialogs();
        try {
            importDocumentsWithAlphabet(singleFileSource(file), null, callback, progress, SequenceListBuilder.CreateSequenceListAction.CreateSequenceList,
                    ImportUtilities.ImportDocumentType.AskUser, null);
        }
        finally {
            resetImportDialogs();
        }
        return callback.getDocuments();
    }

    /**
     * Import a file and return a list of documents corresponding to the imported file
     *
     * @param file                  The file to import
     * @param serviceToImportTo     The database service to add the imported files to.
     * @param progress              The progress listener to be updated during the import.
     * @return A (possibly empty) list of documents imported from file
     * @throws IOException           If there was an error saving or reading file
     * @throws DocumentImportException
     */
    public static List<AnnotatedPluginDocument> importFileIntoService(File file, WritableDatabaseService serviceToImportTo, ProgressListener progress) throws
            IOException, DocumentImportException {
        resetImportDialogs();
        try {
            return importDocumentsWithAlphabet(singleFileSource(file), serviceToImportTo, null, progress,
                    SequenceListBuilder.CreateSequenceListAction.CreateSequenceList,
                    ImportUtilities.ImportDocumentType.AskUser, null);
        }
        finally {
            resetImportDialogs();
        }
    }


    /**
     * Import files and return a list of documents corresponding to the imported files
     *
     * @param files                    The files to import
     * @param serviceToImportTo        The database service to add the imported files to.
     * @param progress                 The progress listener to be updated during the import.
     * @param createSequenceListAction What to do on import of a sequence list
     * @return A (possibly empty) list of documents imported from files
     * @throws IOException           If there was an error saving or reading file
     * @throws DocumentImportException
     */
    public static List<AnnotatedPluginDocument> importFilesWithAction(List<File> files, WritableDatabaseService serviceToImportTo, ProgressListener progress,
            SequenceListBuilder.CreateSequenceListAction createSequenceListAction) throws IOException, DocumentImportException {
        resetImportDialogs();
        try {
            return importDocumentsWithAlphabet(fileListSource(files), serviceToImportTo, null, progress, createSequenceListAction,
                    ImportUtilities.ImportDocumentType.AskUser, null);
        }
        finally {
            resetImportDialogs();
        }
    }

    /**
     * Unregister an additional file importer.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static void unregisterImporter(DocumentFileImporter importer) {
        importerRegistry.unregister(importer);
    }

    private static class DocumentFileImporterThatRecordsDocuments extends DocumentFileImporter.ImportCallback {

        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        public List<AnnotatedPluginDocument> getDocuments() {
            return documents;
        }

        public AnnotatedPluginDocument addDocument(PluginDocument document) {
            throw new IllegalStateException("add PluginDocument shouldn't get called");
        }

        @Override
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
            documents.add(document);
            return document;
        }
    }

    private static FileUtils.FileSource singleFileSource(final File file) {
        return new FileUtils.FileSource() {
            @Override
            public File[] getFiles() {
                return new File[]{file};
            }

            @Override
            public int getLimit() {
                return -1;
            }
        };
    }

    private static FileUtils.FileSource fileListSource(final List<File> files) {
        return new FileUtils.FileSource() {
            @Override
            public File[] getFiles() {
                return files.toArray(new File[files.size()]);
            }

            @Override
            public int getLimit() {
                return -1;
            }
        };
    }

    public static List<AnnotatedPluginDocument> importFileWithCallback(final File file, DocumentFileImporter.ImportCallback callback, ImportUtilities.ImportDocumentType importType,
                                                    SequenceDocument.Alphabet alphabet, ProgressListener progress) throws IOException, DocumentImportException {
        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
        importDocumentsWithAlphabet(new FileUtils.FileSource() {
            @Override
            public File[] getFiles() {
                return new File[] {file};
            }

            @Override
            public int getLimit() {
                return -1;
            }
        }, null, callback, progress, SequenceListBuilder.CreateSequenceListAction.CreateSequenceList, importType, alphabet);

        return result;
    }

    public static List<DocumentFileImporter> getImporters() {
        return importerRegistry.getImporters();
    }
}
