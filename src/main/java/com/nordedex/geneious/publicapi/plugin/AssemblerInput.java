/*
 * Presents assembly input as reads and reference sequences, taken either from annotated documents
 * loaded one at a time or from sequence documents already held in memory. The constructor used
 * fixes the mode: a non-null in-memory read list marks in-memory mode, and each accessor branches
 * on it. Reads, an inner iterator, walks the documents in order, skips positions that are
 * reference sequences, pairs mates and stops once numberOfReadSequences sequences have been
 * counted, so the constructor's count and the iterator's skipping must agree. Read carries one
 * read, a mate pair or a whole contig, and Properties holds input statistics that notify listeners
 * on each change.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * This class encapsulates the inputs into an assembly.  These can be read documents, potentially paired, or
 * contigs.  In addition reference sequences can be provided.
 */
public class AssemblerInput {
    /**
     * Set only by the in-memory constructors; a non-null inMemoryReads is what the accessors test
     * to choose in-memory mode over document mode.
     */
    private List<NucleotideSequenceDocument> inMemoryReferenceSequences;
    private List<Read> inMemoryReads;

    /**
     * Document mode only: Reads visits these in list order, and references are matched against
     * them by object identity, not equals.
     */
    private List<AnnotatedPluginDocument> annotatedPluginDocuments;
    private List<ReferenceSequence> referenceSequences;
    /**
     * Number of individual sequences to hand out as reads, with a mate pair counting as two;
     * Reads.hasNext compares its running count against this, so it must match what the iterator
     * can yield.
     */
    private long numberOfReadSequences;
    /**
     * The default of Integer.MAX_VALUE means no cap; this class only stores the value.
     */
    private int maximumNumberOfContigsToGenerate = Integer.MAX_VALUE;
    /**
     * When false, each alignment document is returned as one contig Read instead of as its member
     * sequences.
     */
    private boolean extractSequencesFromContigs = true;

    /**
     * Creates an AssemblerInput from SequenceDocuments, SequenceAlignmentDocuments and SequenceListDocuments.
     *
     * @param annotatedPluginDocuments
     *      A list of sequences, paired reads or contigs
     * @param referenceSequences
     *      The reference sequences, which are excluded from the reads
     * @param extractSequencesFromContigs
     *      whether the sequences in contigs are returned as individual reads rather than as whole contigs
     */
    public AssemblerInput(
            List<AnnotatedPluginDocument> annotatedPluginDocuments,
            List<ReferenceSequence> referenceSequences,
            boolean extractSequencesFromContigs
    ) {
        this.extractSequencesFromContigs = extractSequencesFromContigs;
        this.annotatedPluginDocuments = annotatedPluginDocuments;
        this.referenceSequences = referenceSequences;
        // The starting total counts every nucleotide sequence in every document, references
        // included; the references are subtracted next.
        long numberOfSequences = getNumberOfNucleotideSequences(annotatedPluginDocuments);
        numberOfReadSequences = numberOfSequences;
        // A single reference that is a whole list among several documents excludes the entire list from the reads
        if (annotatedPluginDocuments.size() > 1 && referenceSequences.size() == 1) {
            // Mirrors the iterator, which skips a whole list document when it holds the only
            // reference among several inputs. Example: a list of 50 plus two single sequences,
            // with one reference taken from the list, gives a total of 52 that drops by 50 to 2
            // rather than by 1 to 51. Otherwise each reference removes one sequence.
            AnnotatedPluginDocument apd = referenceSequences.get(0).getSourceAnnotatedPluginDocument();
            if (SequenceListDocument.class.isAssignableFrom(apd.getDocumentClass()))
                numberOfReadSequences -= getNumberOfNucleotideSequences(apd);
            else numberOfReadSequences -= referenceSequences.size();
        } else numberOfReadSequences -= referenceSequences.size();
    }

    /**
     * Creates an AssemblerInput from sequences held in memory.  Sequences that are also reference sequences are
     * not returned as reads.
     */
    public AssemblerInput(
            List<NucleotideSequenceDocument> referenceSequences,
            List<NucleotideSequenceDocument> sequences,
            List<SequenceAlignmentDocument.ReferencedSequence> referencedDocuments
    ) {
        inMemoryReads = new ArrayList<Read>();
        numberOfReadSequences = sequences.size();
        // When referencedDocuments is non-null it is read at the same index as sequences, so it
        // must be at least as long.
        for (int i = 0, sequencesSize = sequences.size(); i < sequencesSize; i++) {
            NucleotideSequenceDocument sequence = sequences.get(i);
            // Membership uses List.contains, so the match is by equals; each matching sequence is
            // dropped from both the reads and the count.
            if (referenceSequences.contains(sequence)) {
                numberOfReadSequences--;
                continue;
            }
            inMemoryReads.add(new Read(sequence, referencedDocuments != null ? referencedDocuments.get(i) : null));
        }
        // The reference list is copied, so later changes to the caller's list do not reach this
        // input.
        inMemoryReferenceSequences = new ArrayList<NucleotideSequenceDocument>(referenceSequences);
    }

