/*
 * Keeps a static registry of file importers with a matching load-file filter for each, and turns
 * files picked in a dialog, opened from outside or dropped onto the window into imported
 * documents. Every route ends in importFiles, which runs importFilesAndSelect on a background
 * thread; that calls importFilesInternal, which groups related files for multi-file importers,
 * resolves one importer per remaining file by extension, content sniffing or a user dialog, and
 * then runs every group through one shared aggregating callback with progress weighted by file
 * size. The importers and loadFileFilters lists are parallel, and detection results refer to
 * importers by their index in that list. Files opened before the first dispatched listener runs
 * are queued in pendingFiles and imported together once.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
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
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ActionsManager;
import com.nordedex.iseek.application.InternalDocumentFileImporter;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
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
import org.virion.jam.util.SimpleListener;

import unnamed.EventDispatcher;

/**
 * All registered {@link com.nordedex.geneious.publicapi.plugin.DocumentFileImporter}s will have actions created for them here
 * <p/>
 * This class can also be used to import documents from an individual file.
 */
public final class FileImporterManager {

    /**
     * Registered importers in registration order. An importer's position here is the index stored
     * in DetectionResult and in lastFileType, and it matches the filter at the same position in
     * loadFileFilters.
     */
    private static final List<DocumentFileImporter> importers = new ArrayList<DocumentFileImporter>();

    /**
     * One filter per importer, kept at the same index as its importer so that a filter chosen in
     * the file dialog maps back to an importer; registerImporter and unregisterImporter always
     * change both lists at the same position.
     */
    private static final List<FileUtils.LoadFileNameFilter> loadFileFilters = new ArrayList<FileUtils.LoadFileNameFilter>();
    /**
     * Both actions are created by the first registerImporter call and are null before it; a
     * non-null value stops later registrations from building duplicate menu actions.
     */
    private static GeneiousAction importFilesAction = null;
    private static GeneiousAction importSingleFileAction = null;

    /**
     * Filter index chosen in the previous file dialog, passed back as the default on the next
     * prompt; -1 means none. importFilesInternal overwrites it with files.fileType(), so a
     * programmatic import that reports -1 also resets it.
     */
    private static int lastFileType = -1;

