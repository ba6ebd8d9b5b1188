package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Attempts to find a location in each sequence which can be considered origin
 * which aligns the origins of all sequences.
 */
public class CircularOriginFinder {
    /**
     * Passed as the word size of every search.
     */
    public static final int WORD_SIZE = 20;
    public static final int NUCLEOTIDE_BASE_LEVEL = 7;
    public static final int AMINO_BASE_LEVEL = 3;
    /**
     * Rotation and orientation of each sequence, or null if no common origin was found.
     */
    private final List<RotationAndOrientation> rotations;


    private static class RotationAndOrientation {
        /**
         * how far the origin of the sequence should be rotated (after reversing, if reversed)
         */
        final int rotation;
        /**
         * whether sequence should be reversed (complement) prior to rotation
         */
        final boolean reversed;

        /**
         * @param rotation how far the origin of the sequence should be rotated
         * @param reversed whether the sequence should be reverse complemented before rotating
         */
        public RotationAndOrientation(int rotation, boolean reversed) {
            this.rotation = rotation;
            this.reversed = reversed;
        }

        @Override
        public String toString() {
            return "RotationAndOrientation{" +
                    "rotateOriginBy=" + rotation +
                    ", reverse=" + reversed +
                    '}';
        }
    }

    private int maxLength(List<CharSequence> ungappedSequences) {
        int longestSequence = 0;
        for (CharSequence sequence : ungappedSequences) {
            longestSequence = Math.max(longestSequence, sequence.length());
        }
        return longestSequence;
    }


    /**
     * @param ungappedSequences the sequences without gaps, the first one gives the origin
     * @param isNucleotide      true for nucleotide sequences, false for protein sequences
     * @param originalProgress  progress of the search
     * @throws DocumentOperationException if operation cancelled.
     */
    public CircularOriginFinder(List<CharSequence> ungappedSequences, boolean isNucleotide, ProgressListener originalProgress) throws DocumentOperationException {
        // Split in two so the fallback search at the base level reports into the second half.
        CompositeProgressListener progress = new CompositeProgressListener(originalProgress, 2);

        // longer sequences use a higher level
        int baseLevel = isNucleotide ? NUCLEOTIDE_BASE_LEVEL : AMINO_BASE_LEVEL;
        // Longer inputs raise the level. For example, a 350000-residue nucleotide input gives base
        // level 9, so the first search runs at level 11.
        int maxLength = maxLength(ungappedSequences);
        if(maxLength >= 1000000) {
            baseLevel += 3;
        } else if(maxLength >= 300000) {
            baseLevel += 2;
        } else if(maxLength >= 100000) {
            baseLevel += 1;
        }

        // A null result from the higher level triggers a single retry at the base level; a second
        // null means no rotation is possible.
        int level = baseLevel + 2; //try a higher level first, then fall back to the base level
        int[] proposedOrigins = BlastOriginSearch.findCommonOrigins(level, WORD_SIZE, isNucleotide, ungappedSequences, progress);
        if (proposedOrigins == null) {
            progress.beginNextSubtask();
            level = baseLevel;
            proposedOrigins = BlastOriginSearch.findCommonOrigins(level, WORD_SIZE, isNucleotide, ungappedSequences, progress);
        }
        if (proposedOrigins == null) {
            //if no suitable origin then leave rotations null to indicate that rotation is not possible
            Logs.info("There is no common subsequence which is unique within each sequence in order to find a " +
                    "common origin for circular alignment. Will just use sequences as is without rotation");
            rotations = null;
            return;
        }

        rotations = new ArrayList<>();

        // Decodes the negative encoding: -1 means reversed with rotation 0, and -6 means reversed
        // with rotation 5.
        for (int proposedOrigin : proposedOrigins) {
            boolean reverse = false;
            int rotation = proposedOrigin;
            if (rotation < 0) {
                reverse = true;
                rotation = (-rotation) - 1;
            }

            RotationAndOrientation rotationAndOrientation = new RotationAndOrientation(rotation, reverse);
            rotations.add(rotationAndOrientation);
        }
    }


    /**
     * With no common origin every rotation is 0 and nothing is reversed. Otherwise n must be below
     * the number of input sequences.
     */
    public int getRotation(int n) {
        return rotations == null ? 0 : rotations.get(n).rotation;
    }

    public boolean isReversed(int n) {
        return rotations != null && rotations.get(n).reversed;
    }

    public boolean hasCommonOrigin() {
        return rotations != null;
    }


    @Override
    public String toString() {
        if (rotations == null) {
            return "NoCommonUniqueSubsequence";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < rotations.size(); i++) {
            if (!builder.isEmpty()) builder.append(", ");
            builder.append(getRotation(i)).append(isReversed(i) ? " (reversed)" : "");
        }
        return builder.toString();
    }
}
