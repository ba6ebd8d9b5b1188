package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A document holding aligned sequences, all of the same length once gaps are included. Each row may
 * reference the document it was aligned from.
 */
public abstract class SequenceAlignmentDocument implements PluginDocument {

    /**
     * @return the number of rows of this alignment
     */
    public abstract int getNumberOfSequences();

    /**
     * @param index the index of a row
     * @return the aligned (gapped) sequence of that row
     */
    public abstract SequenceDocument getSequence(int index);

    /**
     * @return the aligned sequences of all rows, in order
     */
    public List<SequenceDocument> getSequences() {
        int count = getNumberOfSequences();
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>(count);
        for(int i = 0; i < count; i++) {
            sequences.add(getSequence(i));
        }
        return sequences;
    }

    /**
     * @return the aligned sequences of all rows, in a list that can't be modified
     */
    public List<SequenceDocument> getSequencesInImmutableList() {
        return Collections.unmodifiableList(getSequences());
    }

    /**
     * @param sequenceIndexInAlignment the index of a row
     * @return the document the row was aligned from, or null if it doesn't reference one
     */
    public AnnotatedPluginDocument getReferencedDocument(int sequenceIndexInAlignment) {
        return null;
    }

    /**
     * @param sequenceIndexInAlignment the index of a row
     * @return the sequence the row was aligned from, or null if it doesn't reference one
     */
    public ReferencedSequence getReferencedSequence(int sequenceIndexInAlignment) {
        AnnotatedPluginDocument document = getReferencedDocument(sequenceIndexInAlignment);
        return document != null ? new ReferencedSequence(document) : null;
    }

    /**
     * @return for each row, the sequence it was aligned from or null
     */
    public List<ReferencedSequence> getReferencedSequences() {
        int count = getNumberOfSequences();
        List<ReferencedSequence> referencedSequences = new ArrayList<ReferencedSequence>(count);
        for(int i = 0; i < count; i++) {
            referencedSequences.add(getReferencedSequence(i));
        }
        return referencedSequences;
    }

    /**
     * @return true if this alignment is an assembly of reads (a contig)
     */
    public boolean isContig() {
        return false;
    }

    /**
     * @return the index of the row the reads of a contig were mapped to, or -1 if there is none
     */
    public int getContigReferenceSequenceIndex() {
        return -1;
    }

    /**
     * @return true if gaps at the ends of the rows were not penalised when aligning
     */
    public boolean isFreeEndGapAlignment() {
        return false;
    }

    /**
     * @return true if every row was aligned to the first row (the query) only
     */
    public boolean isQueryCentricAlignment() {
        return false;
    }

    /**
     * @return true if the rows of this alignment can be changed
     */
    public boolean isEditable() {
        return false;
    }

    /**
     * @return null: an alignment has no HTML view of its own and is shown by the alignment viewer
     */
    public String toHTML() {
        return null;
    }

    /**
     * @return annotations placed on the consensus of this alignment rather than on a row
     */
    public List<SequenceAnnotation> getAnnotationsOnConsensus() {
        return Collections.emptyList();
    }

    /**
     * @return true if {@link #setAnnotationsOnConsensus} can be called
     */
    public boolean canSetAnnotationsOnConsensus() {
        return false;
    }

    /**
     * @param annotations the new annotations on the consensus of this alignment
     * @throws UnsupportedOperationException if {@link #canSetAnnotationsOnConsensus()} is false
     */
    public void setAnnotationsOnConsensus(List<SequenceAnnotation> annotations) {
        throw new UnsupportedOperationException(getClass().getName() + " can't hold annotations on its consensus");
    }

    /**
     * @return true if {@link #setAnnotations} can be called
     */
    public boolean canSetAnnotations() {
        return false;
    }

    /**
     * Replaces the annotations of a row.
     *
     * @param sequenceIndex the index of the row
     * @param annotations the new annotations, in the gapped coordinates of the row
     * @param isUserEdit true if the user made the change, so it may also be applied to the document the row
     * was aligned from
     * @throws UnsupportedOperationException if {@link #canSetAnnotations()} is false
     */
    public void setAnnotations(int sequenceIndex, List<SequenceAnnotation> annotations, boolean isUserEdit) {
        throw new UnsupportedOperationException(getClass().getName() + " can't change the annotations of its rows");
    }