    /**
     * Registers an {@link com.nordedex.geneious.publicapi.plugin.DocumentFileImporter} by adding an  {@link com.nordedex.geneious.publicapi.plugin.GeneiousAction}
     * to the Import menu.
     *
     * @param importer the importer to register.
     */
    public static void registerImporter(DocumentFileImporter importer) {
        // Both checks run before anything is added, so an importer that fails them never enters
        // either parallel list.
        if(importer.getPermissibleExtensions() == null) {
            throw new NullPointerException("DocumentFileImporter.getPermissibleExtensions() cannot return null");
        }
        if(importer.getFileTypeDescription() == null) {
            throw new NullPointerException("DocumentFileImporter.getFileTypeDescription() cannot return null");
        }
        // Adding to both lists together keeps importer and filter indexes aligned.
        importers.add(importer);
        loadFileFilters.add(FileUtils.getSimpleLoadFileFilter(importer));
        // Only the first registration builds the actions. Later importers still appear in the
        // dialogs because the actions read loadFileFilters directly each time they run.
        if (importFilesAction == null) {
            String name = SystemUtilities.isMac() ? "From Multiple Files..." : "From File...";
            Icons icons = IconUtilities.getIcons("import_16.png", "import_24.png");
            // Menu shortcut key plus I. On Mac the shortcut and icons go to the single-file
            // action; elsewhere they go to the multiple-files action.
            KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
            // On Mac there are two import actions, one for a single file and one for multiple files
            importFilesAction = new GeneiousAction(new GeneiousActionOptions(name,
                    "Import documents into Geneious from files on your computer", SystemUtilities.isMac() ? null : icons).
                    setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.11).
                    setShortcutKey(SystemUtilities.isMac() ? null : keyStroke).setToolbarName("Import").setInMainToolbar(false, 0.09)) {
                public void actionPerformed(ActionEvent e) {
                    // The true after lastFileType allows multiple selection. The result is null
                    // when the chooser is cancelled, and importFiles ignores null.
                    FileUtils.UserSelectedFiles files = (FileUtils.UserSelectedFiles)FileUtils.promptForLoadFile(loadFileFilters, lastFileType, true, true, FileUtils.FileSelectionType.FILES_ONLY, "Choose Files to Import", "Import", null);
                    importFiles(files, null);
                }
            };
            importSingleFileAction = new GeneiousAction(new GeneiousActionOptions("From File...",
                    "Import documents into Geneious from a file on your computer", SystemUtilities.isMac() ? icons : null).
                    setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.1).
                    setShortcutKey(SystemUtilities.isMac() ? keyStroke : null).setToolbarName("Import").setInMainToolbar(false, 0.09)) {
                public void actionPerformed(ActionEvent e) {
                    // Same prompt as the multiple-files action, but with multiple selection turned
                    // off.
                    FileUtils.UserSelectedFiles files = (FileUtils.UserSelectedFiles)FileUtils.promptForLoadFile(loadFileFilters, lastFileType, false, true, FileUtils.FileSelectionType.FILES_ONLY, "Choose File to Import", "Import", null);
                    importFiles(files, null);
                }
            };
            // Only on Mac is the single-file action added to the menu. Elsewhere only
            // importFilesAction is added, and it carries the "From File..." label.
            if(SystemUtilities.isMac()) {
                importFilesAction.getOptions().setToolbarName("Import Multiple Files");
                ActionsManager.addAction(importSingleFileAction);
            }
            ActionsManager.addAction(importFilesAction);
        }
    }

    /**
     * Files handed to openFile before the dispatched listener has drained them; null until the
     * first call. Read and written only while holding the class lock.
     */
    static List<File> pendingFiles;
    /**
     * Turns true once, inside the dispatched listener; from then on openFile imports each file
     * immediately instead of queuing it.
     */
    static boolean pendingFilesProcessed = false;

    /**
     * Every read and write of the pending state happens under the class monitor, and there are
     * three cases. Once processing has happened, the file is opened at once; on the first call the
     * queue is created and a one-time listener is scheduled through EventDispatcher; later calls
     * only append. For example, three files opened before the listener runs: the first creates the
     * list and dispatches, the next two are appended, and the listener imports all three in a
     * single importFiles call.
     */
    public static void openFile(final File file) {
        synchronized (FileImporterManager.class) {
            if(pendingFilesProcessed) {
                // Files whose name ends in ".gplugin" (case-sensitive) go to PluginFileOpener
                // instead of the document importers.
                if (file.getName().endsWith(".gplugin")) {
                    PluginFileOpener.open(file, null);
                } else {
                    // A fileType of -1 means no importer was chosen in advance, so detection runs
                    // for the file.
                    importFiles(new FileUtils.UserSelectedFiles() {
                        public File[] getFiles() {
                            return new File[] {file};
                        }

                        public int fileType() {
                            return -1;
                        }
                    }, null);
                }
            } else if(pendingFiles == null) {
                pendingFiles = new ArrayList<File>();
                pendingFiles.add(file);
                // The listener runs later and takes the same lock, so it sees every file queued up
                // to that point.
                EventDispatcher.dispatch(new SimpleListener() {
                    public void objectChanged() {
                        synchronized (FileImporterManager.class) {
                            // Makes sure the queue is drained at most once, even if the listener
                            // fires more than once.
                            if(pendingFilesProcessed) {
                                return;
                            }
                            pendingFilesProcessed = true;
                            // Non-plugin files are copied into a final list so that the anonymous
                            // UserSelectedFiles below can capture it.
                            final List<File> unprocessed = new ArrayList<File>();
                            // We have a list of pending files.
                            for(File pending : pendingFiles) {
                                if(pending.getName().endsWith(".gplugin")) {
                                    PluginFileOpener.open(pending, null);
                                } else {
                                    unprocessed.add(pending);
                                }
                            }
                            // Nothing is imported when every queued file was a plugin.
                            if(!unprocessed.isEmpty()) {
                                importFiles(new FileUtils.UserSelectedFiles() {
                                    public File[] getFiles() {
                                        return unprocessed.toArray(new File[0]);
                                    }

                                    public int fileType() {
                                        return -1;
                                    }
                                }, null);
                            }
                        }
                    }
                });
            } else {
                pendingFiles.add(file);
            }
        }
    }

    /**
     * Returns at once; the import runs on a new thread named "import files", which detectFileType
     * needs because it blocks on invokeAndWait. A null selection, for example from a cancelled
     * chooser, does nothing. A null service makes importFilesAndSelect ask ResultsManager for a
     * destination.
     */
    public static void importFiles(final FileUtils.UserSelectedFiles files, final WritableDatabaseService service) {
        if (files != null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    importFilesAndSelect(files, service, true);
                }
            };
            new Thread(runnable, "import files").start();
        }
    }

    /**
     * Imports the files and then selects the new documents or marks them unread. Failures are
     * shown as dialogs on the main frame rather than thrown. The return value is the imported
     * documents, or an empty list when no writable destination is available, when the import is
     * cancelled, or when an error dialog was shown.
     */
    public static List<AnnotatedPluginDocument> importFilesAndSelect(FileUtils.UserSelectedFiles files, WritableDatabaseService service, boolean selectAfter) {
        final AtomicBoolean selectAfterFlag = new AtomicBoolean(selectAfter);
        // If the main frame gains focus from another JFrame while the import runs, the flag is
        // cleared, and the new documents are then not selected.
        WindowFocusListener boofWindowFocusListener = new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                if (e.getOppositeWindow() instanceof JFrame) {
                    selectAfterFlag.set(false);
                }
            }

            public void windowLostFocus(WindowEvent e) {
            }
        };

        if (GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().addWindowFocusListener(boofWindowFocusListener);
        }
        // With no service given, ResultsManager supplies a writable one; null from it ends the
        // import with an empty list.
        if(service == null) {
            service = ResultsManager.getWritableService(false, null, null);
            if(service == null) {
                return Collections.emptyList();
            }
        }
        AbstractFrame currentFrame = GuiUtilities.getMainFrame();
        List<AnnotatedPluginDocument> importedDocuments = Collections.emptyList();
        try {
            // Records whether the destination was empty before the import; documents imported into
            // an empty destination are never marked unread.
            boolean needsListReset = service.getDocumentCount(false) == 0;
            importedDocuments = importFilesInternal(files, service, null, null, DocumentAggregatingImportCallback.CreateSequenceListAction.AskUser);
            // Selection is also turned off when the preference disables it or when more than 100
            // documents arrive; 100 documents are still selected, 101 are not.
            if (!ViewPreferences.isSelectGeneratedDocs() || importedDocuments.size() > 100) {
                // no selection when disabled in the preferences or when more than 100 documents were imported
                selectAfterFlag.set(false);
            }
            if (selectAfterFlag.get()) {
                DatabaseService importService = null;
                List<URN> docs = new ArrayList<URN>();
                // Collects URNs only while every document comes from the same database. At the
                // first document from another database the loop stops and turns the flag off, but
                // the URNs gathered so far are still selected. For example, with documents from
                // databases A, A, B, the two A documents are selected and, if the destination was
                // not empty, all three are then marked unread.
                for (AnnotatedPluginDocument doc : importedDocuments) {
                    DatabaseService db = doc.getDatabase();
                    if (importService == null || db == importService) {
                        importService = db;
                        docs.add(doc.getURN());
                    } else {
                        selectAfterFlag.set(false);
                        break;
                    }
                }
                DocumentUtilities.selectDocuments(docs);
            }
            // Documents that are left unselected are flagged unread so they stand out in a list
            // that already held documents.
            if(!selectAfterFlag.get() && !needsListReset) {
                markUnread(importedDocuments);
            }
        } catch (FileNotFoundException ex) {
            Dialogs.showMessageDialog("Unable to open file: File not found", "Unable to open file", currentFrame, Dialogs.DialogIcon.ERROR);
        } catch (IOException ex) {
            Dialogs.showMessageDialog("Unable to read file: " + ex.getMessage(), "Unable to read file", currentFrame, Dialogs.DialogIcon.ERROR);
        } catch (DocumentImportException ex) {
            if (!(ex instanceof DocumentImportException.Canceled)) {
                if (ex.getMessage().equals(unavailableImporterMessage())) {
                    Dialogs.showMessageDialog(ex.getMessage(), "Importer Not Available", currentFrame, Dialogs.DialogIcon.INFORMATION);
                } else {
                    Dialogs.showMessageDialog(ex.getMessage(), "Import Error", currentFrame, Dialogs.DialogIcon.ERROR);
                }
            }
        }
        // The listener is removed on every path that reaches here, including after an error
        // dialog.
        if (GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().removeWindowFocusListener(boofWindowFocusListener);
        }
        return importedDocuments;
    }

    /**
     * Shows progress as the fraction done so far (for 4 documents: 0, 0.25, 0.5, 0.75). The jebl
     * setProgress call returns true once the user cancels, and the remaining documents are then
     * left as they were.
     */
    private static void markUnread(List<AnnotatedPluginDocument> documents) {
        ProgressFrame progress = new ProgressFrame("Marking documents unread", "Marking documents unread", 1000L, true);
        for (int i = 0; i < documents.size(); i++) {
            documents.get(i).setUnread(true);
            if(progress.setProgress(((double)i) / documents.size())) {
                break;
            }
        }
        progress.setComplete();
    }

    /**
     * Core of the import. It fixes the progress listener, splits the files into import groups,
     * resolves an importer for each file that is not in a group, and runs the groups in order. It
     * returns the imported documents, or an empty list on cancel or when there is nothing to
     * import, and throws DocumentImportException for save failures, per-file errors, or files that
     * produced no documents.
     */
    static List<AnnotatedPluginDocument> importFilesInternal(final FileUtils.UserSelectedFiles files, WritableDatabaseService service,
                                                             final DocumentFileImporter.ImportCallback externalCallback, ProgressListener progressListener,
                                                             DocumentAggregatingImportCallback.CreateSequenceListAction defaultListAction)
            throws IOException, DocumentImportException {
        // Updated before anything else, so it changes even when the import is later cancelled or
        // fails.
        lastFileType = files.fileType();
        final ProgressListener realListener;
        // A given listener always wins. Otherwise a visible ProgressFrame is used only when there
        // is no external callback; callers that supply their own callback get the silent
        // ProgressListener.EMPTY.
        if(progressListener == null) {
            if(externalCallback == null) {
                realListener = new ProgressFrame("Importing Files", "Importing files", 1000L, true);
            } else {
                realListener = ProgressListener.EMPTY;
            }
        } else {
            realListener = progressListener;
        }
        realListener.setIndeterminateProgress();
        List<ImportGroup> importGroups = new ArrayList<ImportGroup>();
        final List<File> individualFiles = new ArrayList<File>();

        // The base-name grouping below only merges neighbouring entries, so it depends on this
        // sorted copy putting related files next to each other.
        List<File> listOfFiles = new ArrayList<File>(Arrays.asList(files.getFiles()));
        GeneralUtilities.sort(listOfFiles);
        List<File> allFiles = Collections.unmodifiableList(listOfFiles);

        // With several files, the whole selection is first offered to the multi-file importers as
        // one group; only if none claims it is the selection split into runs that share a base
        // name.
        if (allFiles.size() > 1) {
            ImportGroup importGroup = findMultiFileGroup(allFiles);
            if (importGroup != null) {
                importGroups.add(importGroup);
            } else {
                //add groups of files which have the same base
                String currentBase = null;
                int baseStart = 0;

                for (int i = 0; i < allFiles.size(); i++) {
                    String baseName = allFiles.get(i).getName();
                    // The base is the name before its last period. Names with no period, or whose
                    // only period is the first character, get a null base, so each of them starts
                    // a run of its own. For example, sorted [x.fa, x.qual, y.txt]: at i=0 the
                    // empty run is flushed and the base becomes "x"; at i=2 "y" differs, so [x.fa,
                    // x.qual] is offered as a group; after the loop [y.txt] goes to
                    // individualFiles.
                    int period = baseName.lastIndexOf('.');
                    if (period <= 0) {
                        baseName = null;
                    } else {
                        baseName = baseName.substring(0, period);
                    }
                    if (baseName == null || !baseName.equals(currentBase)) {
                        // The run that ends just before i becomes a group if some importer claims
                        // it; otherwise its files are resolved one by one. Empty or single-file
                        // runs always go to individualFiles.
                        addImportGroups(importGroups, individualFiles, allFiles.subList(baseStart, i));
                        currentBase = baseName;
                        baseStart = i;
                    }
                }
                //and add any remaining
                addImportGroups(importGroups, individualFiles, allFiles.subList(baseStart, allFiles.size()));
            }
        } else {
            // A single file always goes through per-file detection; multi-file importers are only
            // consulted for two or more files.
            individualFiles.addAll(allFiles);
        }

        if (!individualFiles.isEmpty()) {
            // The wrapper passes on the caller's pre-chosen file type, which resolveFileTypes
            // applies to every individual file.
            DetectionResult[] detectionResult = resolveFileTypes(new FileUtils.UserSelectedFiles() {
                @Override
                public File[] getFiles() {
                    return individualFiles.toArray(new File[individualFiles.size()]);
                }

                @Override
                public int fileType() {
                    return files.fileType();
                }
            }, getListenerWindow(realListener));
            // A null result means the user pressed Cancel All or Cancel in a type dialog. This
            // returns quietly with no documents and no error.
            if (detectionResult == null || realListener.isCanceled()) {
                if(realListener instanceof ProgressFrame) {
                    ((ProgressFrame)realListener).setComplete();
                }
                return Collections.emptyList();
            }

            // Results are positional: result i belongs to individualFiles.get(i). Files marked
            // SKIP simply get no group.
            for (int i = 0; i < detectionResult.length; i++) {
                DetectionResult result = detectionResult[i];
                if (result.status() == DetectionResult.SKIP) {
                    continue;
                }
                DocumentFileImporter importer = importers.get(result.importerIndex());
                File file = individualFiles.get(i);
                ImportGroup group = new ImportGroup(importer, file);
                importGroups.add(group);
            }
        }

        final List<AnnotatedPluginDocument> importedDocuments = new ArrayList<AnnotatedPluginDocument>();
        // Each group's share of the progress bar is the byte length of its primary file; for
        // example, primaries of 300 and 100 bytes get 75% and 25%. File.length() is 0 for missing
        // files, so when all groups are empty or there are no groups at all, the total counts as
        // zero, progress is set to done, and nothing is imported.
        double[] units = new double[importGroups.size()];
        double total = 0;
        for(int i = 0; i < importGroups.size(); i++) {
            units[i] = importGroups.get(i).primaryFile.length();
            total += units[i];
        }
        if(MachineAccuracy.same(total, 0)) {
            realListener.setProgress(1.0);
            return Collections.emptyList();
        }

        // Splits realListener's range across the groups in proportion to units; beginNextSubtask
        // moves on to the next share.
        CompositeProgressListener importProgress = new CompositeProgressListener(realListener, units);
        List<File> notImported = new ArrayList<File>();
        try {
            // First database save failure. It stops the loop before the next group and is
            // rethrown, wrapped, after the final flush.
            DatabaseServiceException possibleException = null;

            // Per-file import errors are collected so the remaining groups still run; all of them
            // are thrown together after the loop.
            List<ImportErrorReport> possibleInvalidFileErrors = new ArrayList<ImportErrorReport>();
            SequenceImportValidator validator = new SequenceImportValidator(null);


            // One callback instance serves every group, so documents it holds back from one group
            // can be returned while a later group runs or at the final flush.
            DocumentAggregatingImportCallback importCallback = new DocumentAggregatingImportCallback(
                    externalCallback, service, validator, defaultListAction);
            for (int i = 0; i < importGroups.size(); i++) {
                // The first subtask starts implicitly; every later group moves the composite
                // listener on before it runs.
                if(i > 0) {
                    importProgress.beginNextSubtask();
                }
                if (possibleException != null) {
                    break;
                }
                ImportGroup currentGroup = importGroups.get(i);
                File currentFile = currentGroup.primaryFile;
                int count = 0;
                DocumentFileImporter importer = currentGroup.importer;
                boolean canceled = false;
                // Internal importers skip the aggregating callback and append straight to
                // importedDocuments, so their count is how much the list grew. The assert expects
                // them only in single-file groups.
                if (importer instanceof InternalDocumentFileImporter) {
                    InternalDocumentFileImporter internalImporter = (InternalDocumentFileImporter) importer;
                    assert currentGroup.files.size() == 1;
                    List<File> fs = new ArrayList<File>();
                    fs.add(currentFile);
                    int oldSize = importedDocuments.size();
                    internalImporter.importDocuments(fs, service, externalCallback, importedDocuments, importProgress);
                    count = importedDocuments.size() - oldSize;
                } else {
                    try {
                        // The count includes documents the callback took in but has not returned
                        // yet, so a file whose sequences are held back is not reported as empty.
                        // For example, 0 documents returned while the pending count rises from 5
                        // to 12 gives a count of 7.
                        int aggregatedBefore = importCallback.pendingSequenceCount();
                        List<AnnotatedPluginDocument> docs = importCallback.runImport(importer, currentFile, currentGroup.files, importProgress);
                        importedDocuments.addAll(docs);
                        count += docs.size();
                        count += importCallback.pendingSequenceCount() - aggregatedBefore;
                        // finishImport can return documents held back from earlier files, so these
                        // are added to the result but not counted against the current file. The
                        // argument is true while more groups follow.
                        importedDocuments.addAll(importCallback.finishImport(i < importGroups.size() - 1));
                        canceled = importCallback.wasCancelled();
                    } catch(DatabaseServiceException ex) {
                        possibleException = ex;
                    } catch (DocumentImportException ex) {
                        if (ex instanceof DocumentImportException.Canceled) {
                            canceled = true;
                        } else {
                            possibleInvalidFileErrors.add(new ImportErrorReport(currentFile, importer, ex));
                        }
                    }
                }
                // Any cancellation returns an empty list, even when earlier groups produced
                // documents; the finally block still closes the progress display.
                if(canceled || importProgress.isCanceled()) {
                    return Collections.emptyList();
                }
                // A group that produced nothing has all of its files listed, including its
                // secondary files.
                if (count == 0) {
                    notImported.addAll(currentGroup.files);
                }
            }
            // Last flush with false so the callback returns whatever it still holds; a save
            // failure here is handled the same way as one inside the loop.
            try {
                importedDocuments.addAll(importCallback.finishImport(false));
            } catch (DatabaseServiceException ex) {
                possibleException = ex;
            }
            // Precedence: a database failure is reported first, then per-file errors through
            // throwFailures. So the "no documents" message below is only reached when no file
            // raised an import error.
            if (possibleException != null) {
                throw new DocumentImportException("Import failed to save document: " + possibleException.getMessage());
            }
            ImportErrorReport.throwFailures(possibleInvalidFileErrors);
            if (notImported.size() > 0) {
                //no documents from one or more files..
                String message = "No documents were imported succesfully from " + notImported.size() + " file(s):\n";
                // File names are listed only for 10 or fewer files; with 11 or more the message
                // gives just the count.
                if (notImported.size() < 11) {
                    //only list the file names when there are few of them
                    for (File file : notImported) {
                        message += "\n" + file.getName();
                    }
                }
                message += "\n\n The file type(s) may not be supported.";
                throw new DocumentImportException(message);
            }

            importProgress.setComplete();
            return importedDocuments;
        } finally {
            // Runs on normal return, on cancellation and on exceptions, so the progress display is
            // completed on each of these paths.
            importProgress.setComplete();
            if(realListener instanceof ProgressFrame) {
                ((ProgressFrame)realListener).setComplete();
            }
        }
    }

    /**
     * Either adds the run as one multi-file group or hands all of its files to per-file detection.
     */
    private static void addImportGroups(List<ImportGroup> importGroups, List<File> otherFiles, List<File> sub) {
        ImportGroup group = findMultiFileGroup(sub);
        if (group != null) {
            importGroups.add(group);
        } else {
            otherFiles.addAll(sub);
        }
    }

    /**
     * Asks the importers in registration order, and the first one to name a primary file wins; the
     * group keeps every file in the list. Lists with fewer than two files never form a group.
     */
    private static ImportGroup findMultiFileGroup(List<File> group) {
        if (group.size() < 2) {
            return null;
        }
        for (DocumentFileImporter importer : importers) {
            File primary = importer.getPrimaryFileForMultipleFileImporter(group);
            if (primary != null) {
                return new ImportGroup(importer, group, primary);
            }
        }
        return null;
    }

    /**
     * Dialogs raised during detection use the progress frame's window as parent when there is one;
     * otherwise the parent is null.
     */
    private static Window getListenerWindow(ProgressListener realListener) {
        if(realListener instanceof ProgressFrame) {
            return ((ProgressFrame) realListener).getWindow();
        }
        return null;
    }

    /**
     * A set of files imported together. The importer receives all of them along with primaryFile,
     * and primaryFile alone sets the progress weight and is named in error reports.
     */
    private static class ImportGroup {
        List<File> files;
        DocumentFileImporter importer;
        File primaryFile;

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
     * importFilesAndSelect compares exception messages with this exact text to choose an
     * information dialog over an error dialog.
     */
    private static String unavailableImporterMessage() {
        return "This importer is only available in the "+ License.proVersionSuffix()+" version of "+ Program.name()+".";
    }

    /**
     * Returns one DetectionResult per input file in the same order, or null when the user cancels
     * everything. A non-negative files.fileType() is taken as an importer index and applied to
     * every file, so no detection happens then.
     */
    private static DetectionResult[] resolveFileTypes(FileUtils.UserSelectedFiles files, Window window) {
        final File[] fileArray = files.getFiles();

        final DetectionResult[] results = new DetectionResult[fileArray.length];

        // Importer chosen with "Use For All" for the remaining files of a multiple file selection
        int importerIndex = -1;
        for (int i = 0; i < fileArray.length; i++) {
            File currentFile = fileArray[i];

            // if the file type is defined by prior knowledge set it to the resolved type
            results[i] = new DetectionResult(DetectionResult.RECOGNISED, files.fileType());

            // A missing file is recovered only when its importer is already known: the path is
            // tried with each permissible extension appended as is, and a candidate is accepted
            // only if exactly one exists. For example, with extensions ".a" and ".b" and only
            // "reads.b" on disk, "reads" resolves to "reads.b"; with both or neither present, an
            // error dialog is shown and the file is skipped.
            if (!currentFile.exists()) {
                if (results[i].importerIndex() != -1) {
                    String possibleBase = currentFile.getPath();
                    File newFile = null;
                    int numPossibles = 0;
                    for (String extension : importers.get(results[i].importerIndex()).getPermissibleExtensions()) {
                        String possFileName = possibleBase + extension;
                        File possibility = new File(possFileName);
                        if (possibility.exists()) {
                            newFile = possibility;
                            numPossibles++;
                        }
                    }
                    if (numPossibles != 1) {
                        newFile = null;
                    }
                    currentFile = newFile;
                } else {
                    currentFile = null;
                }
                if (currentFile == null) {
                    Dialogs.showMessageDialog("File does not exist: " + fileArray[i].getName(), "Import File not found", window, Dialogs.DialogIcon.ERROR);
                    results[i] = new DetectionResult(DetectionResult.SKIP, -1);
                    continue;
                }
                // The recovered file replaces the entry in this method's array, so the checks
                // below work on the file that exists.
                fileArray[i] = currentFile;
            }

            // Detection runs only when there is no pre-chosen type and no Use For All choice yet.
            // A Use For All choice applies only to files after the one where it was made.
            if (results[i].importerIndex() == -1 && importerIndex == -1) {
                // If the type has already been resolved from a multiple file selection (see comment for "importerIndex") skip this part
                results[i] = detectFileType(currentFile, fileArray.length > 1, window);
                // Cancelling at any file discards the results gathered for the earlier files.
                if (results[i].status() == DetectionResult.CANCELED) {
                    //ok cancelled entire operation
                    return null;
                } else if (results[i].status() == DetectionResult.USE_FOR_ALL) {
                    importerIndex = results[i].importerIndex();
                }
            } else if (results[i].importerIndex() == -1) {
                // The file where Use For All was pressed keeps the USE_FOR_ALL status, and later
                // files get RECOGNISED; callers only treat SKIP differently, so both import.
                results[i] = new DetectionResult(DetectionResult.RECOGNISED, importerIndex);
            }
        }
        return results;
    }

    /**
     * @param file The file to import.
     * @param listener
     * @return All documents imported. This can be an empty list.
     * @throws java.io.IOException
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
     *
     */
    public static List<AnnotatedPluginDocument> importSingleFile(final File file, ProgressListener listener) throws IOException, DocumentImportException {
        // Collects only the documents passed to the callback's annotated addDocument, and the list
        // that importFilesInternal returns is ignored. Because a callback is given and the
        // listener may be null, progress is silent unless the caller supplies a listener, and
        // sequence lists are created without asking the user.
        final List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
        importFilesInternal(new FileUtils.UserSelectedFiles() {
            @Override
            public File[] getFiles() {
                return new File[] {file};
            }

            @Override
            public int fileType() {
                return -1;
            }
        }, null, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                result.add(document);
                return document;
            }
        }, listener, DocumentAggregatingImportCallback.CreateSequenceListAction.CreateSequenceList);
        return result;
    }

    /**
     * Returns all the importers registered with this manager.
     * @return All the importers registered with this manager.
     */
    public static List<DocumentFileImporter> getRegisteredImporters() {
        // Returns a copy, so callers cannot change the registry through it.
        return new ArrayList<DocumentFileImporter>(importers);
    }

    /**
     * Status values 1 to 4 are also the codes that detectFileType stores in buttonId, where 0
     * stands for a plain OK. SKIP and CANCELED results from missing or empty files carry importer
     * index -1.
     */
    private static class DetectionResult {

        public static final int RECOGNISED = 1;
        public static final int USE_FOR_ALL = 2;
        public static final int SKIP = 3;
        public static final int CANCELED = 4;

        private int status;
        private int importerIndex;

        public DetectionResult(int status, int importerIndex) {
            this.status = status;
            this.importerIndex = importerIndex;
        }

        public int status() {
            return status;
        }

        public int importerIndex() {
            return importerIndex;
        }
    }

    /**
     * Chooses an importer in three stages. First it matches the file name against each importer's
     * extensions; if that does not give exactly one candidate, it sniffs the first 512 characters;
     * if there is still not exactly one, it asks the user. Runs off the event thread because of
     * the blocking dialog.
     */
    private static DetectionResult detectFileType(File currentFile, final boolean multipleFiles, final Window window) {
        List<Integer> possibleImporters = new ArrayList<Integer>();
        for (DocumentFileImporter importer : importers) {
            // A fresh filter is built for each importer with an empty description, so only the
            // extension and case-sensitivity rules decide the match.
            if (((FilenameFilter) FileUtils.getSimpleLoadFileFilter(importer.arePermissibleExtensionsCaseSensitive(), "", importer.getPermissibleExtensions())).accept(currentFile.getParentFile(), currentFile.getName())) {
                possibleImporters.add(importers.indexOf(importer));
            }
        }

        // Content sniffing runs only when extension matching found no candidate or more than one.
        if (possibleImporters.size() != 1) {
            try {
                FileReader reader = new FileReader(currentFile);
                char[] chars = new char[512];
                int len = reader.read(chars, 0, chars.length);
                // A read result of -1 means the file has no content: the user is told and the file
                // is skipped. A file containing only whitespace is not sniffed and goes on to the
                // dialog with its extension candidates, or with all importers.
                if (len == -1) {
                    Dialogs.showMessageDialog("The file " + currentFile.getName() + " could not be imported because it is empty."
                            , "Message", window, Dialogs.DialogIcon.INFORMATION);
                    return new DetectionResult(DetectionResult.SKIP, -1);
                }
                String text = new String(chars, 0, len);
                if (len > 0 && text.trim().length() > 0) {
                    List<Integer> maybeImporters = new ArrayList<Integer>();

                    List<DocumentFileImporter> allImporters = importers;
                    // When several extensions matched, only those importers are sniffed; when none
                    // matched, all importers are. The list is cleared so it can be refilled with
                    // importers that accept the file.
                    if (possibleImporters.size() > 0) {
                        allImporters = new ArrayList<DocumentFileImporter>();
                        for (int possibleImporter : possibleImporters) {
                            allImporters.add(importers.get(possibleImporter));
                        }
                        possibleImporters.clear();
                    }
                    for (DocumentFileImporter importer : allImporters) {
                        int importerIndex = importers.indexOf(importer);
                        DocumentFileImporter.AutoDetectStatus detectionResult = importer.tentativeAutoDetect(currentFile, text);

                        if (detectionResult == null) {
                            throw new NullPointerException("DocumentFileImporter.tentativeAutoDetect() cannot return null");
                        }
                        // ACCEPT_FILE makes a firm candidate, added once; MAYBE candidates are
                        // used only when no importer accepts; any other status drops the importer.
                        // For example, A accepts and B says maybe: A is chosen without a dialog. B
                        // and C both say maybe: the dialog offers B and C.
                        switch (detectionResult) {
                            case ACCEPT_FILE:
                                if (possibleImporters.indexOf(importerIndex) < 0) {
                                    possibleImporters.add(importerIndex);
                                }
                                break;
                            case MAYBE:
                                maybeImporters.add(importerIndex);
                                break;
                        }
                    }
                    if (possibleImporters.size() == 0) {
                        possibleImporters = maybeImporters;
                    }
                }

            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        int finalImporter;
        if (possibleImporters.size() == 1) {
            finalImporter = possibleImporters.get(0);
        } else {
            // With no candidates at all, every registered importer is offered.
            if (possibleImporters.size() == 0) {
                //offer all importers
                for (int i = 0; i < importers.size(); i++) {
                    possibleImporters.add(i);
                }
            }
            //submit choices to user
            final String[] descriptions = new String[possibleImporters.size()];
            int index = 0;
            for (int i : possibleImporters) {
                descriptions[index] = importers.get(i).getFileTypeDescription();
                index++;
            }
            //map from sorted position to position in possibleImporters, since the array gets re-ordered
            int[] map = new int[descriptions.length];
            for (int i = 0; i < map.length; i++) {
                map[i] = i;
            }
            //insertion sort of the descriptions, keeping the map in step
            for (int i = 1; i < descriptions.length; i++) {
                int k = i;
                String currentFiletype = descriptions[i];
                int currentImporterIndex = map[i];
                while (k > 0 && descriptions[k - 1].compareToIgnoreCase(currentFiletype) > 0) {
                    map[k] = map[k - 1];
                    descriptions[k] = descriptions[k - 1];
                    k--;
                }
                descriptions[k] = currentFiletype;
                map[k] = currentImporterIndex;
            }

            final String prompt = "Please select import type for " + currentFile.getName() + ":";
            String name = currentFile.getName();
            // Names longer than 40 characters are cut to their first 40 characters plus "..." in
            // the dialog title; the prompt keeps the full name.
            if (name.length() > 40) {
                name = name.substring(0, 40) + "...";
            }
            final String title = "File type of " + name;
            // Holders written on the event thread and read here after invokeAndWait returns. A
            // buttonId of 0 means OK was pressed.
            final AtomicReference<String> description = new AtomicReference<String>();
            description.set("");
            final AtomicInteger buttonId = new AtomicInteger(0);
            final Runnable runnable = new Runnable() {
                public void run() {
                    Dialogs.DialogOptions dialogOptions;
                    // A single file offers OK and Cancel; several files also offer "Use For All"
                    // and "Skip File", and Cancel becomes "Cancel All".
                    if (!multipleFiles) {
                        dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, title, window);
                    } else {
                        dialogOptions = new Dialogs.DialogOptions(new String[]{"OK", "Use For All", "Skip File", "Cancel All"}, title, window);
                    }
                    dialogOptions.setMaxWidth(400);

                    final JPanel s = new JPanel(new BorderLayout(0, 10));
                    s.setOpaque(false);
                    JComponent component = Dialogs.createTextComponentForDialog(prompt, true, dialogOptions);
                    s.setOpaque(false);
                    Logs.temp("Prompting for file type. Types available=" + Arrays.toString(descriptions));
                    JComboBox fileTypeCombo = new GComboBox(descriptions);
                    fileTypeCombo.setMaximumRowCount(30);
                    fileTypeCombo.setOpaque(false);
                    s.add(component, BorderLayout.CENTER);
                    s.add(fileTypeCombo, BorderLayout.SOUTH);
                    Object s1 = Dialogs.showDialog(dialogOptions, s);
                    // The selected type is read whichever button was pressed, so Skip and Cancel
                    // results still carry an importer index.
                    description.set((String) fileTypeCombo.getSelectedItem());
                    //action for the dialog
                    if (s1.equals("Cancel All") || s1.equals(Dialogs.CANCEL)) {
                        buttonId.set(DetectionResult.CANCELED);
                    } else if (s1.equals("Skip File")) {
                        buttonId.set(DetectionResult.SKIP);
                    } else if (s1.equals("Use For All")) {
                        buttonId.set(DetectionResult.USE_FOR_ALL);
                    }
                }
            };
            try {
                // Blocks the import thread until the user answers. SwingUtilities.invokeAndWait
                // throws an Error when called on the event dispatch thread, so this path relies on
                // running on a worker thread.
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // Maps back from the chosen description: its row in the sorted array, then map, then
            // possibleImporters, gives the importer index. If two importers share a description,
            // indexOf finds the first matching row, so that one is used.
            finalImporter = possibleImporters.get(map[Arrays.asList(descriptions).indexOf(description.get())]);
            // A non-zero buttonId passes CANCELED, SKIP or USE_FOR_ALL through, together with the
            // selected importer.
            if (buttonId.get() != 0) {
                return new DetectionResult(buttonId.get(), finalImporter);
            }
        }
        return new DetectionResult(DetectionResult.RECOGNISED, finalImporter);
    }

    /**
     * Removes the importer and its filter at the same index so the lists stay aligned; importers
     * after it move down one index. The menu actions stay in place.
     */
    public static void unregisterImporter(DocumentFileImporter documentFileImporter) {
        int index = importers.indexOf(documentFileImporter);
        if (index == -1) {
            Logs.warning("trying to remove file importer action that hasn't been added");
            return;
        }
        importers.remove(index);
        loadFileFilters.remove(index);

    }

    /**
     * Drop flavor for sources that deliver a text/uri-list String instead of a Java file list. It
     * is null if the flavor cannot be built, and every use checks for null first.
     */
    public static final DataFlavor uriListFlavor;

    static {
        DataFlavor uriListflavor1;
        try {
            uriListflavor1 = new DataFlavor("text/uri-list;class=java.lang.String");
        } catch (ClassNotFoundException e) {
            uriListflavor1 = null;
        }
        uriListFlavor = uriListflavor1;
    }

    /**
     * Rejects drops without a usable flavor and otherwise accepts them as a copy. The two flags
     * gate plugin opening and document import separately: with plugins2RestartSelected false,
     * ".gplugin" files stay in the remaining list and are imported as documents if
     * documentsToImportSelected is true.
     */
    public static void importFilesFromFileList(DropTargetDropEvent dtde, WritableDatabaseService service, boolean documentsToImportSelected, boolean plugins2RestartSelected) {
        if(!isDropSupported(dtde)) {
            dtde.rejectDrop();
            return;
        }
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        final List<File> dropped = getDroppedFiles(dtde);
        if(dropped == null) {
            return;
        }
        final List<File> remaining = new ArrayList<File>();
        for (File file : dropped) {
            if (file.getName().endsWith(".gplugin") && plugins2RestartSelected) {
                PluginFileOpener.open(file, null);
            } else {
                remaining.add(file);
            }
        }
        if (documentsToImportSelected && !remaining.isEmpty()) {
            FileImporterManager.importFiles(new FileUtils.UserSelectedFiles() {
                public File[] getFiles() {
                    return remaining.toArray(new File[remaining.size()]);
                }

                public int fileType() {
                    return -1;
                }
            }, service);
        }
        dtde.dropComplete(true);
    }

    /**
     * DropTargetEvent has no flavor query of its own, so drag and drop events are checked
     * separately; any other event type returns false.
     */
    public static boolean isDropSupported(DropTargetEvent event) {
        if (event instanceof DropTargetDropEvent) {
            DropTargetDropEvent dtde = (DropTargetDropEvent) event;
            return dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || uriListFlavor != null && dtde.isDataFlavorSupported(uriListFlavor);

        } else if (event instanceof DropTargetDragEvent) {
            DropTargetDragEvent dtde = (DropTargetDragEvent) event;
            return dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || uriListFlavor != null && dtde.isDataFlavorSupported(uriListFlavor);
        }
        return false;
    }

    /**
     * Prefers the Java file list flavor and falls back to parsing a URI list. Returns null when
     * the data cannot be read or neither flavor is offered.
     */
    private static List<File> getDroppedFiles(DropTargetDropEvent dtde) {
        Transferable transferable = dtde.getTransferable();

        try {
            if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
            } else if (uriListFlavor != null && dtde.isDataFlavorSupported(uriListFlavor)) {
                String string = (String) transferable.getTransferData(uriListFlavor);
                return parseUriList(string);
            }
        } catch (UnsupportedFlavorException e) {
            Logs.warning("Unsupported flavour: this shouldnt happen because the drag should have been rejected by the drop listener.");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Splits the text on CR and LF and skips lines that start with "#". Any line that is not a
     * valid URI, or not a local file URI (File(URI) accepts only the "file" scheme), makes the
     * whole result null, so the drop then imports nothing.
     */
    private static List<File> parseUriList(String data) {
        List<File> fileList = new ArrayList<File>();
        StringTokenizer st = new StringTokenizer(data, "\r\n");
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (s.startsWith("#")) {
                // the line is a comment (as per the RFC 2483)
                continue;
            }
            try {
                URI uri = new URI(s);
                File file = new File(uri);
                fileList.add(file);
            } catch (URISyntaxException e) {
                //the line is not a valid URI
                return null;
            } catch (IllegalArgumentException e) {
                //IllegalArgumentException occurs if the file is not on the local file system
                return null;
            }
        }
        return fileList;
    }
}
