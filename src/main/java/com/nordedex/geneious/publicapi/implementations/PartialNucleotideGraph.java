/*
 * Exposes one interval of a base nucleotide graph as a graph of its own, optionally reverse
 * complemented and indexed as if gaps were removed. The constructor turns the one-based interval
 * into a zero-based residue window in the base sequence and trims gaps from both ends. It first
 * uses the base's own leading and trailing gap counts, when the base is an
 * ExtendedNucleotideGraph, and then strips '-' characters. It then maps the remaining residues to
 * a chromatogram span. Accessors flip indexes for reverse complement, map them through
 * SequenceGapInformation for gap removal, then add the offset before reading from the base.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import jebl.evolution.sequences.Nucleotides;

/**
 * A nucleotide graph representing part of the chromatogram and sequence of another graph.
 * Also optionally translates the indices to account for reverse complement or gap removal.
 */
class PartialNucleotideGraph implements ExtendedNucleotideGraph {
    private final NucleotideGraph base;
    /**
     * True only when reverse complementing is allowed and the interval runs right to left; it
     * flips indexes and graph positions, swaps the gap counts and complements nucleotide states.
     */
    final boolean doReverseComplement;
    /**
     * Half-open span of the base chromatogram covered by this window; both are -1 when the
     * constructor finds no residues left.
     */
    private final int graphStartPosition, graphEndPosition;
    /**
     * Zero-based base index of the interval's first residue, added to every translated index
     * before reading from the base.
     */
    private final int sequenceIndexOffset;
    private final int sequenceLength;
    private boolean removeGaps;
    /**
     * Built over the extracted subsequence only when removeGaps is set, otherwise null; every use
     * is guarded by removeGaps.
     */
    private final SequenceGapInformation sequenceGapInformation;
    private boolean consistsEntirelyOfGaps = false;
    private int leadingGapsLength = 0;
    private int trailingGapsLength = 0;