    /**
     * Replaces the residues, annotations and graph of a row.
     *
     * @throws UnsupportedOperationException if {@link #isEditable()} is false
     */
    public void updateSequence(int index, CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean allowModifyingOriginals) {
        throw new UnsupportedOperationException(getClass().getName() + " can't change its rows");
    }

    /**
     * Removes a row.
     *
     * @throws UnsupportedOperationException if {@link #isEditable()} is false
     */
    public void removeSequence(int index) {
        throw new UnsupportedOperationException(getClass().getName() + " can't remove its rows");
    }

    /**
     * @param sequenceIndex the index of a row
     * @return the index of the row holding the mate of this paired read, or -1 if it has none
     */
    public int getMateIndex(int sequenceIndex) {
        return -1;
    }

    /**
     * @param sequenceIndex the index of a row
     * @return the expected distance between this paired read and its mate, or 0 if it has none
     */
    public int getMateExpectedDistance(int sequenceIndex) {
        return 0;
    }

    /**
     * @return the name for an alignment made by aligning the alignment named name again.
     */
    public static String getRealignedName(String name) {
        return name + " realigned";
    }

    /**
     * @return the name for an alignment made by refining the alignment named name.
     */
    public static String getRefinedName(String name) {
        return name + " refined";
    }

    /**
     * The document, and for a sequence list the index of the sequence in it, that an alignment row was
     * aligned from.
     */
    public static class ReferencedSequence {
        private final AnnotatedPluginDocument referencedDocument;
        private final int indexInSequenceListDocument;

        /**
         * References a document holding a single sequence.
         */
        public ReferencedSequence(AnnotatedPluginDocument referencedDocument) {
            this(referencedDocument, -1);
        }

        /**
         * @param referencedDocument the referenced document
         * @param indexInSequenceListDocument the index of the sequence in the document if it is a sequence
         * list, otherwise -1
         */
        public ReferencedSequence(AnnotatedPluginDocument referencedDocument, int indexInSequenceListDocument) {
            this.referencedDocument = referencedDocument;
            this.indexInSequenceListDocument = indexInSequenceListDocument;
        }

        /**
         * @param documents the referenced documents, each holding a single sequence
         * @return one ReferencedSequence per document, in the same order
         */
        /**
         * @param referencedSequence the reference of an alignment row, or null
         * @param alphabet the alphabet of the row, which picks the nucleotide or protein sequences of a
         * referenced sequence list
         * @return the referenced sequence, or null if there is no reference or it no longer holds a
         * sequence of that alphabet
         * @throws DocumentOperationException if the referenced document can't be loaded
         */
        public static SequenceDocument getSequenceDocument(ReferencedSequence referencedSequence, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
            if(referencedSequence == null) {
                return null;
            }
            PluginDocument document = referencedSequence.getReferencedDocument().getDocument();
            if(document instanceof SequenceListDocument) {
                SequenceListDocument list = (SequenceListDocument) document;
                List<? extends SequenceDocument> sequences = alphabet == SequenceDocument.Alphabet.PROTEIN ? list.getAminoAcidSequences() : list.getNucleotideSequences();
                int index = referencedSequence.getIndexInSequenceListDocument();
                return index >= 0 && index < sequences.size() ? sequences.get(index) : null;
            }
            if(document instanceof SequenceDocument && (document instanceof AminoAcidSequenceDocument) == (alphabet == SequenceDocument.Alphabet.PROTEIN)) {
                return (SequenceDocument) document;
            }
            return null;
        }

        public static List<ReferencedSequence> forSequenceDocuments(AnnotatedPluginDocument[] documents) {
            List<ReferencedSequence> result = new ArrayList<ReferencedSequence>(documents.length);
            for(AnnotatedPluginDocument document : documents) {
                result.add(document != null ? new ReferencedSequence(document) : null);
            }
            return result;
        }

        /**
         * @return the referenced document
         */
        public AnnotatedPluginDocument getReferencedDocument() {
            return referencedDocument;
        }

        /**
         * @return the index of the sequence in the referenced sequence list, or -1
         */
        public int getIndexInSequenceListDocument() {
            return indexInSequenceListDocument;
        }
    }
}
