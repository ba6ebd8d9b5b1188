/*
 * Sits between a file importer and the place imported documents are kept. The importer calls
 * addDocument: sequence documents are run through the validator and held in nucleotide and
 * amino-acid lists, while other documents are validated and stored at once. Stored documents go
 * through a parent callback or the writable service, or are kept as is when already in the local
 * repository. runImport drives one importer over one or more files, and finishImport later stores
 * the held sequences either as one sequence list or separately, asking the user when the action is
 * AskUser. Storage and import errors are recorded in fields, block further adds, and are thrown
 * when a run or finish ends.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.IllegalDataException;

/**
 * Delegates callback calls from a specific document importer to a parent callback.
 * Keeps track of documents that have been added to the database.
 * Optionally can aggregate similar sequence objects into a Sequence List rather than add them
 * individually to the database.
 */
class DocumentAggregatingImportCallback extends DocumentFileImporter.ImportCallback {
    /**
     * Set when storing fails or an annotated document's plugin document can't be loaded; while
     * non-null, every addDocument returns null at once, and runImport and finishImport throw it.
     */
    DatabaseServiceException databaseError = null;
    /**
     * Holds a validation failure, a cancellation raised by the validator, or a wrapping failure;
     * it blocks adds like databaseError, and a Canceled value also makes importProgressListener
     * report cancellation to the importer.
     */
    DocumentImportException importError = null;

    private final DocumentFileImporter.ImportCallback parentCallback;
    private final WritableDatabaseService writableService;
    /**
     * Used twice: importSequence checks plain sequence documents before they are held,
     * importDocument checks annotated documents before they are stored.
     */
    private final SequenceImportValidator importHelper;

    /**
     * The action taken when more than one sequence has been collected from the importer.
     */
    private CreateSequenceListAction sequenceListAction;
    /**
     * The action taken when only one sequence is pending when the import is finished.
     */
    private CreateSequenceListAction defaultSequenceListAction;

    /** List of the documents that have been added to the database **/
    private final List<AnnotatedPluginDocument> addedDocuments = new ArrayList<AnnotatedPluginDocument>();

    /** List of the collected documents we will add to the database **/
    private final List<NucleotideSequenceDocument> nucleotideDocuments = new ArrayList<NucleotideSequenceDocument>();
    private final List<AminoAcidSequenceDocument> aminoAcidDocuments = new ArrayList<AminoAcidSequenceDocument>();
    /**
     * Set only when a sequence-list dialog is closed without a choice; read through wasCancelled.
     */
    private boolean cancelled = false;
    /**
     * Number of batches already saved by saveSequenceBatch, used as the name suffix; the second
     * batch from "reads.fa" is named "reads 2".
     */
    private int sequenceListCount = 0;
    /**
     * Name given to lists built by createSequenceListDocument; null keeps the list's own default
     * name.
     */
    private String sequenceListName;

    /**
     * Files gathered across runImport calls while sequences are held, so a list combining several
     * runs is noted with all of them; finishImport empties it.
     */
    private List<File> pendingFiles = new ArrayList<File>();
    /**
     * Source of the latest runImport only; sourceNote uses it for documents stored individually.
     */
    private File sourceFile;
    private List<File> sourceFiles;

    /**
     * AskUser is replaced the first time a decision is needed, by the user's answer or by a fixed
     * choice under tests.
     */
    public enum CreateSequenceListAction {
        CreateSequenceList,
        CreateStandAloneSequences,
        AskUser
    }

    /**
     * @param parentCallback            The parent callback to which we will forward all callbacks from the importer. If
     *                                  this is null we will add documents directly to writableService if it is
     *                                  not null.
     * @param writableService           A writable database service to add the documents to if there is no parent
     *                                  callback.
     * @param importHelper              Processes each imported document before it is collected or stored.
     * @param initialAction             If AskUser, the user will be prompted for a decision to create a sequence list
     *                                  if at least two sequence documents were imported.  You may also specify these
     *                                  actions immediately if you do not want to trigger a prompt.
     */
    DocumentAggregatingImportCallback(DocumentFileImporter.ImportCallback parentCallback,
            WritableDatabaseService writableService, SequenceImportValidator importHelper,
            CreateSequenceListAction initialAction) {
        this.parentCallback = parentCallback;
        this.writableService = writableService;
        this.importHelper = importHelper;
        // Both actions start equal; defaultSequenceListAction governs the single-sequence case in
        // finishImport, sequenceListAction governs collectImportEntries when two or more are held.
        defaultSequenceListAction = initialAction;
        sequenceListAction = initialAction;
    }

