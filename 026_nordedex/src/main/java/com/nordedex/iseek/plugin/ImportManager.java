/*
 * Keeps a registry of document importers and turns files that are chosen, opened or dropped into
 * documents in a writable database. The menu actions, openFile, handleDrop and
 * PendingFilesListener all lead to importFiles, which runs importFilesAndSelect on a background
 * thread. That method picks a database, calls performImport, and then either selects the new
 * documents or marks them unread. performImport sorts the files, bundles any that a multi-file
 * importer claims into groups, and resolves an importer for each remaining file through
 * detectImporters and chooseImporter. It then imports group by group under one size-weighted
 * progress bar. The importers and importerSources lists run in parallel and must stay
 * index-aligned, because an importer index from the file chooser selects from both.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ExceptionFormatter;
import com.nordedex.geneious.common.privateapi.ApplicationMode;
import com.nordedex.geneious.common.privateapi.InternalDocumentFileImporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ApplicationActions;
import com.nordedex.iseek.standard.preferences.ImportPreferences;
import com.nordedex.utilities.FileChooserUtilities;
import com.nordedex.utilities.FileUtils;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import jebl.math.MachineAccuracy;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;

import unnamed.Log;
import unnamed.StartupEvents;

/**
 * Manages the importing of files, including choosing the correct importer for a file and setting up callbacks.
 */
public final class ImportManager {

    /**
     * Registration order defines every importer index used in this class, and each entry has its
     * file-chooser filter at the same position in importerSources.
     */
    private static final List<DocumentFileImporter> importers = new ArrayList<DocumentFileImporter>();  //list of known importers
    /**
     * These are the filters offered by the import file chooser; registerImporter and
     * unregisterImporter keep them aligned with importers by index.
     */
    private static final List<FileChooserUtilities.ImporterFilter> importerSources = new ArrayList<FileChooserUtilities.ImporterFilter>();
    /**
     * Both actions are built once, on the first registration, and are never reset afterwards.
     */
    private static GeneiousAction importAction = null;
    private static GeneiousAction importSingleAction = null;//import from single file
    /**
     * -1 means no importer is preselected; performImport stores the index carried by the last
     * FileSource, so the next chooser opens on that importer.
     */
    private static int defaultImporterIndex = -1; //importer index preselected in the file chooser, updated on each import

