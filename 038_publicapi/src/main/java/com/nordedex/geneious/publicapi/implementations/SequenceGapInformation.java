package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fast methods for calculating gap information between a sequence containing gaps and a sequence with gaps removed.
 */
public final class SequenceGapInformation {

    /**
     * Index of the first residue; the lookup arrays cover only [nonGapBeginIndex,
     * trailingGapsBeginIndex).
     */
    private final int nonGapBeginIndex;
    private final int trailingGapsBeginIndex;
    
    /**
     * An array giving, for each index <tt>i</tt> in the gapped sequence from <tt>nonGapBeginIndex</tt>,
     * the number of residues at or before that position.
     */
    private final int[] ungappedIndexForGappedIndex;
    
    /** An array giving, for each <tt>i</tt> in the ungapped sequence,
      * the index in the gapped sequence of the corresponding residue. */
    private final int[] gappedIndexForUngappedIndex;
    
    private final int gappedSequenceLength;
    /**
     * Create an object for calculating gap information for this sequence.
     * @param gappedSequence The sequence, possibly containing gaps '-'
     */
    public SequenceGapInformation(final CharSequence gappedSequence) {
        nonGapBeginIndex = SequenceUtilities.getLeadingGapsLength(gappedSequence);
        trailingGapsBeginIndex = SequenceUtilities.getTrailingGapsStartIndex(gappedSequence);
        gappedSequenceLength = gappedSequence.length();
        // Residues between the end runs minus inner gaps. For "--AC-G--" that is 6 - 2 - 1 = 3.
        final int totalNonGaps = trailingGapsBeginIndex - nonGapBeginIndex 
                - CharSequenceUtilities.count('-', gappedSequence.subSequence(nonGapBeginIndex, trailingGapsBeginIndex));
        // The arrays are null only when there are no gaps at all; containsNoGaps relies on that.
        if (totalNonGaps == gappedSequenceLength) {
            ungappedIndexForGappedIndex = null;
            gappedIndexForUngappedIndex = null;
        } else {
            ungappedIndexForGappedIndex = new int[trailingGapsBeginIndex - nonGapBeginIndex];
            gappedIndexForUngappedIndex = new int[totalNonGaps];
            int numNonGaps = 0;
            for (int i=nonGapBeginIndex; i<trailingGapsBeginIndex; i++) {
                if (gappedSequence.charAt(i) != '-') {
                    gappedIndexForUngappedIndex[numNonGaps] = i;
                    numNonGaps++;
                }
                // Running count of residues at or before i. For "--AC-G--" this gives [1,2,2,3],
                // and gappedIndexForUngappedIndex is [2,3,5].
                ungappedIndexForGappedIndex[i - nonGapBeginIndex] = numNonGaps;
            }
            assert(numNonGaps  == totalNonGaps);
        }
    }

    /**
     *
     * @return True if the sequence this object was made from contained no gaps '-'.
     */
    private boolean containsNoGaps() {
        return ungappedIndexForGappedIndex == null;
    }

    /**
     * Gets the index of this or the preceding residue in the ungapped sequence.
     * i.e. if the base at indexInGappedSequence is not a gap, this will return the ungapped index
     * of that base. Otherwise it returns the ungapped index of the preceding residue.
     *
     * If indexInGappedSequence is before all residues,
     * the returned value will also be less than the first residue in the ungapped sequence
     * If indexInGappedSequence is after all residues, the value will also be beyond the last residue in the ungapped sequence.
     * If indexInGappedSequence is in the leading run of gaps,
     * the returned index will be -1.
     * @param indexInGappedSequence Index of a residue in the gapped sequence
     *                              (this object can handle indexes in any input sequence with the same length).
     * @return The index in the ungapped sequence of this or the preceding residue
     */
    public int getUngappedIndexOfThisOrPreviousResidue(final int indexInGappedSequence) {
        if(containsNoGaps()) {
            return indexInGappedSequence;
        }
        // Negative indices pass through unchanged.
        if(indexInGappedSequence < 0) {
            return indexInGappedSequence;
        }
        if (indexInGappedSequence < nonGapBeginIndex) {
            return -1;
        }

        if (indexInGappedSequence >= gappedSequenceLength) {
            // Past the end, indices extend one for one beyond the ungapped end. Gapped length 8,
            // ungapped 3, index 10 gives 5.
            return getUngappedSequenceLength() + (indexInGappedSequence - gappedSequenceLength);
        }

        // Trailing gaps map to the last residue.
        if (indexInGappedSequence >= trailingGapsBeginIndex) {
            return getUngappedSequenceLength() - 1;
        }

        // Count minus one gives the residue's index, or the previous residue's at a gap. Index 4
        // of "--AC-G--" gives 2 - 1 = 1.
        int indexInUngappedSequence = ungappedIndexForGappedIndex[indexInGappedSequence-nonGapBeginIndex] - 1;
        assert(indexInUngappedSequence >= 0);
        return indexInUngappedSequence;          
    }