    /**
     * Sequence documents are not stored here but validated and held for finishImport, so null is
     * returned for them; any other document is wrapped and passed to the annotated overload, which
     * stores it and returns the result.
     */
    public AnnotatedPluginDocument addDocument(PluginDocument pluginDocument) {
        // An earlier failure stops all further processing, so the importer's remaining calls
        // return null cheaply.
        if (databaseError != null) {
            return null;
        }

        if (importError != null) {
            return null;
        }

        AnnotatedDocument adoc;
        if (pluginDocument instanceof SequenceDocument) {
            adoc = null;
            SequenceDocument document = (SequenceDocument) pluginDocument;
            final SequenceImportValidator.ImportResult result;
            try {
                // A Canceled from the validator is kept rather than thrown, so
                // importProgressListener reports cancellation to the importer and runImport
                // rethrows it afterwards.
                result = importHelper.importSequence(null, document);
            } catch (DocumentImportException.Canceled e) {
                importError = e;
                return null;
            }
            PluginDocument pdoc = result.getDocument();
            // A validated result that is neither nucleotide nor amino acid goes into neither list
            // and is not stored.
            if (pdoc instanceof NucleotideSequenceDocument) {
                nucleotideDocuments.add((NucleotideSequenceDocument) pdoc);
            } else if (pdoc instanceof AminoAcidSequenceDocument) {
                aminoAcidDocuments.add((AminoAcidSequenceDocument) pdoc);
            }
            // Reaching a million held sequences saves them as a numbered list and empties both
            // lists, so neither list grows beyond that between saves.
            if (nucleotideDocuments.size() + aminoAcidDocuments.size() >= 1000000) {
                // store the collected sequences as a numbered list and start a new batch
                saveSequenceBatch();
            }
        } else {
            // If wrapping fails, importError is already set, so the overload returns null before
            // it touches the null document.
            AnnotatedPluginDocument aDoc = createAnnotatedDocument(pluginDocument, ProgressListener.EMPTY);
            return addDocument(aDoc);
        }
        return adoc;
    }

    /**
     * Builds one list from every held sequence, numbers it, stores it with a note naming all
     * pending files, and reports its saving progress on the caller's listener;
     * createSequenceListDocument empties the held lists.
     */
    private void saveSequenceBatch() {
        if (!nucleotideDocuments.isEmpty() || !aminoAcidDocuments.isEmpty()) {
            DefaultSequenceListDocument list = createSequenceListDocument();
            sequenceListCount++;
            String suffix = " " + sequenceListCount;
            list.setName(list.getName() + suffix);

            // The span of importer progress since the previous batch; with current 0.6 and
            // previous 0.2 the scale is 0.4.
            final double scale = currentProgress - previousProgress;
            String message = "Saving...";
            // Keeps the importer's last message visible, e.g. "Imported 1,234 sequences.
            // Saving...".
            if (lastMessage != null && lastMessage.length() > 0) {
                message = lastMessage + ". " + message;
            }
            callerProgressListener.setMessage(message);
            ProgressListener listener = new DelegatingProgressListener(callerProgressListener) {
                @Override
                protected void _setProgress(double d) {
                    // With current 0.6, previous 0.2 and scale 0.4, halfway through saving (d =
                    // 0.5) reports (0.6 + 0.2 + 0.2) / 2 = 0.5.
                    callerProgressListener.setProgress((currentProgress + previousProgress + d * scale) / 2);
                }
            };
            importDocumentWithNote(list, pendingFilesNote(), listener);
            // Later importer updates and the next batch now measure from this point.
            previousProgress = currentProgress;
        }
    }