    /**
     * @param sequence The full sequence of the graph
     * @param nucleotideGraph The graph to get the partial graph data from
     * @param interval The part of the sequence to extract
     * @param allowReverseComplement Whether to reverse complement if the interval is right to left
     * @param removeGaps Whether to index residues as if gaps were removed
     */
    public PartialNucleotideGraph(CharSequence sequence, NucleotideGraph nucleotideGraph, SequenceAnnotationInterval interval, boolean allowReverseComplement, boolean removeGaps) {
        this.base = nucleotideGraph;
        this.doReverseComplement = allowReverseComplement && interval.getDirection().equals(SequenceAnnotationInterval.Direction.rightToLeft);
        // A one-based inclusive interval becomes a zero-based half-open range: minimum 3 and
        // maximum 7 give subSequence(2, 7), five characters.
        CharSequence extractionSequence = sequence.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
        sequenceGapInformation = removeGaps ? new SequenceGapInformation(extractionSequence) : null;
        sequenceLength = extractionSequence.length();

        this.removeGaps = removeGaps;

        int start = interval.getMinimumIndex() - 1;
        int end = interval.getMaximumIndex();
        this.sequenceIndexOffset = start;

        int leadingGapsInBase = 0;
        int trailingGapsInBase = 0;
        if(nucleotideGraph instanceof ExtendedNucleotideGraph) {
            ExtendedNucleotideGraph extendedNucleotideGraph = (ExtendedNucleotideGraph)nucleotideGraph;

            leadingGapsInBase = extendedNucleotideGraph.getLeadingGapsLength();

            // Example: the base has 5 leading gaps and start is 2, so 3 gaps are counted and start
            // moves to 5; if end is 4, the count drops to 2 and start becomes 4, leaving an empty
            // window.
            int leadingGaps = leadingGapsInBase - start;
            if(leadingGaps > 0) {
                this.leadingGapsLength = leadingGaps;
                start = leadingGapsInBase;
                if(start > end) {
                    this.leadingGapsLength -= (start - end);
                    start = end;
                }
            } else {
                this.leadingGapsLength = 0;
            }

            trailingGapsInBase = extendedNucleotideGraph.getTrailingGapsLength();
            // Exclusive end of the base's non-trailing-gap region: base length 20 with 4 trailing
            // gaps gives 16, so an end of 18 counts 2 trailing gaps and moves end to 16.
            int indexInBaseBeforeTrailingGaps = extendedNucleotideGraph.getSequenceLength() - trailingGapsInBase;
            int trailingGaps = end - indexInBaseBeforeTrailingGaps;
            if(trailingGaps > 0) {
                this.trailingGapsLength = trailingGaps;
                end = indexInBaseBeforeTrailingGaps;
                if(end < start) {
                    this.trailingGapsLength -= (start - end);
                    end = start;
                }
            } else {
                this.trailingGapsLength = 0;
            }
        }

        // The start < end guards keep start <= end, so gaps are never counted twice between the
        // two loops.
        while(start < end && sequence.charAt(start) == '-') {
            start++;
            this.leadingGapsLength++;
        }

        while(end > start && sequence.charAt(end - 1) == '-') {
            end--;
            this.trailingGapsLength++;
        }

        // Reversed output shows the base's trailing gaps first, so the counts swap.
        if(doReverseComplement) {
            int temp = leadingGapsLength;
            leadingGapsLength = this.trailingGapsLength;
            trailingGapsLength = temp;
        }

        // With gaps removed there are no end gaps to report.
        if(removeGaps) {
            leadingGapsLength = 0;
            trailingGapsLength = 0;
        }

        // No residues remain: all gaps go into the leading count and getChromatogramLength reports
        // 0.
        if(start == end) {
            leadingGapsLength = leadingGapsLength + trailingGapsLength;
            trailingGapsLength = 0;
            consistsEntirelyOfGaps = true;
            graphStartPosition = -1;
            graphEndPosition = -1;
            assertValid();
            return;
        }

        // From here end is the inclusive index of the last residue.
        end--;

        // calculate start/end indices into graph

        if(base.hasChromatogramPositionsForResidues()) {
            if (start <= leadingGapsInBase) {
                graphStartPosition = 0;
            } else {
                // Residues with a negative chromatogram position have no peak and are skipped.
                while(start < end && base.getChromatogramPositionForResidue(start) < 0) {
                    start++;
                }
                if(start == end && base.getChromatogramPositionForResidue(start) < 0) {
                    consistsEntirelyOfGaps = true;
                    graphStartPosition = -1;
                    graphEndPosition = -1;
                    assertValid();
                    return;
                }

                // Here start is greater than leadingGapsInBase, so start - 1 is at least 0.
                // Example: previous peak at 100, start peak at 111 gives (111+100)/2 + 1 = 106; if
                // the previous residue has no peak, the span starts exactly at the start residue's
                // peak.
                int previousBaseIfNotGap =(base.getChromatogramPositionForResidue(start - 1) >= 0) ? start - 1 : start;   // Take the average between this base and the previous one

                int positionOfStartBase = base.getChromatogramPositionForResidue(start);
                int positionOfPreviousBaseIfNotGap = base.getChromatogramPositionForResidue(previousBaseIfNotGap);
                int positionHalfwayBetweenStartAndPrevious = (positionOfStartBase + positionOfPreviousBaseIfNotGap)/ 2;
                graphStartPosition = positionHalfwayBetweenStartAndPrevious + ((positionOfStartBase == positionOfPreviousBaseIfNotGap || start == previousBaseIfNotGap) ? 0 : 1);
            }

            // The window reaches the last residue before the base's trailing gaps, so it runs to
            // the end of the chromatogram.
            if (end >= base.getSequenceLength() - trailingGapsInBase - 1) {
                graphEndPosition = base.getChromatogramLength();
            } else {
                int tend = end + 1;
                // tend finds the next residue after end that has a position.
                while (tend < base.getSequenceLength() && base.getChromatogramPositionForResidue(tend) == Integer.MIN_VALUE) {
                    tend++;
                }
                while(start < end && base.getChromatogramPositionForResidue(end) < 0) {
                    end--;
                }
                // graphStartPosition may already be set here, but consistsEntirelyOfGaps makes
                // getChromatogramLength return 0.
                if(end <= start && base.getChromatogramPositionForResidue(end) < 0) {
                    consistsEntirelyOfGaps = true;
                    graphEndPosition = -1;
                    assertValid();
                    return;
                }
                if (tend == base.getSequenceLength()) {
                    graphEndPosition = base.getChromatogramLength();
                } else {
                    // Peaks at 200 and 211 give 205 + 1 = 206. A following window whose start
                    // residue is the one at 211 computes the same 206 as its start, so adjacent
                    // windows meet without overlap.
                    int betweenEndAndNextBase = (base.getChromatogramPositionForResidue(end) + base.getChromatogramPositionForResidue(tend))/2 + 1;
                    graphEndPosition = Math.min(betweenEndAndNextBase, base.getChromatogramLength());
                }
            }
            if(graphStartPosition > graphEndPosition) {
                throw new RuntimeException("graphStartPosition (" + graphStartPosition + ") > graphEndPosition (" + graphEndPosition + ")");
            }
        } else {
            // Without residue positions the chromatogram span is empty.
            graphStartPosition = 0;
            graphEndPosition = 0;
        }
        assertValid();
    }

