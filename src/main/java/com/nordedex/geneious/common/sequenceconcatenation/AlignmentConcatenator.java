/*
 * Fills in the alignment-specific steps that the ConcatenationByNameConstructor base class calls
 * during its concatenate run. These steps turn each input into an alignment, list its rows, make a
 * gap-only filler row and measure an alignment's width. They also wrap the joined rows in a new
 * alignment document. The static entry points build a new concatenator for each call and run it
 * once.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Concatenates alignments by sequence name; a name missing from an alignment is filled with gaps of its width.
 */
class AlignmentConcatenator extends ConcatenationByNameConstructor<SequenceAlignmentDocument> {

    AlignmentConcatenator(AnnotatedPluginDocument[] documents, ProgressListener progressListener) throws DocumentOperationException {
        super(documents, progressListener);
    }

    static SequenceAlignmentDocument concatenate(AnnotatedPluginDocument[] alignmentDocs) throws DocumentOperationException {
        return concatenate(alignmentDocs, ProgressListener.EMPTY);
    }

    static SequenceAlignmentDocument concatenate(AnnotatedPluginDocument[] alignmentDocs, ProgressListener progressListener) throws DocumentOperationException {
        // A new instance per call keeps state from one run out of the next.
        return new AlignmentConcatenator(alignmentDocs, progressListener).concatenate();
    }

    @Override
    protected SequenceAlignmentDocument[] convertDocuments(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        SequenceAlignmentDocument[] alignments = new SequenceAlignmentDocument[documents.length];
        for (int i = 0; i < documents.length; i++) {
            // The cast throws ClassCastException if any input does not hold an alignment.
            alignments[i] = (SequenceAlignmentDocument) documents[i].getDocument();
        }
        return alignments;
    }

    @Override
    protected List<? extends SequenceDocument> getSequenceDocuments(SequenceAlignmentDocument alignment) {
        return alignment.getSequences();
    }

    @Override
    protected SequenceDocument createEmptySequence(SequenceType type, int length) {
        // Any type other than NUCLEOTIDE, amino acid included, gets an amino acid filler.
        return type == SequenceType.NUCLEOTIDE ? SequenceOfGaps.getNucleotideInstance(length, "", "")
                : SequenceOfGaps.getAminoAcidInstance(length, "", "");
    }

    /**
     * A name missing from an alignment gets gaps as wide as that alignment.
     */
    @Override
    protected int getLeadingGap(SequenceAlignmentDocument alignment) {
        // The width is read from the first row only, so rows are taken to share one length. Rows
        // of 120 give a 120-column gap, and an empty alignment gives 0.
        return alignment.getNumberOfSequences() == 0 ? 0 : alignment.getSequence(0).getSequenceLength();
    }

    @Override
    protected SequenceAlignmentDocument combine(List<SequenceDocument> concatenatedSequences) {
        // toArray with a presized array fills that array in list order, so the row order is the
        // order of the joined list.
        return new DefaultAlignmentDocument(concatenatedSequences.toArray(new SequenceDocument[concatenatedSequences.size()]),
                null, null, "Concatenated alignment");
    }
}