    /**
     * Returns null on IllegalDataException after recording it in importError, so every caller has
     * to check for null.
     */
    private AnnotatedPluginDocument createAnnotatedDocument(PluginDocument pluginDocument,
            ProgressListener progressListener) {
        final AnnotatedPluginDocument adoc;
        try {
            adoc = DocumentUtilities.createAnnotatedPluginDocument(pluginDocument, progressListener);
        } catch (IllegalDataException e) {
            importError = new DocumentImportException(e.getMessage(), e);
            return null;
        }
        return adoc;
    }

    /**
     * Pairs a document to store with the note it will carry.
     */
    private static class DocumentAndNote {
        PluginDocument document;
        DocumentNote note;

        private DocumentAndNote(PluginDocument document, DocumentNote note) {
            this.document = document;
            this.note = note;
        }
    }

    /**
     * Decides what the held sequences become: one sequence is stored alone, two or more become one
     * list or separate documents according to sequenceListAction. Both lists are emptied before
     * returning, except when the user closes the dialog.
     */
    private List<DocumentAndNote> collectImportEntries() {
        // Once batches exist, the rest is saved as one more numbered batch; that empties the
        // lists, so the count below is 0 and nothing more is returned.
        if (sequenceListCount > 0) {
            saveSequenceBatch();
        }
        List<DocumentAndNote> result = new ArrayList<DocumentAndNote>();
        int seqCount = nucleotideDocuments.size() + aminoAcidDocuments.size();
        if (seqCount == 1) {
            // Only one of these two loops adds an entry, since exactly one sequence is held.
            for (NucleotideSequenceDocument document : nucleotideDocuments) {
                result.add(new DocumentAndNote(document, sourceNote()));
            }
            for (AminoAcidSequenceDocument document : aminoAcidDocuments) {
                result.add(new DocumentAndNote(document, sourceNote()));
            }
        } else if (seqCount > 0) {
            if (sequenceListAction == CreateSequenceListAction.AskUser) {
                // Under tests AskUser becomes CreateSequenceList without a dialog; the stored
                // choice means later collections through this callback don't ask again.
                if (TestGeneious.isRunningTest()) {
                    sequenceListAction = CreateSequenceListAction.CreateSequenceList;
                } else {
                    CreateSequenceListAction newAction = promptSequenceListAction(seqCount);
                    if (newAction != null) {
                        sequenceListAction = newAction;
                    } else {
                        // Returns before the lists are cleared, so the held sequences stay pending
                        // after a cancel.
                        cancelled = true;
                        return Collections.emptyList();
                    }
                }
            }
            if (sequenceListAction == CreateSequenceListAction.CreateSequenceList) {
                // A list carries the note for all pending files; separate sequences carry the note
                // for the latest run's source.
                result.add(new DocumentAndNote(createSequenceListDocument(), pendingFilesNote()));
            } else {
                for (NucleotideSequenceDocument document : nucleotideDocuments) {
                    result.add(new DocumentAndNote(document, sourceNote()));
                }
                for (AminoAcidSequenceDocument document : aminoAcidDocuments) {
                    result.add(new DocumentAndNote(document, sourceNote()));
                }
            }
        }
        nucleotideDocuments.clear();
        aminoAcidDocuments.clear();
        return result;
    }

    /**
     * Counts of 500 or more use the "Lots" preference key and a stronger message, so a remembered
     * answer is kept apart from that for smaller imports: 499 uses
     * "importSequencesAsSequenceListFew", 500 uses "importSequencesAsSequenceListLots".
     */
    private static CreateSequenceListAction promptSequenceListAction(int count) {
        boolean lots = count >= 500;
        String preferenceId = "importSequencesAsSequenceList" + (lots ? "Lots" : "Few");
        // %,d groups digits, so 12345 appears as "12,345".
        String message = String.format("<b>How do you want to store these %,d sequences in %s?</b><br><br>",
                count,
                Program.name());
        if (lots) {
            message += "<b>This file contains a large number of sequences so creating a list is highly recommended</b>."
                    + " Large numbers of separately stored sequences may cause Geneious to run slowly and use more memory.<br><br>";
        } else {
            message += "Storing the sequences in a list is recommended when there are a large number or when you plan to work with the sequences as a group.<br><br>";
        }
        message += "Sequences can be grouped into or extracted from lists at any time using the Sequence menu.";
        return showSequenceListDialog(preferenceId, message);
    }

