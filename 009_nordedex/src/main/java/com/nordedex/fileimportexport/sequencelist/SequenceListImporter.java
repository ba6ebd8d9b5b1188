/*
 * Accumulates imported nucleotide and protein sequences and, when the import is saved, turns them
 * into either one sequence list document or separate stand-alone documents, asking the user when
 * the configured action calls for it. Callers feed sequences through addDocument or
 * addSequencePair, may call registerName and setCheckpoint, and finish with saveDocuments.
 * saveDocuments runs resolveStorageChoice, then buildEntries, then the Annotator for each
 * resulting Entry. Sequences first sit in the two SequenceStore in-memory lists and can move into
 * on-disk builders once their estimated XML size passes SIZE_LIMIT or a mate pair arrives. A
 * per-thread remembered action carries an ask-once answer across imports, and buildEntries calls
 * reset so the instance can collect the next batch.
 */
package com.nordedex.fileimportexport.sequencelist;

import com.nordedex.geneious.common.GeneiousInfo;
import com.nordedex.geneious.common.privateapi.LicenseChecker;
import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities.CreateSequenceListAction;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.XmlUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.output.XMLOutputter;

/**
 * Questions that an importer of sequences that should be grouped as a list or stand-alone documents
 * need answered, and utilities for processing the results of those questions.
 */
public class SequenceListImporter {

    /**
     * Static, so it applies to every importer in the process. While it is true, registerName
     * returns true at once without touching the stores or listChosen.
     */
    public static boolean suppressPrompts = false;
    /**
     * Removes this thread's remembered answer, so the next rememberedAction.get() on the thread
     * returns AskUser again and an AskUserOnce import prompts afresh.
     */
    public static void resetRememberedAction() {
        rememberedAction.remove();
    }

    /**
     * Outside test runs, buildEntries only reaches its choice logic below this count unless the
     * default is stand-alone. For example, 12,000 sequences with an AskUser default become a list
     * with no dialog.
     */
    private static final int LARGE_LIST_THRESHOLD = 10000;
    private final boolean enabled = true;
    /**
     * Budget for estimated XML size, used in three places. estimateSize stops measuring once the
     * running total reaches it. addDocument moves the stores to builders once the total exceeds
     * it. buildListDocument only flushes builders back to memory while the total is below it.
     */
    private static final long SIZE_LIMIT = 1000000;

    /**
     * Estimated XML size of the added sequences, used to decide when to move them into an on-disk builder.
     */
    private long accumulatedSize = 0;

    /**
     * Counts only the nucleotide and protein sequences accepted by addDocument, plus two for each
     * pair from addSequencePair. Other document types and null are not counted.
     */
    private int documentCount;
    
    /**
     * Set by finalizeBuilders. While it is true, every later addDocument call copies its sequence
     * and estimateSize returns 0; clearState sets it back to false.
     */
    private boolean finalized = false;
    /**
     * Each store holds one alphabet. addDocument routes by document type, and mate pairs go only
     * to the nucleotide store.
     */
    SequenceStore.NucleotideSequenceStore nucleotideSequences = new SequenceStore.NucleotideSequenceStore();
    SequenceStore.ProteinSequenceStore proteinSequences = new SequenceStore.ProteinSequenceStore();
    /**
     * defaultAction drives the batch-level decision in buildEntries, and userAction drives the
     * first-document decision in resolveStorageChoice. Both start from the constructor argument,
     * and either may be overwritten by a resolved or prompted answer.
     */
    private CreateSequenceListAction defaultAction;
    private CreateSequenceListAction userAction;

    /**
     * Per-thread answer for AskUserOnce that starts as AskUser. It is written back only when the
     * value read was AskUser, so a concrete answer, once stored, is reused instead of asked again,
     * across importer instances on the same thread.
     */
    private static final ThreadLocal<CreateSequenceListAction> rememberedAction = new ThreadLocal<CreateSequenceListAction>() {
        protected CreateSequenceListAction initialValue() {
            return initialAction();
        }

        protected CreateSequenceListAction initialAction() {
            return CreateSequenceListAction.AskUser;
        }
    };

