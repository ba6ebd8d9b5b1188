/*
 * Presents an underlying character sequence with paste-ins laid over it, so reading an index gives
 * a paste-in's character where one covers it and the underlying character elsewhere. Builder
 * collects PasteIn objects, rejecting negative starts and any paste-in whose overlap with an
 * earlier one holds different characters. build then checks that each paste-in fits inside the
 * sequence. Reads go through charAt, which scans the paste-ins in list order. subSequence cuts
 * both the sequence and the paste-ins to the window and shifts them to start at zero.
 * PasteInsConflictException carries both paste-ins and their differing overlaps.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/** A CharSequence composed of pasteins.
 * Pasteins are subsequences that overwrite the characters in the underlying sequence with characters from the paste-in.
 */
public class PasteInsCharSequence implements CharSequence {
    private CharSequence sequence;
    private List<PasteIn> pastes;

    private PasteInsCharSequence(CharSequence sequence, List<PasteIn> pastes) {
        this.sequence = sequence;
        // The list is copied and wrapped, so later adds to a Builder do not change an instance it
        // has already built.
        this.pastes = Collections.unmodifiableList(new ArrayList<PasteIn>(pastes));
    }

    @Override
    public int length() {
        return sequence.length();
    }

    @Override
    public char charAt(int index) {
        // The first paste-in covering the index wins; since the Builder only accepts overlaps that
        // agree, any covering paste-in gives the same character in a built instance.
        for (PasteIn paste : pastes) {
            Character overriddenResidue = paste.residueAt(index);
            if (overriddenResidue != null) {
                return overriddenResidue;
            }
        }
        return sequence.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        CharSequence subSequence = sequence.subSequence(start, end);

        Interval interval = new Interval(start, end);
        List<PasteIn> pastesWithinSubSequence = new ArrayList<PasteIn>();
        for (PasteIn paste : pastes) {
            PasteIn restricted = paste.restrictTo(interval);
            if (restricted != null) {
                // Paste-in coordinates are moved into the window's frame. Example: a paste-in
                // "ACG" at 3 with subSequence(4, 10) is restricted to "CG" at 4, then shifted to
                // "CG" at 0.
                PasteIn shifted = new PasteIn(restricted.lowestIndex - interval.getMin(), restricted.sequence);
                pastesWithinSubSequence.add(shifted);
            }
        }

        // The private constructor is used directly, skipping Builder checks; the restricted
        // paste-ins keep the agreement and bounds that were checked when the source instance was
        // built.
        return new PasteInsCharSequence(subSequence, pastesWithinSubSequence);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(length());
        // Each index goes through charAt, so the text includes the pasted characters; the cost
        // grows with the length times the number of paste-ins.
        for(int i = 0; i < length(); i++) {
            builder.append(charAt(i));
        }
        return builder.toString();
    }

    public static class PasteIn {
        private final CharSequence sequence;
        private final int lowestIndex;
        /**
         * Span from lowestIndex up to lowestIndex plus the sequence length, end exclusive, which
         * the getMaxExclusive offsets below rely on.
         */
        private final Interval interval;

        public PasteIn(int lowestIndex, CharSequence sequence) {
            this.sequence = sequence;
            this.lowestIndex = lowestIndex;
            interval = new Interval(lowestIndex, lowestIndex + sequence.length());
        }

        public Interval getInterval() {
            return interval;
        }

        /**
         * Returns null outside the span, which charAt takes to mean that this paste-in does not
         * override the index.
         */
        public Character residueAt(int index) {
            if (interval.contains(index)) {
                return sequence.charAt(index - lowestIndex);
            } else {
                return null;
            }
        }

        public void checkConflict(PasteIn other) throws PasteInsConflictException {
            Pair<CharSequence, CharSequence> overlap = overlapWith(other);
            // Contents are compared as strings because CharSequence implementations need not
            // define equals on content. Example: ACGT at 0 and GATT at 2 overlap from 2 to 4 as
            // "GT" against "GA" and throw, while GTTT at 2 gives "GT" twice and passes.
            if (overlap != null && !overlap.getItemA().toString().equals(overlap.getItemB().toString())) {
                throw new PasteInsConflictException(this, other, overlap.getItemA(), overlap.getItemB());
            }
        }