    /**
     * Asked by finishImport when a single sequence is held; it has its own preference key,
     * separate from the count-based ones.
     */
    public static CreateSequenceListAction promptMultiFileSequenceListAction() {
        String preferenceId = "promptForCreatingSequenceListSpanningMultipleFiles";
        String message = String.format("<b>How do you want to store these sequences from multiple files in %s?</b><br><br>", Program.name());
        message += "Storing the sequences in a list is recommended when there are a large number or when you plan to work with the sequences as a group. " +
                "Large numbers of separately stored sequences may cause Geneious to run slowly and use more memory.<br><br>";
        message += "Sequences can be grouped into or extracted from lists at any time using the Sequence menu.";

        return showSequenceListDialog(preferenceId, message);
    }

    /**
     * Maps the chosen button to an action; closing the dialog or any other result gives null,
     * which callers treat as cancellation.
     */
    private static CreateSequenceListAction showSequenceListDialog(String preferenceId, String message) {
        String dont = "Keep sequences separate";
        String doo = "Create sequence list";
        String rememberMyPreference = "Remember my preference";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {dont, doo}, "Importing Sequences");
        dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + 50);
        // Pressing the default button creates a list.
        dialogOptions.setDefaultButton(doo);
        dialogOptions.setCloseAction(Dialogs.CANCEL);

        Object result = Dialogs.showDialogWithRememberMyPreference(dialogOptions, message, preferenceId,
                rememberMyPreference);
        // Results are compared by reference with the button strings placed in the options.
        if (result == doo) {
            return CreateSequenceListAction.CreateSequenceList;
        } else if (result == dont) {
            return CreateSequenceListAction.CreateStandAloneSequences;
        } else {
            return null;
        }
    }

    /**
     * Stores every collected entry and spreads their progress from the current blended position up
     * to 1; with current 0.8 and previous 0.4 the start is 0.6, the scale 0.4, and being halfway
     * done reports 0.8.
     */
    private void addCollectedDocuments() throws DatabaseServiceException {

        List<DocumentAndNote> entries = collectImportEntries();
        if (!entries.isEmpty()) {
            final double startProgress = currentProgress/2 + previousProgress/2;
            final double scale = 1 - startProgress;

            CompositeProgressListener listener = new CompositeProgressListener(new DelegatingProgressListener(callerProgressListener) {
                @Override
                protected void _setProgress(double d) {
                    double individualProgress = startProgress + d*scale;
                    callerProgressListener.setProgress(individualProgress);
                }
            }, entries.size());
            for (DocumentAndNote entry : entries) {
                // Each entry gets an equal share of the composite, one subtask per entry.
                listener.beginSubtask();
                importDocumentWithNote(entry.document, entry.note, listener);
            }
        }
    }

    /**
     * Splits the given progress into two halves, wrapping then storing; nothing happens if already
     * cancelled, and storing is skipped when wrapping returned null or cancellation came during
     * it.
     */
    private void importDocumentWithNote(PluginDocument pluginDocument, DocumentNote note,
            ProgressListener progressListener) {
        if (progressListener.isCanceled()) {
            return;
        }
        CompositeProgressListener importProgressListener
                = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument document = createAnnotatedDocument(pluginDocument, importProgressListener);
        if (document != null & !progressListener.isCanceled()) {
            importProgressListener.beginNextSubtask();
            storeDocument(document, note, importProgressListener, null);
        }
    }

    /**
     * Chooses the factory by which lists hold sequences, applies sequenceListName if set, then
     * empties both held lists so each sequence goes into at most one list.
     */
    private DefaultSequenceListDocument createSequenceListDocument() {
        DefaultSequenceListDocument list;
        if (nucleotideDocuments.isEmpty()) {
            list = DefaultSequenceListDocument.forAminoAcidSequences(aminoAcidDocuments);
        } else if (aminoAcidDocuments.isEmpty()) {
            list = DefaultSequenceListDocument.forNucleotideSequences(nucleotideDocuments);
        } else {
            list = DefaultSequenceListDocument.forBothSequenceTypes(nucleotideDocuments, aminoAcidDocuments);
        }
        if (sequenceListName != null) {
            list.setName(sequenceListName);
        }
        nucleotideDocuments.clear();
        aminoAcidDocuments.clear();
        return list;
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc) {
        // Importer entry point; stores without a progress listener and into the service root.
        return addDocument(doc, ProgressListener.EMPTY);
    }

    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, ProgressListener progressListener) {
        return addDocument(doc, progressListener, null);
    }

    /**
     * Validates the document with importHelper.importDocument and stores the result with the
     * current source note in the folder folderPath names.
     */
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument,
            ProgressListener listener, String folderPath) {
        if (databaseError != null) {
            return null;
        }

        if (importError != null) {
            return null;
        }

        final PluginDocument document;
        document = annotatedPluginDocument.getDocumentOrNull();
        // A document whose plugin document can't be loaded counts as a database error, which also
        // refuses every later add in this run.
        if(document==null)
        {
            databaseError = new DatabaseServiceException("Couldn't load plugin document", false);
            return null;
        }

        final SequenceImportValidator.ImportResult result;
        try {
            result = importHelper.importDocument(annotatedPluginDocument);
        } catch (DocumentImportException.Canceled e) {
            importError = e;
            return null;
        }
        // A failed result records importError, but any document it still carries is stored below;
        // only later adds are refused.
        if (!result.isSuccess()) {
            importError = new DocumentImportException(result.getError(), null);
        }

        final AnnotatedPluginDocument theDocument = result.getAnnotatedDocument();

        if (theDocument == null) {
            return null;
        }
        return storeDocument(theDocument, sourceNote(), listener, folderPath);
    }

    /**
     * There are three routes. A parent callback gets the note attached and takes over storage
     * where it chooses. A
     * document already in the local repository is kept as is, without the note. Otherwise the
     * document is copied into the folder under writableService that folderPath names.
     */
    private AnnotatedPluginDocument storeDocument(AnnotatedPluginDocument theDocument, DocumentNote note,
            ProgressListener progressListener, String folderPath) {
        AnnotatedPluginDocument addedDocument = null;
        AnnotatedDocument annotatedDocument = (AnnotatedDocument) theDocument;
        if (parentCallback != null) {
            // The note goes on before handing over, so the parent receives the annotated document
            // with it.
            attachNote(annotatedDocument, note);
            addedDocument = parentCallback.addDocument(annotatedDocument);
        } else if (annotatedDocument.isInLocalRepository()) {
            addedDocument = annotatedDocument;
        }else if (writableService != null) {
            attachNote(annotatedDocument, note);
            WritableDatabaseService documentService = folderServiceFor(folderPath);
            try {
                // The copy returned by the service, not the argument, is what is recorded and
                // returned.
                addedDocument = documentService.addDocumentCopy(annotatedDocument, progressListener);
            } catch (DatabaseServiceException e) {
                databaseError = e;
                return null;
            }
        }
        // With no parent, a document outside the local repository and no writable service, null is
        // recorded and returned.
        addedDocuments.add(addedDocument);
        return addedDocument;
    }

    /**
     * @param folderPath The relative path of the folder (relative to this callback's service) e.g. "/My Folder/sub-folder"
     * @return The service corresponding to the folderPath given (if path is null the writableService given to the constructor is returned).
     * If the folder wasn't able to be created then the farthest parent possible will be returned.
     */
    WritableDatabaseService folderServiceFor(String folderPath) {
        if (folderPath == null || folderPath.length() == 0) {
            return writableService;
        }

        WritableDatabaseService parentService = this.writableService, currentService;
        // Path elements are split on the platform's File.separator, and a leading separator marks
        // an absolute path.
        if (folderPath.startsWith(File.separator)) {
            // an absolute path starts from the topmost writable service
            currentService = parentService;
            // Climbs only while the parent is itself writable, stopping at the first non-writable
            // one.
            while (currentService.getParentService() != null && (currentService.getParentService() instanceof WritableDatabaseService)) {
                currentService = (WritableDatabaseService) currentService.getParentService();
            }
            // The separator is stripped so the first element is not empty.
            folderPath = folderPath.substring(1); //strip leading separator
        } else {
            currentService = parentService;
        }

        // A trailing separator lets the loop treat the last element like the others: "A/B" becomes
        // "A/B/", and the loop handles "A" then "B".
        if (!folderPath.endsWith(File.separator) && folderPath.length() > 0) {
            folderPath += File.separator;
        }

        // folder for the first path element, used instead when a nested path would get too long
        WritableDatabaseService fullFolder = createFolderForPath(folderPath, currentService);

        int nextSlashIndex;
        while (folderPath.contains(File.separator)) {
            nextSlashIndex = folderPath.indexOf(File.separator);
            String temp = folderPath.substring(0, nextSlashIndex);
            // Characters not allowed in file names are replaced by "_".
            String legalName = FileUtilities.getLegalFileName(temp, "_");
            try {
                // When nesting would make the full path too long, the child is made under
                // fullFolder instead of deeper down.
                if (canFitPath(currentService, legalName)) {
                    currentService = currentService.createChildFolder(legalName);
                } else {
                    currentService = fullFolder.createChildFolder(legalName);
                }
            } catch (DatabaseServiceException e) {
                // A failure stops descent and returns the deepest folder reached so far.
                return currentService;
            }
            folderPath = folderPath.substring(nextSlashIndex + 1);
        }

        return currentService;
    }

    /**
     * Creates a child named after the first path element, or the whole string when it holds no
     * separator; if creation fails, currentService itself is returned.
     */
    private WritableDatabaseService createFolderForPath(String folderPath, WritableDatabaseService currentService) {
        String temp;
        int nextSlashIndex;
        nextSlashIndex = folderPath.indexOf(File.separator);
        if (nextSlashIndex == -1) {
            nextSlashIndex = folderPath.length();
        }
        temp = folderPath.substring(0, nextSlashIndex);
        temp = FileUtilities.getLegalFileName(temp, "_");
        try {
            return currentService.createChildFolder(temp);
        } catch (DatabaseServiceException e) {
            return currentService;
        }
    }

    /**
     * Counts one character for the joining separator: a 790-character path with an 8-character
     * name gives 799 and fits, a 9-character name gives 800 and does not.
     */
    private static boolean canFitPath(WritableDatabaseService currentService, String legalName) {
        return currentService.getFullPath().length() + legalName.length() + 1 < 800;
    }

    /**
     * Last progress fraction reported by the importer.
     */
    private double currentProgress = 0;
    /**
     * Importer fraction at the last saved batch; both this and currentProgress are reset by
     * runImport.
     */
    private double previousProgress = 0;
    /**
     * Set by runImport before the importer runs; every progress listener here writes to it.
     */
    private ProgressListener callerProgressListener;
    private String lastMessage = "";

    /**
     * Given to the importer: its progress is halved and blended with the last batch point, e.g.
     * previous 0.4 and d 0.6 report 0.5, and its cancellation also reflects a Canceled from the
     * validator.
     */
    ProgressListener importProgressListener = new ProgressListener() {
        @Override
        protected void _setProgress(double d) {
            currentProgress = d;
            double overallProgress = previousProgress / 2 + d / 2;
            callerProgressListener.setProgress(overallProgress);
        }

        @Override
        protected void _setIndeterminateProgress() {
            callerProgressListener.setIndeterminateProgress();
        }

        @Override
        protected void _setMessage(String message) {
            // When sequences were already held as the run began, the importer's message is
            // replaced by that count, e.g. 1234 gives "Imported 1,234 sequences".
            if (importedSequenceCount > 0) {
                if (importedSequenceCount == 1) {
                    message = "Imported 1 sequence";
                } else {
                    message = "Imported " + StringUtilities.commaFormat(importedSequenceCount) + " sequences";
                }
            }
            lastMessage = message;
            callerProgressListener.setMessage(message);
        }

        @Override
        public boolean isCanceled() {
            return callerProgressListener.isCanceled() || importError instanceof DocumentImportException.Canceled;
        }
    };

    /**
     * Number of sequences already held when the current run began; non-zero makes finishImport
     * with installingPluginDocuments defer storing.
     */
    private int importedSequenceCount = 0;

    /**
     * Resets per-run state but keeps held sequences and pending files, so several runs can collect
     * into one list that finishImport stores; it must run before the importer calls back, since it
     * sets the caller's listener.
     */
    List<AnnotatedPluginDocument> runImport(DocumentFileImporter importer, File source, List<File> files,
            ProgressListener progressListener) throws DatabaseServiceException, DocumentImportException {
        currentProgress = 0;
        previousProgress = 0;
        sourceFile = source;
        sourceFiles = files;
        pendingFiles.addAll(files);
        // Lists are named after the source without its extension, "reads.fasta" giving "reads",
        // but only when nothing was held from earlier runs.
        sequenceListName = baseFileName(source);
        importedSequenceCount = pendingSequenceCount();
        if (importedSequenceCount > 0) {
            sequenceListName = null;
        }
        this.callerProgressListener = progressListener;
        addedDocuments.clear();
        databaseError = null;
        importError = null;
        // Checked only when assertions are enabled.
        assert source.exists();

        // Pro-only importers are refused before any file is read.
        if (!License.isProVersion() && importer.isProOnly()) {
            throw new DocumentImportException(proOnlyMessage());
        }

        try {
            // More than one file uses the importer's multi-file entry point, otherwise only source
            // is imported.
            if (files.size() > 1)
                importer.importDocumentsFromMultipleFiles(files, this, importProgressListener);
            else
                importer.importDocuments(source, this, importProgressListener);
        } catch (DocumentImportException e) {
            // Canceled passes through unchanged so callers can tell it apart; other import
            // failures, IllegalDataException and IOException are wrapped in a new
            // DocumentImportException.
            if (e instanceof DocumentImportException.Canceled) {
                throw e;
            } else {
                throw new DocumentImportException(e.getMessage(), e);
            }
        } catch (IllegalDataException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

        // Caller cancellation is checked first, then databaseError, then importError; this order
        // decides which is thrown when several apply.
        if (progressListener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }

        if (databaseError != null) {
            throw databaseError;
        }

        if (importError != null) {
            throw importError;
        }

        // Returns the field itself, which the next runImport or finishImport clears.
        return addedDocuments;
    }

    public List<AnnotatedPluginDocument> finishImport(boolean installingPluginDocuments)
            throws DatabaseServiceException, DocumentImportException {
        // A single held sequence with nothing held before the run asks the multi-file question;
        // under tests it stays separate.
        if (installingPluginDocuments && importedSequenceCount == 0 && pendingSequenceCount() == 1) {
            if (defaultSequenceListAction == CreateSequenceListAction.AskUser) {
                if (TestGeneious.isRunningTest()) {
                    defaultSequenceListAction = CreateSequenceListAction.CreateStandAloneSequences;
                } else {
                    defaultSequenceListAction = promptMultiFileSequenceListAction();
                }
                if (defaultSequenceListAction == null) {
                    cancelled = true;
                    return Collections.emptyList();
                }
                if (defaultSequenceListAction == CreateSequenceListAction.CreateSequenceList) {
                    // Choosing a list also makes later collections create one without asking.
                    sequenceListAction = CreateSequenceListAction.CreateSequenceList;
                }
            }
            if (defaultSequenceListAction == CreateSequenceListAction.CreateSequenceList) {
                // Returns without storing, so the sequence stays held for a later run to join.
                return Collections.emptyList();
            }
        }

        // Storing is deferred when sequences were already held as the run began; held sequences
        // and pending files are kept.
        if (importedSequenceCount > 0 && installingPluginDocuments) {
            return Collections.emptyList();
        }

        // Otherwise every held sequence is stored and the pending files are dropped; the returned
        // list holds only what this call stored.
        addedDocuments.clear();
        addCollectedDocuments();
        pendingFiles.clear();
        if (databaseError != null) {
            throw databaseError;
        }

        if (importError != null) {
            throw importError;
        }
        return addedDocuments;
    }

    public int pendingSequenceCount() {
        return nucleotideDocuments.size() + aminoAcidDocuments.size();
    }

    private static String proOnlyMessage() {
        return "This importer is only available in the " + License.proVersionSuffix() + " version of "+Program.name()+".";
    }

    private DocumentNote sourceNote() {
        return buildNote(sourceFile, sourceFiles);
    }

    private DocumentNote pendingFilesNote() {
        // The first pending file leads the note, so at least one file must be pending.
        return buildNote(pendingFiles.get(0), pendingFiles);
    }

    /**
     * Lists the other files' names after the main one and their folders after its folder, adding a
     * folder only when it differs from the previous file's. Files a/x.fa, a/y.fa and b/z.fa with x
     * leading give "x.fa, y.fa, z.fa" and "a, b". Only the first ten entries are read, then " ..."
     * is appended.
     */
    private DocumentNote buildNote(File file, List<File> files) {
        String fileName = file.getName();
        String path = file.getParentFile().getPath();
        if (files.size() > 1) {
            String lastPath = path;
            for (int i = 0; i < files.size(); i++) {
                if (i == 10) {
                    fileName += " ...";
                    break;
                }
                File otherFile = files.get(i);
                // The main file is skipped by reference, so an equal but distinct File object
                // would be listed again.
                if (otherFile != file) {
                    fileName += ", " + otherFile.getName();
                    String otherPath = otherFile.getParentFile().getPath();
                    if (!otherPath.equals(lastPath)) {
                        path += ", " + otherPath;
                    }
                    lastPath = otherPath;
                }
            }
        }
        DocumentNote note = createImportNote();
        note.setFieldValue("filename", fileName);
        note.setFieldValue("path", path);
        return note;
    }

    private String baseFileName(File source) {
        String fileName = source.getName();
        if (fileName.contains(".")) {
            // Only the last extension is removed, so "a.b.fasta" gives "a.b".
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        return fileName;
    }

    /**
     * Builds a fresh note of the "importedFrom" type with path and filename text fields and makes
     * the type visible in tables.
     */
    private static DocumentNote createImportNote() {
        DocumentNoteField filenameField = DocumentNoteField.createTextNoteField("Filename", "", "filename",
                Collections.emptyList(), true);
        DocumentNoteField pathField = DocumentNoteField.createTextNoteField("Path", "", "path",
                Collections.emptyList(), true);

        DocumentNoteType noteType = createNoteType("Imported From", "importedFrom", Arrays.asList(pathField, filenameField));
        noteType.setDefaultVisibleInTable(true);

        return noteType.createDocumentNote();
    }

    /**
     * Registers the type only when its identifier is not yet known, hiding it in tables by default
     * at that point; createImportNote sets visibility afterwards, so the import note type ends up
     * visible.
     */
    public static DocumentNoteType createNoteType(String name, String identifier, List<DocumentNoteField> fields) {
        DocumentNoteType noteType = DocumentNoteUtilities.createNewNoteType(name, identifier, name, fields, true);
        if (DocumentNoteUtilities.getNoteType(identifier) == null) {
            DocumentNoteUtilities.setNoteType(noteType);
            noteType.setDefaultVisibleInTable(false);
        }
        return noteType;
    }

    public static void attachNote(AnnotatedPluginDocument theDocument, DocumentNote note) {
        AnnotatedPluginDocument.DocumentNotes notes = theDocument.getDocumentNotes(true);
        // Setting the note alone is not kept; saveNotes stores the change on the document.
        notes.setNote(note);
        notes.saveNotes();
    }

    /**
     * True only after a sequence-list dialog was closed without a choice.
     */
    public boolean wasCancelled() {
        return cancelled;
    }

    /**
     * Forwards every call to the target; anonymous subclasses override only _setProgress to
     * rescale progress while messages and cancellation pass straight through.
     */
    private static class DelegatingProgressListener extends ProgressListener {
        private final ProgressListener target;

        private DelegatingProgressListener(ProgressListener target) {
            this.target = target;
        }

        @Override
        protected void _setProgress(double d) {
            target.setProgress(d);
        }

        @Override
        protected void _setIndeterminateProgress() {
            target.setIndeterminateProgress();
        }

        @Override
        protected void _setMessage(String message) {
            target.setMessage(message);
        }

        @Override
        public boolean isCanceled() {
            return target.isCanceled();
        }
    }
}