    /**
     * Document count recorded by setCheckpoint. Any value above 0 makes resolveStorageChoice
     * report the decision as made, so saveDocuments returns null; reset does not clear it.
     */
    private int checkpoint = 0;
    /**
     * Set when a list is chosen for the first document in resolveStorageChoice, after which
     * registerName returns false. Nothing in this class clears it.
     */
    private boolean listChosen = false;

    public SequenceListImporter(CreateSequenceListAction defaultAction) {
        userAction = defaultAction;
        this.defaultAction = defaultAction;
    }

    // When set, a single imported sequence is kept stand-alone and is not offered for grouping into a list.
    private boolean suppressGrouping = false;

    public void setSuppressGrouping(boolean suppressGrouping) {
        this.suppressGrouping = suppressGrouping;
    }

    /**
     * Moves any builder contents into the in-memory lists and replaces large sequences with fresh copies.
     * Sequences added afterwards are copied as they are added.
     */
    private void finalizeBuilders()  throws DocumentOperationException {
        // Runs once per batch. Later large sequences are copied one at a time in addDocument
        // instead of rescanning the stores.
        if(finalized) {
            return;
        }

        finalized = true;
        // Each finish moves builder contents into the in-memory list and drops the builder, so
        // later sequences go to the list. It then clones the stored sequences with an internal
        // length of 100,000 or more.
        nucleotideSequences.finish();
        proteinSequences.finish();
    }

    // Reloads the document through an XML round trip.
    static <T extends XMLSerializable> T cloneDocument(T sequenceToClone) {
        T toReturn = null;
        try {
            toReturn = XMLSerializer.clone(sequenceToClone);
        } catch (XMLSerializationException e) {
            // Wraps the checked serialization failure so that callers such as
            // SequenceStore.copyLargeDocuments need not declare it.
            throw new RuntimeException(e);
        }
        return toReturn;
    }

    /**
     * Used by buildListDocument for small batches, so that the list is built from the in-memory
     * lists.
     */
    private void flushBuilders() throws DocumentOperationException {
        nucleotideSequences.flushToList();
        proteinSequences.flushToList();
    }

    private static final int DISK_THRESHOLD = 100000;
    /**
     * True when the internal sequence length is at least DISK_THRESHOLD. For example, 99,999 gives
     * false and 100,000 gives true; SequenceStore.copyLargeDocuments uses it too.
     */
    static boolean isLarge(SequenceDocument toCheck) {
        boolean isLong = toCheck.getCharSequence().getInternalSequenceLength() >= DISK_THRESHOLD;
        return isLong;
    }

    /**
     * Returns 1000 plus the serialized XML size, so 4,500 characters gives 5,500. It returns 0
     * once the batch is finalized or the running total has reached SIZE_LIMIT, so serialization
     * cost stops after the threshold.
     */
    private long estimateSize(PluginDocument toCheck) {
        long toReturn = 0;
        if(!finalized && accumulatedSize < SIZE_LIMIT ) {
            int textLength = 1000;
            toReturn = textLength + XmlUtilities.getXmlStringSize(toCheck.toXML(), new XMLOutputter(),
                    ProgressListener.EMPTY, false);
        }
        return toReturn;
    }

    public void addSequencePair(SequenceDocument forwardDoc, SequenceDocument reverse, int noF, int noR) throws DocumentOperationException {
        long fwdSize = estimateSize(forwardDoc);
        long revSize = estimateSize(reverse);
        // Mates can only be added to a builder, so both stores switch to their on-disk builders
        // first and carry any in-memory sequences with them.
        nucleotideSequences.moveToBuilder();
        proteinSequences.moveToBuilder();
        // Pairs go to the nucleotide store only. noF and noR are passed through as the builder's
        // position and pair-count arguments.
        nucleotideSequences.addMate(forwardDoc, reverse, noF, noR);
        // Each accumulateSize call counts one document, so a pair adds two to documentCount.
        accumulateSize(fwdSize);
        accumulateSize(revSize);
        // Stays true for the life of the instance, because clearState does not reset it. It turns
        // off the copying branch in addDocument and the flush back to memory in buildListDocument.
        pairAdded = true;
    }