    /**
     * Creates an AssemblerInput from a sequence list held in memory, pairing mates if the list has paired reads.
     */
    public AssemblerInput(
            List<NucleotideSequenceDocument> referenceSequences,
            SequenceListDocument sequenceListDocument
    ) {
        // The count starts at every sequence in the list, mates included, because getNextReadPair
        // adds two for each pair; the reference list given here is stored but not checked against
        // the list.
        List<NucleotideSequenceDocument> sequences = sequenceListDocument.getNucleotideSequences();
        List<Read> reads = new ArrayList<Read>();
        numberOfReadSequences = sequences.size();
        for (int i = 0; i < sequences.size(); i++) {
            int mateIndex = -1;
            int mateDistance1 = 0, mateDistance2 = 0;
            if (sequenceListDocument instanceof PairedReads) {
                PairedReads pairedReads = (PairedReads) sequenceListDocument;
                mateIndex = pairedReads.getMateIndex(i);
                // Each pair is emitted once, at the lower of its two indices. Example: if 0 and 1
                // are mates, index 0 yields a pair Read holding both and index 1 is passed over.
                if (mateIndex >= 0) {
                    if (mateIndex < i)
                        continue;
                    mateDistance1 = pairedReads.getMateExpectedDistance(i);
                    mateDistance2 = pairedReads.getMateExpectedDistance(mateIndex);
                }
            }
            // A negative mate index, or any index in a list that is not PairedReads, gives a
            // single Read with no referenced document.
            if (mateIndex >= 0)
                reads.add(new Read(sequences.get(i), sequences.get(mateIndex), mateDistance1, mateDistance2, null, 0, null, 0));
            else reads.add(new Read(sequences.get(i), null));
        }
        inMemoryReads = reads;
        inMemoryReferenceSequences = new ArrayList<NucleotideSequenceDocument>(referenceSequences);
    }

    /**
     * Points at one sequence inside an annotated document by position; for a single sequence
     * document the index is not used when loading.
     */
    public static class ReferenceSequence {
        private AnnotatedPluginDocument annotatedPluginDocument;
        private int indexOfSequenceInDocument;

        public ReferenceSequence(AnnotatedPluginDocument annotatedPluginDocument, int indexOfSequenceInDocument) {
            this.annotatedPluginDocument = annotatedPluginDocument;
            this.indexOfSequenceInDocument = indexOfSequenceInDocument;
        }

        /**
         * Loads the document, then picks the sequence by document kind: a sequence document is
         * returned as is, an alignment row is returned with its gaps removed, and anything else is
         * treated as a sequence list indexed by position. The listener must be non-null because it
         * is checked for cancellation after loading.
         */
        public NucleotideSequenceDocument getSequenceDocument(ProgressListener progressListener) throws DocumentOperationException {
            PluginDocument pluginDocument = annotatedPluginDocument.getDocumentOrThrow(true, progressListener, DocumentOperationException.class);
            if (progressListener.isCanceled())
                throw new DocumentOperationException.Canceled();
            if (DocumentType.isSequence(annotatedPluginDocument)) {
                return (NucleotideSequenceDocument) pluginDocument;
            } else if (DocumentType.isAlignment(annotatedPluginDocument)) {
                SequenceAlignmentDocument sequenceAlignmentDocument = (SequenceAlignmentDocument) pluginDocument;
                return AssemblerInput.removeGaps((NucleotideSequenceDocument) sequenceAlignmentDocument.getSequence(indexOfSequenceInDocument));
            }
            SequenceListDocument sequenceListDocument = (SequenceListDocument) pluginDocument;
            return sequenceListDocument.getNucleotideSequences().get(indexOfSequenceInDocument);
        }

        public AnnotatedPluginDocument getSourceAnnotatedPluginDocument() {
            return annotatedPluginDocument;
        }

        public int getIndexOfSequenceInDocument() {
            return indexOfSequenceInDocument;
        }
    }

    /**
     * Sums the per-document counts below, so a document of an unrecognised kind adds zero.
     */
    public static long getNumberOfNucleotideSequences(List<AnnotatedPluginDocument> documents) {
        long numberOfSequences = 0;
        for (AnnotatedPluginDocument document : documents) {
            numberOfSequences += getNumberOfNucleotideSequences(document);
        }
        return numberOfSequences;
    }

    /**
     * Counts without calling getDocument: a sequence class counts 1, otherwise the stored
     * nucleotide sequence count field is used, and a missing or non-Integer value gives 0.
     */
    public static long getNumberOfNucleotideSequences(AnnotatedPluginDocument document) {
        if (SequenceDocument.class.isAssignableFrom(document.getDocumentClass()))
            return 1;
        Object sequenceCount = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        if (sequenceCount instanceof Integer)
            return ((Integer) sequenceCount).intValue();
        return 0;
    }

