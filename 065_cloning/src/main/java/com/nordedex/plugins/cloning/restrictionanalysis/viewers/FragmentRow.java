package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.plugins.cloning.range.Range;

/**
 * One digestion fragment: its range, which may extend past the sequence end, and the enzymes at
 * both ends.
 */
class FragmentRow implements Comparable<FragmentRow> {
    private final Range range;
    private final String startEnzymes;
    private final String endEnzymes;
    private final int wrapOffset;

    /**
     * Creates a FragmentRow.
     *
     * @param range        The range of this fragment
     * @param startEnzymes The names of the enzymes at the start of this fragment
     * @param endEnzymes   The names of the enzymes at the end of this fragment
     * @param wrapOffset   Amount subtracted from the end position of a fragment that extends past the end of the
     *                     sequence. -1 if the fragment does not extend past the end.
     */
    FragmentRow(Range range, String startEnzymes, String endEnzymes, int wrapOffset) {
        this.range = range;
        this.startEnzymes = startEnzymes;
        this.endEnzymes = endEnzymes;
        this.wrapOffset = wrapOffset;
    }

    int getStart() {
        return range.getStart();
    }

    int getEnd() {
        // -1 means nothing is subtracted. Otherwise e.g. 130 - 100 gives a displayed end of 30.
        return range.getEnd() - (wrapOffset == -1 ? 0 : wrapOffset);
    }

    /**
     * Taken from the unwrapped range, so a wrapped fragment still reports its full length.
     */
    int getLength() {
        return range.getLength();
    }

    String getStartEnzymes() {
        return startEnzymes;
    }

    String getEndEnzymes() {
        return endEnzymes;
    }

    /**
     * Ordered by range only; enzyme names do not affect ordering.
     */
    @Override
    public int compareTo(FragmentRow other) {
        return range.compareTo(other.range);
    }
}