        @Nullable
        public PasteIn restrictTo(Interval interval) {
            Interval intersection = this.getInterval().getIntersectionWith(interval);
            // A zero-length intersection, such as two spans that only touch end to start, counts
            // as no overlap.
            if (intersection == null || intersection.getLength() == 0) {
                return null;
            }

            // Intersection bounds are turned into offsets within this paste-in. Example: "ACGT" at
            // 2 restricted to 4 to 10 intersects at 4 to 6, takes offsets 2 to 4, and gives "GT"
            // at 4.
            CharSequence subSequence = this.sequence.subSequence(intersection.getMin() - lowestIndex, intersection.getMaxExclusive() - lowestIndex);
            return new PasteIn(intersection.getMin(), subSequence);
        }

        /** Returns the sub-sequences of this pastein and the other pastein that are overlapping.
         * Null if they are non-overlapping.
         * The caller should check that these sub-sequences are equal before considering this a real overlap (e.g. pastein1 might be ACGT at index 0-4,
         * pastein2 might be CGTA at index 1-5, these pasteins will be overlapping with shared sub-sequences CGT
         */
        @Nullable
        public Pair<CharSequence, CharSequence> overlapWith(PasteIn other) {
            Interval intersection = this.getInterval().getIntersectionWith(other.getInterval());
            if (intersection == null || intersection.getLength() == 0) {
                return null;
            } else {
                CharSequence thisSubsequence = sequence.subSequence(intersection.getMin() - lowestIndex, intersection.getMaxExclusive() - lowestIndex);
                CharSequence otherSubsequence = other.sequence.subSequence(intersection.getMin() - other.lowestIndex, intersection.getMaxExclusive() - other.lowestIndex);
                return new Pair<CharSequence, CharSequence>(thisSubsequence, otherSubsequence);
            }
        }

        @Override
        public String toString() {
            return "(lowestIndex:" + lowestIndex + ", seq:" + sequence.toString() + ")";
        }
    }

    public static class Builder {
        private List<PasteIn> pastes;

        public Builder() {
            pastes = new ArrayList<PasteIn>();
        }

        public Builder add(PasteIn paste) throws PasteInsConflictException {
            // A negative start fails with an unchecked exception before any conflict check is
            // made.
            if (paste.lowestIndex < 0) {
                throw new IllegalArgumentException("Cannot have negative lowest index!");
            }

            // Each earlier paste-in is checked against the new one; on a conflict the exception
            // leaves the list unchanged. An identical paste-in added twice passes and is stored
            // twice.
            for (PasteIn pasteIn : pastes) {
                pasteIn.checkConflict(paste);
            }

            pastes.add(paste);
            return this;
        }

        public PasteInsCharSequence build(CharSequence sequence) {
            Interval originalSequenceInterval = new Interval(0, sequence.length());
            for (PasteIn pastein : pastes) {
                // Bounds can only be checked here, once the sequence length is known; the builder
                // keeps its paste-ins after build, so it can be built again over another sequence.
                if(!originalSequenceInterval.contains(pastein.getInterval())) {
                    throw new IndexOutOfBoundsException(
                            "your sequence was too short for the paste-ins in this builder, paste-in was " + pastein.getInterval() +
                                    "but the pasted-over sequence was " + originalSequenceInterval);
                }
            }
            return new PasteInsCharSequence(sequence, pastes);
        }
    }

    /**
     * An exception thrown when there is a conflict between two paste-ins.
     */
    public static class PasteInsConflictException extends Exception {
        /**
         * Both paste-ins and the overlapping piece of each, in the order checkConflict passes
         * them: the paste-in already in the builder first, then the one being added.
         */
        private final PasteIn first;
        private final PasteIn second;
        private final CharSequence firstIntersection;
        private final CharSequence secondIntersection;

        public PasteInsConflictException(PasteIn first, PasteIn second, CharSequence firstIntersection, CharSequence secondIntersection) {
            super("Pasteins have conflicting sequences: " + first + ", " + second +
                    " and with intersection " + firstIntersection + " and " + secondIntersection);
            this.first = first;
            this.second = second;
            this.firstIntersection = firstIntersection;
            this.secondIntersection = secondIntersection;
        }

        public PasteIn getFirst() {
            return first;
        }

        public PasteIn getSecond() {
            return second;
        }

        public CharSequence getFirstIntersection() {
            return firstIntersection;
        }

        public CharSequence getSecondIntersection() {
            return secondIntersection;
        }

    }
}
