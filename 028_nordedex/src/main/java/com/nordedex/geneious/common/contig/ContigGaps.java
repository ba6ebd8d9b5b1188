package com.nordedex.geneious.common.contig;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A slim and efficient implementation for storing a list of gaps for a contig
 */
public final class ContigGaps {

    /**
     * This is not final. An instance gets cumulativeSizes only if it had at least this many gaps
     * when it was built. It must stay at least 1: the binary-search branches read positions[0]
     * whenever cumulativeSizes is non-null, and NONE would otherwise get an empty array.
     */
    static int cumulativeThreshold = 8;

    private int[] positions;

    /**
     * The number of bases in each gap.
     */
    private int[] sizes;

    /**
     * Running totals of the gap sizes, or null when there are fewer than cumulativeThreshold gaps
     */
    private int[] cumulativeSizes;

    private final int totalGapLength;

    /**
     * Internal constructor. Checks that sizes are positive and positions are strictly increasing.
     */
    private ContigGaps(int[] positions, int[] sizes) {
        if (positions.length != sizes.length) {
            throw new IllegalArgumentException("positions.length=" + positions.length + " and sizes.length=" + sizes.length);
        }
        int totalLength = 0;
        // cumulativeSizes[i] is the total of sizes[0..i]. For example, sizes {3,1,2} give {3,4,6}.
        cumulativeSizes = sizes.length >= cumulativeThreshold ? new int[sizes.length] : null;
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] <= 0) {
                throw new IllegalArgumentException("sizes[" + i + "]=" + sizes[i]);
            }
            if (i > 0 && positions[i] <= positions[i - 1]) {
                throw new IllegalArgumentException("Positions must be increasing, but positions[" + (i - 1) + "]=" + positions[i - 1] + " and positions[" + i + "]=" + positions[i]);
            }
            // plus() uses Integer.MAX_VALUE to mark an exhausted list, so a real gap at that
            // position would be taken for the marker.
            if (positions[i] == Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Integer.MAX_VALUE is not an valid position");
            }
            totalLength += sizes[i];
            if (cumulativeSizes != null) {
                cumulativeSizes[i] = sizes[i] + (i > 0 ? cumulativeSizes[i - 1] : 0);
            }
        }
        // Arrays of length 0, or holding a single value in -500..500, are replaced by shared
        // instances. Other arrays are kept as passed, not copied.
        this.positions = internArray(positions);
        this.sizes = internArray(sizes);
        totalGapLength = totalLength;
    }

    public static ContigGaps forUnpaddedGaps(int[] positions, int[] sizes) {
        return forUnpaddedGaps(positions, sizes, false);
    }
    public static ContigGaps forUnpaddedGaps(int[] positions, int[] sizes, boolean allowDuplicates) {
        if (positions == null || positions.length == 0) {
            if (sizes != null && sizes.length != 0) {
                throw new IllegalArgumentException("positions and sizes are not equal lengths");
            }
            return NONE;
        }
        if (positions.length != sizes.length) {
            throw new IllegalArgumentException("positions.length=" + positions.length + " and sizes.length=" + sizes.length);
        }
        // Only adjacent equal positions are merged, with their sizes summed. For example,
        // positions {3,3,7} with sizes {1,2,1} become {3,7} and {3,1}. Non-adjacent repeats still
        // fail the increasing check in the constructor.
        if(allowDuplicates) {
            int duplicates = 0;
            for (int i = 1; i < positions.length; i++) {
                if(positions[i] == positions[i-1]) {
                    duplicates++;
                }
            }
            if(duplicates > 0) {
                int newLength = positions.length - duplicates;
                int[] combinedPositions = new int[newLength];
                int[] combinedSizes = new int[newLength];
                int index = 0;
                for (int i = 0; i < positions.length; i++) {
                    if (sizes[i] <= 0) {
                        throw new IllegalArgumentException("sizes[" + i + "]=" + sizes[i]);
                    }
                    if (i > 0 && positions[i] == positions[i - 1]) {
                        combinedSizes[index - 1] += sizes[i];
                    } else {
                        combinedPositions[index] = positions[i];
                        combinedSizes[index] = sizes[i];
                        index++;
                    }
                }
                assert index == newLength;
                positions = combinedPositions;
                sizes = combinedSizes;
            }
        }

        // A single gap of size 1 at -500..500 returns a shared cached instance, so results must
        // not be compared by identity.
        if (sizes.length == 1 && sizes[0] == 1 && positions[0] >= -500 && positions[0] <= 500) {
            return SINGLE_GAP_CACHE[positions[0] - -500];
        }
        return new ContigGaps(positions, sizes);
    }

    public static ContigGaps forPaddedGaps(int[] positions, int[] sizes) {
        if (positions == null || positions.length == 0) {
            if (sizes != null && sizes.length != 0) {
                throw new IllegalArgumentException("positions and sizes are not equal lengths");
            }
            return NONE;
        }
        if (positions.length != sizes.length) {
            throw new IllegalArgumentException("positions.length=" + positions.length + " and sizes.length=" + sizes.length);
        }

        //convert positions and sizes into unpadded coordinates
        int offset = 0;
        // Each padded position is reduced by the sizes of all earlier gaps. For example, padded
        // {2,6} with sizes {3,1} gives unpadded {2,3}. Gaps adjacent in the padded frame land on
        // the same unpadded position, and the Builder merges them.
        Builder builder = new Builder(positions.length);
        for (int i = 0; i < positions.length; i++) {
            builder.addGap(positions[i] - offset, sizes[i]);
            offset += sizes[i];
        }
        return buildGaps(builder);
    }

    /**
     * This adds the sizes of all gaps at or before the position, so a residue at a gap's position
     * comes after that gap. For example, with [2:3], unpadded 1 stays 1 and unpadded 2 becomes 5.
     */
    public int getPaddedPosition(int unpaddedPosition) {
        if (cumulativeSizes != null) {
            if (unpaddedPosition < positions[0]) {
                return unpaddedPosition;
            }
            int numGaps = positions.length;
            if (unpaddedPosition >= positions[numGaps - 1]) {
                return unpaddedPosition + cumulativeSizes[numGaps - 1];
            }
            //binary search for the correct position
            int lower = 0;
            int upper = numGaps - 1;
            while (upper > lower) {
                // Rounding up keeps the search moving when lower and upper are adjacent. The loop
                // ends on the last gap whose position is at or before unpaddedPosition.
                int middle = (lower + upper + 1) / 2;
                if (unpaddedPosition >= positions[middle]) {
                    lower = middle;
                } else {
                    upper = middle - 1;
                }
            }
            return unpaddedPosition + cumulativeSizes[lower];
        } else {
            int gapsSoFar = 0;
            for (int i = 0; i < positions.length; i++) {
                int position = positions[i];
                if (position <= unpaddedPosition) {
                    gapsSoFar += sizes[i];
                } else {
                    break;
                }
            }
            return unpaddedPosition + gapsSoFar;
        }
    }

    public int[] getPaddedPositions(int... unpaddedPositions) {
        if (unpaddedPositions.length == 0) {
            return EMPTY_INT_ARRAY;
        }
        int[] padded = new int[unpaddedPositions.length];
        for (int i = 0; i < padded.length; i++) {
            padded[i] = getPaddedPosition(unpaddedPositions[i]);
        }
        return padded;
    }

    /**
     * A padded position inside a gap maps to the unpadded position of the residue after that gap.
     * For example, with [2:3] (padded "AC---GT"), padded 1 gives 1, padded 2 to 5 give 2, and
     * padded 6 gives 3.
     */
    public int getUnpaddedPosition(int paddedPosition) {
        if (cumulativeSizes != null) {
            if (paddedPosition < positions[0]) {
                return paddedPosition;
            }
            int numGaps = positions.length;
            if (paddedPosition >= positions[numGaps - 1] + cumulativeSizes[numGaps - 1]) {
                return paddedPosition - cumulativeSizes[numGaps - 1];
            }
            //binary search for the correct position
            int lower = 0;
            int upper = numGaps - 1;
            // positions[i] + cumulativeSizes[i] is the padded index of the first residue after gap
            // i. The search finds the first gap that ends after paddedPosition.
            while (upper > lower) {
                int middle = (lower + upper) / 2;
                if (paddedPosition < positions[middle] + cumulativeSizes[middle]) {
                    upper = middle;
                } else {
                    lower = middle + 1;
                }
            }
            // This is the padded start of the gap: its end minus its size.
            int gapStart = positions[lower] + cumulativeSizes[lower] - sizes[lower];
            if (paddedPosition >= gapStart) {
                return positions[lower];
            } else {
                return positions[lower] - (gapStart - paddedPosition);
            }
        } else {
            for (int i = 0; i < positions.length; i++) {
                int position = positions[i];
                if (position <= paddedPosition) {
                    paddedPosition -= sizes[i];
                    // Inside a gap the result is clamped to the gap's position, matching the
                    // binary-search branch.
                    if (paddedPosition < position) {
                        paddedPosition = position;
                    }
                } else {
                    break;
                }
            }
            return paddedPosition;
        }
    }

    /**
     * This returns true when the padded position falls on a gap character rather than a residue.
     */
    public boolean isGap(int position) {
        if (cumulativeSizes != null) {
            if (position < positions[0]) {
                return false;
            }
            int numGaps = positions.length;
            if (position >= positions[numGaps - 1] + cumulativeSizes[numGaps - 1]) {
                return false;
            }
            //binary search for the correct position
            int lower = 0;
            int upper = numGaps - 1;
            while (upper > lower) {
                int middle = (lower + upper) / 2;
                if (position < positions[middle] + cumulativeSizes[middle]) {
                    upper = middle;
                } else {
                    lower = middle + 1;
                }
            }
            int gapStart = positions[lower] + cumulativeSizes[lower] - sizes[lower];
            return (position >= gapStart);
        } else {
            for (int i = 0; i < positions.length; i++) {
                int gapStart = positions[i];
                if (gapStart <= position) {
                    position -= sizes[i];
                    if (position < gapStart) {
                        //must be in the gap
                        return true;
                    }
                } else {
                    break;
                }
            }
            return false;
        }
    }

    public boolean[] isGaps(int... positions) {
        if (positions.length == 0) {
            return EMPTY_BOOLEAN_ARRAY;
        }
        boolean[] gaps = new boolean[positions.length];
        for (int i = 0; i < gaps.length; i++) {
            gaps[i] = isGap(positions[i]);
        }
        return gaps;
    }

    public int[] getUnpaddedPositions(int... paddedPositions) {
        if (paddedPositions.length == 0) {
            return EMPTY_INT_ARRAY;
        }
        int[] unpadded = new int[paddedPositions.length];
        for (int i = 0; i < unpadded.length; i++) {
            unpadded[i] = getUnpaddedPosition(paddedPositions[i]);
        }
        return unpadded;
    }

    /**
     * Finds all the gaps in "this" that are not duplicated by <strong>gaps</strong> and creates
     * a new set of gaps which includes only those gaps
     *
     * @param otherGaps the gaps to remove from "this"
     * @return a new set of gaps
     */
    public ContigGaps minus(ContigGaps otherGaps) {
        // Gap amounts are removed only where both objects have a gap at exactly the same position;
        // gaps in otherGaps elsewhere are ignored. A gap reduced to zero or less is dropped. For
        // example, [2:3] minus [2:1] is [2:2].
        if (positions.length == 0 || otherGaps.positions.length == 0) {
            return this;
        }

        boolean foundDifference = false;
        Builder builder = null;
        int j = 0;
        for (int i = 0; i < positions.length; i++) {
            while (j < otherGaps.positions.length && otherGaps.positions[j] < positions[i]) {
                j++;
            }
            int overlap = sizes[i];
            if (j < otherGaps.positions.length && otherGaps.positions[j] == positions[i]) {
                overlap -= otherGaps.sizes[j];
                foundDifference = true;
            }
            if (overlap > 0) {
                if (builder == null) {
                    builder = new Builder(positions.length);
                }
                builder.addGap(positions[i], overlap);
            }
        }
        if (foundDifference) {
            //if otherGaps removes a part of an existing gap then we return a new object
            return buildGaps(builder);
        } else {
            return this;
        }
    }

    private static ContigGaps buildGaps(Builder builder) {
        if (builder == null || builder.gapCount == 0) {
            return ContigGaps.NONE;
        }
        return forUnpaddedGaps(builder.trimmedPositions(), builder.trimmedSizes());
    }

    public CharSequence createGappedSequence(CharSequence src) {
        if (totalGapLength == 0) {
            return src;
        }
        int len = src.length();
        final StringBuilder sb = new StringBuilder(len + totalGapLength);
        int nextGapIndex = 0;
        for (int i = 0; i < len; i++) {
            // Gaps at positions at or before i, including negative positions, are written before
            // residue i. Gaps at or beyond src.length() are appended after the last residue. For
            // example, "ACGT" with [2:2] gives "AC--GT".
            while (nextGapIndex < positions.length && positions[nextGapIndex] <= i) {
                for (int j = 0; j < sizes[nextGapIndex]; j++) {
                    sb.append('-');
                }
                nextGapIndex++;
            }
            sb.append(src.charAt(i));
        }
        while (nextGapIndex < positions.length) {
            for (int j = 0; j < sizes[nextGapIndex]; j++) {
                sb.append('-');
            }
            nextGapIndex++;
        }
        return StringUtilities.extract(sb);
    }

    public ContigGaps reverse(int sequenceLength) {
        if (totalGapLength == 0) {
            return ContigGaps.NONE;
        }
        int[] newPositions = new int[positions.length];
        int[] newSizes = new int[positions.length];
        for (int i = 0; i < positions.length; i++) {
            // A gap before residue p lies between residues p-1 and p. After reversal these are L-p
            // and L-p-1, so the gap sits before residue L-p. Walking the old gaps backwards keeps
            // the new positions increasing. For example, with L=4, a gap at 1 moves to 3.
            newPositions[i] = sequenceLength - positions[positions.length - 1 - i];
            newSizes[i] = sizes[positions.length - 1 - i];
        }
        //we use forUnPaddedGaps here because we are just reordering the existing gaps
        return forUnpaddedGaps(newPositions, newSizes);
    }

    /**
     * This and getLastGapPosition require at least one gap. On NONE they throw
     * ArrayIndexOutOfBoundsException.
     */
    public int getFirstGapPosition() {
        return positions[0];
    }

    public int getLastGapPosition() {
        return positions[positions.length - 1];
    }

    public ContigGaps getGapsOfSize(int minSizeInclusive, int maxSizeInclusive) {
        if (minSizeInclusive <= 0 || maxSizeInclusive < minSizeInclusive) {
            throw new IllegalArgumentException("minSizeInclusive=" + minSizeInclusive + " and maxSizeInclusive=" + maxSizeInclusive);
        }
        int allCount = 0;
        for (int currentSize : sizes) {
            if (currentSize >= minSizeInclusive && currentSize <= maxSizeInclusive) {
                allCount++;
            }
        }
        if (allCount == 0) {
            return NONE;
        }
        if (allCount == sizes.length) {
            return this;
        }
        Builder builder = new Builder(allCount);
        for (int i = 0; i < positions.length; i++) {
            int size = sizes[i];
            if (size >= minSizeInclusive && size <= maxSizeInclusive) {
                builder.addGap(positions[i], size);
            }
        }
        return buildGaps(builder);
    }

    /**
     * The Builder takes gaps in strictly increasing or strictly decreasing position order, merging
     * a gap with the previous one when their positions are equal. Decreasing input is reversed
     * when the gaps are built.
     */
    public static final class Builder {
        private int[] positions = EMPTY_INT_ARRAY;
        private int[] sizes = EMPTY_INT_ARRAY;
        private int gapCount = 0;
        //gaps may be added in decreasing position order; they are reversed when the arrays are trimmed
        private boolean reversed = false;

        public Builder() {

        }

        public Builder(int initialCapacity) {
            positions = resizeArray(positions, initialCapacity);
            sizes = resizeArray(sizes, initialCapacity);
        }

        public Builder addGap(int position, int gapLength) {
            if (gapLength <= 0) {
                throw new IllegalArgumentException("size=" + gapLength);
            }

            //we need to check if this is a continuation before we allocate space
            //for a new one in our arrays
            if (gapCount == 1) {
                if (position == positions[0]) {
                    //a gap at this position already exists
                    //merge the two gaps
                    sizes[0] += gapLength;
                    return this;
                }
                //the second gap decides whether positions are increasing or decreasing
                reversed = position < positions[0];
            }

            if (gapCount > 1) {
                if (position == positions[gapCount - 1]) {
                    //start of a gap at the same position we had a gap
                    //we should consolidate these two gaps
                    sizes[gapCount - 1] += gapLength;
                    return this;
                }
                if (reversed) {
                    if (position >= positions[gapCount - 1]) {
                        throw new IllegalArgumentException("Positions that start off decreasing must keep decreasing, but previous position=" + positions[gapCount - 1] + " and new positions=" + position);
                    }
                } else {
                    if (position <= positions[gapCount - 1]) {
                        throw new IllegalArgumentException("Positions that start off increasing must keep increasing, but previous position=" + positions[gapCount - 1] + " and new positions=" + position);
                    }
                }
            }

            // Growth is about 1.5 times plus one, so capacities go 0, 1, 2, 4, 7, 11. The resize
            // happens before any write, so the shared EMPTY_INT_ARRAY is never written to.
            if (sizes.length == gapCount) {
                int newLength = gapCount + (gapCount / 2) + 1;
                positions = resizeArray(positions, newLength);
                sizes = resizeArray(sizes, newLength);
            }

            positions[gapCount] = position;
            sizes[gapCount++] = gapLength;
            return this;
        }

        private int[] trimmedSizes() {
            return trimArray(sizes, gapCount, reversed);
        }

        private int[] trimmedPositions() {
            return trimArray(positions, gapCount, reversed);
        }

        public ContigGaps toGaps() {
            return buildGaps(this);
        }
    }

    /**
     * When the array is exactly full and needs no reversing, it is handed on as is, so the built
     * ContigGaps holds the Builder's own array.
     */
    private static int[] trimArray(int[] a, int length, boolean reverse) {
        if (a.length == length) {
            //we perform this reverse check so if blocks are already in the correct order
            //we don't have to allocate new arrays
            if (!reverse || length <= 1) {
                return a;
            }
        }
        int[] noOfSequences;
        if (reverse) {
            noOfSequences = new int[length];
            for (int i = 0; i < length; i++) {
                noOfSequences[i] = a[length - 1 - i];
            }
        } else {
            noOfSequences = new int[length];
            System.arraycopy(a, 0, noOfSequences, 0, length);
        }
        return noOfSequences;
    }

    private static int[] resizeArray(int[] a, int newLength) {
        if (a.length == newLength) {
            return a;
        }
        int[] resized = new int[newLength];
        System.arraycopy(a, 0, resized, 0, a.length);
        return resized;
    }

    /**
     * This merges two increasing lists, summing gaps at the same position. For example, [2:1] plus
     * [2:3], [5:1] is [2:4], [5:1]. When one side is empty, the other side's object is returned
     * unchanged.
     */
    public ContigGaps plus(ContigGaps gaps) {
        if (positions.length == 0) {
            return gaps;
        }
        if (gaps.positions.length == 0) {
            return this;
        }
        final Builder builder = new Builder(positions.length + gaps.positions.length);
        int thisIndex = 0;
        int thatIndex = 0;
        while (thisIndex < positions.length || thatIndex < gaps.positions.length) {
            // Integer.MAX_VALUE marks an exhausted list. The constructor rejects it as a real
            // position, so it cannot collide with a gap.
            int thisPosition = thisIndex < positions.length ? positions[thisIndex] : Integer.MAX_VALUE;
            int thatPosition = thatIndex < gaps.positions.length ? gaps.positions[thatIndex] : Integer.MAX_VALUE;
            int position = Math.min(thisPosition, thatPosition);
            int size = 0;
            if (position == thisPosition) {
                size += sizes[thisIndex++];
            }
            if (position == thatPosition) {
                size += gaps.sizes[thatIndex++];
            }
            builder.addGap(position, size);
        }

        return buildGaps(builder);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < positions.length; i++) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append("[").append(positions[i]).append(":").append(sizes[i]).append("]");
        }
        return result.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Content comparison is needed because equal gaps may be distinct instances or shared
        // cached ones.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContigGaps that = (ContigGaps) o;

        if (!Arrays.equals(positions, that.positions)) return false;
        if (!Arrays.equals(sizes, that.sizes)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(positions);
        result = 31 * result + Arrays.hashCode(sizes);
        return result;
    }

    /**
     * Shifts all gaps by offset bases and creates a new ContigGaps object to hold the results
     *
     * @param offset the number of bases to shift the gaps
     * @return a ContigGaps object
     */
    public ContigGaps offsetBy(int offset) {
        if (positions.length == 0) {
            return NONE;
        }
        if (offset == 0) {
            return this;
        }
        int[] newPositions = new int[positions.length];
        for (int i = 0; i < newPositions.length; i++) {
            // The sizes array is passed on and shared with the result.
            newPositions[i] = positions[i] + offset;
        }
        //we use forUnPaddedGaps here because we are just offsetting the existing gaps, not adding new ones
        return forUnpaddedGaps(newPositions, sizes);
    }

    /**
     * Converts the given gaps into the reference frame padded by this object's gaps.
     * If the given gaps are empty NONE is returned; if this object has no gaps the given gaps are returned unchanged,
     * otherwise a new object is returned
     *
     * @param gaps the gaps to pad
     * @return a ContigGaps object with padded gaps
     */
    public ContigGaps addPaddingToGaps(ContigGaps gaps) {
        if (gaps.positions.length == 0) {
            return NONE;
        }
        if (positions.length == 0) {
            return gaps;
        }

        // getPaddedPosition is strictly increasing, so distinct positions stay distinct and
        // nothing needs merging. A given gap at the same position as one of this object's gaps is
        // placed after it.
        int[] paddedPositions = getPaddedPositions(gaps.positions);
        //use forUnPadded(Positions/...) here because we are converting the existing gaps into a new coordinate space
        return forUnpaddedGaps(paddedPositions, gaps.sizes);
    }

    /**
     * Creates padded gaps using a gaps object to guide the padding.
     * Equivalent to:
     * gaps.addPaddingToGaps(this);
     *
     * @param gaps <code>ContigGaps</code> object to guide the padding
     * @return a ContigGaps object with gaps padded using padding from the given ContigGaps
     * object.
     */
    public ContigGaps addPaddingUsing(ContigGaps gaps) {
        return gaps.addPaddingToGaps(this);
    }

    /**
     * Removes padding from this gaps object, using the given gaps object to guide the padding removal.
     * Equivalent to:
     * padding.removePaddingFromGaps(this);
     *
     * @param padding gaps that define the padding
     * @return gaps with padding removed
     */
    public ContigGaps removePaddingUsing(ContigGaps padding) {
        return padding.removePaddingFromGaps(this);
    }

    public ContigGaps removePaddingFromGaps(ContigGaps gaps) {
        if (gaps.positions.length == 0) {
            return NONE;
        }
        if (positions.length == 0) {
            return gaps;
        }
        // getUnpaddedPosition maps every position inside one padding gap to the same value, so
        // several gaps can land on one position. allowDuplicates sums their sizes.
        return forUnpaddedGaps(getUnpaddedPositions(gaps.positions), gaps.sizes, true);
    }

    /**
     * This keeps gaps whose positions lie in startZeroBase..endZeroBase, both ends inclusive, and
     * returns this when all gaps already do.
     */
    public ContigGaps trimToRange(int startZeroBase, int endZeroBase) {
        if (positions.length == 0) {
            return ContigGaps.NONE;
        }
        if (endZeroBase < positions[0]) {
            return ContigGaps.NONE;
        }
        if (startZeroBase > positions[positions.length - 1]) {
            return ContigGaps.NONE;
        }

        if (positions[0] >= startZeroBase && positions[positions.length - 1] <= endZeroBase) {
            return this;
        }

        Builder builder = new Builder();
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] >= startZeroBase) {
                if (positions[i] > endZeroBase) {
                    break;
                }
                builder.addGap(positions[i], sizes[i]);
            }
        }
        return buildGaps(builder);
    }

    /**
     * This uses the same inclusive range as trimToRange, summing sizes instead of collecting gaps.
     */
    public int getTotalGapsInRange(int startZeroBase, int endZeroBase) {
        if (positions.length == 0) {
            return 0;
        }
        if (endZeroBase < positions[0]) {
            return 0;
        }
        if (startZeroBase > positions[positions.length - 1]) {
            return 0;
        }

        if (positions[0] >= startZeroBase && positions[positions.length - 1] <= endZeroBase) {
            return totalGapLength;
        }

        int length = 0;
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] >= startZeroBase) {
                if (positions[i] > endZeroBase) {
                    break;
                }
                length += sizes[i];
            }
        }
        return length;
    }

    public static final int[] EMPTY_INT_ARRAY = new int[0];
    private static final boolean[] EMPTY_BOOLEAN_ARRAY = new boolean[0];

    private static final int[][] SMALL_SIZE_ARRAYS = new int[1001][];

    static {
        // Index i + 500 holds {i}.
        for (int i = -500; i <= 500; i++) {
            SMALL_SIZE_ARRAYS[i - -500] = new int[]{i};
        }
    }

    //cache of single gaps of size 1 at small positions
    private static final ContigGaps[] SINGLE_GAP_CACHE = new ContigGaps[1001];

    static {
        // Index 501 holds {1}, the size shared by every cached gap. The cache must be built after
        // SMALL_SIZE_ARRAYS and EMPTY_INT_ARRAY because the constructor interns through them.
        int[] small = SMALL_SIZE_ARRAYS[501];
        for (int i = -500; i <= 500; i++) {
            SINGLE_GAP_CACHE[i - -500] = new ContigGaps(new int[]{i}, small);
        }
    }

    /**
     * NONE must be declared after EMPTY_INT_ARRAY, because its constructor interns through that
     * array during static initialization.
     */
    public static final ContigGaps NONE = new ContigGaps(EMPTY_INT_ARRAY, EMPTY_INT_ARRAY);

    private static int[] internArray(int[] array) {
        if (array.length == 0) {
            return EMPTY_INT_ARRAY;
        }
        if (array.length == 1) {
            int val = array[0];
            if (val >= -500 && val <= 500) {
                return SMALL_SIZE_ARRAYS[val - -500];
            }
        }
        return array;
    }

    public int getTotalLengthOfGaps() {
        return totalGapLength;
    }

    /**
     * Each run of '-' becomes one gap at the unpadded index of the next residue, and a trailing
     * run sits at the unpadded length. Only '-' counts as a gap character. For example, "A--CG-"
     * gives [1:2], [3:1].
     */
    public static ContigGaps forGappedSequence(CharSequence sequenceWithPadding) {
        Builder builder = new Builder();
        int unpaddedPosition = 0;
        int nextGapSize = 0;
        for (int i = 0; i < sequenceWithPadding.length(); i++) {
            char c = sequenceWithPadding.charAt(i);
            if (c == '-') {
                nextGapSize++;
            } else {
                if (nextGapSize > 0) {
                    builder.addGap(unpaddedPosition, nextGapSize);
                }
                unpaddedPosition++;
                nextGapSize = 0;
            }
        }
        if (nextGapSize > 0) {
            //trailing gap at the end of the sequence
            builder.addGap(unpaddedPosition, nextGapSize);
        }
        return buildGaps(builder);
    }

    /**
     * Creates an edited version of an un-padded gaps by moving a single gap one position left in the padded frame
     *
     * @param paddedPosition the position of the gap to move to the left
     * @return an edited copy of this gaps
     * @throws java.lang.IllegalArgumentException if paddedPosition is not a gap
     */
    public ContigGaps moveGapLeft(int paddedPosition) {
        return moveGapsLeft(paddedPosition, 1);
    }

    /**
     * The gaps argument only sets how many padded positions ending at paddedPosition must be gaps.
     * For example, [2:1] ("AC-GT") with paddedPosition 2 gives [1:1] ("A-CGT"), and [2:3] with
     * paddedPosition 2 gives [1:1], [2:2].
     */
    public ContigGaps moveGapsLeft(int paddedPosition, int gaps) {
        //validation
        for (int i = 0; i < gaps; i++) {
            if (!isGap(paddedPosition - i)) {
                throw new IllegalArgumentException("" + (paddedPosition - i) + " is not a gap when moving from " + paddedPosition + " by " + gaps + " in " + toString());
            }
        }

        int unPaddedPosition = getUnpaddedPosition(paddedPosition);

        int currentPosition = getPaddedPosition(unPaddedPosition);

        Builder builder = new Builder(positions.length);
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] < unPaddedPosition) {
                builder.addGap(positions[i], sizes[i]);
            } else if (positions[i] == unPaddedPosition) {
                // delta is the distance from paddedPosition to the residue after the gap, from 1
                // to the gap size. gapSize is the number of this gap's characters before
                // paddedPosition.
                int delta = currentPosition - paddedPosition;
                int gapSize = sizes[i] - delta;
                // A gap already at unPaddedPosition - 1 was added just before this one, and the
                // Builder merges the two.
                builder.addGap(unPaddedPosition - 1, gapSize + 1);
                if (gapSize < sizes[i] - 1) {
                    builder.addGap(unPaddedPosition, sizes[i] - 1 - gapSize);
                }
            } else if (positions[i] > unPaddedPosition) {
                builder.addGap(positions[i], sizes[i]);
            }
        }

        return buildGaps(builder);
    }

    /**
     * Creates an edited version of an un-padded gaps by moving a single gap one position right in the padded frame
     *
     * @param paddedPosition the position of the gap to move to the right
     * @return an edited copy of this gaps
     * @throws java.lang.IllegalArgumentException if paddedPosition is not a gap
     */
    public ContigGaps moveGapRight(int paddedPosition) {
        return moveGapsRight(paddedPosition, 1);
    }

    /**
     * For example, [2:1] ("AC-GT") with paddedPosition 2 gives [3:1] ("ACG-T"). Gap characters
     * before paddedPosition stay in place, and the rest move past the next residue, merging with
     * any gap already at unPaddedPosition + 1.
     */
    public ContigGaps moveGapsRight(int paddedPosition, int gaps) {
        //validation
        for (int i = 0; i < gaps; i++) {
            if (!isGap(paddedPosition + i)) {
                throw new IllegalArgumentException("" + paddedPosition + "+" + i + " is not a gap");
            }
        }

        int unPaddedPosition = getUnpaddedPosition(paddedPosition);
        int currentPosition = getPaddedPosition(unPaddedPosition);
        Builder builder = new Builder(positions.length);
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] < unPaddedPosition) {
                builder.addGap(positions[i], sizes[i]);
            } else if (positions[i] == unPaddedPosition) {
                int delta = currentPosition - paddedPosition;
                int gapSize = sizes[i] - delta;
                if (gapSize > 0) {
                    builder.addGap(unPaddedPosition, gapSize);
                }
                builder.addGap(unPaddedPosition + 1, sizes[i] - gapSize);
            } else if (positions[i] > unPaddedPosition) {
                builder.addGap(positions[i], sizes[i]);
            }
        }
        return buildGaps(builder);
    }

    /**
     * creates a new <code>ContigGaps</code> object with the gap at a position removed from the object
     *
     * @param paddedPosition the position to remove a gap from
     * @return a new <code>ContigGaps</code> object with the gap removed. <code>this</code> is not modifed.
     * @throws IllegalArgumentException if there is not a gap at position
     */
    public ContigGaps deleteGap(int paddedPosition) {
        return deleteGaps(paddedPosition, 1);
    }

    /**
     * creates a new <code>ContigGaps</code> object with the gap at a position removed from the object
     *
     * @param paddedPosition the position to remove a gap from
     * @return a new <code>ContigGaps</code> object with the gap removed. <code>this</code> is not modifed.
     * @throws IllegalArgumentException if there is not a gap at position
     */
    public ContigGaps deleteGaps(int paddedPosition, int deletions) {
        // paddedPosition is compared directly with the stored gap positions. Only a gap with
        // exactly that position is reduced, and it is dropped when it reaches zero. The method
        // throws if no gap has that position or the gap has fewer than deletions characters.
        boolean deletedGap = false;
        Builder builder = null;
        for (int i = 0; i < positions.length; i++) {
            int gapSize = sizes[i];
            if (positions[i] == paddedPosition) {
                if (gapSize < deletions) {
                    throw new IllegalArgumentException("Gap size at position " + paddedPosition + " is only " + gapSize + " but tried to delete " + deletions);
                }
                gapSize -= deletions;
                deletedGap = true;
            }
            if (gapSize > 0) {
                if (builder == null) {
                    builder = new Builder();
                }
                builder.addGap(positions[i], gapSize);
            }
        }
        if (!deletedGap) {
            //nothing was found
            throw new IllegalArgumentException("" + paddedPosition + " is not a gap");
        }
        return buildGaps(builder);
    }

    public ContigGaps addGap(int paddedPosition) {
        return addGap(paddedPosition, 1);
    }

    /**
     * creates a new <code>ContigGaps</code> object with additional gap at a position added to the object
     *
     * @param paddedPosition the position to add a gap at
     * @param gapSize        the size of the new gap
     * @return a new <code>ContigGaps</code> object with the new gap. <code>this</code> is not modifed.
     */
    public ContigGaps addGap(int paddedPosition, int gapSize) {
        // As in deleteGaps, paddedPosition is compared directly with the stored positions. A new
        // gap at an existing position is merged into that gap.
        if (gapSize <= 0) {
            throw new IllegalArgumentException("Can't add gap of size " + gapSize);
        }
        Builder builder = new Builder();
        boolean added = false;
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] < paddedPosition) {
                builder.addGap(positions[i], sizes[i]);
            } else if (positions[i] == paddedPosition) {
                builder.addGap(positions[i], sizes[i] + gapSize);
                added = true;
            } else if (positions[i] > paddedPosition) {
                if (!added) {
                    builder.addGap(paddedPosition, gapSize);
                    added = true;
                }
                builder.addGap(positions[i], sizes[i]);
            }
        }
        if (!added) {
            //the new gap comes after all existing gaps
            builder.addGap(paddedPosition, gapSize);
        }

        return buildGaps(builder);
    }

    public int getNumberOfGaps() {
        return positions.length;
    }

    public int getGapPosition(int gapNumber) {
        return positions[gapNumber];
    }

    public int getGapSize(int gapNumber) {
        return sizes[gapNumber];
    }

    /**
     * This returns the internal array, which may be shared with other instances through
     * internArray or the single-gap cache. Callers must not modify it.
     */
    public int[] getPositions() {
        return positions;
    }

    /**
     * The same sharing rule as getPositions applies to this array.
     */
    public int[] getSizes() {
        return sizes;
    }

    /**
     * Layout: one flag byte whose low 6 bits hold the count, or 63 meaning an int count follows.
     * Bit 6 means each position and size takes one byte, bit 7 means two, and neither means four.
     * For example, two small gaps write flag 66 plus 4 data bytes and return 5.
     */
    public int writeObject(DataOutput out) throws IOException {
        // 63 is reserved as the escape value, so a count of exactly 63 also goes in the int.
        boolean writeNumberAsByte = positions.length < 63;
        boolean canWriteAsBytes = true;
        boolean canWriteAsChars = true;

        for (int i = 0; i < positions.length; i++) {
            if (!DataIOUtilities.isSignedByteSized(positions[i])) {
                canWriteAsBytes = false;
            }
            if (!DataIOUtilities.isSignedInt16Sized(positions[i])) {
                canWriteAsChars = false;
            }
            if (!DataIOUtilities.isUnsignedByteSized(sizes[i])) {
                canWriteAsBytes = false;
            }
            if (!DataIOUtilities.isUnsignedInt16Sized(sizes[i])) {
                canWriteAsChars = false;
            }
        }

        int flags = writeNumberAsByte ? positions.length : 63;
        if (canWriteAsBytes) {
            flags |= 1 << 6;
        } else if (canWriteAsChars) {
            flags |= 1 << 7;
        }
        out.writeByte(flags);
        int bytesWritten = 1;

        if (!writeNumberAsByte) {
            out.writeInt(positions.length);
            bytesWritten += 4;
        }

        for (int i = 0; i < positions.length; i++) {
            if (canWriteAsBytes) {
                out.writeByte(positions[i]);
                out.writeByte(sizes[i]);
            } else if (canWriteAsChars) {
                out.writeChar(positions[i]);
                out.writeChar(sizes[i]);
            } else {
                out.writeInt(positions[i]);
                out.writeInt(sizes[i]);
            }
        }

        if (canWriteAsBytes) {
            bytesWritten += positions.length * 2;
        } else if (canWriteAsChars) {
            bytesWritten += positions.length * 4;
        } else {
            bytesWritten += positions.length * 8;
        }

        return bytesWritten;
    }


    public static ContigGaps readObject(DataInput in) throws IOException {
        int numAndFlags = in.readByte();
        // readByte is signed. Adding 256 recovers the unsigned flag byte so that bits 6 and 7 can
        // be tested.
        if (numAndFlags < 0) {
            numAndFlags += 256;
        }
        int numberOfBlocks = numAndFlags & 63;

        if (numberOfBlocks == 63) {
            numberOfBlocks = in.readInt();
        }
        if (numberOfBlocks < 0) {
            throw new IOException("Invalid number of gaps: " + numberOfBlocks);
        }
        if (numberOfBlocks == 0) {
            return ContigGaps.NONE;
        }
        //the arrays grow as values are read so that the stated count is never allocated before the data exists
        int initialCapacity = Math.min(numberOfBlocks, 1024);
        int[] p = new int[initialCapacity];
        int[] s = new int[initialCapacity];
        for (int i = 0; i < numberOfBlocks; i++) {
            if (i == p.length) {
                int newLength = (int) Math.min((long) numberOfBlocks, 2L * p.length);
                p = resizeArray(p, newLength);
                s = resizeArray(s, newLength);
            }
            p[i] = DataIOUtilities.readSignedValue(in, numAndFlags, 6);
            s[i] = DataIOUtilities.readUnsignedValue(in, numAndFlags, 6);
        }
        // Misordered positions or non-positive sizes surface here as IllegalArgumentException from
        // the constructor, not as IOException.
        return ContigGaps.forUnpaddedGaps(p, s);
    }

    public static ContigGaps readObject(ByteBuffer in) throws IOException {
        int numAndFlags = in.get();
        if (numAndFlags < 0) {
            numAndFlags += 256;
        }
        int numberOfBlocks = numAndFlags & 63;

        if (numberOfBlocks == 63) {
            numberOfBlocks = in.getInt();
        }
        //each gap takes at least two bytes in the buffer
        if (numberOfBlocks < 0 || numberOfBlocks > in.remaining() / 2) {
            throw new IOException("Invalid number of gaps: " + numberOfBlocks);
        }
        if (numberOfBlocks == 0) {
            return ContigGaps.NONE;
        }
        int[] p = new int[numberOfBlocks];
        int[] s = new int[numberOfBlocks];
        for (int i = 0; i < numberOfBlocks; i++) {
            p[i] = DataIOUtilities.readSignedValue(in, numAndFlags, 6);
            s[i] = DataIOUtilities.readUnsignedValue(in, numAndFlags, 6);
        }
        return ContigGaps.forUnpaddedGaps(p, s);
    }
}