    private boolean pairAdded = false;
    
    public void addDocument(SequenceDocument sequenceDocument) throws DocumentOperationException {
        // Copies the sequence when the batch is already finalized, or when it has 100,000+
        // residues and arrives among the first 1000 documents. That first large sequence finalizes
        // the batch, so every later one is copied too; nothing is copied once a pair was added.
        if(!pairAdded && (finalized || (documentCount < 1000 && sequenceDocument != null && isLarge(sequenceDocument)))) {
            finalizeBuilders();
            // An immutable sequence is first turned into an editable copy, and the result is then
            // reloaded through XML before it is stored.
            if(sequenceDocument instanceof ImmutableSequence) {
                sequenceDocument = SequenceUtilities.createSequenceCopyEditable(sequenceDocument);
            }
            sequenceDocument = cloneDocument(sequenceDocument);
        }
        // A null document gets -1 but matches neither type below, so it is neither stored nor
        // counted.
        long docSize = sequenceDocument == null ? -1 : estimateSize(sequenceDocument);
        if(sequenceDocument instanceof NucleotideSequenceDocument) {
            nucleotideSequences.add2(sequenceDocument);
            accumulateSize(docSize);
        }
        else if (sequenceDocument instanceof AminoAcidSequenceDocument){
            proteinSequences.add2(sequenceDocument);
            accumulateSize(docSize);
        }
        if(documentCount >= 2) {    // move to the on-disk builders only once at least two sequences were added
            // Checked after the new sequence is counted. For example, estimates of 600,000 and
            // then 450,000 reach 1,050,000 on the second addition and move both in-memory lists
            // into builders; add2 then writes to the builders.
            if(accumulatedSize > SIZE_LIMIT && !finalized) {
                nucleotideSequences.moveToBuilder();
                proteinSequences.moveToBuilder();
            }
        }
    }
    /**
     * Every size added also counts one document. That count drives the two-sequence minimum above
     * and the single-sequence checks elsewhere.
     */
    private void accumulateSize(long docSize) {
        accumulatedSize += docSize;
        documentCount++;
    }