    /**
     * Get the gapped index of a residue in an ungapped sequence. i.e. just the opposite of everything else in here!
     *
     * @param indexInUngappedSequence The index in an ungapped sequence
     * @return The index of that residue in the gapped sequence this object represents
     */
    public int getGappedIndex(int indexInUngappedSequence) {
        if(containsNoGaps()) {
            return indexInUngappedSequence;
        }

        if(indexInUngappedSequence < 0) {
            return indexInUngappedSequence;
        }


        if (indexInUngappedSequence >= getUngappedSequenceLength()) {
            // Extrapolated past the end in long arithmetic and capped below Integer.MAX_VALUE so
            // the int cannot overflow. Ungapped 3, gapped 8, index 5 gives 10.
            long result = gappedSequenceLength + (long)(indexInUngappedSequence - getUngappedSequenceLength());
            if(result >= Integer.MAX_VALUE) {
                result = Integer.MAX_VALUE - 1;
            }
            return (int)result;
        }

        return gappedIndexForUngappedIndex[indexInUngappedSequence];
    }

    /**
     * 
     * @param indexInGappedSequence Index of a residue in the gapped sequence
     *                              (this object can handle indexes in any input sequence).
     * @return True if the residue at indexInGappedSequence is a gap.
     */
    public boolean isGap(final int indexInGappedSequence) {
        if(containsNoGaps()) {
            return false;
        }
        // Indices outside the sequence are never gaps.
        if (indexInGappedSequence < 0 || indexInGappedSequence >= gappedSequenceLength) {
            return false;
        }
        if (indexInGappedSequence < nonGapBeginIndex || indexInGappedSequence >= trailingGapsBeginIndex) {
            // leading and trailing gaps are not there when removing gaps.
            return true;
        }
        // A position is a gap when it maps to the same preceding residue as the position before
        // it. The first residue compares 0 with -1, so it is never a gap.
        return getUngappedIndexOfThisOrPreviousResidue(indexInGappedSequence) == getUngappedIndexOfThisOrPreviousResidue(indexInGappedSequence - 1);
    }

    /**
     * Gets the index of this or the next residue in the ungapped sequence.
     * i.e. if the base at indexInGappedSequence is not a gap, this will return the ungapped index
     * of that base. Otherwise it returns the ungapped index of the next residue.
     *
     * If indexInGappedSequence is before all residues,
     * the returned value will also be less than the first residue in the ungapped sequence
     * If indexInGappedSequence is after all residues, the value will also be beyond the last residue in the ungapped sequence.
     * If indexInGappedSequence is in the leading run of gaps,
     * the returned index will be 0.
     * @param indexInGappedSequence Index of a residue in the gapped sequence
     *                              (this object can handle indexes in any input sequence with the same length).
     * @return The index in the ungapped sequence of this or the next residue
     */
    public int getUngappedIndexOfThisOrNextResidue(final int indexInGappedSequence) {
        if(containsNoGaps()) {
            return indexInGappedSequence;
        }

        int result = getUngappedIndexOfThisOrPreviousResidue(indexInGappedSequence);
        // Moving from a gap to the next residue turns the leading run's -1 into 0 and the trailing
        // run's last index into the ungapped length.
        if (isGap(indexInGappedSequence)) {
            result++;
        }
        return result;
    }

    /**
     *
     * @return The number of residues in the ungapped sequence.
     */
    public int getUngappedSequenceLength() {
        if (containsNoGaps()) {
            return gappedSequenceLength;
        } else {
            // The last running count is the total number of residues; with no residue region it is
            // 0.
            return nonGapBeginIndex == trailingGapsBeginIndex ? 0 : ungappedIndexForGappedIndex[trailingGapsBeginIndex - nonGapBeginIndex - 1];
        }
    }

    /**
     *
     * @return The length of the gapped sequence, including gaps.
     */
    public int getGappedSequenceLength() {
        return gappedSequenceLength;
    }

    /**
     * Adjust the intervals of annotations created for the base gapped sequence, to reflect the same change being
     * applied to the sequence of this gap information
     *
     * @param annotations The annotations to adjust (must be for the the base sequence of this gap information)
     * @return The adjusted annotations
     */
    public List<SequenceAnnotation> adjustAnnotationsForGapRemoval(List<SequenceAnnotation> annotations) {
        // Empty input returns the immutable Collections.emptyList().
        if(annotations.isEmpty()) {
            return Collections.emptyList();
        }

        List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();

        for (SequenceAnnotation annotation : annotations) {
            SequenceAnnotation value = new SequenceAnnotation(annotation.getName(), annotation.getType());

            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                value.addInterval(interval.adjustIntervalForGapRemoval(this));
            }
            // Annotations left without intervals are dropped. Qualifiers are copied only onto kept
            // annotations.
            if (!value.getIntervals().isEmpty()) {
                value.setQualifiers(annotation.getQualifiers());
                results.add(value);
            }
        }
        return results;
    }


    /**
     * Adjust the intervals of an annotation from an ungapped sequence, to reflect the sequence, with gaps, of this gap information
     * @param annotations The annotations to adjust (must be for the ungapped sequence this gap information was created from )
     * @return The adjusted annotations
     */
    public List<SequenceAnnotation> adjustAnnotationsForGapInsertion(List<SequenceAnnotation> annotations) {
        if(annotations.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();

        for (SequenceAnnotation annotation : annotations) {
            SequenceAnnotation value = new SequenceAnnotation(annotation.getName(), annotation.getType());

            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                value.addInterval(interval.adjustIntervalForGapInsertion(this));
            }
            // Unlike gap removal, every annotation is kept here, even one left without intervals.
            value.setQualifiers(annotation.getQualifiers());
            results.add(value);
        }
        return results;

    }
}
