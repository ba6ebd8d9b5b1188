/*
 * Pair of base counts trimmed from the left and right of a sequence, with helpers to combine pairs
 * and to turn one into a 1-based annotation interval.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * Distances from the left and right end of a sequence, which define how much may be trimmed.
 */
public class TrimOffsets {
    public final int start;
    public final int end;

    public TrimOffsets(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Adds side by side: 1:2 plus 3:0 gives 4:2.
     */
    TrimOffsets plus(TrimOffsets that) {
        return new TrimOffsets(this.start + that.start, this.end + that.end);
    }

    SequenceAnnotationInterval toInterval(int sequenceLength) {
        // The kept region is 1-based and inclusive: length 10 with 2:3 gives 3 to 7.
        return new SequenceAnnotationInterval(start + 1, sequenceLength - this.end, SequenceAnnotationInterval.Direction.leftToRight);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrimOffsets that = (TrimOffsets) o;

        return end == that.end && start == that.start;

    }

    @Override
    public int hashCode() {
        int result = start;
        result = 31 * result + end;
        return result;
    }

    @Override
    public String toString() {
        return "" + start + ":" + end;
    }

    /**
     * Takes the larger trim on each side: 2:0 and 1:4 give 2:4.
     */
    TrimOffsets max(TrimOffsets that) {
        int start = Math.max(this.start, that.start);
        int end = Math.max(this.end, that.end);
        return new TrimOffsets(start, end);
    }

    static final TrimOffsets NONE = new TrimOffsets(0, 0);
}