    /**
     * Each call returns a new iterator that starts from the beginning; iterators share only the
     * outer input's lists and counts.
     */
    public Reads getReads() {
        return new Reads();
    }

    /**
     * Iterator over the input reads. It keeps its own cursor into the document list and into the
     * current document, plus a running count of sequences handed out that decides when iteration
     * ends; a pair or a contig advances that count by more than one.
     */
    public class Reads {
        /**
         * The starting values make the first getNextReadPair call load document 0: the index goes
         * from 0 to 1, which is not below the sequence count of 0, so the document index moves
         * from -1 to 0 and the cursor resets to 0.
         */
        private int currentAnnotatedPluginDocumentIndex = -1;
        private int indexInCurrentDocument = 0;
        /**
         * Cleared on each new document and after each skipped reference, so the next reference
         * position at or after the cursor is searched for again.
         */
        private boolean hasEvaluatedNextReferenceSequenceIndex = false;
        private int indexOfNextReferenceSequence = 0;
        private PluginDocument currentDocument = null;
        private AnnotatedPluginDocument currentAnnotatedDocument = null;
        private List<? extends SequenceDocument> currentSequencesList = null;
        private long numberOfSequencesInCurrentDocument = 0;
        private long numberOfSequencesReturnedSoFar = 0;

        private Reads() {
        }

        /**
         * Ends on the count, not on the documents, so numberOfReadSequences must equal what
         * getNextReadPair can yield; if the documents run out first, getNextReadPair throws
         * IllegalStateException.
         */
        public boolean hasNext() {
            return numberOfSequencesReturnedSoFar < numberOfReadSequences;
        }


