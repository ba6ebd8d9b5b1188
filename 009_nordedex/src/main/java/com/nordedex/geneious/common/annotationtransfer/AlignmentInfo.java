/*
 * Pairs two SequenceGapInformation objects, named original and aligned, with a codon-based flag.
 * AnnotationTransferer.computeSimilarity reads them to count mismatches at the ends of a moved
 * CDS, and divides the end offsets by three when the flag is set.
 */
package com.nordedex.geneious.common.annotationtransfer;

import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;

public class AlignmentInfo {
    private final SequenceGapInformation original;
    private final SequenceGapInformation aligned;
    private boolean codonBased;

    public AlignmentInfo(SequenceGapInformation original, SequenceGapInformation aligned, boolean codonBased) {
        this.original = original;
        this.aligned = aligned;
        this.codonBased = codonBased;
    }

    public SequenceGapInformation getOriginal() {
        return this.original;
    }

    public SequenceGapInformation getAligned() {
        return this.aligned;
    }

    public boolean isCodonBased() {
        return this.codonBased;
    }
}
