package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collections;

/**
 * Builds the piece for one nucleotide sequence. A left "overhang" starting at base 1 holds the same bases as the
 * previous piece's right overhang, so it is clipped unless the piece comes first in a linear run.
 */
class NucleotideSequenceConcatenation {
    private final int startingOffset;
    private final SequenceDocument document;
    private final ConcatenatedSequenceBuilder.Position position;

    NucleotideSequenceConcatenation(int startingOffset, SequenceDocument document, ConcatenatedSequenceBuilder.Position position) {
        this.startingOffset = startingOffset;
        this.document = document;
        this.position = position;
    }

    /**
     * @return the piece, or null when nothing is left of the document after clipping
     */
    ConcatenatedSequence build() {
        int leftOverhang = position == ConcatenatedSequenceBuilder.Position.FIRST ? 0 : leftOverhangLength();
        if (leftOverhang == 0) {
            return new ConcatenatedSequence(startingOffset, document, 0, 0, Collections.<SequenceAnnotation>emptyList());
        }
        if (leftOverhang >= document.getSequenceLength()) {
            return null;
        }
        SequenceDocument clipped = SequenceExtractionUtilities.extractIntervals(document,
                new SequenceAnnotationInterval(leftOverhang + 1, document.getSequenceLength()));
        return new ConcatenatedSequence(startingOffset, clipped, leftOverhang, 0, Collections.<SequenceAnnotation>emptyList());
    }

    private int leftOverhangLength() {
        int length = 0;
        for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(document, "overhang")) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if (interval.getMinimumIndex() == 1) {
                    length = Math.max(length, interval.getMaximumIndex());
                }
            }
        }
        return length;
    }
}