        /**
         * Returns the next read, mate pair or contig. Callers should check hasNext first, since
         * calling past the end throws IllegalStateException.
         */
        public Read getNextReadPair() throws DocumentOperationException {
            if(!hasNext()) {
                throw new IllegalStateException("There is no next read");
            }
            // Counts the sequence returned by this call; branches below add one more for a mate,
            // or the rest of a contig's rows.
            numberOfSequencesReturnedSoFar++;
            // In-memory mode reuses indexInCurrentDocument as a plain index into the prepared read
            // list, and a pair counts as two sequences.
            if(inMemoryReads != null) {
                if(indexInCurrentDocument < inMemoryReads.size()) {
                    Read read = inMemoryReads.get(indexInCurrentDocument++);
                    if(read.getMate() != null) {
                        numberOfSequencesReturnedSoFar++;
                    }
                    return read;
                } else {
                    throw new IllegalStateException("There is no next read");
                }
            }
            // Document mode: each pass advances one position, loading the next document when the
            // current one is used up, and either returns a read or continues past a reference or
            // an already returned mate.
            while (true) {
                indexInCurrentDocument++;
                // Moving to the next document resets the cursor and sets how many positions it
                // has: one for a single sequence or an unexpanded contig, otherwise the size of
                // its sequence list.
                if (indexInCurrentDocument >= numberOfSequencesInCurrentDocument) {
                    currentAnnotatedPluginDocumentIndex++;
                    if (currentAnnotatedPluginDocumentIndex >= annotatedPluginDocuments.size()) {
                        throw new IllegalStateException("There is no next read " + numberOfSequencesReturnedSoFar + "/" + numberOfReadSequences);
                    }
                    indexInCurrentDocument = 0;
                    currentAnnotatedDocument = annotatedPluginDocuments.get(currentAnnotatedPluginDocumentIndex);
                    // Only the current document is held; getDocument is called as each document is
                    // reached.
                    currentDocument = currentAnnotatedDocument.getDocument();
                    currentSequencesList = null;
                    if (currentDocument instanceof SequenceDocument) {
                        numberOfSequencesInCurrentDocument = 1;
                    } else if (currentDocument instanceof SequenceListDocument) {
                        currentSequencesList = ((SequenceListDocument) currentDocument).getNucleotideSequences();
                        numberOfSequencesInCurrentDocument = currentSequencesList.size();
                    } else {
                        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) currentDocument;
                        // Contig members are listed only when they are to be returned one by one.
                        if (extractSequencesFromContigs) {
                            currentSequencesList = alignment.getSequencesInImmutableList();
                            numberOfSequencesInCurrentDocument = currentSequencesList.size();
                        } else
                            numberOfSequencesInCurrentDocument = 1;
                    }
                    hasEvaluatedNextReferenceSequenceIndex = false;
                }
                // Find the next reference sequence in the current document so it can be skipped
                if (!hasEvaluatedNextReferenceSequenceIndex) {
                    hasEvaluatedNextReferenceSequenceIndex = true;
                    indexOfNextReferenceSequence = Integer.MAX_VALUE;
                    // Picks the smallest reference index in this document at or after the cursor,
                    // or Integer.MAX_VALUE if there is none. References are matched by object
                    // identity with the current annotated document.
                    for (ReferenceSequence referenceSequence : referenceSequences) {
                        if (referenceSequence.annotatedPluginDocument == currentAnnotatedDocument) {
                            // With several input documents, a reference inside a list marks the
                            // whole list: the cursor jumps to the list's end, which also becomes
                            // the next reference index, so the check below skips and the next pass
                            // loads the next document. This matches the constructor's count.
                            if (annotatedPluginDocuments.size() > 1 && currentDocument instanceof SequenceListDocument) {
                                indexInCurrentDocument = (int) numberOfSequencesInCurrentDocument;
                                indexOfNextReferenceSequence = indexInCurrentDocument;
                                break;
                            }
                            // An index of -1 stands for the whole document and is treated as
                            // position 0, the only position of a single sequence document.
                            int refIndex = referenceSequence.indexOfSequenceInDocument;
                            if (refIndex == -1)
                                refIndex = 0;
                            // An unexpanded contig is never skipped; its reference is instead
                            // reported on the contig Read. Since the cursor is never negative, -1
                            // fails the test below.
                            if (!extractSequencesFromContigs && DocumentType.isAlignmentAndNotSequence(currentDocument))
                                refIndex = -1;
                            // Example: references at 2 and 5 with the cursor at 3 give 5; index 2
                            // lies behind the cursor and is ignored.
                            if (refIndex < indexOfNextReferenceSequence && refIndex >= indexInCurrentDocument)
                                indexOfNextReferenceSequence = refIndex;
                        }
                    }
                }
                // Passes this position and searches again for the next reference after it.
                if (indexInCurrentDocument == indexOfNextReferenceSequence) {
                    hasEvaluatedNextReferenceSequenceIndex = false;
                    continue;
                }
                // Whole contig mode: the call already counted one sequence, so the other rows are
                // added here, and one is taken back if a row is an input reference because the
                // constructor already removed it. Example: a contig of 5 rows whose reference is
                // listed counts 1 + 4 - 1 = 4.
                if (DocumentType.isAlignmentAndNotSequence(currentDocument) && !extractSequencesFromContigs) {
                    SequenceAlignmentDocument contig = (SequenceAlignmentDocument) currentDocument;
                    numberOfSequencesReturnedSoFar += contig.getNumberOfSequences() - 1;
                    // Index into referenceSequences, or -1 if the contig has no reference row or
                    // that row is not among the input references.
                    int indexOfReferenceSequence = getIndexOfReferenceSequenceForAssembly(currentAnnotatedDocument, contig);
                    if (indexOfReferenceSequence >= 0)
                        numberOfSequencesReturnedSoFar--;
                    return new Read(contig, indexOfReferenceSequence);
                }
                // A single sequence document refers to itself, with index -1 for the whole
                // document.
                if (currentDocument instanceof SequenceDocument) {
                    SequenceDocument sequenceDocument = (SequenceDocument) currentDocument;
                    return new Read((NucleotideSequenceDocument) sequenceDocument, currentAnnotatedDocument, -1);
                }
                // Contig rows have their gaps removed so they are returned as plain sequences, and
                // their mates below get the same treatment.
                NucleotideSequenceDocument sequenceDocument = (NucleotideSequenceDocument) currentSequencesList.get(indexInCurrentDocument);
                if (DocumentType.isAlignmentAndNotSequence(currentDocument))
                    sequenceDocument = removeGaps(sequenceDocument);
                // By default a read refers to its own position in the current document and has no
                // mate.
                int mateIndex = -1;
                int mateDistance1 = 0, mateDistance2 = 0;
                {
                    AnnotatedPluginDocument referencedAnnotatedPluginDocument = currentAnnotatedDocument;
                    int indexInReferencedDocument = indexInCurrentDocument;
                    AnnotatedPluginDocument mateReferencedAnnotatedPluginDocument = null;
                    int mateIndexInReferencedDocument = -1;
                    // Paired lists give the mate index and distances directly, and the mate refers
                    // to the same document.
                    if (currentDocument instanceof SequenceListDocument && currentDocument instanceof PairedReads) {
                        PairedReads pairedReadsList = (PairedReads) currentDocument;
                        mateIndex = pairedReadsList.getMateIndex(indexInCurrentDocument);
                        mateDistance1 = pairedReadsList.getMateExpectedDistance(indexInCurrentDocument);
                        mateDistance2 = mateIndex >= 0 ? pairedReadsList.getMateExpectedDistance(mateIndex) : 0;
                        mateReferencedAnnotatedPluginDocument = currentAnnotatedDocument;
                        mateIndexInReferencedDocument = mateIndex;
                    } else if (DocumentType.isAlignmentAndNotSequence(currentDocument)) {
                        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) currentDocument;
                        mateIndex = alignment.getMateIndex(indexInCurrentDocument);
                        mateDistance1 = alignment.getMateExpectedDistance(indexInCurrentDocument);
                        mateDistance2 = mateIndex >= 0 ? alignment.getMateExpectedDistance(mateIndex) : 0;
                        SequenceAlignmentDocument.ReferencedSequence ref = alignment.getReferencedSequence(indexInCurrentDocument);
                        if (ref != null) {
                            referencedAnnotatedPluginDocument = ref.getReferencedDocument();
                            indexInReferencedDocument = ref.getIndexInSequenceListDocument();
                        } else {
                            referencedAnnotatedPluginDocument = null;
                            indexInReferencedDocument = -1;
                        }
                        ref = mateIndex >= 0 ? alignment.getReferencedSequence(mateIndex) : null;
                        if (ref != null) {
                            mateReferencedAnnotatedPluginDocument = ref.getReferencedDocument();
                            mateIndexInReferencedDocument = ref.getIndexInSequenceListDocument();
                        } else {
                            mateReferencedAnnotatedPluginDocument = null;
                            mateIndexInReferencedDocument = -1;
                        }
                    }
                    // Without a mate the read is returned alone. Otherwise a mate at a lower index
                    // means the pair was returned earlier, so this position is passed over.
                    if (mateIndex < 0)
                        return new Read(sequenceDocument, referencedAnnotatedPluginDocument, indexInReferencedDocument);
                    // The pair was already returned together with its earlier mate
                    if (mateIndex < indexInCurrentDocument)
                        continue;
                    // The mate is a second sequence counted against numberOfReadSequences.
                    numberOfSequencesReturnedSoFar++;
                    NucleotideSequenceDocument mateSequence = (NucleotideSequenceDocument) currentSequencesList.get(mateIndex);
                    if (DocumentType.isAlignmentAndNotSequence(currentDocument))
                        mateSequence = removeGaps(mateSequence);
                    return new Read(sequenceDocument, mateSequence, mateDistance1, mateDistance2, referencedAnnotatedPluginDocument, indexInReferencedDocument, mateReferencedAnnotatedPluginDocument, mateIndexInReferencedDocument);
                }
            }
        }

    }

    /**
     * Maps a contig's own reference row to a position in referenceSequences by matching the same
     * annotated document, by identity, and the same row index; returns -1 when the contig has no
     * reference row or that row is not listed.
     */
    private int getIndexOfReferenceSequenceForAssembly(AnnotatedPluginDocument annotatedPluginDocument, SequenceAlignmentDocument alignment) {
        int refIndex = alignment.getContigReferenceSequenceIndex();
        if (refIndex < 0)
            return -1;
        for (int i = 0, referenceSequencesSize = referenceSequences.size(); i < referenceSequencesSize; i++) {
            ReferenceSequence referenceSequence = referenceSequences.get(i);
            if (referenceSequence.annotatedPluginDocument == annotatedPluginDocument && referenceSequence.indexOfSequenceInDocument == refIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shared by ReferenceSequence and Reads to turn an alignment row into a sequence document
     * without gaps.
     */
    private static NucleotideSequenceDocument removeGaps(NucleotideSequenceDocument sequenceDocument) {
        return (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps(sequenceDocument, false);
    }

    public long getNumberOfReadSequences() {
        return numberOfReadSequences;
    }

    /**
     * In-memory mode reports the copied reference list; document mode reports the
     * ReferenceSequence list.
     */
    public int getNumberOfReferenceSequences() {
        if(inMemoryReads != null) {
            return inMemoryReferenceSequences != null ? inMemoryReferenceSequences.size() : 0;
        }
        return referenceSequences.size();
    }

    /**
     * The index runs from 0 to getNumberOfReferenceSequences minus one. In document mode this
     * loads the source document and throws if loading fails or is cancelled.
     */
    public NucleotideSequenceDocument getReferenceSequence(int referenceSequenceIndex, ProgressListener progressListener) throws DocumentOperationException {
        if(inMemoryReads != null) {
            if(inMemoryReferenceSequences != null) {
                return inMemoryReferenceSequences.get(referenceSequenceIndex);
            } else {
                throw new IllegalArgumentException("There are 0 reference sequences");
            }
        }
        return referenceSequences.get(referenceSequenceIndex).getSequenceDocument(progressListener);
    }

    /**
     * Tells where a reference comes from: null in in-memory mode; for a reference inside an
     * alignment, the alignment's own record of where that row came from; otherwise the reference
     * document and index themselves.
     */
    public SequenceAlignmentDocument.ReferencedSequence getReferenceSequenceReference(int referenceSequenceIndex) throws DocumentOperationException {
        if(inMemoryReads != null) {
            return null;
        }
        ReferenceSequence referencedDocument = referenceSequences.get(referenceSequenceIndex);
        if (DocumentType.isAlignmentAndNotSequence(referencedDocument.annotatedPluginDocument)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) referencedDocument.annotatedPluginDocument.getDocument();
            return alignment.getReferencedSequence(referencedDocument.indexOfSequenceInDocument);
        }
        return new SequenceAlignmentDocument.ReferencedSequence(referencedDocument.annotatedPluginDocument, referencedDocument.indexOfSequenceInDocument);
    }

    /**
     * Compares the read count with a user preference that defaults to 10000. Example: 12000 reads
     * with the default give false, and 10000 give true.
     */
    public boolean isSetReferencedDocumentsOnContig() {
        int maxSequencesInContigForSettingReferenceSequences =
                UserEditablePreferences.getIntSettingIfNotPresent(
                        "Assembly.maxSequencesInContigForSettingReferenceSequences", 10000);
        return getNumberOfReadSequences() <= maxSequencesInContigForSettingReferenceSequences;
    }

    /**
     * One unit of assembly input: either a whole contig with the index of its assembly reference,
     * or a read with an optional mate. The two mate distances have equal magnitude and their signs
     * give the pair orientation, which the normalized getters use to present each pair in a common
     * orientation.
     */
    public static class Read {
        private SequenceAlignmentDocument contig;
        private int indexOfAssemblyReferenceSequenceForContig;
        private NucleotideSequenceDocument read;
        private NucleotideSequenceDocument mate;
        private int expectedMateDistance1;
        private int expectedMateDistance2;

        private AnnotatedPluginDocument referencedAnnotatedDocument;
        private AnnotatedPluginDocument mateReferencedAnnotatedDocument;
        private int indexOfReadInReferencedAnnotatedDocument;
        private int indexOfMateInReferencedAnnotatedDocument;

        /**
         * Contig form; read and mate stay null, so the read getters return null for it.
         */
        public Read(SequenceAlignmentDocument contig, int indexOfAssemblyReferenceSequenceForContig) {
            if (contig == null) throw new NullPointerException("Contig cannot be null");
            this.contig = contig;
            this.indexOfAssemblyReferenceSequenceForContig = indexOfAssemblyReferenceSequenceForContig;
        }

        /**
         * A null reference gives no referenced document and index 0.
         */
        public Read(NucleotideSequenceDocument read, SequenceAlignmentDocument.ReferencedSequence referencedDocument) {
            this(read, referencedDocument != null ? referencedDocument.getReferencedDocument() : null, referencedDocument != null ? referencedDocument.getIndexInSequenceListDocument() : 0);
        }

        public Read(NucleotideSequenceDocument read, AnnotatedPluginDocument referencedAnnotatedDocument, int indexInReferencedDocument) {
            if (read == null) throw new NullPointerException("Read cannot be null");
            this.read = read;
            this.referencedAnnotatedDocument = referencedAnnotatedDocument;
            this.indexOfReadInReferencedAnnotatedDocument = indexInReferencedDocument;
        }

        /**
         * Unpacks the two references, using null and 0 when either is missing.
         */
        public Read(NucleotideSequenceDocument read, NucleotideSequenceDocument mate, int expectedMateDistanceForRead, int expectedMateDistanceForMate, SequenceAlignmentDocument.ReferencedSequence referencedSequence, SequenceAlignmentDocument.ReferencedSequence mateReferencedSequence) {
            this(read, mate, expectedMateDistanceForRead, expectedMateDistanceForMate, referencedSequence != null ? referencedSequence.getReferencedDocument() : null, referencedSequence != null ? referencedSequence.getIndexInSequenceListDocument() : 0, mateReferencedSequence != null ? mateReferencedSequence.getReferencedDocument() : null, mateReferencedSequence != null ? mateReferencedSequence.getIndexInSequenceListDocument() : 0);
        }

        public Read(NucleotideSequenceDocument read, NucleotideSequenceDocument mate, int expectedMateDistanceForRead, int expectedMateDistanceForMate, AnnotatedPluginDocument referencedAnnotatedDocument, int indexOfReadInReferencedAnnotatedDocument, AnnotatedPluginDocument mateReferencedAnnotatedDocument, int indexOfMateInReferencedAnnotatedDocument) {
            if (read == null) throw new NullPointerException("Read cannot be null");
            this.read = read;
            this.mate = mate;
            this.expectedMateDistance1 = expectedMateDistanceForRead;
            this.expectedMateDistance2 = expectedMateDistanceForMate;
            // Both distances must have the same magnitude; only their signs may differ. Example:
            // 300 and -300 are accepted, while 300 and 250 throw.
            if (Math.abs(expectedMateDistanceForRead) != Math.abs(expectedMateDistanceForMate)) {
                throw new IllegalArgumentException("expectedMateDistance1=" + expectedMateDistanceForRead + " expectedMateDistance2=" + expectedMateDistanceForMate);
            }

            this.referencedAnnotatedDocument = referencedAnnotatedDocument;
            this.indexOfReadInReferencedAnnotatedDocument = indexOfReadInReferencedAnnotatedDocument;
            this.mateReferencedAnnotatedDocument = mateReferencedAnnotatedDocument;
            this.indexOfMateInReferencedAnnotatedDocument = indexOfMateInReferencedAnnotatedDocument;
        }

        public SequenceAlignmentDocument getContig() {
            return contig;
        }

        /**
         * Valid only on the contig form; -1 means the contig's reference row is not one of the
         * input references.
         */
        public int getIndexOfAssemblyReferenceSequenceForContig() {
            if (contig == null)
                throw new IllegalStateException("This read is not a contig");
            return indexOfAssemblyReferenceSequenceForContig;
        }

        public NucleotideSequenceDocument getRead() {
            return read;
        }

        public NucleotideSequenceDocument getMate() {
            return mate;
        }

        /**
         * Builds a new reference on each call, or returns null when no document was recorded.
         */
        public SequenceAlignmentDocument.ReferencedSequence getReadReferencedDocument() {
            return referencedAnnotatedDocument != null ? new SequenceAlignmentDocument.ReferencedSequence(referencedAnnotatedDocument, indexOfReadInReferencedAnnotatedDocument) : null;
        }

        public SequenceAlignmentDocument.ReferencedSequence getMateReferencedDocument() {
            return mateReferencedAnnotatedDocument != null ? new SequenceAlignmentDocument.ReferencedSequence(mateReferencedAnnotatedDocument, indexOfMateInReferencedAnnotatedDocument) : null;
        }

        /**
         * When the pair is stored reverse-reverse, read and mate swap roles, so their references
         * swap too.
         */
        public SequenceAlignmentDocument.ReferencedSequence getReadReferencedDocumentNormalized() {
            if (swapReadAndMate())
                return getMateReferencedDocument();
            return getReadReferencedDocument();
        }

        public SequenceAlignmentDocument.ReferencedSequence getMateReferencedDocumentNormalized() {
            if (mate == null)
                return null;
            if (swapReadAndMate())
                return getReadReferencedDocument();
            return getMateReferencedDocument();
        }

        public int getExpectedMateDistanceForRead() {
            return expectedMateDistance1;
        }

        public int getExpectedMateDistanceForMate() {
            return expectedMateDistance2;
        }

        /**
         * The magnitude is the same for both reads, so the read's distance is enough.
         */
        public int getExpectedMateDistanceNormalized() {
            return Math.abs(expectedMateDistance1);
        }

        /**
         * Orientation follows the signs of the read and mate distances: both positive leaves the
         * read as is, both negative reverse complements it, and negative then positive returns the
         * mate in its place. Example: distances -300 and 300 return the mate unchanged. Any other
         * mix, zero included, returns the read unchanged.
         */
        public NucleotideSequenceDocument getReadNormalized() {
            if (mate == null)
                return read;
            if (swapReadAndMate())
                return mate;
            if (isReverseForward())
                return reverseComplement(read);
            return read;
        }

        /**
         * Counterpart of getReadNormalized: both positive reverse complements the mate, negative
         * then positive returns the read, and any other mix returns the mate unchanged.
         */
        public NucleotideSequenceDocument getMateNormalized() {
            if (mate == null)
                return null;
            if (swapReadAndMate())
                return read;
            if (isForwardReverse())
                return reverseComplement(mate);
            return mate;
        }

        /**
         * Returns the opposite strand from getMateNormalized in each case. Example: distances 300
         * and 300 give the mate as stored, where getMateNormalized would reverse complement it.
         */
        public NucleotideSequenceDocument getMateNormalizedReversed() {
            if (mate == null)
                return null;
            if (swapReadAndMate())
                return reverseComplement(read);
            if (isForwardReverse())
                return mate;
            return reverseComplement(mate);
        }

        /**
         * Only pairs are swapped; a single read has no mate and its distances stay 0.
         */
        private boolean swapReadAndMate() {
            return mate != null && isReverseReverse();
        }

        private boolean isForwardReverse() {
            return expectedMateDistance1 > 0 && expectedMateDistance2 > 0;
        }

        private boolean isReverseForward() {
            return expectedMateDistance1 < 0 && expectedMateDistance2 < 0;
        }

        private boolean isReverseReverse() {
            return expectedMateDistance1 < 0 && expectedMateDistance2 > 0;
        }

        /**
         * Immutable sequences use their own reverse complement; others go through the shared
         * utility.
         */
        private static NucleotideSequenceDocument reverseComplement(NucleotideSequenceDocument sequence) {
            if (sequence instanceof ImmutableSequence) {
                return (NucleotideSequenceDocument) ((ImmutableSequence) sequence).reverseComplement();
            }
            return SequenceExtractionUtilities.reverseComplement(sequence, true, false);
        }
    }

    /**
     * The value is stored as given, with no check or clamping.
     */
    public void setMaximumNumberOfContigsToGenerate(int maximumContigs) {
        this.maximumNumberOfContigsToGenerate = maximumContigs;
    }

    public int getMaximumNumberOfContigsToGenerate() {
        return maximumNumberOfContigsToGenerate;
    }

    /**
     * Represents stats about the input.  Change listeners are notified whenever a stat is set.
     */
    public static final class Properties {

        private long numberOfSequences;
        private long numberOfNucleotidesInAllSequences;
        private long minimumSequenceLength;
        private long maximumSequenceLength;
        private long numberOfReferenceSequences;
        private long lengthOfReferenceSequences;

        /**
         * Listeners fire once per setter call, so setting several stats one by one notifies them
         * several times.
         */
        private SimpleListenerManager changeListeners = new SimpleListenerManager();
        private long numberOfPairedSequences;
        private long numberOfSequencesWithQuality;

        /**
         * @param numberOfSequences
         * The total number of sequences
         */
        public Properties(long numberOfSequences) {
            // The other stats start at 0, and no listener is notified here.
            this.numberOfSequences = numberOfSequences;
        }

        public long getNumberOfSequences() {
            return numberOfSequences;
        }

        public void setNumberOfSequences(long numberOfSequences) {
            this.numberOfSequences = numberOfSequences;
            fireChangeListeners();
        }

        public long getNumberOfNucleotidesInAllSequences() {
            return numberOfNucleotidesInAllSequences;
        }

        public void setNumberOfNucleotidesInAllSequences(long numberOfNucleotidesInAllSequences) {
            this.numberOfNucleotidesInAllSequences = numberOfNucleotidesInAllSequences;
            fireChangeListeners();
        }

        public long getMinimumSequenceLength() {
            return minimumSequenceLength;
        }

        public void setMinimumSequenceLength(long minimumSequenceLength) {
            this.minimumSequenceLength = minimumSequenceLength;
            fireChangeListeners();
        }

        public long getMaximumSequenceLength() {
            return maximumSequenceLength;
        }

        public void setMaximumSequenceLength(long maximumSequenceLength) {
            this.maximumSequenceLength = maximumSequenceLength;
            fireChangeListeners();
        }

        /**
         * @return the number of paired sequences
         */
        public long getNumberOfPairedSequences() {
            return numberOfPairedSequences;
        }

        public void setNumberOfPairedSequences(long numberOfPairedSequences) {
            this.numberOfPairedSequences = numberOfPairedSequences;
            fireChangeListeners();
        }

        public long getNumberOfSequencesWithQuality() {
            return numberOfSequencesWithQuality;
        }

        public void setNumberOfSequencesWithQuality(long numberOfSequencesWithQuality) {
            this.numberOfSequencesWithQuality = numberOfSequencesWithQuality;
            fireChangeListeners();
        }

        public long getNumberOfReferenceSequences() {
            return numberOfReferenceSequences;
        }

        public void setNumberOfReferenceSequences(long numberOfReferenceSequences) {
            this.numberOfReferenceSequences = numberOfReferenceSequences;
            fireChangeListeners();
        }

        public long getReferenceSequencesLength() {
            return lengthOfReferenceSequences;
        }

        public void setLengthOfReferenceSequences(long lengthOfReferenceSequences) {
            this.lengthOfReferenceSequences = lengthOfReferenceSequences;
            fireChangeListeners();
        }

        /**
         * Listeners are kept for the life of this object; fire passes no event, so a listener must
         * read the getters to see the new values.
         */
        public void addChangeListener(SimpleListener listener) {
            changeListeners.add(listener);
        }

        private void fireChangeListeners() {
            changeListeners.fire();
        }

        /**
         * Copies all eight stats directly and notifies listeners once, rather than once per field
         * as the setters would.
         */
        public void setProperties(Properties propertiesToCopy) {
            this.numberOfPairedSequences = propertiesToCopy.numberOfPairedSequences;
            this.numberOfSequences = propertiesToCopy.numberOfSequences;
            this.lengthOfReferenceSequences = propertiesToCopy.lengthOfReferenceSequences;
            this.maximumSequenceLength = propertiesToCopy.maximumSequenceLength;
            this.minimumSequenceLength = propertiesToCopy.minimumSequenceLength;
            this.numberOfNucleotidesInAllSequences = propertiesToCopy.numberOfNucleotidesInAllSequences;
            this.numberOfReferenceSequences = propertiesToCopy.numberOfReferenceSequences;
            this.numberOfSequencesWithQuality = propertiesToCopy.numberOfSequencesWithQuality;
            fireChangeListeners();
        }


        /**
         * Lists all eight stats in name=value form.
         */
        @Override
        public String toString() {
            return "Properties{" +
                    "numberOfSequences=" + numberOfSequences +
                    ", numberOfNucleotidesInAllSequences=" + numberOfNucleotidesInAllSequences +
                    ", minimumSequenceLength=" + minimumSequenceLength +
                    ", maximumSequenceLength=" + maximumSequenceLength +
                    ", numberOfReferenceSequences=" + numberOfReferenceSequences +
                    ", lengthOfReferenceSequences=" + lengthOfReferenceSequences +
                    ", numberOfPairedSequences=" + numberOfPairedSequences +
                    ", numberOfSequencesWithQuality=" + numberOfSequencesWithQuality +
                    '}';
        }
    }

}