    /**
     * Decides list versus stand-alone for the whole batch and returns the entries to annotate: one
     * entry holding the list document, or one per sequence with its notes split out. Exactly one
     * sequence stays stand-alone unless suppressGrouping is set; with more, the default action may
     * bring up promptForStorage. The store is reset before returning.
     */
    private List<Entry> buildEntries(ProgressListener progressListener, DocumentNote documentNote, String listName, boolean listSpecified) throws DocumentOperationException {
        List<Entry> documents = new ArrayList<Entry>();
        int count = documentCount;
        if(count == 1 && !suppressGrouping) {
            // A single sequence is kept as a stand-alone document.
            for(SequenceDocument sequence : nucleotideSequences.getDocuments()) {
                // Notes must be collected before stripNoteFields clears the dotted field values
                // they are read from.
                List<DocumentNote> notes = collectNotes(sequence);
                sequence = stripNoteFields(sequence);
                documents.add(new Entry(sequence, documentNote, notes));
            }
            for(SequenceDocument sequence : proteinSequences.getDocuments()) {
                List<DocumentNote> notes = collectNotes(sequence);
                sequence = stripNoteFields(sequence);
                documents.add(new Entry(sequence, documentNote, notes));
            }
        }
        else if(count > 0) {
            CreateSequenceListAction actionToRecord;
            // Enters the choice logic in two cases: the default is stand-alone and this thread has
            // not remembered stand-alone, or, outside tests, the batch is below
            // LARGE_LIST_THRESHOLD. Otherwise the batch becomes a list.
            if ((defaultAction == CreateSequenceListAction.CreateStandAloneSequences && rememberedAction.get() != CreateSequenceListAction.CreateStandAloneSequences)  || (!TestGeneious.isRunningTest() && (documentCount < LARGE_LIST_THRESHOLD))) {
                if(defaultAction == CreateSequenceListAction.AskUser || defaultAction == CreateSequenceListAction.AskUserOnce) {
                    // listSpecified is the askUser flag passed from saveDocuments; when it is set,
                    // the first-document action is overwritten with stand-alone.
                    if (listSpecified) {
                        userAction = CreateSequenceListAction.CreateStandAloneSequences;
                    }
                    boolean doRemember = false;
                    // AskUserOnce is replaced by this thread's remembered answer. Only when that
                    // answer is still AskUser does the prompt below run and its answer get stored
                    // for later imports.
                    if(defaultAction == CreateSequenceListAction.AskUserOnce) {
                        defaultAction = rememberedAction.get();
                        doRemember = (defaultAction == CreateSequenceListAction.AskUser);

                    }
                    if(defaultAction == CreateSequenceListAction.AskUser) {
                        // The prompt wording and the remembered-preference key depend on the
                        // count. Cancelling throws DocumentOperationException.Canceled out of
                        // saveDocuments.
                        defaultAction = promptForStorage(count);
                        if(doRemember) {
                            rememberedAction.set(defaultAction);
                        }
                    }
                }

                // Any non-ask default, including a remembered answer, is used as it is. Only
                // CreateSequenceList yields a list below; any other value yields stand-alone
                // entries.
                actionToRecord = defaultAction;
            } else {
                actionToRecord = CreateSequenceListAction.CreateSequenceList;
            }
            CompositeProgressListener progress;
            if(actionToRecord == CreateSequenceListAction.CreateSequenceList) {
                // The list entry carries defaultNote(), which is null unless a subclass overrides
                // it, and no per-sequence notes.
                documents.add(new Entry(createNamedListDocument(progressListener, listName), defaultNote()));
            } else {
                // One progress subtask per counted document, spread over the nucleotide loop and
                // then the protein loop.
                progress = new CompositeProgressListener(progressListener, this.documentCount);
                for(SequenceDocument sequence : nucleotideSequences.getDocuments()) {
                    progress.beginSubtask();
                    List<DocumentNote> notes = collectNotes(sequence);
                    sequence = stripNoteFields(sequence);
                    documents.add(new Entry(sequence, documentNote, notes));
                }
                for(SequenceDocument sequence : proteinSequences.getDocuments()) {
                    progress.beginSubtask();
                    List<DocumentNote> notes = collectNotes(sequence);
                    sequence = stripNoteFields(sequence);
                    documents.add(new Entry(sequence, documentNote, notes));
                }
            }
        }
        // Clears both stores' builders and lists and the counters, so another batch can be
        // collected. pairAdded, checkpoint, listChosen and both actions are kept.
        reset();
        return documents;
    }

