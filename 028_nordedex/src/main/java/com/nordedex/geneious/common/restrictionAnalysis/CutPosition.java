package com.nordedex.geneious.common.restrictionAnalysis;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.Comparator;

/**
* An instance of this object describes how a restriction enzyme cuts DNA.
*/
public class CutPosition implements Comparable<CutPosition> {

    /**
     * The index relative to the start of the recognition sequence of the cut in the forward direction (5' to 3')
     */
    public final int forwardIndex;

    /**
     * The index relative to the start of the recognition sequence of the cut in the backward direction (3' to 5')
     */
    public final int backwardIndex;

    /**
     * Derived from the two indices in the constructor and never changed, because both indices are
     * final.
     */
    private final Overhang overhang;

    /**
     * Stores information about the overhang made when a specific {@link CutPosition} cuts DNA
     */
    public static class Overhang implements Comparable<Overhang> {
        /**
         * Amount in units of the number of nucleotides that are in the 5' overhang.
         * If 5' overhang, this number is positive.
         * If blunt, this number is zero.
         * If 3' overhang, this number is negative.
         */
        private final int amount;

        private Overhang(int amount) {
            this.amount = amount;
        }

        /**
         * Takes forward minus backward and negates it, so amount = backward − forward. For
         * example, (1,5) gives 4, a 5' overhang; (5,1) gives −4, a 3' overhang; equal indices give
         * blunt.
         */
        static Overhang of(int senseAntisenseIndexDiffAmount) {
            return new Overhang(-senseAntisenseIndexDiffAmount);
        }

