package com.nordedex.geneious.common.contig;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.IntArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A utility to create gapped sequences and a common reference sequence containing gaps that occurred in at least one sequence.
 * <p/>
 * Usage:
 * - create gaps with {@link #addReferenceSequenceGap}
 * - create the reference sequence with createGappedReferenceSequence
 * - for each sequence use getGapSizeAtPosition to determine if another sequence contains gaps
 * - then create the gapped sequence with createGappedSequence
 * <p/>
 * Sequences must be given to createGappedSequence in an order increasing by position.
 */
public class ContigWithReferenceSequenceBuilder {


    /**
     * The gaps recorded at each reference sequence position, keyed by that position.
     */
    private SortedMap<Integer, PositionGaps> gapsByPosition = new TreeMap<Integer, PositionGaps>();

    /**
     * Terminal gap widths added around the gapped reference. They only ever grow, through
     * setOverhangToAtLeast.
     */
    private int leadingOverhang = 0;
    private int trailingOverhang = 0;

    /**
     * If true then addReferenceSequenceGap can no longer be called
     */
    private boolean referenceCreated = false;

    /**
     * Keeps the largest value requested so far; a smaller or negative request changes nothing. It
     * only affects sequences if called before createGappedReferenceSequence, which reads both
     * values.
     */
    public void setOverhangToAtLeast(int minimumLeadingOverhang, int minimumTrailingOverhang) {
        if (minimumLeadingOverhang > leadingOverhang) {
            leadingOverhang = minimumLeadingOverhang;
        }
        if (minimumTrailingOverhang > trailingOverhang) {
            trailingOverhang = minimumTrailingOverhang;
        }
    }

    /**
     * Running state for gapsBefore. It lets each call resume where the previous one stopped
     * instead of rescanning the map.
     */
    private int lastGapPosition = 0;
    private int cumulativeGapsBefore = 0;

    /**
     * Must be called in order of position of the gaps
     */
    public int gapsBefore(int inputPosition) {
        // Counts keys from lastGapPosition + 1 up to but excluding inputPosition. With gaps at 3
        // (size 2) and 7 (size 1), gapsBefore(5) returns 2 and a later gapsBefore(10) returns 3.
        // TreeMap.subMap throws IllegalArgumentException if inputPosition is below lastGapPosition
        // + 1.
        for (Map.Entry<Integer, PositionGaps> gaps : gapsByPosition.subMap(lastGapPosition + 1, inputPosition).entrySet()) {
            cumulativeGapsBefore += gaps.getValue().totalGapSize;
            lastGapPosition = gaps.getKey();
        }
        return cumulativeGapsBefore;
    }


    private boolean gapListInitialized = false;

    /**
     * Adds a gap to the list of gaps needed before the given consensus position.
     * If the provided sequence index has already recorded a gap at this position a RuntimeException is thrown.
     *
     * @param position      the position of the gap in the reference sequence.
     * @param gapSize       the size of the gap in the sequence
     * @param sequenceIndex a value to identify the sequence that this gap occurs in. Each gap must be provided with a unique value.
     * @return difference in size between gapSize and largest gap recorded at position
     * @throws IllegalArgumentException
     */
    public int addReferenceSequenceGap(int position, int gapSize, int sequenceIndex) {
        if (gapSize < 1) {
            throw new IllegalArgumentException("Can't insert gap of size " + gapSize);
        }
        if (referenceCreated) {
            throw new IllegalStateException("Can't add new sequences after creating the reference sequence");
        }
        PositionGaps gaps = gapsByPosition.get(position);
        if (gaps == null) {
            gaps = new PositionGaps(position);
            gapsByPosition.put(position, gaps);
        }
        if (gaps.sequenceIndexes.length == 1 && gaps.sequenceIndexes.array[0] == sequenceIndex) {
            throw new IllegalArgumentException("Sequence " + sequenceIndex + " has already recorded a gap at position " + position);
        }
        // sequenceIndexes and sequenceGapSizes are parallel arrays: entry i of each describes the
        // same sequence.
        gaps.sequenceIndexes.add(sequenceIndex);
        gaps.sequenceGapSizes.add(gapSize);
        // totalGapSize holds the largest single gap at this position, not a sum. Adding sizes 2,
        // then 5, then 1 returns 2, 3 and 0, leaving the column 5 wide.
        int maxSizeBeforeSet = gaps.totalGapSize;
        int returnValue = gapSize - maxSizeBeforeSet;
        if (returnValue > 0) {
            gaps.totalGapSize = gapSize;
            return returnValue;
        }
        return 0;
    }

    /**
     * Creates a {@link com.nordedex.geneious.common.contig.SequenceCharSequenceWithGaps} containing all of the gaps that the provided sequences contain at the given positions.
     * Once this function is called no more sequence gaps can be added.
     *
     * @return a {@link com.nordedex.geneious.common.contig.SequenceCharSequenceWithGaps}
     */
    public SequenceCharSequenceWithGaps createGappedReferenceSequence(SequenceCharSequence referenceSequence) {
        if (referenceCreated) {
            throw new IllegalStateException("Already called createGapsForReferenceSequence");
        }
        // Set before building so that any later addReferenceSequenceGap call throws.
        referenceCreated = true;
        int gapCount = 0;
        int totalGapSize = 0;
        Collection<PositionGaps> gapLists = gapsByPosition.values();
        int[] gapPositions = new int[gapLists.size()];
        int[] gapSizes = new int[gapLists.size()];
        // TreeMap values iterate in ascending position order. Each gap is therefore shifted by the
        // widths of all earlier gaps: gaps at 3 (size 2) and 7 (size 1) become padded positions 3
        // and 9.
        for (PositionGaps gaps : gapLists) {
            gapPositions[gapCount] = gaps.position + totalGapSize;
            gapSizes[gapCount] = gaps.totalGapSize;
            gapCount++;
            totalGapSize += gaps.totalGapSize;
        }
        ContigGaps gapsObject = ContigGaps.forPaddedGaps(gapPositions, gapSizes);
        SequenceCharSequenceWithGaps gappedRef = new SequenceCharSequenceWithGaps(leadingOverhang, trailingOverhang, referenceSequence, gapsObject);
        // Both values are in coordinates where 0 is the first reference base. createGappedSequence
        // uses them to derive each sequence's terminal gaps.
        leadingOffset = -leadingOverhang;
        referenceEnd = gappedRef.getInternalCharSequenceLength() + trailingOverhang;
        return gappedRef;
    }

    /**
     * A cursor shared across createGappedSequence calls. It only moves forward, which is why start
     * positions must not decrease.
     */
    private int nextGapIndex = 0;
    private int cumulativeGapsApplied = 0;
    /**
     * Its position of Integer.MAX_VALUE ends both scanning loops without needing a bounds check.
     */
    private PositionGaps sentinelGap = new PositionGaps(Integer.MAX_VALUE);

    private ArrayList<PositionGaps> gapList;
    private PositionGaps currentGap;

    private int leadingOffset;
    private int referenceEnd;

    //so we can check that sequences are input in increasing order of position
    private int lastRequestedPosition = Integer.MIN_VALUE;

    /**
     * Creates a {@link com.nordedex.geneious.common.contig.SequenceCharSequenceWithGaps}.
     * <b>Important</b>: sequences should be provided in increasing order of startPosition.
     *
     * @param startPosition The position of the first base of the sequence in the reference sequence
     * @param gapsIndex     an index to represent this sequence that was previously passed to {@link #addReferenceSequenceGap}. If it is an insertion you can provide any value you like [and don't need to call {@link #addReferenceSequenceGap}]
     * @return a {@link com.nordedex.geneious.common.contig.SequenceCharSequenceWithGaps}
     */
    public SequenceCharSequenceWithGaps createGappedSequence(int startPosition, int alignmentDelta, ContigGaps originalGaps, CharSequence sequence, int gapsIndex) {
        if (!referenceCreated)
            throw new IllegalStateException("Must create reference sequence first");

        // A snapshot in position order, taken on the first call. No gaps can be added after the
        // reference exists, so it cannot go stale.
        if(!gapListInitialized) {
            gapListInitialized = true;
            gapList = new ArrayList<PositionGaps>(gapsByPosition.values());
            currentGap = nextGapIndex < gapList.size() ? gapList.get(nextGapIndex) : sentinelGap;

        }

        // Equal start positions are accepted.
        if (startPosition < lastRequestedPosition)
            throw new IllegalStateException("Must provide sequences in increasing order of position");
        lastRequestedPosition = startPosition;

        // skip past the gaps at or before the start of this sequence
        while (currentGap.position <= startPosition) {
            cumulativeGapsApplied += currentGap.totalGapSize;
            nextGapIndex++;
            currentGap = nextGapIndex < gapList.size() ? gapList.get(nextGapIndex) : sentinelGap;
        }


        IntArray extraGapPositions = null;
        IntArray extraGapSizes = null;

        PositionGaps gapsAtPosition = currentGap;

        int seqIndex = 0;
        int gapPositionsSum = 0;
        int removedGapsSum = 0;
        int gappedLength = sequence.length() + originalGaps.getTotalLengthOfGaps();

        int totalGapsThisSequenceNeeds;
        // Only gaps inside this sequence's span get filled. Its own gaps already occupy reference
        // gap columns, so their sizes are subtracted from its gapped length as they are met.
        while (gapsAtPosition.position < startPosition + gappedLength - removedGapsSum) {
            int sizeAtThisPosition = gapsAtPosition.totalGapSize;
            // The sequence needs the column's full width minus the gap it recorded itself here. If
            // it recorded none, it needs the whole width.
            int indexOfGap = gapsAtPosition.indexOfSequence(gapsIndex);
            int ourSizeAtThisPosition = indexOfGap >= 0 ? gapsAtPosition.sequenceGapSizes.array[indexOfGap] : 0;
            totalGapsThisSequenceNeeds = sizeAtThisPosition - (ourSizeAtThisPosition);
            if (totalGapsThisSequenceNeeds > 0) {
                if (extraGapPositions == null) {
                    extraGapPositions = new IntArray(1);
                    extraGapSizes = new IntArray(1);

                }
                // Position in padded coordinates relative to the sequence start. gapPositionsSum
                // covers only the columns passed before this one. From start 10, columns at 12
                // (size 2) and 15 (size 1) give positions 2 and 7.
                extraGapPositions.add(gapsAtPosition.position - startPosition + gapPositionsSum);
                extraGapSizes.add(totalGapsThisSequenceNeeds);
            }
            removedGapsSum += ourSizeAtThisPosition;
            // Looks ahead without moving nextGapIndex, because the next sequence may start before
            // these gaps.
            gapsAtPosition = ++seqIndex + nextGapIndex < gapList.size() ? gapList.get(seqIndex + nextGapIndex) : sentinelGap;
            gapPositionsSum += sizeAtThisPosition;
        }

        if (extraGapPositions != null) {
            //yes we need additional gaps...
            ContigGaps extraGaps = ContigGaps.forPaddedGaps(ArrayUtilities.resizeArray(extraGapPositions.array, extraGapPositions.length), ArrayUtilities.resizeArray(extraGapSizes.array, extraGapSizes.length));
            ContigGaps finalGaps = originalGaps.plus(originalGaps.removePaddingFromGaps(extraGaps));
            originalGaps = finalGaps;
        }

        int internalSequenceLength = sequence.length() + originalGaps.getTotalLengthOfGaps();
        // The start in gapped-reference coordinates: all reference gaps before startPosition plus
        // alignmentDelta.
        int newOffset = startPosition + cumulativeGapsApplied + alignmentDelta;
        int actualTrailingGaps = referenceEnd - (newOffset + internalSequenceLength);
        // The leading gaps equal newOffset plus the leading overhang. The constructor throws if
        // either terminal gap length is negative, that is, if the sequence reaches outside the
        // overhangs.
        return new SequenceCharSequenceWithGaps(newOffset - leadingOffset, actualTrailingGaps, sequence, originalGaps);
    }

    /**
     * The width of the gap column at this position, or 0 if no sequence recorded one there.
     */
    public int getGapSizeAtPosition(int gapPosition) {
        PositionGaps gaps = gapsByPosition.get(gapPosition);
        return gaps == null ? 0 : gaps.totalGapSize;
    }

    /**
     * All gaps recorded at one reference position. The column width is the largest of them.
     */
    private static class PositionGaps {
        @Override
        public String toString() {
            StringBuilder output = new StringBuilder("Index=" + position + " size=" + totalGapSize);
            for (int i = 0; i < sequenceIndexes.length; i++) {
                if(i > 0) {
                    output.append("; ");
                }
                output.append("Seq ").append(sequenceIndexes.array[i]).append(" Size=").append(sequenceGapSizes.array[i]);
            }
            return output.toString();
        }

        /**
         * The position of these gaps in the reference sequence
         */
        int position;

        int totalGapSize;
        IntArray sequenceIndexes = new IntArray(1);

        /**
         * The length of each gap that was inserted at this position
         */
        IntArray sequenceGapSizes = new IntArray(1);

        PositionGaps(int position) {
            this.position = position;
        }

        /**
         * Returns the first match, or -1 if this sequence recorded no gap here.
         */
        public int indexOfSequence(int sequenceIndex) {
            // linear search over the sequences that recorded a gap here
            for (int i = 0; i < sequenceIndexes.length; i++) {
                if (sequenceIndexes.array[i] == sequenceIndex) {
                    return i;
                }
            }
            return -1;
        }
    }
}
