package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the annotations of a concatenated sequence from its pieces: each piece's own annotations moved to its
 * offset, and an "extracted region" annotation marking where each piece lies.
 */
class AnnotationBuilder {
    private final ConcatenatedSequence[] pieces;
    private final int originPosition;
    private final String nameOfSequenceOverOrigin;
    private final boolean circular;

    /**
     * @param originPosition the position where the sequence crossing the origin ends, or -1
     * @param nameOfSequenceOverOrigin the name of the sequence crossing the origin, or null
     */
    AnnotationBuilder(ConcatenatedSequence[] pieces, int originPosition, String nameOfSequenceOverOrigin, boolean circular) {
        this.pieces = pieces;
        this.originPosition = originPosition;
        this.nameOfSequenceOverOrigin = nameOfSequenceOverOrigin;
        this.circular = circular;
    }

    List<SequenceAnnotation> build() {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (ConcatenatedSequence piece : pieces) {
            SequenceDocument document = piece.getSequenceDocument();
            int offset = piece.getStartingOffset();
            List<SequenceAnnotation> pieceAnnotations = new ArrayList<SequenceAnnotation>(document.getSequenceAnnotations());
            pieceAnnotations.addAll(piece.getExtraAnnotations());
            for (SequenceAnnotation annotation : pieceAnnotations) {
                SequenceAnnotation moved = new SequenceAnnotation(annotation);
                List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
                for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    intervals.add(interval.offsetBy(offset));
                }
                moved.setIntervals(intervals);
                result.add(moved);
            }
            if (document.getSequenceLength() > 0) {
                result.add(new SequenceAnnotation(document.getName(), "extracted region",
                        new SequenceAnnotationInterval(offset + 1, offset + document.getSequenceLength())));
            }
        }
        // the sequence over the origin was split in two: its tail piece ends the circular sequence
        if (circular && originPosition != -1 && nameOfSequenceOverOrigin != null) {
            result.add(new SequenceAnnotation("Origin of " + nameOfSequenceOverOrigin, "origin",
                    new SequenceAnnotationInterval(originPosition, originPosition)));
        }
        return result;
    }
}