        /**
         * @return Amount of 5' overhang in number of nucleotides.  This number can be:
         * <ul>
         *     <li>negative - 3' overhang,</li>
         *     <li>zero - blunt &amp; </li>
         *     <li>positive - 5' overhang </li>
         * </ul>
         */
        public int getFivePrimeOverhangAmount() {
            return amount;
        }

        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof Overhang)) {
                return false;
            }
            Overhang that = (Overhang) obj;
            return this.amount == that.amount;
        }

        @Override
        public int hashCode() {
            // Depends only on amount, which matches equals.
            return 313 * amount;
        }

        @Override
        public String toString() {
            if(amount == 0) {
                return "blunt";
            }
            int absAmount = Math.abs(amount);
            // For example, 4 gives "5' (4 nucleotides)" and −1 gives "3' (1 nucleotide)".
            return (amount > 0 ? "5'" : "3'") + " (" + absAmount + " nucleotide" + (absAmount == 1 ? ")" : "s)");
        }

        public int compareTo(Overhang o) {
            // Orders 3' overhangs first, then blunt, then 5' overhangs by size.
            return (amount - o.amount);
        }
    }

    public CutPosition(int forwardIndex, int backwardIndex) {
        this.forwardIndex = forwardIndex;
        this.backwardIndex = backwardIndex;
        overhang = Overhang.of(forwardIndex - backwardIndex);
    }

    /**
     * Gets the forward cut index of a selected interval in the enzyme pattern.
     * @param recognitionSequenceInterval An interval in the enzyme pattern
     * @return The start index of the forward going cut relative to the recognitionSequenceInterval.
     * The zero index for this relative index is the same zero index as the recognitionSequenceInterval.
     */
    public int getSenseCutIndex(SequenceAnnotationInterval recognitionSequenceInterval) {
        // A from greater than to marks the reverse strand. There the roles of the indices swap,
        // and the offset is measured back from from.
        boolean onForward = recognitionSequenceInterval.getFrom() <= recognitionSequenceInterval.getTo();
        if (onForward) {
            // from is 1-based. For example, interval 10..15 with forwardIndex 1 gives 10.
            return recognitionSequenceInterval.getFrom() - 1 + forwardIndex;
        } else {
            // For example, interval 15..10 with backwardIndex 5 gives 15−1−5+1 = 10.
            int fromBackwardIndexZeroIndex = recognitionSequenceInterval.getFrom() - 1 - backwardIndex;
            return fromBackwardIndexZeroIndex + 1; //invert
        }
    }

    /**
     * Gets the backward cut index of a selected interval in the enzyme pattern.
     * @param recognitionSequenceInterval An interval in the enzyme pattern
     * @return The start index of the backward going cut relative to the recognitionSequenceInterval.
     * The zero index for this relative index is the same zero index as the recognitionSequenceInterval.
     */
    public int getAntisenseCutIndex(SequenceAnnotationInterval recognitionSequenceInterval) {
        boolean onForward = recognitionSequenceInterval.getFrom() <= recognitionSequenceInterval.getTo();
        if (onForward) {
            return recognitionSequenceInterval.getFrom() - 1 + backwardIndex;
        } else {
            int fromForwardIndexZeroIndex = recognitionSequenceInterval.getFrom() - 1 - forwardIndex;
            return fromForwardIndexZeroIndex + 1; //invert
        }
    }

    /**
     * Orders CutPositions by forward index, then by backward index.
     */
    public static Comparator<CutPosition> FORWARD_INDEX_COMPARATOR = new Comparator<CutPosition>() {
        public int compare(CutPosition cp1, CutPosition cp2) {
            int result = cp1.forwardIndex - cp2.forwardIndex;
            if (result == 0) {
                result = cp1.backwardIndex - cp2.backwardIndex;
            }
            return result;
        }
    };

    /**
     * Orders CutPositions by backward index, then by forward index.
     */
    public static Comparator<CutPosition> BACKARD_INDEX_COMPARATOR = new Comparator<CutPosition>() {
        public int compare(CutPosition cp1, CutPosition cp2) {
            int result = cp1.backwardIndex - cp2.backwardIndex;
            if (result == 0) {
                result = cp1.forwardIndex - cp2.forwardIndex;
            }
            return result;
        }
    };

    /**
     * Overhang that the enzyme corresponding to this CutPosition will produce when cutting.
     * @return overhang information.
     */
    public Overhang overhang() {
        return overhang;
    }

    /**
     * Unlike %, the result is in [0, b). For example, positiveMod(−3, 100) is 97. b must be
     * non-zero, or % throws ArithmeticException.
     */
    private static int positiveMod(int a, int b) {
        // modulus that is never negative
        int ret = a % b;

        if (ret < 0)
            ret += b;

        return ret;
    }

    /**
     * For circular sequences we want to consider the backward and forward index to shift by the same amount.
     * If both aren't shifted the same then the size of the enzyme overhang and hence this object could change.
     * Hence why the backward and forward index are both adjusted before normalisation.
     * @param sequenceLength The length of the sequence being digested.  Does not have to be the enzyme pattern length
     * @return normalised CutPosition
     */
    public CutPosition normaliseForCircularSequence(int sequenceLength) {
        // An index already in range returns this instance unchanged. Otherwise both indices move
        // by the same multiple of the length, which keeps the overhang. For example, length 100
        // and (−3, 1) give (97, 101). The backward index may end up at or beyond the length.
        if(forwardIndex >= 0 && forwardIndex < sequenceLength) {
            return this;
        }
        int difference = backwardIndex - forwardIndex;
        int newForwardIndex = positiveMod(forwardIndex, sequenceLength);
        int newBackwardIndex = newForwardIndex + difference;
        return new CutPosition(newForwardIndex, newBackwardIndex);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal positions hash alike.
        int x = 17;
            x = 37 * x + forwardIndex;
            x = 37 * x + backwardIndex;
        return x;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CutPosition)) {
            return false;
        }
        CutPosition that = (CutPosition) obj;
        return this.forwardIndex == that.forwardIndex &&
                this.backwardIndex == that.backwardIndex;
    }

    public int compareTo(CutPosition o) {
        // Same order as FORWARD_INDEX_COMPARATOR, and it is zero exactly when equals is true.
        int result = forwardIndex - o.forwardIndex;
        if (result == 0) {
            result = backwardIndex - o.backwardIndex;
        }
        return result;
    }

    @Override
    public String toString() {
        return "(" + forwardIndex + "/" + backwardIndex + ")";
    }
}
