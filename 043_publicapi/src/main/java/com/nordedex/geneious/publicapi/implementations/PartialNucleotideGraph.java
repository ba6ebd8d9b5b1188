/*
 * Presents the part of a nucleotide chromatogram graph that lies under one annotation interval as
 * a graph of its own, optionally reverse-complemented and optionally with gap characters removed.
 * The constructor does all the work once: it turns the 1-based interval into a half-open range,
 * trims leading and trailing gaps, and derives a window [graphStartPosition, graphEndPosition) in
 * the source trace. The query methods then translate each residue index and trace position into
 * the source graph through sequenceStart, the window start, the reversal mirror and
 * SequenceGapInformation.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import jebl.evolution.sequences.Nucleotides;

class PartialNucleotideGraph implements ExtendedNucleotideGraph {

    private final NucleotideGraph graph;
    /**
     * True only when reverse-complementing was requested and the interval runs right to left. It
     * swaps the gap counts, mirrors residue and trace positions, and complements trace indices.
     */
    final boolean reversed;
    private final int graphStartPosition;
    private final int graphEndPosition;
    private final int sequenceStart;
    private final int sequenceLength;
    private boolean ungapped;
    /**
     * Built from the interval's substring only when ungapped is set and null otherwise, so each
     * use of it sits behind an ungapped check.
     */
    private final SequenceGapInformation gapInformation;
    /**
     * Set when no residue with a usable chromatogram position is left. Position and quality
     * queries then return Integer.MIN_VALUE, and getChromatogramLength returns 0.
     */
    private boolean empty = false;

    private int leadingGapsLength = 0;
    private int trailingGapsLength = 0;


    public PartialNucleotideGraph(CharSequence sequenceString, NucleotideGraph graph, SequenceAnnotationInterval interval, boolean reverseComplementIfNeeded, boolean ungapped) {
        this.graph = graph;

        reversed = reverseComplementIfNeeded && interval.getDirection().equals(SequenceAnnotationInterval.Direction.rightToLeft);
        // Interval indices are 1-based and inclusive, so min - 1 and max give a half-open 0-based
        // range. For min 3 and max 10 this is [2, 10).
        int start = interval.getMinimumIndex()-1;
        int end = interval.getMaximumIndex();
        CharSequence subSequence = sequenceString.subSequence(start, end);
        gapInformation = ungapped ? new SequenceGapInformation(subSequence) : null;


        sequenceLength = subSequence.length();
        this.ungapped = ungapped;

        // If the graph contains info about leading/trailing gaps use this as a hint
        int graphLeadingGapsLength = 0;
        int graphTrailingGapsLengthFromLastBase = 0;

        // Keeps the untrimmed start, because residue indices of this view are offsets from the
        // interval's first character, not from its first non-gap.
        sequenceStart = start;
        if(graph instanceof ExtendedNucleotideGraph) {
            ExtendedNucleotideGraph extendedGraph = (ExtendedNucleotideGraph)graph;
            graphLeadingGapsLength = extendedGraph.getLeadingGapsLength();
            // Example: the graph has 5 leading gaps and the interval starts at 2, so 3 of those
            // gaps fall inside it, leadingGapsLength becomes 3 and start jumps to 5. If end were
            // 4, start would be clamped to 4 and the count would drop to 2.
            int trimmedLeadingGaps = graphLeadingGapsLength - start;
            if(trimmedLeadingGaps > 0) {
                // the graph leading gaps extends into this interval
                leadingGapsLength = trimmedLeadingGaps;
                start = graphLeadingGapsLength;
                if(start > end) {
                    int trimmedGraphLeadingGaps = start - end;
                    leadingGapsLength -= trimmedGraphLeadingGaps;
                    start = end;
                }
            } else {
                leadingGapsLength = 0;
            }

            graphTrailingGapsLengthFromLastBase = extendedGraph.getTrailingGapsLength();
            // Trailing gaps are handled the same way from the right. With graph length 20 and 4
            // trailing gaps, the gaps begin at 16, so an interval ending at 18 gets 2 trailing
            // gaps and end moves back to 16, never below start.
            int startPositionOfGraphTrailingGaps = extendedGraph.getSequenceLength() - graphTrailingGapsLengthFromLastBase;
            int trimmedTrailingGaps = end - startPositionOfGraphTrailingGaps;
            if(trimmedTrailingGaps > 0) {
                trailingGapsLength = trimmedTrailingGaps;
                end = startPositionOfGraphTrailingGaps;
                if(end < start) {
                    int trimmedGraphTrailingGaps = start - end;
                    trailingGapsLength -= trimmedGraphTrailingGaps;
                    end = start;
                }
            } else {
                trailingGapsLength = 0;
            }
        }

        // Find how many hyphens are at each end of the sequence
        while(true) {
            // Also catches gaps the graph's own counts did not report. Each scan stops when start
            // meets end, so an all-gap interval ends with start == end.
            if (start < end && sequenceString.charAt(start) == '-') {
                start++;
                leadingGapsLength++;
            } else {
                break;
            }
        }
        while(true) {
            if (end > start && sequenceString.charAt(end - 1) == '-') {
                end--;
                trailingGapsLength++;
            } else {
                break;
            }
        }

        // Gaps are counted on the forward strand, so a reversed view reports the right end's gaps
        // as leading ones.
        if (reversed) {
            int temp = leadingGapsLength;
            leadingGapsLength = trailingGapsLength;
            trailingGapsLength = temp;
        }

        // An ungapped view reports no gaps, although start and end stay trimmed for the window
        // calculation below.
        if (ungapped) {
            leadingGapsLength = 0;
            trailingGapsLength = 0;
        }

        // Only gaps remain, so all of them are reported as leading, and both window bounds are set
        // to -1.
        if(start == end) {
            leadingGapsLength += trailingGapsLength;
            trailingGapsLength = 0;
            empty = true;
            graphStartPosition = -1;
            graphEndPosition = -1;
            checkGapLengths();
            return;
        }

        int startIndexExcludingGaps = start;
        int endIndexExcludingGaps = end - 1;


        // We assume that the peaklists are aligned with the bases.
        if (graph.hasChromatogramPositionsForResidues()) {
            // There are two taken cases here:
            //  1)  There is no leading gap space, so the start of the chromatogram should be zero
            //  2)  There is a residue base and either another residue base or trailing gaps,
            //      so the start of the chromatogram can be estimated as halfway between the
            //      bases
            if (startIndexExcludingGaps <= graphLeadingGapsLength) {
                graphStartPosition = 0;
            } else {
                // Find two base positions we can compare
                while(startIndexExcludingGaps < endIndexExcludingGaps && this.graph.getChromatogramPositionForResidue(startIndexExcludingGaps) < 0) {
                    startIndexExcludingGaps++;
                }
                // No residue in range has a chromatogram position, so nothing can anchor the
                // window.
                if(startIndexExcludingGaps == endIndexExcludingGaps && this.graph.getChromatogramPositionForResidue(startIndexExcludingGaps) < 0) {
                    empty = true;
                    graphStartPosition = -1;
                    graphEndPosition = -1;
                    checkGapLengths();
                    return;
                }
                // Uses the previous residue when it has a position, so the window begins just past
                // the midpoint between the two peaks. Otherwise both peaks are the same and the
                // window begins at that peak. Example: peaks 100 and 110 give (100 + 110) / 2 + 1
                // = 106.
                int nonGapIndex = this.graph.getChromatogramPositionForResidue(startIndexExcludingGaps-1) >= 0 ? startIndexExcludingGaps-1 : startIndexExcludingGaps;
                int baseAfterGap = this.graph.getChromatogramPositionForResidue(startIndexExcludingGaps);
                int baseBeforeGap = this.graph.getChromatogramPositionForResidue(nonGapIndex);

                graphStartPosition = (baseAfterGap+baseBeforeGap)/2 + (baseAfterGap != baseBeforeGap && startIndexExcludingGaps != nonGapIndex ? 1 : 0);
            }

            // There are two taken cases here:
            //  1)  There is no trailing gap space, so the end of the chromatogram should be the end of the trace
            //  2)  There is a residue base and either another residue base or leading gaps,
            //      so the end of the chromatogram can be estimated as halfway between the
            //      bases
            if (endIndexExcludingGaps >= this.graph.getSequenceLength() - graphTrailingGapsLengthFromLastBase - 1) {
                graphEndPosition = this.graph.getChromatogramLength();
            }
            else {
                int nonGapIndex = endIndexExcludingGaps + 1;
                // Find two base positions we can compare
                while(nonGapIndex < this.graph.getSequenceLength()   &&   this.graph.getChromatogramPositionForResidue(nonGapIndex) == Integer.MIN_VALUE) {
                    nonGapIndex++;
                }
                // Find two base positions we can compare
                while(endIndexExcludingGaps > startIndexExcludingGaps && this.graph.getChromatogramPositionForResidue(endIndexExcludingGaps) < 0) {
                    endIndexExcludingGaps--;
                }
                // Only graphEndPosition is reset on this path; graphStartPosition keeps the value
                // set above.
                if(endIndexExcludingGaps <= startIndexExcludingGaps && this.graph.getChromatogramPositionForResidue(endIndexExcludingGaps) < 0) {
                    empty = true;
                    graphEndPosition = -1;
                    checkGapLengths();
                    return;  // At least one of the adjacent bases is empty
                }

                // No later residue has a position, so the window runs to the end of the trace.
                if(nonGapIndex == this.graph.getSequenceLength()) {
                    graphEndPosition = this.graph.getChromatogramLength();
                } else {
                    int baseAfterGap = this.graph.getChromatogramPositionForResidue(nonGapIndex);
                    int baseBeforeGap = this.graph.getChromatogramPositionForResidue(endIndexExcludingGaps);
                    // Example: a last kept peak at 110 and a next peak at 120 give 115 + 1 = 116,
                    // so the half-open window includes the midpoint. The result is capped at the
                    // trace length.
                    graphEndPosition = Math.min((baseAfterGap+baseBeforeGap)/2 + 1, this.graph.getChromatogramLength());
                }
            }
            if(graphStartPosition > graphEndPosition) {
                throw new RuntimeException("graphStartPosition (" + graphStartPosition + ") > graphEndPosition (" + graphEndPosition + ")");
            }
        } else {
            // Without residue positions the window has zero width, so getChromatogramLength
            // returns 0.
            graphStartPosition = 0;
            graphEndPosition = 0;
        }

        checkGapLengths();
    }

    /**
     * convenience method to check for consistency.
     */
    private void checkGapLengths() {
        // Called on every constructor exit. It fails when the counted gaps exceed the interval's
        // length.
        if(leadingGapsLength + trailingGapsLength > sequenceLength) {
            throw new IllegalStateException("leadingGapsLength=" + leadingGapsLength + " trailingGapsLength=" + trailingGapsLength + " sequenceLength=" + sequenceLength);
        }
    }

    public int getChromatogramLength() {
        if(empty) return 0;
        return graphEndPosition - graphStartPosition;
    }

    public int getSequenceLength() {
        return ungapped ? gapInformation.getUngappedSequenceLength() : sequenceLength;
    }

    public boolean hasChromatogramValues(int whichTrace) {
        if (!hasChromatogramPositionsForResidues()) return false;
        if(reversed) {
            whichTrace = complementIndex(whichTrace);
        }
        return graph.hasChromatogramValues(whichTrace);
    }

    public int getChromatogramValue(int whichTrace, int whichPosition) {
        if(reversed) {
            whichTrace = complementIndex(whichTrace);
            // Mirrors the position within the window and complements the trace. Position 0 of a
            // 50-sample window reads sample graphStartPosition + 49 of the complementary trace.
            whichPosition = getChromatogramLength() - 1 - whichPosition;
        }
        return graph.getChromatogramValue(whichTrace, graphStartPosition+whichPosition);
    }

    /**
     * Maps a trace index to the index of the complementary nucleotide state in jebl's Nucleotides.
     */
    private int complementIndex(int whichTrace) {
        return Nucleotides.getComplementaryState(Nucleotides.getState(whichTrace)).getIndex();
    }

    public boolean hasChromatogramPositionsForResidues() {
        if(!graph.hasChromatogramPositionsForResidues()) {
            return false;
        }

        // Computed on first use and then reused, since the check queries every residue.
        if(allChromatogramPositionsZero == null) {
            allChromatogramPositionsZero = computeAllChromatogramPositionsZero();
        }

        return (!allChromatogramPositionsZero);
    }

    public int getChromatogramPositionForResidue(int pos) {
        if (empty)
            return Integer.MIN_VALUE;
        if(pos < 0 || pos >= getSequenceLength()) {
            throw new IndexOutOfBoundsException("index=" + pos + " out of range. Expected in range 0<=index<" + getSequenceLength());
        }
        // For a reversed view the index is mirrored first, then mapped to a gapped index and
        // offset by sequenceStart. The source peak is then shifted into window coordinates,
        // mirrored back, and clamped at 0, so a peak before the window start reports 0.
        if (reversed) {
            pos = getSequenceLength() - 1 - pos;
        }
        if (ungapped) {
            pos = gapInformation.getGappedIndex(pos);
        }
        int chromatogramPositionForResidue = graph.getChromatogramPositionForResidue(pos + sequenceStart);
        if (chromatogramPositionForResidue == Integer.MIN_VALUE)
            return Integer.MIN_VALUE;
        int i = chromatogramPositionForResidue - graphStartPosition;
        if (reversed) {
            i = getChromatogramLength() - 1 - i;
        }
        return Math.max(0, i);
    }

    private Boolean allChromatogramPositionsZero = null;
    private Boolean allSequenceQualitiesZero = null;

    public boolean hasSequenceQualities() {
        if (!graph.hasSequenceQualities())
            return false;
        
        if(allSequenceQualitiesZero == null) {
            allSequenceQualitiesZero = computeAllSequenceQualitiesZero();
        }
        return (!allSequenceQualitiesZero);
    }

    private Boolean computeAllSequenceQualitiesZero() {
        for (int i = 0; i < getSequenceLength(); i++) {
            if (getSequenceQuality(i) != 0)
                return false;
        }
        return true;
    }

    private Boolean computeAllChromatogramPositionsZero() {
        // A one-residue view whose peak is at 0 still counts as having positions.
        if (getSequenceLength() == 1)
            return false;
        // Integer.MIN_VALUE results count as nonzero, so a view with unset positions is not
        // treated as all zero.
        for (int i = getSequenceLength() - 1; i >= 0; i--) {
            if (getChromatogramPositionForResidue(i) != 0)
                return false;
        }
        return true;
    }

    /**
     * Uses the same index mapping as getChromatogramPositionForResidue but does not check the
     * range.
     */
    public int getSequenceQuality(int pos) {
        if (empty)
            return Integer.MIN_VALUE;
        if (reversed) {
            pos = getSequenceLength() - 1 - pos;
        }
        if (ungapped) {
            pos = gapInformation.getGappedIndex(pos);
        }
        return graph.getSequenceQuality(pos + sequenceStart);
    }

    public int getLeadingGapsLength() {
        return leadingGapsLength;
    }

    public int getTrailingGapsLength() {
        return trailingGapsLength;
    }
}
