/*
 * Routes files into the document database, either from double-clicks on files handed to importFile
 * or from callers that already have a FileSelector.Source. Double-clicked files that arrive before
 * startup completes are queued in pendingFiles and released by a StartupNotifier listener. Files
 * ending in .gplugin are handed to Gplugin.open, and every other file goes through destination
 * choice and then a background import. The shared ImportDispatcher groups the files by importer,
 * importRecursively imports each group, and any files left unimported are fed back through the
 * dispatcher again. importDocuments then selects the imported documents or marks them unread, and
 * turns failures into dialogs.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.common.ErrorHandler;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.ImportCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities.ImportDocumentType;
import com.nordedex.iseek.plugin.ImportTargetChooser;
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.iseek.plugin.Gplugin;
import com.nordedex.iseek.standard.preferences.ImportPreferences;
import com.nordedex.utilities.FileSelector;
import com.google.common.collect.ListMultimap;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JFrame;

import jebl.math.MachineAccuracy;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

import unnamed.SequenceListImport.CreateSequenceListAction;
import unnamed.StartupNotifier;
import unnamed.Timing;

public final class FileImporter {

    /**
     * The single dispatcher shared by every import path; register/unregisterImporter change which
     * importers later dispatch calls can choose from.
     */
    private static ImportDispatcher importer = new ImportDispatcher();
    /**
     * Files double-clicked before startup finishes; created by the first such call and read only
     * once by the startup listener.
     */
    private static List<File> pendingFiles;

    public static void registerImporter(DocumentFileImporter d) {
        importer.addImporter(d);
    }

    /**
     * Guarded by the FileImporter class lock; once true, importFile handles files immediately
     * instead of queueing them.
     */
    private static boolean initialised = false;
    private static final String dontAskImportKey = "dontAskImportAfterInitialised";
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(FileImporter.class);
    }

    /**
     * Only the call that creates pendingFiles registers the startup listener, so later early calls
     * just append. For example, three files opened before startup give one listener that imports
     * all three with a single prompt.
     */
    public static void importFile(final File file) {
        synchronized(FileImporter.class) {
            if(!initialised) {
                if(pendingFiles == null) {
                    pendingFiles = new ArrayList<File>();
                    pendingFiles.add(file);
                    StartupNotifier.whenInitialised(new SimpleListener() {
                        public void objectChanged() {
                            synchronized(FileImporter.class) {
                                // Guards against the listener running again once the queue has
                                // been released.
                                if(initialised) {
                                    return;
                                }
                                initialised = true;
                                List<File> documentFiles = new ArrayList<File>();
                                for(File pendingFile : pendingFiles) {
                                    if(pendingFile.getName().endsWith(".gplugin")) {
                                        Gplugin.open(pendingFile, (JComponent) null);
                                    } else {
                                        documentFiles.add(pendingFile);
                                    }
                                }
                                if(!documentFiles.isEmpty()) {
                                    importFilesWithPrompt(documentFiles);
                                }
                            }
                        }
                    });
                } else {
                    pendingFiles.add(file);
                }
            } else {
                if(file.getName().endsWith(".gplugin")) {
                    Gplugin.open(file, (JComponent) null);
                } else {
                    // Runs on its own thread because importFilesWithPrompt shows a chooser dialog
                    // and then starts the import.
                    new Thread("Import from double click") {
                        public void run() {
                            importFilesWithPrompt(Collections.singletonList(file));
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * Serialises the destination chooser so that concurrent double-click threads do not open
     * several choosers at once.
     */
    private static final Object importLock = new Object();
    
    private static void importFilesWithPrompt(final List<File> files) {
        // For example, one file gives its own name, while three files give "3 files", for the
        // chooser prompt.
        String description = files.size() == 1 ? files.get(0).getName() : files.size() + " files";

        WritableDatabaseService destination = null;
        Preferences preferences = getPreferences();
        // When the user has ticked the do-not-ask box, destination stays null and importDocuments
        // asks with its own chooser instead.
        if (!preferences.getBoolean(dontAskImportKey, false)) {
            AtomicBoolean dontCheckAgain = new AtomicBoolean(false);
            synchronized(importLock) {
                destination = ImportTargetChooser.chooseTarget(true, null, "<html>Choose folder to import <b>" + description + "</b> to:</html>", dontCheckAgain);
            }
            // A null destination means the chooser was dismissed, so nothing is imported and the
            // preference is left unchanged.
            if(destination == null ) {
                return;
            }
            if(dontCheckAgain.get()) {
                preferences.putBoolean(dontAskImportKey, true);
            }
        }
        importSource(new FileSelector.Source() {

            @Override
            public File[] getFiles() {
                return files.toArray(new File[files.size()]);
            }

            @Override
            public int getFilterIndex() {
                // -1 is the filter index used by every source built in this file for files that
                // did not come from a file chooser filter.
                return -1;
            }
        }, destination);

    }

    /**
     * A null source is ignored; otherwise importDocuments runs with selection enabled on a new
     * thread, and Timing is given a 1000L threshold.
     */
    public static void importSource(final FileSelector.Source source, final WritableDatabaseService destination) {
        if(source != null) {
            Runnable runnable = new Runnable() {
                 public void run() {
                    long originalTime = Timing.start();
                    importDocuments(source, destination, true);
                    Timing.logIfSlow(originalTime, 1000L, "Import");
                }
            };
            Thread thread = new Thread(runnable, ".import files");
            thread.start();
        }
    }

    /**
     * Blocking import that returns the imported documents, or an empty list if no destination is
     * chosen or the import fails. Every failure type caught below is shown to the user as a dialog
     * instead of being thrown.
     */
    public static List<AnnotatedPluginDocument> importDocuments(FileSelector.Source source, WritableDatabaseService destination, boolean selectDocuments) {
        final AtomicBoolean selecting = new AtomicBoolean(selectDocuments);  // Cleared when the main frame gains focus from another frame
        // Gaining focus from another JFrame while the import runs turns off selecting the results
        // afterwards.
        WindowFocusListener focusListener = new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                if(e.getOppositeWindow() instanceof JFrame) {
                    selecting.set(false);
                }
            }
            public void windowLostFocus(WindowEvent e) {
            }
        };

        if(GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().addWindowFocusListener(focusListener);
        }

        if(destination == null) {
            destination = ImportTargetChooser.chooseTarget(false, null, null, null);
            if(destination == null) {
                return Collections.emptyList();
            }
        }

        AbstractFrame frame = GuiUtilities.getMainFrame();
        List<AnnotatedPluginDocument> importedDocuments = Collections.emptyList();
        try {
            // Read before importing, so that unread marking further down applies only when the
            // destination already held documents.
            final boolean dbWasEmpty = destination.getDocumentCount(false) == 0;

            try {
                importedDocuments = importSourceWithCallback(source, destination, null, null, CreateSequenceListAction.AskUser, ImportDocumentType.AskUser, null);
            } catch (RuntimeException e) {
                // Unwrapping checked exceptions wrapped in a RuntimeException
                Throwable cause = e.getCause();
                // Only these three wrapped checked types become a DocumentImportException; any
                // other RuntimeException is rethrown unchanged.
                if(cause instanceof DocumentOperationException || cause instanceof XMLSerializationException || cause instanceof IOException) {
                    throw new DocumentImportException(cause.getMessage(), cause);
                }
                throw e;
            }

            // Selection is skipped when the preference is off or when more than 100 documents were
            // imported.
            if(!ImportPreferences.isSelectAfterImport() || importedDocuments.size() > 100) {
                selecting.set(false);
            }

            if(selecting.get()) {
                // The loop keeps only documents from the last database seen, not counting
                // databases whose unique ID starts with the previous one's. Example: documents in
                // A, A, then B give [B]; documents in A, then one whose ID extends A's give [A]. A
                // tutorial document overrides everything and is selected alone.
                DatabaseService lastDb = null;
                List<URN> toSelect = new ArrayList<URN>();
                for(AnnotatedPluginDocument doc : importedDocuments) {
                    if(doc.getDocumentClass().getName().contains("TutorialPluginDocument")) {
                        toSelect.clear();
                        toSelect.add(doc.getURN());
                        break;
                    }

                    DatabaseService db = doc.getDatabase();
                    if (db == null) {
                        continue;
                    }
                    if (lastDb != null && db != lastDb) {
                        if (db.getUniqueID().startsWith(lastDb.getUniqueID())) {
                            // lastDb is not updated here, so later documents are still compared
                            // with the enclosing database.
                            continue;
                        } else {
                            toSelect.clear();
                        }
                    }
                    lastDb = db;
                    toSelect.add(doc.getURN());
                }
                DocumentUtilities.selectDocuments(toSelect);
            }
            
            // Documents that were not selected are marked unread so they stand out, but only those
            // saved in the chosen destination itself.
            if(!selecting.get() && !dbWasEmpty) {
                List<AnnotatedPluginDocument> toMarkUnread = new ArrayList<AnnotatedPluginDocument>();
                for (AnnotatedPluginDocument doc : importedDocuments) {
                    if (doc.getDatabase() == destination) {
                        toMarkUnread.add(doc);
                    }
                }
                markUnread(toMarkUnread);

            }
        }
        catch (FileNotFoundException e) {
            Dialogs.showMessageDialog("Unable to open file: File not found", "Unable to open file", frame,
                    Dialogs.DialogIcon.ERROR);
        }
        catch (IOException e) {
            Dialogs.showMessageDialog("Unable to read file: " + e.getMessage(), "Unable to read file", frame,
                    Dialogs.DialogIcon.ERROR);
        }
        catch (DocumentImportException.Canceled e) {
            // Cancelled imports are not reported
        } catch (ProOnlyException e) {
            Dialogs.showMessageDialog(e.getMessage(), "Importer Not Available", frame, Dialogs.DialogIcon.INFORMATION);
        } catch (DocumentImportException e) {
            Dialogs.showMessageDialog(ErrorHandler.getDisplayMessage(e), "Import Failed", frame, Dialogs.DialogIcon.INFORMATION);
        }
        if(GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().removeWindowFocusListener(focusListener);
        }

        return importedDocuments;
    }

    /**
     * A true return from setProgress stops the loop, leaving the remaining documents unmarked; the
     * frame is completed either way.
     */
    private static void markUnread(List<AnnotatedPluginDocument> importedDocuments) {
        ProgressFrame progressFrame = new ProgressFrame("Marking documents unread", "Marking documents unread");
        for (int i = 0; i < importedDocuments.size(); i++) {
            importedDocuments.get(i).setUnread(true);
            if(progressFrame.setProgress((double) i / importedDocuments.size())) {
                break;
            }
        }
        progressFrame.setComplete();
    }

    /**
     * Asks the dispatcher to prepare for the source's filter index before any dispatching. With no
     * listener given, it shows a ProgressFrame when there is no callback and uses a silent
     * listener when there is one.
     */
    static List<AnnotatedPluginDocument> importSourceWithCallback(final FileSelector.Source source,
                                                                  WritableDatabaseService destination,
                                                                  ImportCallback callback, ProgressListener progressListener,
                                                                             CreateSequenceListAction createSequenceListSetting,
                                                                             ImportDocumentType importSettings,
                                                                             SequenceDocument.Alphabet alphabet) throws IOException, DocumentImportException {
        importer.prepare(source.getFilterIndex());

        if(progressListener == null) {
            progressListener = callback == null ? new ProgressFrame("Importing Files", "Importing files") : ProgressListener.EMPTY;
        }
        progressListener.setIndeterminateProgress();

        return importRecursively(source, destination, callback, progressListener, createSequenceListSetting, importSettings, alphabet);
    }


    /**
     * Groups the files by importer and imports them through ImportCallbackFactory. Any files that
     * come back unimported are wrapped in a new source and imported by a recursive call inside a
     * further subtask of the same composite progress. The documents from that call are appended to
     * this level's result.
     */
    private static List<AnnotatedPluginDocument> importRecursively(final FileSelector.Source source,
                                                                   WritableDatabaseService destination,
                                                                   ImportCallback callback,
                                                                   ProgressListener progressListener,
                                                                   CreateSequenceListAction createSequenceListSetting,
                                                                   final ImportDocumentType importSettings,
                                                                   SequenceDocument.Alphabet alphabet) throws DocumentImportException {
        ListMultimap<DocumentFileImporter, ImportedFileGroup> toImport = importer.dispatch(source, progressListener);
        CompositeProgressListener subtaskProgress = createProgressListener(progressListener, toImport);
        // A null composite means there is nothing to weight, so nothing is imported.
        if(subtaskProgress == null) {
            return Collections.emptyList();
        }

        try {
            DocumentAggregatingImportCallback.Result toReturn = ImportCallbackFactory.create(destination, createSequenceListSetting, importSettings,
                    alphabet, callback, toImport, subtaskProgress);

            final List<File> unimported = toReturn.unimported;
            if (!unimported.isEmpty()) {
                subtaskProgress.beginSubtask();
                toReturn.addDocuments(importRecursively(new FileSelector.Source() {

                    @Override
                    public File[] getFiles() {
                        return unimported.toArray(new File[unimported.size()]);
                    }

                    @Override
                    public int getFilterIndex() {
                        return -1;
                    }
                }, destination, callback, subtaskProgress,
                        createSequenceListSetting, importSettings, alphabet));
            }
            return toReturn.documents;
        } finally {
            // Runs even on failure so that progress is always completed at every recursion level.
            subtaskProgress.setComplete();
            // Completes a top-level ProgressFrame, such as the one created in importSourceWithCallback()
            if(progressListener instanceof ProgressFrame) {
                ((ProgressFrame)progressListener).setComplete();
            }
        }
    }


    /**
     * Gives each file group a progress share equal to the length of its name. When any group holds
     * more than one file, one extra share worth half the total is appended. Example: groups named
     * "a.fa" (4) and "reads" (5, two files) give splits [4, 5, 4.5].
     */
    private static CompositeProgressListener createProgressListener(ProgressListener progressListener,
                                               ListMultimap<DocumentFileImporter, ImportedFileGroup> toImport) {
        boolean includeForMerge = false;
        Collection<ImportedFileGroup> mergedFileGroups1 = toImport.values();
        List<ImportedFileGroup> mergedFileGroups = new ArrayList<ImportedFileGroup>(mergedFileGroups1);
        for(int i=0; i < toImport.size(); i++) {
            includeForMerge |= mergedFileGroups.get(i).files.size() > 1;
        }

        double[] splits = new double[toImport.size() + (includeForMerge ? 1 : 0)];
        double totalLength = 0;
        for(int i=0; i < toImport.size(); i++) {
            splits[i] = mergedFileGroups.get(i).name.length();
            totalLength += splits[i];
        }

        // With no groups, or only groups with empty names, the total is zero, so progress is set
        // to done and null is returned.
        if(MachineAccuracy.same(totalLength, 0)) {
            progressListener.setProgress(1);
            return null;
        }

        if(includeForMerge) {
            splits[splits.length - 1] = totalLength / 2; // The merge step gets half the total weight
        }
        return new CompositeProgressListener(progressListener, splits);
    }

    /**
     * Callback that only collects the documents it receives; the PluginDocument overload throws,
     * so importers used with it must add AnnotatedPluginDocuments.
     */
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

    private static FileSelector.Source toFileSource(final File file) {
        return new FileSelector.Source() {
            @Override
            public File[] getFiles() {
                return new File[] {file};
            }

            @Override
            public int getFilterIndex() {
                return -1;
            }
        };
    }

    /**
     * Imports with no destination and returns whatever the recording callback collected, always
     * creating sequence lists.
     */
    public static List<AnnotatedPluginDocument> importFileRecording(File file, ProgressListener subtaskProgress) throws IOException, DocumentImportException {
        DocumentFileImporterThatRecordsDocuments callback = new DocumentFileImporterThatRecordsDocuments();
        importSourceWithCallback(toFileSource(file), null, callback, subtaskProgress, CreateSequenceListAction.CreateSequenceList, ImportDocumentType.AskUser, null);
        return callback.getDocuments();
    }

    /**
     * With a null progressListener, a ProgressFrame is shown, since no callback is passed.
     */
    public static List<AnnotatedPluginDocument> importFileToDatabase(File file, WritableDatabaseService destination, ProgressListener progressListener) throws IOException, DocumentImportException {
        return importSourceWithCallback(toFileSource(file), destination, null, progressListener, CreateSequenceListAction.CreateSequenceList, ImportDocumentType.AskUser, null);
    }

    public static void unregisterImporter(DocumentFileImporter importer) {
        FileImporter.importer.removeImporter(importer);
    }

    /**
     * Always creates sequence lists; the caller chooses the document type and alphabet.
     */
    public static List<AnnotatedPluginDocument> importFileWithCallback(final File file, ImportCallback callback,
                                                                 ImportUtilities.ImportDocumentType importSettings,
                                                                 SequenceDocument.Alphabet alphabet, ProgressListener subtaskProgress) throws IOException, DocumentImportException {
        final List<AnnotatedPluginDocument> toReturn = new ArrayList<AnnotatedPluginDocument>();
        
        importSourceWithCallback(new FileSelector.Source() {

            @Override
            public File[] getFiles() {
                return new File[] {file};
            }

            @Override
            public int getFilterIndex() {
                return -1;
            }
        }, null, callback, subtaskProgress, CreateSequenceListAction.CreateSequenceList, importSettings, alphabet);

        return toReturn;
    }

    public static List<DocumentFileImporter> getImporters() {
        return importer.listImporters();
    }
}