    /**
     * The trimmed gap counts can never exceed the extracted length; any excess is treated as a
     * broken state.
     */
    private void assertValid() {
        if(leadingGapsLength + trailingGapsLength > sequenceLength) {
            throw new IllegalStateException("leadingGapsLength=" + leadingGapsLength + " trailingGapsLength=" + trailingGapsLength + " sequenceLength=" + sequenceLength);
        }
    }

    public int getChromatogramLength() {
        if (consistsEntirelyOfGaps) {
            return 0;
        } else {
            return graphEndPosition - graphStartPosition;
        }
    }

    public int getSequenceLength() {
        return removeGaps ? sequenceGapInformation.getUngappedSequenceLength() : sequenceLength;
    }

    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        if(!hasChromatogramPositionsForResidues()) {
            return false;
        }
        // For a reverse complemented window the base's channel for the complementary nucleotide is
        // what is drawn.
        if(doReverseComplement) {
            nucleotideStateNumber = getComplementaryStateNumber(nucleotideStateNumber);
        }
        return base.hasChromatogramValues(nucleotideStateNumber);
    }

    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) {
        if(doReverseComplement) {
            nucleotideStateNumber = getComplementaryStateNumber(nucleotideStateNumber);
            // Mirrors the position within this window before shifting it into the base span.
            graphPosition = getChromatogramLength() - 1 - graphPosition;
        }
        return base.getChromatogramValue(nucleotideStateNumber, graphStartPosition + graphPosition);
    }

    private int getComplementaryStateNumber(int nucleotideStateNumber) {
        // Maps a state number to its complementary state's index using the jebl Nucleotides
        // tables.
        return Nucleotides.getComplementaryState(Nucleotides.getState(nucleotideStateNumber)).getIndex();
    }

    public boolean hasChromatogramPositionsForResidues() {
        if(!base.hasChromatogramPositionsForResidues()) {
            return false;
        }

        // Computed once on first use; a null Boolean means not yet computed.
        if(positionsAllZero == null) {
            positionsAllZero = positionsAllZero();
        }
        return !positionsAllZero;
    }

    public int getChromatogramPositionForResidue(int index) {
        if (consistsEntirelyOfGaps) {
            return Integer.MIN_VALUE;
        }

        if (index < 0 || index >= getSequenceLength()) {
            throw new IndexOutOfBoundsException("index=" + index + " out of range. Expected in range 0<=index<" + getSequenceLength());
        }
        // Order matters: flip in visible coordinates first, then map to gapped indexes, then add
        // the base offset.
        if(doReverseComplement) {
            index = getSequenceLength() - 1 - index;
        }

        if(removeGaps) {
            index = sequenceGapInformation.getGappedIndex(index);
        }

        int positionInBase = base.getChromatogramPositionForResidue(index + sequenceIndexOffset);

        // Integer.MIN_VALUE marks a residue with no position and passes through unshifted.
        if(positionInBase == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }

        int result = positionInBase - graphStartPosition;

        if(doReverseComplement) {
            result = getChromatogramLength() - 1 - result;
        }
        // Positions before the window start, for example a peak just left of the halfway boundary,
        // clamp to 0.
        return Math.max(0, result);
    }

    private Boolean positionsAllZero = null;
    private Boolean qualitiesAllZero = null;

    public boolean hasSequenceQualities() {
        if(! base.hasSequenceQualities()) {
            return false;
        }

        if(qualitiesAllZero == null) {
            qualitiesAllZero = qualitiesAllZero();
        }
        return !qualitiesAllZero;
    }

    private Boolean qualitiesAllZero() {
        // An empty window counts as all zero.
        for(int i=0; i < this.getSequenceLength(); i++) {
            if(this.getSequenceQuality(i) != 0) {
                return false;
            }
        }
        return true;
    }

    private Boolean positionsAllZero() {
        // A single residue at position 0 is not treated as missing data; longer windows scan from
        // the end so a nonzero position usually exits early.
        if(getSequenceLength() == 1) {
            return false;
        }
        for(int residueIndex=getSequenceLength()-1; residueIndex >= 0; residueIndex--) {
            if(this.getChromatogramPositionForResidue(residueIndex) != 0) {
                return false;
            }
        }
        return true;
    }

    public int getSequenceQuality(int index) {
        if (consistsEntirelyOfGaps) {
            return Integer.MIN_VALUE;
        }
        // Same index translation as getChromatogramPositionForResidue but without its bounds
        // check.
        if(doReverseComplement) {
            index = getSequenceLength() - 1 - index;
        }
        if(removeGaps) {
            index = sequenceGapInformation.getGappedIndex(index);
        }

        return base.getSequenceQuality(index + sequenceIndexOffset);
    }

    public int getLeadingGapsLength() {
        return leadingGapsLength;
    }

    public int getTrailingGapsLength() {
        return trailingGapsLength;
    }
}