    /**
     * Collects all of the document notes which are needed to hold the information on the sequence.
     * @param sequence        SequenceDocument from which we will attempt to collect DocumentNotes
     * @return All document notes needed to store the information for the sequence
     */
    private List<DocumentNote> collectNotes(SequenceDocument sequence) {
        AbstractPluginDocument doc = null;
        if(sequence instanceof  AbstractPluginDocument) {
            doc = (AbstractPluginDocument)sequence;
        }
        List<DocumentNote> notes = new ArrayList<DocumentNote>();
        // A sequence that is not an AbstractPluginDocument yields an empty list.
        if(doc != null) {
            // Note fields are stored on the document as note type code, dot, field code. The set
            // keeps each distinct prefix before the first dot, so codes a.x, a.y and b.z give
            // types a and b.
            Set<String> noteTypeCodes = doc.getFieldValueCodes().stream()
                    .filter(s -> s.contains("."))
                    .map(s -> s.split("\\.")[0])
                    .collect(Collectors.toSet());
            for(String type : noteTypeCodes) {
                DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(type);
                // A prefix that is not a registered note type is skipped, and no note is produced
                // for it.
                if(noteType == null) continue;
                DocumentNote note = noteType.createDocumentNote();
                for(DocumentNoteField field : noteType.getFields()) {
                    // Every field of the note type is read from its matching dotted code, so the
                    // note is rebuilt field by field.
                    note.setFieldValue(field.getCode(), doc.getFieldValue(note.getNoteTypeCode() + "." + field.getCode()));
                }
                notes.add(note);
            }
        }

    return notes;
    }

    /**
     * Strips the document notes from the document leaving all other document information
     * @param sequence SequenceDocument which requires all notes to be stripped from it
     * @return a new document with all notes stripped from it
     */
    private SequenceDocument stripNoteFields(SequenceDocument sequence) {
        AbstractPluginDocument doc = null;
        if(sequence instanceof  AbstractPluginDocument) {
           doc = (AbstractPluginDocument)sequence;
        }
        if(doc != null) {
            // Every dotted code has its value set to null. The first entry with that code is also
            // removed from the list that getDisplayableFields returned.
            for(String code : doc.getFieldValueCodes()) {
                if(!code.contains(".")) { // not a document note field
                    continue;
                }
                doc.setFieldValue(code, null);
                List<DocumentField> fields = doc.getDisplayableFields();
                for(DocumentField field : fields) {
                    if (field.getCode().equals(code)) {
                        fields.remove(field);
                        break;
                    }
                }
            }
        }
        // Whatever the type, the result comes from SequenceUtilities.createSequenceCopy, and the
        // entries hold that returned sequence.
        return SequenceUtilities.createSequenceCopy(sequence);
    }

    /**
     * Drops both builders without flushing them, then clears the lists and counters. Anything not
     * yet turned into entries is discarded.
     */
    public void reset() {
        nucleotideSequences.clearBuilder();
        proteinSequences.clearBuilder();
        clearState();
    }

    /**
     * Note attached to the list entry. It is null here, and subclasses may override this method to
     * supply one.
     */
    protected DocumentNote defaultNote() {
        return null;
    }

    /**
     * Unlike reset, this keeps the builders. createNamedListDocument relies on that after building
     * the list, and buildEntries later calls reset to drop them.
     */
    private void clearState() {
        nucleotideSequences.clearDocuments();
        proteinSequences.clearDocuments();
        finalized = false;
        documentCount = 0;
        accumulatedSize = 0;
    }

    /**
     * Builds the list, renames it when a name is given, then clears the counters and in-memory
     * lists.
     */
    private PluginDocument createNamedListDocument(ProgressListener progressListener, String name) throws DocumentOperationException {
        PluginDocument toReturn;
        SequenceListDocument seqList = buildListDocument(progressListener);
        if(name != null) {
            ((Renamable) seqList).setName(name);
        }
        clearState();
        toReturn = (PluginDocument) seqList;
        return toReturn;
    }