    /**
     * An importer whose extensions or description are null is rejected before it is added, so
     * chooseImporter and the chooser filters can use both without checks. Only the first call also
     * builds the import menu actions; later calls just extend the two lists.
     */
    public static void registerImporter(DocumentFileImporter importer) {
        if (importer.getPermissibleExtensions() == null) {
            throw new NullPointerException("DocumentFileImporter.getPermissibleExtensions() cannot return null");
        }
        if (importer.getFileTypeDescription() == null) {
            throw new NullPointerException("DocumentFileImporter.getFileTypeDescription() cannot return null");
        }
        importers.add(importer);
        importerSources.add(FileChooserUtilities.createImporterFilter(importer));
        if (importAction == null) {
            // On Mac the main action is a separate multi-file entry with no icon or shortcut, and
            // the single-file action takes the icon and shortcut; on other platforms the main
            // action is itself "From File..." and carries both.
            String importMenuItemText = SystemUtilities.isMac() ? "From Multiple Files..." : "From File...";
            Icons importIcons = IconUtilities.getIcons("import_16.png", "import_24.png");
            final KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_I, Geneious.isHeadless() ? InputEvent.CTRL_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
            importAction = new GeneiousAction(new GeneiousActionOptions(importMenuItemText, "Import documents into Geneious from files on your computer", SystemUtilities.isMac() ? null : importIcons)
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.11)
                    .setShortcutKey(SystemUtilities.isMac() ? null : ks)
                    .setToolbarName("Import").setInMainToolbar(false, 0.09)
            ) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // importFiles does nothing for a null source, so a chooser that returns no
                    // selection starts no import; this call differs from the single-file action
                    // only in the flag passed third and the title.
                    importFiles((FileChooserUtilities.FileSource) FileChooserUtilities.chooseFiles(importerSources, ImportManager.defaultImporterIndex, true, true, FileUtils.FileSelectionType.FILES_ONLY,
                            "Choose Files to Import", "Import", null), null);
                }
            };

            // This action is registered only on Mac; on other platforms it is created but never
            // added to ApplicationActions.
            importSingleAction = new GeneiousAction(new GeneiousActionOptions("From File...", "Import documents into Geneious from a file on your computer", SystemUtilities.isMac() ? importIcons : null)
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.1)
                    .setShortcutKey(SystemUtilities.isMac() ? ks : null)
                    .setToolbarName("Import").setInMainToolbar(false, 0.09)) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    importFiles((FileChooserUtilities.FileSource) FileChooserUtilities.chooseFiles(importerSources, ImportManager.defaultImporterIndex, false, true, FileUtils.FileSelectionType.FILES_ONLY,
                            "Choose File to Import", "Import", null), null);
                }
            };

            if(SystemUtilities.isMac()) {
                importAction.getOptions().setToolbarName("Import Multiple Files");
                ApplicationActions.addAction(importSingleAction);
            }
            ApplicationActions.addAction(importAction);
        }
    }


    /**
     * Dialogs raised while detecting importers are parented to the progress frame's window when
     * there is one; any other kind of listener gives null.
     */
    private static Window getProgressWindow(ProgressListener progress) {
        if (progress instanceof ProgressFrame) {
            return ((ProgressFrame) progress).getWindow();
        }
        return null;
    }

    /** Detect the file type for a list of files.  The type may be chosen by the user.
     *  This method will return null if the user cancels.  If there is a problem an exception will be thrown.
     *
     * @param files the files to detect the format of
     * @param window window in which to display messages
     * @return an array with 1 import decision item for each file.
     * @throws DocumentImportException if the files cannot be detected.
     */
    private static ImportDecision[] detectImporters(FileChooserUtilities.FileSource files, Window window) throws DocumentImportException {
        // The returned decisions match the files by position; SKIP entries carry importer index
        // -1, so callers must not look them up in importers.
        File[] fileArray = files.getFiles();
        ImportDecision[] chosenImporters = new ImportDecision[fileArray.length];
        // This stays -1 until the user presses "Use For All"; after that, every later file without
        // its own importer index takes this importer without a prompt.
        int useForAllImporter = -1;
        for (int fileNum = 0; fileNum < fileArray.length; fileNum++) {
            File file = fileArray[fileNum];
            // Each file starts as AUTO with the index its source carries: either -1 for
            // auto-detection or the importer of a chooser filter.
            chosenImporters[fileNum] = new ImportDecision(ImportDecision.AUTO, files.getImporterIndex());
            if (!file.exists()) { //file does not exist
                // Example of the retry case: for the path "reads" and importer extensions ".fa"
                // and ".fasta", if only "reads.fasta" exists it is used and written back into
                // fileArray; if both or neither exist, the file counts as missing.
                if (chosenImporters[fileNum].getImporterIndex() != -1) { //if this is a retry assume the file must have the exact same name as the original file, except with a permissible extension
                    String filePath = file.getPath();
                    file = null;
                    int numFilesFound = 0;
                    for (String permissibleExtension : importers.get(chosenImporters[fileNum].getImporterIndex()).getPermissibleExtensions()) {
                        String extensionAddress = filePath + permissibleExtension;
                        File extensionAddressFile = new File(extensionAddress);
                        if (extensionAddressFile.exists()) {
                            numFilesFound++;
                            file = extensionAddressFile;
                        }
                    }
                    if (numFilesFound != 1) {//there isn't exactly a unique file that is right.
                        file = null;
                    }
                } else {
                    file = null;
                }

                if (file == null) {
                    String message = "File does not exist: " + fileArray[fileNum].getName();
                    // Non-interactive mode aborts the whole detection with an exception;
                    // interactively the user is told, and only this file is skipped.
                    if (ApplicationMode.isNonInteractive()) {
                        throw new DocumentImportException(message);
                    } else {
                        Dialogs.showMessageDialog(message, "Import File not found",
                                window, Dialogs.DialogIcon.ERROR);
                        chosenImporters[fileNum] = new ImportDecision(ImportDecision.SKIP, -1);
                        continue;
                    }
                } else {
                    fileArray[fileNum] = file;
                }
            }
            // Only files with no preset importer and no earlier "Use For All" choice are analysed.
            // The dialog offers the extra buttons only when more than one file is being detected.
            if (chosenImporters[fileNum].getImporterIndex() == -1 && useForAllImporter == -1) {//This file has not been tagged from a retry or from use for all.
                chosenImporters[fileNum] = chooseImporter(file, fileArray.length > 1, window);
                // Cancelling throws away the decisions already made, and performImport treats the
                // null return as a cancelled import.
                if (chosenImporters[fileNum].getType() == ImportDecision.CANCEL) {
                    return null;
                }

                if (chosenImporters[fileNum].getType() == ImportDecision.USE_FOR_ALL) {
                    useForAllImporter = chosenImporters[fileNum].getImporterIndex();
                }
            } else {
                // Files whose source carried an importer index keep it; the others take the "Use
                // For All" importer.
                if (chosenImporters[fileNum].getImporterIndex() == -1) {
                    chosenImporters[fileNum] = new ImportDecision(ImportDecision.AUTO, useForAllImporter);
                }
            }
        }
        return chosenImporters;
    }

    /**
     * Files received before startup finished; they are handled once startup completes.
     */
    static List<File> pendingFiles;
    /**
     * PendingFilesListener sets this to true once, under the ImportManager class lock, and
     * openFile reads it under the same lock, so each file is either queued or handled at once.
     */
    static boolean startupDone = false;
    /**
     * Plugin files named *.gplugin are installed instead of imported; any other file starts a
     * background import with an auto-detected type and a database chosen by the user.
     */
    public static void openFile(final File file) {
        synchronized (ImportManager.class) {
            if (startupDone) {
                if(file.getName().endsWith(".gplugin")) {
                    PluginFileLoader.loadPluginFile(file, (JComponent) null);
                }
                else {
                    importFiles(new FileChooserUtilities.FileSource() {
                        public File[] getFiles() {
                            return new File[]{file};
                        }

                        public int getImporterIndex() {
                            return -1;
                        }
                    }, null);
                }
            } else {
                // Only the first queued file registers the startup listener, so
                // PendingFilesListener is added once however many files arrive early.
                if (pendingFiles == null) {
                    pendingFiles = new ArrayList<File>();
                    pendingFiles.add(file);
                    StartupEvents.addStartupListener(new PendingFilesListener());
                } else {
                    pendingFiles.add(file);
                }
            }
        }
    }

    /**
     * Returns at once. The import, selection and any error dialogs happen on a new thread named
     * ".import files", and the elapsed time goes to Log.logTiming with a threshold of 1000.
     */
    public static void importFiles(final FileChooserUtilities.FileSource files, final WritableDatabaseService database) {
        if (files != null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    long startTime = Log.currentTime();
                    importFilesAndSelect(files, database, true);
                    Log.logTiming(startTime, 1000, "Import");
                }
            };
            new Thread(runnable, ".import files").start();
        }
    }

    /**
     * One unit of work for performImport: the importer, all the files it receives together, and
     * the primary file, whose length weights this group's share of the progress bar.
     */
    private static class ImportGroup {
        List<File> files;
        DocumentFileImporter importer;
        File primaryFile;

        /**
         * For a single file, that file is both the primary file and the only member of the group.
         */
        private ImportGroup(DocumentFileImporter importer, File file) {
            this.importer = importer;
            this.primaryFile = file;
            this.files = Collections.singletonList(file);
        }

        private ImportGroup(DocumentFileImporter importer, List<File> files, File primaryFile) {
            this.files = files;
            this.importer = importer;
            this.primaryFile = primaryFile;
        }
    }

    /**
     * Runs synchronously and shows failures as dialogs instead of throwing. It returns whatever
     * was imported, which is an empty list on failure, on cancellation, or when no database is
     * chosen. select is only a request; the steps below can withdraw it.
     */
    public static List<AnnotatedPluginDocument> importFilesAndSelect(final FileChooserUtilities.FileSource files, final WritableDatabaseService database, boolean select) {
        final AtomicBoolean toSelect = new AtomicBoolean(select);
        // If the main frame regains focus from another JFrame while the import runs, selection is
        // abandoned, and the documents are then marked unread if the database was not empty.
        WindowFocusListener windowFocusListener = new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent windowEvent) {
                if (windowEvent.getOppositeWindow() instanceof JFrame) { //another frame had focus during the import
                    toSelect.set(false);
                }
            }

            public void windowLostFocus(WindowEvent windowEvent) {
            }
        };
        if (GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().addWindowFocusListener(windowFocusListener);
        }
        final WritableDatabaseService theDatabase;
        // A null database means the user is asked; declining returns an empty list before any
        // import work starts.
        if (database == null) {
            theDatabase = DatabaseServiceSelector.chooseDatabase(false, null, null);
            if (theDatabase == null) {
                return Collections.emptyList();
            }
        }
        else {
            theDatabase = database;
        }

        AbstractFrame frame = GuiUtilities.getMainFrame();

        List<AnnotatedPluginDocument> importedDocuments = Collections.emptyList();
        try {
            // This is measured before importing, so it records whether the database already held
            // documents; unread marking is skipped for a database that started empty.
            boolean emptyDatabase = theDatabase.getDocumentCount(false) == 0;
            // AskUser lets the aggregating callback decide about creating a sequence list by
            // asking; the file-based helpers below pass CreateSequenceList instead.
            importedDocuments = performImport(files, theDatabase, null, null, DocumentAggregatingImportCallback.CreateSequenceListAction.AskUser);
            // Preferences can turn selection off, and batches of more than 100 documents are never
            // selected; for example, 101 documents are marked unread instead if the database had
            // content.
            if (!ImportPreferences.isSelectImportedDocuments() || importedDocuments.size() > 100) {
                toSelect.set(false);
            }

            // Selection needs all documents to be in one database. The loop compares each
            // document's database with the previous one by identity and clears toSelect at the
            // first change.
            if (toSelect.get()) { //only select when all imported documents are in the same database
                DatabaseService lastDatabase = null;
                List<URN> urns = new ArrayList<URN>();
                for (AnnotatedPluginDocument importedDocument : importedDocuments) {
                    DatabaseService thisDatabase = importedDocument.getDatabase();
                    if (lastDatabase != null && thisDatabase != lastDatabase) {
                        toSelect.set(false);
                        break;
                    }
                    lastDatabase = thisDatabase;
                    urns.add(importedDocument.getURN());
                }
                DocumentUtilities.selectDocuments(urns);
            }

            // Documents that were not selected are flagged unread, so they still stand out in a
            // database that already had content.
            if (!toSelect.get() && !emptyDatabase) {
                markUnread(importedDocuments);
            }
        } catch (FileNotFoundException e) {
            Dialogs.showMessageDialog("Unable to open file: File not found", "Unable to open file", frame, Dialogs.DialogIcon.ERROR);
        } catch (IOException e) {
            Dialogs.showMessageDialog("Unable to read file: " + e.getMessage(), "Unable to read file", frame, Dialogs.DialogIcon.ERROR);
        } catch (DocumentImportException.Canceled e) {
            //do nothing
        } catch (ProOnlyException e) {
            Dialogs.showMessageDialog(e.getMessage(), "Importer Not Available", frame, Dialogs.DialogIcon.INFORMATION);
        } catch (DocumentImportException e) {
            Dialogs.showMessageDialog(ExceptionFormatter.getMessage(e), "Import Failed", frame, Dialogs.DialogIcon.ERROR);
        }
        // Detaches the listener added above, so it does not stay on the main frame after this
        // import.
        if (GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().removeWindowFocusListener(windowFocusListener);
        }
        return importedDocuments;
    }

    /**
     * Works through the list in order behind a cancellable progress frame. Progress is i divided
     * by the size, so document 50 of 200 reports 0.25. A true return from setProgress stops the
     * loop and leaves the remaining documents unchanged; an empty list just completes the frame.
     */
    private static void markUnread(final List<AnnotatedPluginDocument> documents) {
        ProgressFrame progressFrame = new ProgressFrame("Marking documents unread", "Marking documents unread", 1000, true);
        for (int i = 0; i < documents.size(); i++) {
            AnnotatedPluginDocument importedDocument = documents.get(i);
            importedDocument.setUnread(true);
            if (progressFrame.setProgress((double) i / documents.size())) {
                break;
            }
        }
        progressFrame.setComplete();
    }

    /**
     * Performs an actual import.
     * In the case of cancellation an empty list will be returned (not an exception thrown).
     *
     * @param files        files to import
     * @param database     database being imported to
     * @param callback     callback to report back to (if any)
     * @param progress     to show progress too. If null and there is no callback then a new {@link com.nordedex.geneious.publicapi.components.ProgressFrame} with cancel button is used.
     * @param startingCreateSequenceListAction the initial behaviour to use
     * @return list of imported documents.
     * @throws FileNotFoundException exception during import file missing
     * @throws IOException           exception during import file seek
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException if the import fails
     */
    static List<AnnotatedPluginDocument> performImport(final FileChooserUtilities.FileSource files, WritableDatabaseService database, DocumentFileImporter.ImportCallback callback,
                                                               ProgressListener progress, DocumentAggregatingImportCallback.CreateSequenceListAction startingCreateSequenceListAction) throws IOException, DocumentImportException {
        // Remembered so the next file chooser preselects the importer used this time, or none when
        // the index is -1.
        defaultImporterIndex = files.getImporterIndex();
        // The caller's listener is used when given. Otherwise a cancellable ProgressFrame is
        // created, but only when there is no callback; with a callback, EMPTY is used.
        if (progress == null) {
            if (callback == null) {
                progress = new ProgressFrame("Importing Files", "Importing files", 1000, true);
            } else { //We assume the callback is in charge of providing the user with feedback about the progress.
                progress = ProgressListener.EMPTY;
            }
        }
        // The bar stays indeterminate during grouping and detection; the weighted composite
        // listener takes over once file sizes are known.
        progress.setIndeterminateProgress();

        //group the files into import groups.  An import group may consist of 1 or more files
        List<ImportGroup> groups = new ArrayList<ImportGroup>();
        final List<File> ungroupedFiles = new ArrayList<File>();
        // Sorting brings files with the same base name next to each other, and the run detection
        // below depends on that.
        List<File> sortedFiles = new ArrayList<File>(Arrays.asList(files.getFiles()));
        GeneralUtilities.sort(sortedFiles);
        // A read-only view keeps the subList ranges handed to addFileGroup fixed.
        List<File> filesList =  Collections.unmodifiableList(sortedFiles);

        // Multi-file grouping is tried only with two or more files; a single file always goes
        // through importer detection.
        if (filesList.size() > 1) { //May contain multi-file imports
            //The simple case. Maybe all the files should be imported together
            ImportGroup allFilesGroup = createMultiFileGroup(filesList);
            if (allFilesGroup != null) {
                groups.add(allFilesGroup);
            } else { //Do they all have the same basename? They may be from a multi-file import.
                // Example with [a.bai, a.bam, b.txt]: at i=0 a run starts and the empty range is
                // offered. At i=2 the base "b" differs, so [a.bai, a.bam] is offered as a group
                // and base becomes 2. After the loop, [b.txt] is offered; it is too short for a
                // group and becomes ungrouped.
                String lastBaseName = null;
                int base = 0;
                for (int i = 0; i < filesList.size(); i++) {
                    String fileName = filesList.get(i).getName();
                    int lastPeriod = fileName.lastIndexOf('.');
                    // A name without a period, or whose only period is its first character, gets a
                    // null base name and always starts a run of its own.
                    String baseName = lastPeriod <= 0 ? null : fileName.substring(0, lastPeriod);
                    if (baseName == null || !baseName.equals(lastBaseName)) {
                        addFileGroup(groups, ungroupedFiles, filesList.subList(base, i));
                        lastBaseName = baseName;
                        base = i;
                    }
                }
                addFileGroup(groups, ungroupedFiles, filesList.subList(base, filesList.size()));
            }
        } else {
            ungroupedFiles.addAll(filesList);
        }

        //We need to check the importers that can be used for the remaining files.
        if (!ungroupedFiles.isEmpty()) {
            // The wrapper passes the caller's importer index through, so a filter chosen in the
            // file chooser applies to every ungrouped file.
            ImportDecision[] choises = detectImporters(new FileChooserUtilities.FileSource() {
                public File[] getFiles() {
                    return ungroupedFiles.toArray(new File[ungroupedFiles.size()]);
                }

                public int getImporterIndex() {
                    return files.getImporterIndex();
                }
            }, getProgressWindow(progress));

            // Cancelling in the dialog or on the progress bar ends the import with an empty list,
            // after closing a ProgressFrame.
            if (choises == null || progress.isCanceled()) {
                if (progress instanceof ProgressFrame) {
                ((ProgressFrame)progress).setComplete();
                }
                return Collections.emptyList();
            }
            // choises[i] pairs with ungroupedFiles.get(i); skipped files get no group.
            for (int i = 0; i < choises.length; i++) {
                ImportDecision decision = choises[i];
                if (decision.getType() != ImportDecision.SKIP) {
                    DocumentFileImporter importer = importers.get(decision.getImporterIndex());
                    File file = ungroupedFiles.get(i);
                    groups.add(new ImportGroup(importer, file));
                }
            }
        }

        List<AnnotatedPluginDocument> importedDocuments = new ArrayList<AnnotatedPluginDocument>();
        // Weight example: two groups whose primary files are 100 and 300 bytes give the first
        // group 25% of the bar and the second 75%.
        double[] allFileSizes = new double[groups.size()];
        double totalImportSize = 0;
        for (int i = 0; i < groups.size(); i++) {
            allFileSizes[i] = groups.get(i).primaryFile.length();
            totalImportSize += allFileSizes[i];
        }
        // This covers both having no groups at all, as when every file was skipped, and having
        // only empty primary files; the bar is filled and nothing is imported.
        if (MachineAccuracy.same(totalImportSize, 0)) {
            progress.setProgress(1);
            return Collections.emptyList();
        }

        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, allFileSizes);

        try {
            DatabaseServiceException dse = null;
            List<ImportErrorReporter> importErrors = new ArrayList<ImportErrorReporter>();
            List<File> skippedFiles = new ArrayList<File>();

            ImportSession importSession = new ImportSession(null);

            // One aggregating callback spans all groups, so documents it holds back can still be
            // released by the final flush after the loop. It wraps the caller's callback and the
            // target database.
            DocumentAggregatingImportCallback documentAggregatingImportCallback = new DocumentAggregatingImportCallback(callback, database, importSession, startingCreateSequenceListAction);
            for (int i = 0, importTasksSize = groups.size(); i < importTasksSize; i++) {
                // Each group after the first moves the composite listener on to its own weighted
                // share.
                if (i > 0) {
                    compositeProgress.beginNextSubtask();
                }
                // A database error stops any further groups; it is rethrown after the final flush.
                if (dse != null) { //stop all if an exception occurred
                    break;
                }
                ImportGroup group = groups.get(i);
                File file = group.primaryFile;

                boolean cancel = false;
                int fileImportedCount = 0;

                DocumentFileImporter importer = group.importer;
                // Internal importers write directly into importedDocuments and receive the
                // caller's callback rather than the aggregating one; the number of new documents
                // is how much that list grew. Each such group must hold exactly one file.
                if (importer instanceof InternalDocumentFileImporter) { //Okay, special case.  may need to recurse importers
                    InternalDocumentFileImporter internalDocumentFileImporter = (InternalDocumentFileImporter) importer;

                    assert group.files.size() == 1;
                    List<File> files1 = new ArrayList<File>();
                    files1.add(file);
                    int total = importedDocuments.size();
                    internalDocumentFileImporter.importFiles(files1, database, callback, importedDocuments, compositeProgress);
                    fileImportedCount = importedDocuments.size() - total;
                } else {
                    try {
                        // Documents can come back in two ways: returned from importFiles, or added
                        // through the callback, which shows as a rise in getAddedDocumentCount.
                        // Both count toward fileImportedCount.
                        int importCallbackStart = documentAggregatingImportCallback.getAddedDocumentCount();
                        long currentTime = Log.currentTime();
                        List<AnnotatedPluginDocument> docs = documentAggregatingImportCallback.importFiles(importer, file, group.files, compositeProgress);
                        Log.logTiming(currentTime, 1000, "Import part 1");
                        importedDocuments.addAll(docs);
                        fileImportedCount += docs.size();
                        fileImportedCount += documentAggregatingImportCallback.getAddedDocumentCount() - importCallbackStart;

                        // This is true for every group except the last, telling flushDocuments
                        // that more imports will follow.
                        boolean moreFilesToImport = i < groups.size() - 1;
                        currentTime = Log.currentTime();
                        importedDocuments.addAll(documentAggregatingImportCallback.flushDocuments(moreFilesToImport));
                        Log.logTiming(currentTime, 1000, "Import part 2");
                        cancel = documentAggregatingImportCallback.isCanceled();
                    } catch (DatabaseServiceException e) {
                        dse = e; //just report errors at the end
                    } catch (DocumentImportException.Canceled e) {
                        cancel = true;
                    } catch (DocumentImportException e) {
                        importErrors.add(new ImportErrorReporter(file, importer, e));
                    }
                }

                // A cancel from the callback, from the Canceled exception or from the progress bar
                // returns an empty list; the finally block still completes the progress.
                if (cancel || compositeProgress.isCanceled()) {
                    return Collections.emptyList();
                }
                // A group that produced no documents, including one whose importer threw, has all
                // of its files listed as skipped.
                if (fileImportedCount == 0) { //something went wrong
                    skippedFiles.addAll(group.files);
                }
            }
            try {
                // The final flush runs with no more files pending; a database error here replaces
                // any earlier one.
                importedDocuments.addAll(documentAggregatingImportCallback.flushDocuments(false));
            } catch (DatabaseServiceException e) {
                dse = e;
            }

            // Database failures are thrown before per-file errors are reported, so in that case
            // the collected importErrors are never shown.
            if (dse != null) { //okay if an exception occurred with any of the importers, convert it to a doc import exception
                throw new DocumentImportException("Import failed to save document: " + dse.getMessage(), dse);
            }
            ImportErrorReporter.report(importErrors); //do this last since we want to do as much importing as possible before bailing on an exception.
            // File names are listed only when there are at most 10 skipped files; for example, 12
            // skipped files are reported by count alone.
            if (skippedFiles.size() > 0) {
                String message = "No documents were imported succesfully from " + skippedFiles.size() + " file(s):\n";
                if (skippedFiles.size() < 11) {
                    for (File file : skippedFiles) {
                        message += "\n" + file.getName();
                    }
                }
                message += "\n\n The file type(s) may not be supported.";
                throw new DocumentImportException(message);
            }
            compositeProgress.setComplete();
            return importedDocuments; //success
        } finally {
            compositeProgress.setComplete();
            if (progress instanceof ProgressFrame) {
                ((ProgressFrame) progress).setComplete();
            }
        }
    }

    /**
     * A range is added as one group if some importer claims it as a multi-file import; otherwise
     * every file in it goes to single-file detection. Ranges shorter than two always fall through.
     */
    private static void addFileGroup(List<ImportGroup> groups, List<File> ungroupedFiles, List<File> stuffToImport) {
        ImportGroup multiFileGroup = createMultiFileGroup(stuffToImport);
        if (multiFileGroup != null) {
            groups.add(multiFileGroup);
        } else {
            ungroupedFiles.addAll(stuffToImport);
        }
    }

    /**
     * Importers are asked in registration order, and the first to return a non-null primary file
     * wins; the group keeps the whole list.
     */
    private static ImportGroup createMultiFileGroup(List<File> files) {
        if (files.size() < 2) {
            return null;
        }
        for (DocumentFileImporter importer : importers) {
            File primaryFile = importer.getPrimaryFileForMultipleFileImporter(files);
            if (primaryFile != null) {
                return new ImportGroup(importer, files, primaryFile);
            }
        }
        return null;
    }

    /**
     * Imports a single file.  When importing many files prefer
     * {@link ImportManager#performImport(FileChooserUtilities.FileSource, WritableDatabaseService, DocumentFileImporter.ImportCallback, ProgressListener, DocumentAggregatingImportCallback.CreateSequenceListAction)}.
     * @param file importable file
     * @param progressListener progress listener, e.g., the progress bar
     * @return a list of imported documents.
     * @throws IOException if there is a problem reading the file
     * @throws DocumentImportException for errors parsing the file.
     */
    public static List<AnnotatedPluginDocument> importFileAsDocuments(File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The recording callback collects the annotated documents, and they are returned from it
        // rather than from performImport's result. Because the callback is non-null, a null
        // progress listener becomes EMPTY and no window opens.
        DocumentFileImporterThatRecordsDocuments importCallback = new DocumentFileImporterThatRecordsDocuments();
        performImport(singleFileSource(file), null, importCallback, progressListener, DocumentAggregatingImportCallback.CreateSequenceListAction.CreateSequenceList);
        return importCallback.getDocuments();
    }

    /**
     * Imports into the given database and returns performImport's list, so a cancel gives an empty
     * list rather than an exception.
     */
    public static List<AnnotatedPluginDocument> importFileIntoService(File file, WritableDatabaseService database, ProgressListener progressListener) throws IOException, DocumentImportException {
        return performImport(singleFileSource(file), database, null, progressListener, DocumentAggregatingImportCallback.CreateSequenceListAction.CreateSequenceList);
    }

    /**
     * Collects annotated documents in arrival order. The plain PluginDocument overload throws, so
     * this callback only works with code that adds AnnotatedPluginDocument instances.
     */
    private static class DocumentFileImporterThatRecordsDocuments extends DocumentFileImporter.ImportCallback {

        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        public List<AnnotatedPluginDocument> getDocuments() {
            return documents;
        }

        // Dont use this method, we want the AnnotatedPluginDocuments.
        public AnnotatedPluginDocument addDocument(PluginDocument nu) {
            throw new IllegalStateException("add PluginDocument shouldn't get called");
        }

        @Override
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
            documents.add(document);
            return document;
        }
    }

    /**
     * Importer index -1 makes detectImporters work out the type for this file through
     * chooseImporter.
     */
    private static FileChooserUtilities.FileSource singleFileSource(final File file) {
        return new FileChooserUtilities.FileSource() {

            public File[] getFiles() {
                return new File[] { file };
            }

            public int getImporterIndex() {
                return -1;
            }
        };
    }

    /**
     * Imports a single file, reporting the imported documents to the given callback.
     *
     * @param file the file to import
     * @param callback receives the imported documents
     * @param progress progress listener, may be null
     * @return an empty list; the imported documents go to {@code callback}.
     * @throws FileNotFoundException if the file is missing
     * @throws IOException if there is a problem reading the file
     * @throws DocumentImportException for errors parsing the file
     */
    public static List<AnnotatedPluginDocument> importFileWithCallback(final File file, DocumentFileImporter.ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        // With a non-null callback and a null progress, performImport uses an empty listener, so
        // feedback depends on what the caller passes in.
        performImport(new FileChooserUtilities.FileSource() {
                    public File[] getFiles() {
                        return new File[] { file };
                    }

                    public int getImporterIndex() {
                        return -1;
                    }
                },
                            null, callback, progress, DocumentAggregatingImportCallback.CreateSequenceListAction.CreateSequenceList);

        return documents;
    }

    /**
     * Returns a copy, so callers cannot change the registry. Positions in the copy match importer
     * indices only until the next registration or removal.
     */
    public static List<DocumentFileImporter> getImporters() {
        return new ArrayList<DocumentFileImporter>(importers);
    }

    /**
     * AUTO uses importerIndex for this file only. USE_FOR_ALL also applies it to later undecided
     * files. SKIP carries -1, and CANCEL ends detection. Zero is not a type: chooseImporter uses 0
     * to mean OK was pressed.
     */
    private static class ImportDecision {
        static final int AUTO = 1;
        static final int USE_FOR_ALL = 2;
        static final int SKIP = 3;
        static final int CANCEL = 4;

        private int type;
        private int importerIndex;

        public ImportDecision(int type, int importerIndex) {
            this.type = type;
            this.importerIndex = importerIndex;
        }

        public int getType() {
            return type;
        }

        public int getImporterIndex() {
            return importerIndex;
        }
    }

    /**
     * Chooses the importer for a file by extension, auto-detection or by asking the user.
     *
     * @param file the file to import
     * @param showUseForAll whether to offer "Use For All", "Skip File" and "Cancel All"
     * @param window window in which to display messages
     * @return the import decision for the file
     * @throws DocumentImportException if the file is empty and messages are not shown
     */
    private static ImportDecision chooseImporter(final File file, final boolean showUseForAll, final Window window) throws DocumentImportException {
        //try permissible extensions
        List<Integer> possibleImporters = new ArrayList<Integer>();
        // Stage one collects the importers whose extension filter accepts the file name, honouring
        // each importer's case-sensitivity setting.
        for (DocumentFileImporter importer : importers) {
            String[] extensions = importer.getPermissibleExtensions();
            if (extensions.length == 1 && extensions[0].length() == 0) { //an empty extension means the importer accepts any file, so it is not chosen by extension
            } else {
                FilenameFilter filter = (FilenameFilter) FileChooserUtilities.createFilenameFilter(importer.arePermissibleExtensionsCaseSensitive(), "", importer.getPermissibleExtensions());
                if (filter.accept(file.getParentFile(), file.getName())) { //if this importer can handle files of this type.
                    // indexOf finds the registration index, which is the form in which candidates
                    // are stored and later passed to importers.get.
                    int index = importers.indexOf(importer);
                    possibleImporters.add(index);
                }
            }
        }
        try { //if the file cannot be read only the extensions are used

            // Stage two reads up to 512 characters. A missing or unreadable file skips everything
            // below this point and leaves only the extension matches.
            FileReader fileReader = new FileReader(file);
            char[] data = new char[512];
            int amountRead;
            try {
                amountRead = fileReader.read(data, 0, data.length);
                //fileReader.close() must be in a finally. Otherwise this will leak file descriptors until throw exception
            } finally {
                GeneralUtilities.attemptClose(fileReader);
            }
            // read returns -1 only at the end of the stream, so this is a zero-length file. It is
            // rejected in non-interactive mode and skipped with a message otherwise.
            if (amountRead == -1) { //file exists and is readable but it is empty
                String message = "The file " + file.getName() + " could not be imported because it is empty.";
                if (ApplicationMode.isNonInteractive()) {
                    throw new DocumentImportException(message);
                } else {
                    Dialogs.showMessageDialog(message, "Message", window, Dialogs.DialogIcon.INFORMATION);
                    return new ImportDecision(ImportDecision.SKIP, -1);
                }
            }
            // Content sniffing runs unless extension matching found exactly one importer;
            // whitespace-only content keeps the extension candidates.
            if (possibleImporters.size() != 1) {//if there was only 1 possible importer based on extension we may as well use that one
                String forAutoDetect = new String(data, 0, amountRead);
                if (amountRead > 0 && forAutoDetect.trim().length() > 0) { //don't auto-detect text files with no content (eg. those containing just whitespace).
                    List<Integer> maybeImporters = new ArrayList<Integer>();//importers that are not sure if they are able to import
                    List<DocumentFileImporter> importersToTest = importers;
                    // When extensions matched several importers, only those are tested; when none
                    // matched, every importer is tested. The list is cleared so it can be refilled
                    // with ACCEPT_FILE results.
                    if (possibleImporters.size() > 0) {
                        importersToTest = new ArrayList<DocumentFileImporter>();
                        for (int possibleImporterIndex : possibleImporters) {
                            importersToTest.add(importers.get(possibleImporterIndex));
                        }
                        possibleImporters.clear();
                    }
                    for (DocumentFileImporter importer : importersToTest) {
                        int index = importers.indexOf(importer);
                        DocumentFileImporter.AutoDetectStatus autoDetectStatus = importer.tentativeAutoDetect(file, forAutoDetect);
                        if (autoDetectStatus == null) {
                            throw new NullPointerException("DocumentFileImporter.tentativeAutoDetect() returned null: " + importer.getUniqueId());
                        }
                        // Statuses other than MAYBE and ACCEPT_FILE leave the importer out.
                        // ACCEPT_FILE results win, and MAYBE importers are used only when none
                        // accepted. If neither occurred, the list stays empty and every importer
                        // is offered below.
                        switch (autoDetectStatus) {
                            case MAYBE:
                                maybeImporters.add(index);
                                break;
                            case ACCEPT_FILE:
                                if (possibleImporters.indexOf(index) < 0) {
                                    possibleImporters.add(index);
                                }
                                break;
                        }
                    }

                    if (possibleImporters.size() == 0) { //no importers are certain that they definitely can import
                        possibleImporters = maybeImporters;
                    }
                }
            }

        } catch (FileNotFoundException e) {
            //ignore exception - just means we won't use auto-detect.
        } catch (IOException e) {
            //just ignore the exception. Again, we just don't get to use auto-detect
        }

        int selectedIndex;
        // Exactly one candidate is used without asking the user.
        if (possibleImporters.size() == 1) {
            selectedIndex = possibleImporters.get(0);
        } else {
            // Work out possible importers
            if (possibleImporters.size() == 0) {
                // No candidates at all means the user chooses from every registered importer.
                for (int i = 0; i < importers.size(); i++) {
                    possibleImporters.add(i);
                }
            }
            String[] importerDescriptions = new String[possibleImporters.size()];
            int i = 0;
            for (int possibleImportIndex : possibleImporters) {
                DocumentFileImporter importer = importers.get(possibleImportIndex);
                importerDescriptions[i] = importer.getFileTypeDescription();
                i++;
            }

            // Sort alphanumerically, but keep track of what originally was
            int[] positions = new int[importerDescriptions.length];
            for (int j = 0; j < positions.length; j++) {
                positions[j] = j;
            }
            for (int j = 1; j < importerDescriptions.length; j++) {
                int a = j;
                String str2 = importerDescriptions[j];
                int temp = positions[j];
                while ((a > 0) && importerDescriptions[a - 1].compareToIgnoreCase(str2) > 0) {
                    positions[a] = positions[a - 1];
                    importerDescriptions[a] = importerDescriptions[a - 1];
                    a--;
                }
                importerDescriptions[a] = str2;
                positions[a] = temp;
            }

            if (!Geneious.isHeadless()) {
                final String message = "Please select import type for " + file.getName() + ":";

                String fileName = file.getName();
                // Only the title is shortened; for example, a 50-character name shows its first 40
                // characters plus "...", while the message keeps the full name.
                if (fileName.length() > 40) {
                    fileName = fileName.substring(0, 40) + "...";
                }
                final String title = "File type of " + fileName;
                final AtomicReference<String> selectedImportOption = new AtomicReference<String>();
                selectedImportOption.set("");
                final AtomicInteger useAllInt = new AtomicInteger(0); //0 until a button other than OK is chosen

                final String[] finalImporterDescriptions = importerDescriptions;
                // The dialog is built on the event thread through invokeAndWait, so the import
                // thread blocks until the user answers; the results come back through the atomic
                // holders.
                Runnable runnable = new Runnable() {
                    public void run() {
                        final Dialogs.DialogOptions options;
                        if (!showUseForAll) {
                            options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, title, window);
                        } else {
                            options = new Dialogs.DialogOptions(new String[]{"OK", "Use For All", "Skip File", "Cancel All"}, title, window);
                        }
                        final int maxWidth = 400;
                        options.setMaxWidth(maxWidth);

                        JPanel panel = new JPanel(new BorderLayout(0, 10));
                        panel.setOpaque(false);
                        JComponent topComponent = Dialogs.createTextComponentForDialog(message, true, options);
                        panel.setOpaque(false);
                        Log.debug("Prompting for file type. Types available=" + Arrays.toString(finalImporterDescriptions));
                        final JComboBox selectionBox = new GComboBox(finalImporterDescriptions);
                        selectionBox.setMaximumRowCount(30);
                        selectionBox.setOpaque(false);
                        panel.add(topComponent, BorderLayout.CENTER);
                        panel.add(selectionBox, BorderLayout.SOUTH);
                        Object object = Dialogs.showDialog(options, panel);
                        selectedImportOption.set((String) selectionBox.getSelectedItem());
                        // Cancel and "Cancel All" both become CANCEL, and OK leaves the value at
                        // 0.
                        if (object.equals("Cancel All") || object.equals(Dialogs.CANCEL)) {
                            useAllInt.set(ImportDecision.CANCEL);
                        } else if (object.equals("Skip File")) {
                            useAllInt.set(ImportDecision.SKIP);
                        } else if (object.equals("Use For All")) {
                            useAllInt.set(ImportDecision.USE_FOR_ALL);
                        }
                    }
                };

                try {
                    SwingUtilities.invokeAndWait(runnable);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

                // Maps the chosen text back: first to its index in the sorted descriptions, then
                // through positions to an index in possibleImporters, then to the importer index.
                // In the example, choosing "Fasta" gives sorted index 1, then position 2, then
                // possibleImporters.get(2).
                selectedIndex = positions[Arrays.asList(importerDescriptions).indexOf(selectedImportOption.get())];
                selectedIndex = possibleImporters.get(selectedIndex);
                // Any button other than OK returns its own type together with the chosen importer;
                // OK falls through to AUTO.
                if (useAllInt.get() != 0) {
                    return new ImportDecision(useAllInt.get(), selectedIndex);
                }


            } else {
                // Headless runs cannot ask, so the importer whose description sorts first is used,
                // and the alternatives are logged.
                selectedIndex = possibleImporters.get(positions[0]);
                Log.info(file.getName() + " detected as multiple file types.  Default to using " + importers.get(selectedIndex).getUniqueId() +
                        ".  Suggested file types were:\n");
                for (String s : importerDescriptions) {
                    Log.info(s);
                }
            }
        }

        return new ImportDecision(ImportDecision.AUTO, selectedIndex);
    }

    /**
     * Removes the importer and its filter at the same index, keeping the lists aligned; an
     * importer that is not registered is logged and ignored. Importers registered later each move
     * down one index, and the menu actions stay in place.
     */
    public static void unregisterImporter(DocumentFileImporter importer) {
        int index = importers.indexOf(importer);
        if (index == -1) {
            Log.warn("trying to remove file importer action that hasn't been added");
            return;
        }
        importers.remove(index);
        importerSources.remove(index);
    }

    /**
     * Handles files dropped onto the application.
     *
     * @param event the drop event
     * @param destination database to import into, or null to ask
     * @param doImport whether to import the dropped files
     * @param importPlugins whether to install dropped .gplugin files
     */
    public static void handleDrop(DropTargetDropEvent event, WritableDatabaseService destination, boolean doImport, boolean importPlugins) {
        // A drop that offers neither a file list nor a URI list is rejected before anything is
        // read.
        if (!canAcceptDrop((DropTargetEvent) event)) {
            event.rejectDrop();
            return;
        }
        event.acceptDrop(DnDConstants.ACTION_COPY);

        // A null result, from a failed transfer or an unparseable URI list, ends the handler
        // without importing.
        List<File> incoming = extractDroppedFiles(event);
        if (incoming == null) {
            return;
        }

        final List<File> filesToImport = new ArrayList<File>();
        for (File file : incoming) {
            // With importPlugins false, .gplugin files are treated as ordinary data files and
            // imported.
            if (file.getName().endsWith(".gplugin") && importPlugins) {
                PluginFileLoader.loadPluginFile(file, (JComponent) null);
            } else {
                filesToImport.add(file);
            }
        }

        // Plugins are still loaded when doImport is false; only the data import is suppressed. A
        // null destination makes importFilesAndSelect ask for a database.
        if (doImport && !filesToImport.isEmpty()) {
            importFiles(new FileChooserUtilities.FileSource() {
                public File[] getFiles() {
                    return filesToImport.toArray(new File[filesToImport.size()]);
                }

                public int getImporterIndex() {
                    return -1;
                }
            }, destination);
        }
        event.dropComplete(true);
    }

    /**
     * Flavor for the text/uri-list MIME type read as a String, used when a drag source offers URIs
     * instead of a Java file list. It is null if it could not be built, and every use checks for
     * that.
     */
    public static final DataFlavor uriListFlavor;

    static {
        DataFlavor uriListFlavor1;
        try {
            uriListFlavor1 = new DataFlavor("text/uri-list;class=java.lang.String");
        } catch (ClassNotFoundException e) {
            uriListFlavor1 = null;
        }
        uriListFlavor = uriListFlavor1;
    }

    /**
     * Shared by drag and drop handling: an event is accepted if it offers either flavor, and any
     * other kind of event is refused.
     */
    public static boolean canAcceptDrop(DropTargetEvent event) {
        if(event instanceof DropTargetDropEvent) {
            DropTargetDropEvent dropEvent = (DropTargetDropEvent)event;
            return dropEvent.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || (uriListFlavor != null && dropEvent.isDataFlavorSupported(uriListFlavor));
        }
        if(event instanceof DropTargetDragEvent) {
            DropTargetDragEvent dragEvent = (DropTargetDragEvent)event;
            return dragEvent.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || (uriListFlavor != null && dragEvent.isDataFlavorSupported(uriListFlavor));
        }
        return false;
    }
    /**
     * The Java file list is preferred, and the URI list is parsed only when the file list is not
     * offered. Any transfer failure is printed and gives null.
     */
    private static List<File> extractDroppedFiles(DropTargetDropEvent event) {
        Transferable transferable = event.getTransferable();

        try {

            if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                @SuppressWarnings("unchecked")
                List<File> incoming = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                return incoming;
            } else if(uriListFlavor != null && event.isDataFlavorSupported(uriListFlavor)) {
                String data = (String) transferable.getTransferData(uriListFlavor);
                return parseUriList(data);
            }
        } catch (UnsupportedFlavorException e) {
            Log.warn("Unsupported flavour: this shouldnt happen because the drag should have been rejected by the drop listener.");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Splits on CR and LF; StringTokenizer merges consecutive delimiters, so blank lines
     * disappear, and lines starting with "#" are treated as comments. A single malformed URI, or
     * one that File(URI) rejects with IllegalArgumentException, such as a non-file scheme,
     * discards the whole list by returning null.
     */
    private static List<File> parseUriList(String contents) {
        List<File> files = new ArrayList<File>();
        StringTokenizer st = new StringTokenizer(contents, "\r\n");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.startsWith("#")) {
                continue;
            }
            try {
                URI uri = new URI(token);
                files.add(new File(uri));
            } catch (URISyntaxException e) {
                return null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return files;
    }
}
