package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * One piece of a concatenated sequence: the (possibly clipped) document and the 0-based offset at which it starts.
 */
class ConcatenatedSequence {
    private final int startingOffset;
    private final SequenceDocument sequenceDocument;
    private final int clippedFromStart;
    private final int clippedFromEnd;
    private final List<SequenceAnnotation> extraAnnotations;

    /**
     * @param clippedFromStart residues removed from the start of the original document
     * @param clippedFromEnd residues removed from the end of the original document
     * @param extraAnnotations annotations in the piece's own coordinates to add besides the document's own
     */
    ConcatenatedSequence(int startingOffset, SequenceDocument sequenceDocument, int clippedFromStart, int clippedFromEnd,
                         List<? extends SequenceAnnotation> extraAnnotations) {
        this.startingOffset = startingOffset;
        this.sequenceDocument = sequenceDocument;
        this.clippedFromStart = clippedFromStart;
        this.clippedFromEnd = clippedFromEnd;
        this.extraAnnotations = new ArrayList<SequenceAnnotation>(extraAnnotations);
    }

    int getStartingOffset() {
        return startingOffset;
    }

    SequenceDocument getSequenceDocument() {
        return sequenceDocument;
    }

    int getClippedFromStart() {
        return clippedFromStart;
    }

    int getClippedFromEnd() {
        return clippedFromEnd;
    }

    List<SequenceAnnotation> getExtraAnnotations() {
        return extraAnnotations;
    }
}