    private SequenceListDocument buildListDocument(ProgressListener progressListener) throws DocumentOperationException {
        // Batches without pairs whose total stays under the limit are flushed back to the
        // in-memory lists, which leaves no builder sequences. For example, a 300,000 estimate with
        // no pair ends in the in-memory branch.
        if(!pairAdded && accumulatedSize < SIZE_LIMIT) {
            flushBuilders();
        }
        
        boolean nucleotidesExist = nucleotideSequences.hasBuilderSequences();
        boolean proteinsExist = proteinSequences.hasBuilderSequences();

        SequenceListDocument toReturn;
        if(nucleotidesExist && proteinsExist) {
            // Both alphabets are in builders, so progress is split in two: nucleotides first, then
            // proteins. The combined list is built with an empty listener.
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
            List<NucleotideSequenceDocument> nucleotides = nucleotideSequences.toDocumentList(progress);
            progress.beginNextSubtask();
            toReturn = DefaultSequenceListDocument.forBothSequenceTypes(nucleotides, proteinSequences.toDocumentList(progress), ProgressListener.EMPTY);
        } else if(nucleotidesExist) {
            toReturn = nucleotideSequences.toSequenceListDocument(progressListener);
        } else if(proteinsExist) {
            toReturn = proteinSequences.toSequenceListDocument(progressListener);
        } else {
            // All sequences are in memory. An empty side is passed as an explicit empty list, and
            // running out of memory is reported as a DocumentOperationException.
            try {
                List<NucleotideSequenceDocument> nucleotides = nucleotideSequences.getInMemory();
                List<AminoAcidSequenceDocument> protiens = proteinSequences.getInMemory();
                if (nucleotides.isEmpty()) {
                    toReturn = DefaultSequenceListDocument.forBothSequenceTypes(Collections.<NucleotideSequenceDocument>emptyList(), protiens, progressListener);
                } else if (protiens.isEmpty()) {
                        toReturn = DefaultSequenceListDocument.forBothSequenceTypes(nucleotides, Collections.<AminoAcidSequenceDocument>emptyList(), progressListener);
                } else {
                    toReturn = DefaultSequenceListDocument.forBothSequenceTypes(nucleotides, protiens, progressListener);
                }
            } catch (OutOfMemoryError e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }
        return toReturn;
    }

    /**
     * @param name A suggested name for a sequence
     * @return true if the name is included in the list
     */
    public boolean registerName(String name) throws DocumentOperationException {
        // While prompts are suppressed, every name counts as included.
        if (suppressPrompts) {
            return true;
        }
        // Once a list has been chosen for the first document, later names are not added.
        if(listChosen) {
            return false;
        }

        // Creating both builders here means later add2 calls write to the builders instead of the
        // in-memory lists.
        nucleotideSequences.ensureBuilder();
        proteinSequences.ensureBuilder();

        // Names are recorded in the nucleotide builder only, and the result comes from its
        // addNameOfSequence.
        return nucleotideSequences.addSequenceName(name);
    }

    /**
     * @param proposedListName The sequence that might be used to name the containing list.
     * @return true if a decision has been made.
     * @throws DocumentOperationException if the user cancels the task.
     */
    private boolean resolveStorageChoice(String proposedListName) throws DocumentOperationException.Canceled {
        // Acts only on the first document of an import: no checkpoint has been set, exactly one
        // sequence has been counted and grouping is not suppressed.
        if(checkpoint == 0 && documentCount == 1 && !suppressGrouping) {
            boolean doRemember = false;
            // As in buildEntries, AskUserOnce resolves to this thread's remembered answer. Only a
            // value that is still AskUser is written back after the choice.
            if (userAction == CreateSequenceListAction.AskUserOnce) {
                userAction = rememberedAction.get();
                doRemember = (userAction == CreateSequenceListAction.AskUser);
            }


            if(userAction == CreateSequenceListAction.AskUser) {
                // Tests take stand-alone without showing a dialog.
                if(TestGeneious.isRunningTest()) {
                    userAction = CreateSequenceListAction.CreateStandAloneSequences;
                } else {
                    userAction = promptForSpanning(proposedListName);
                }

                // Choosing a list here also sets defaultAction, so buildEntries later produces a
                // list without prompting again.
                if(userAction == CreateSequenceListAction.CreateSequenceList) {
                    defaultAction = CreateSequenceListAction.CreateSequenceList;
                }
            }
            if(doRemember) {
                rememberedAction.set(userAction);
            }
            if(userAction == CreateSequenceListAction.CreateSequenceList) {
                if(nucleotideSequences != null) {
                    // A null name is recorded in the nucleotide builder, when one exists, before
                    // the list decision is reported.
                    nucleotideSequences.addSequenceName(null);
                }
                listChosen = true;
                return true;
            }
        }
        // Any checkpoint above zero counts as a decision already made, so saveDocuments returns
        // null and the importer keeps collecting.
        if (checkpoint > 0) {
            return true;
        } else {
            return false;
        }
    }
    private static CreateSequenceListAction promptForSpanning(String example) throws DocumentOperationException.Canceled {
        String preferenceKey = "promptForCreatingSequenceListSpanningMultipleFiles";
        // The example text goes into the question heading together with the application name.
        String message =  String.format("<b>How do you want to store these %s in %s?</b><br><br>", example, GeneiousInfo.getAppName()) +
                "Storing the sequences in a list is recommended when there are a large number or when you plan to work with the sequences as a group. " +
                "Large numbers of separately stored sequences may cause Geneious to run slowly and use more memory." + "<br><br>" +
                "Sequences can be grouped into or extracted from lists at any time using the Sequence menu.";
        return askGroupingChoice(preferenceKey, message);
    }

    private CreateSequenceListAction promptForStorage(int sequenceCount) throws DocumentOperationException.Canceled {
        // From 500 sequences the stronger wording and the Lots key are used, so a remembered
        // answer for small batches does not apply to large ones. For example, 499 uses Few and 500
        // uses Lots.
        boolean lots = sequenceCount >= 500;
        String preferenceKey = "importSequencesAsSequenceList" + (lots ? "Lots" : "Few");
        String message =  buildPromptMessage(sequenceCount) +
                "Sequences can be grouped into or extracted from lists at any time using the Sequence menu.";
        return askGroupingChoice(preferenceKey, message);
    }

    /**
     * Protected, so subclasses can change the heading and advice. The count is formatted with
     * grouping separators, so 12345 appears as 12,345 in an English locale.
     */
    protected String buildPromptMessage(int sequenceCount) {
        boolean lots = sequenceCount >= 500;
        String toReturn = String.format("<b>How do you want to store these %,d sequences in %s?</b><br><br>", sequenceCount, GeneiousInfo.getAppName());
        if(!lots) {
            toReturn +=  "Storing the sequences in a list is recommended when there are a large number or when you plan to work with the sequences as a group." + "<br><br>";
        } else {
            toReturn += "<b>This is a large number of sequences so creating a list is highly recommended</b>." +
                " Large numbers of separately stored sequences may cause Geneious to run slowly and use more memory." + "<br><br>";
        }
        return toReturn;
    }

    private static CreateSequenceListAction askGroupingChoice(String preferenceKey, String message) throws DocumentOperationException.Canceled {
        // Restricted licenses always get a list, and no dialog is shown.
        if (LicenseChecker.isRestricted()) {
            return CreateSequenceListAction.CreateSequenceList;
        }
        String createList = "Create list";
        String separateSequences = "Keep separate";
        String[] options = {separateSequences, createList};
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Grouping Sequences");
        // Max message width differs depending on Look and Feel
        int dialogWidthIncrease = LookAndFeelUtilities.isAlternateLookAndFeel() ? 50 : 150;
        dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + dialogWidthIncrease);
        // Create list is the default button, and closing the window acts as cancel.
        dialogOptions.setDefaultButton(createList);
        dialogOptions.setCloseAction(Dialogs.CANCEL);
        Object response = Dialogs.showDialogWithRememberMyPreference(dialogOptions,message, preferenceKey, "Remember my preference");
        CreateSequenceListAction action;
        // The response is compared by reference with the two option strings. Any other response,
        // such as cancel, throws Canceled.
        if(response == createList) {
            action = CreateSequenceListAction.CreateSequenceList;
        } else if(response == separateSequences) {
            action = CreateSequenceListAction.CreateStandAloneSequences;
        } else {
            throw new DocumentOperationException.Canceled();
        }
        return action;
    }

    /**
     *
     * @param askUser            whether or not to ask the user anything
     * @param proposedListName   A name that could be used if all the sequences are added to a list.
     * @param creator            the thing that knows how to build a document given all of the sequence documents.
     * @param progressListener   a place to present progress information.
     * @param listName           If a sequence list is created, this is a suggested name for the list.
     * @return the return value from whatever 'creator' produces.
     * @throws DocumentOperationException if the user cancels or the documents cannot be built.
     */
    public List<AnnotatedPluginDocument> saveDocuments(boolean askUser, String proposedListName, Annotator creator, DocumentNote cannedNote, ProgressListener progressListener, String listName) throws DocumentOperationException {
        // When askUser is true and resolveStorageChoice reports a decision already made, nothing
        // is built and null is returned. Otherwise the batch is turned into entries and each entry
        // is annotated.
        if (!askUser || !resolveStorageChoice(proposedListName)) {
            int count = this.documentCount;
            // An empty batch returns an empty list without calling buildEntries, so no prompt is
            // shown.
            if(count == 0) {
                return Collections.emptyList();
            }
            // Two subtasks: building the entries, then annotating them.
            CompositeProgressListener publicProgressListener = new CompositeProgressListener(progressListener, 8,2);
            List<Entry> entries = buildEntries(publicProgressListener, cannedNote, listName, askUser);
            publicProgressListener.beginNextSubtask();
            publicProgressListener.setMessage(String.format("Saving document for %,d sequences", count));
            List<AnnotatedPluginDocument> returnList = new NullIgnoringList<AnnotatedPluginDocument>();
            if(!entries.isEmpty()) {
                CompositeProgressListener annotatorProgressListener = new CompositeProgressListener(publicProgressListener, entries.size());
                for (Entry entry : entries) {
                    annotatorProgressListener.beginSubtask();
                    // The creator receives the entry's document, the note shared by the batch and
                    // the notes split out of that one sequence.
                    AnnotatedPluginDocument annotatedDoc = creator.annotate(entry.document, entry.note, entry.notes, annotatorProgressListener);
                    returnList.add(annotatedDoc);
                }
            }
            return returnList;
        } else {
            return null;
        }
    }

    /**
     * Document to annotate, plus the note shared by the batch and the notes collected from that
     * one sequence. List entries use the two-argument form, which has no per-sequence notes.
     */
    public static class Entry {
        public PluginDocument document;
        public DocumentNote note;
        public List<DocumentNote> notes;

        Entry(PluginDocument document, DocumentNote documentNote, List<DocumentNote> notes) {
            this.document = document;
            this.note = documentNote;
            this.notes = notes;
        }

        Entry(PluginDocument document, DocumentNote documentNote) {
            this(document, documentNote, Collections.<DocumentNote>emptyList());
        }
    }

    /**
     * Records the current count. Once it is above zero, resolveStorageChoice treats the storage
     * choice as already made.
     */
    public void setCheckpoint() {
        checkpoint = documentCount;

    }
    protected int getCheckpoint() {
        return checkpoint;
    }

    /**
     * Turns an entry into an annotated document. defaultInstance ignores both note arguments and
     * only wraps the document.
     */
    public abstract static class Annotator {

        public abstract AnnotatedPluginDocument annotate(PluginDocument document, DocumentNote documentNote, List<DocumentNote> notes, ProgressListener progressListener);

        public static Annotator defaultInstance() {
            return new Annotator() {
                public AnnotatedPluginDocument annotate(PluginDocument document, DocumentNote documentNote, List<DocumentNote> notes, ProgressListener progressListener) {
                    return DocumentUtilities.createAnnotatedPluginDocument(document, progressListener);
                }
            };
        }
    }

    public int getDocumentCount() {
        return documentCount;
    }
}
