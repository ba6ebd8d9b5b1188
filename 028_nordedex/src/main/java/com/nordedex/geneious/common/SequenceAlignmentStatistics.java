/*
 * Measures how alike the rows of a sequence alignment are, in two ways: the mean similarity over
 * every pair of residues sharing a column, and the share of identical columns. Lookup tables built
 * once at class load turn a character into a state index, and a pair of indices into a
 * fraction-equal score. accumulateSimilarity scores one column from its character counts.
 * getSimilarityNoWraparound splits a column range across parallel tasks, each of which walks its
 * columns and adds up scores, and then merges the per-task PairwiseSimilarity totals. The other
 * getSimilarity overloads feed this path from a single column, a range that wraps past the end of
 * a circular alignment, or a whole alignment document.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.SplitTask;

import java.util.List;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SequenceAlignmentStatistics {

    /**
     * Indexed by two state indices taken from the matching state index table; entries stay 0 where
     * either index has no state.
     */
    private static final float[][] nucleotideSimilarityMatrix;
    private static final float[][] aminoAcidSimilarityMatrix;
    /**
     * Indexed directly by a character code below 256; -1 marks a character that has no state of
     * that type.
     */
    private static final int[] nucleotideStateIndices;
    private static final int[] aminoAcidStateIndices;

    static {
        final int numNucleotideStates = Nucleotides.getStateCount();
        final int numAminoAcidStates = AminoAcids.getStateCount();

        nucleotideStateIndices = new int[256];
        aminoAcidStateIndices = new int[256];

        // Covers every 8-bit character code, so accumulateSimilarity can look up any char in that
        // range by plain array index.
        for (int i = 0; i < 256; ++i) {
            final State nucleotideState = Nucleotides.getState((char) i);
            nucleotideStateIndices[i] = nucleotideState != null
                    ? nucleotideState.getIndex() : -1;
            final State aminoAcidState = AminoAcids.getState((char) i);
            aminoAcidStateIndices[i] = aminoAcidState != null
                    ? aminoAcidState.getIndex() : -1;
        }

        // fraction of equality between every pair of nucleotide states
        nucleotideSimilarityMatrix = new float[numNucleotideStates][numNucleotideStates];
        // Rows and columns whose getState returns null keep the array default of 0, which
        // accumulateSimilarity then adds as no similarity.
        for (int i = 0; i < numNucleotideStates; ++i) {
            final State nucleotideIState = Nucleotides.getState(i);
            if (nucleotideIState != null) {
                for (int j = 0; j < numNucleotideStates; ++j) {
                    final NucleotideState nucleotideJState = Nucleotides.getState(j);
                    if (nucleotideJState != null) {
                        nucleotideSimilarityMatrix[i][j] = (float) nucleotideIState.fractionEqual(nucleotideJState);
                    }
                }
            }
        }

        // fraction of equality between every pair of amino acid states
        aminoAcidSimilarityMatrix = new float[numAminoAcidStates][numAminoAcidStates];
        for (int i = 0; i < numAminoAcidStates; ++i) {
            final State aminoAcidIState = AminoAcids.getState(i);
            if (aminoAcidIState != null) {
                for (int j = 0; j < numAminoAcidStates; ++j) {
                    final AminoAcidState aminoAcidJState = AminoAcids.getState(j);
                    if (aminoAcidJState != null) {
                        aminoAcidSimilarityMatrix[i][j] = (float) aminoAcidIState.fractionEqual(aminoAcidJState);
                    }
                }
            }
        }
    }

    /**
     * Keeps two measures side by side: summed pair similarity over pair count, and identical sites
     * over counted sites. Totals from separate column ranges or tasks merge by plain addition.
     */
    public static class PairwiseSimilarity {

        private double similaritySum;
        private long   pairCount;

        private long identicalSites;
        private long siteCount;

        /**
         * Sums every counter of both operands, so the order of merging does not change the result,
         * and neither operand is modified.
         */
        public PairwiseSimilarity(PairwiseSimilarity a, PairwiseSimilarity b) {
            this.pairCount = a.pairCount + b.pairCount;
            this.similaritySum = a.similaritySum + b.similaritySum;
            this.identicalSites = a.identicalSites + b.identicalSites;
            this.siteCount = a.siteCount + b.siteCount;
        }


        public PairwiseSimilarity(double similaritySum, long pairCount, long identicalSites, long siteCount) {
            this.similaritySum = similaritySum;
            this.pairCount = pairCount;
            this.identicalSites = identicalSites;
            this.siteCount = siteCount;
        }

        /**
         * With no pairs, for example a single row or only gap-against-gap pairs, this returns 0
         * instead of dividing by zero.
         */
        public double getSimilarityFraction() {
            return pairCount == 0 ? 0 : ((double) similaritySum) / pairCount;
        }

        /**
         * Returns 0 when no site was counted, for example for an empty range or only all-gap
         * columns.
         */
        public double getFractionIdenticalSites() {
            return siteCount == 0 ? 0 : (double) identicalSites / (double) siteCount;
        }

		public long getNumberOfIdenticalSites() { return identicalSites; }
    }

    private SequenceAlignmentStatistics() {
    }

    /**
     * Scores one column given as raw characters. The array and its bound go straight to
     * CharacterCounts, and only the pair-similarity fraction is returned.
     */
    public static double getSimilarity(char[] characters, int[] charactersUpperBound, SequenceType sequenceType) {
        CharacterCounts counts = new CharacterCounts(characters, charactersUpperBound, sequenceType);
        final PairwiseSimilarity pairwiseSimilarity = computeSimilarity(counts);
        final double internalSimilarity = pairwiseSimilarity.getSimilarityFraction();
        return internalSimilarity;
    }

    private static PairwiseSimilarity computeSimilarity(CharacterCounts counts) {
        PairwiseSimilarity pairwiseSimilarity = new PairwiseSimilarity(0, 0, 0, 0);
        accumulateSimilarity(counts, pairwiseSimilarity);
        return pairwiseSimilarity;
    }

    /**
     * Overwrites all four fields of the given object rather than adding to them, so callers can
     * reuse one instance per column and must sum its fields themselves. Worked example for a
     * nucleotide column with counts A=2 and C=1: A against A adds s(A,A)*2*1/2 and 2 pairs. A
     * against C adds s(A,C)*2*1/2 and 2 pairs. C against A adds s(C,A)*1*2/2 and 2 pairs. C
     * against C is skipped because its count drops to 0. Halving 6 gives 3 pairs, the three pairs
     * among three rows.
     */
    private static void accumulateSimilarity(CharacterCounts counts, PairwiseSimilarity pairwiseSimilarity) {

        // Any sequence type other than nucleotide uses the amino acid tables.
        float[][] similarityMatrix = SequenceType.NUCLEOTIDE.equals(counts.getSequenceType())
                ? nucleotideSimilarityMatrix : aminoAcidSimilarityMatrix;
        int[] stateIndices = SequenceType.NUCLEOTIDE.equals(counts.getSequenceType())
                ? nucleotideStateIndices : aminoAcidStateIndices;

        float similaritySum = 0;
        int numPairs = 0;

        // every ordered pair of characters in the column is visited; pairs of two gaps are skipped
        for (int aIndex = 0; aIndex < counts.getNumUniqueCharacters(); ++aIndex) {
            int aCount = counts.getCharacterCount(aIndex);
            if (aCount == 0) {
                continue;
            }
            char a = counts.getCharacter(aIndex);

            for (int bIndex = 0; bIndex < counts.getNumUniqueCharacters(); ++bIndex) {

                int bCount = counts.getCharacterCount(bIndex);

                // a character is not paired with itself
                if (aIndex == bIndex) {
                    --bCount;
                }
                if (bCount <= 0) {
                    continue;
                }

                char b = counts.getCharacter(bIndex);

                if (a == '-' && b == '-') {
                    continue;
                }

                // A character without a state gets -1 and scores 0, yet still adds to the pair
                // count, which lowers the fraction.
                int aStateIndex = stateIndices[a];
                int bStateIndex = stateIndices[b];

                // each unordered pair is visited twice, so only half is added each time
                similaritySum += (aStateIndex != -1 && bStateIndex != -1 ? similarityMatrix[aStateIndex][bStateIndex] : 0)
                        * (float) aCount * (float) bCount / 2.0F;

                numPairs += aCount * bCount;
            }
        }

        // each unordered pair was counted twice
        numPairs /= 2;

        pairwiseSimilarity.similaritySum = similaritySum;
        pairwiseSimilarity.pairCount = numPairs;

        // These site fields describe this single column only; the threaded caller ignores them and
        // counts sites itself under its own gap rule.
        pairwiseSimilarity.identicalSites = counts.isIdentical() ? 1 : 0;
        pairwiseSimilarity.siteCount      = 1;
    }

    /**
     * Computes the internal similarity of the specified sequences, wrapping around the sequence if we are wrapping
     * around the origin of a circular genome.
     */
    public static double getSimilarity(CharSequence[] sequences, SequenceType sequenceType,
                                       int startAlignmentIndex, int endAlignmentIndex,
                                       ProgressListener progress, boolean freeEndGaps) {
        final double internalSimilarity;
        // A range end at or past the row length means the range continues from column 0, as on a
        // circular genome.
        if (sequences.length > 0 && endAlignmentIndex >= sequences[0].length()) { // requires an alignment wrap-around
            final int endOfAlignment = sequences[0].length() - 1;
            // Progress is split between the two pieces by their column counts. For rows of length
            // 100 and a range of 90 to 104, the pieces are 90..99 (weight 10) and 0..4 (weight 5).
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, new double[] {endOfAlignment - startAlignmentIndex + 1, endAlignmentIndex - endOfAlignment /* include origin */ });
            final PairwiseSimilarity b = getSimilarityNoWraparound(sequences, sequenceType, startAlignmentIndex, endOfAlignment, compositeProgressListener, freeEndGaps, null);
            compositeProgressListener.beginNextSubtask();
            final PairwiseSimilarity a = getSimilarityNoWraparound(sequences, sequenceType, 0, endAlignmentIndex - sequences[0].length(), compositeProgressListener, freeEndGaps, null);
            // Merging the raw counts before dividing weights each piece by its number of pairs,
            // instead of averaging two fractions.
            final PairwiseSimilarity pairwiseSimilarity = new PairwiseSimilarity(a, b);
            internalSimilarity = pairwiseSimilarity.getSimilarityFraction();
        } else {
            final PairwiseSimilarity pairwiseSimilarity = getSimilarityNoWraparound(sequences, sequenceType, startAlignmentIndex, endAlignmentIndex, progress, freeEndGaps, null);
            internalSimilarity = pairwiseSimilarity.getSimilarityFraction();
        }
        return internalSimilarity;
    }

    /**
     * progressCounter is one shared cell holding the columns finished by all tasks, and callers
     * pass the columns done since their last report. The method locks on that cell only when
     * several tasks share it. A true return from setProgress makes the calling task stop its
     * column loop.
     */
    private static boolean updateProgress(CompositeProgressListener progress, int[] progressCounter, int alignmentLength, int counterIncrement, boolean synchronize) { // checks whether we should cancel
        boolean continueAfterProgress;
        if(synchronize) {
            synchronized (/*intentional*/progressCounter) {
                progressCounter[0] += counterIncrement;
                continueAfterProgress = progress.setProgress((double) progressCounter[0] / alignmentLength);
            }
        } else {
            progressCounter[0] += counterIncrement;
            continueAfterProgress = progress.setProgress((double) progressCounter[0] / alignmentLength);
        }
        return continueAfterProgress;
    }

    /**
     * Computes the internal similarity of the specified sequences, disregarding sequence wraparound.
     */
    public static PairwiseSimilarity getSimilarityNoWraparound(final CharSequence[] sequences, final SequenceType sequenceType,
                                       final int startAlignmentIndex, final int endAlignmentIndex,
                                       ProgressListener progress, final boolean freeEndGaps, final SequenceGraph.SequencePropertyRetriever propertyRetriever) {
        final CompositeProgressListener compositeProgressListener =
                new CompositeProgressListener(progress, new double[] {0.1, 0.2, .7});

        final int numSequences = sequences.length;
        // With no rows the result is all zeros, returned before any length or bounds check.
        if (numSequences == 0) {
            return new PairwiseSimilarity(0, 0, 0, 0);
        }

        final SequenceCharSequence[] charSequences = new SequenceCharSequence[numSequences];
        for (int i = 0; i < numSequences; i++) {
            charSequences[i] = SequenceCharSequence.valueOf(sequences[i]);
        }

        final int alignmentLength = sequences[0].length();
        for (int i = 0; i < numSequences; i++) {
            if (sequences[i].length() != alignmentLength) {
                throw new IllegalArgumentException("sequences should be identical lengths");
            }
        }
        // An empty range is allowed when the start is one past the end; the column loop then never
        // runs and all totals stay zero.
        if (startAlignmentIndex < 0 || startAlignmentIndex > endAlignmentIndex + 1 || endAlignmentIndex >= alignmentLength) {
            throw new IndexOutOfBoundsException("Expected 0 <= firstResidueIndex <= lastResidueIndex < " + alignmentLength + ", but got "+startAlignmentIndex+", "+endAlignmentIndex);
        }

        PairwiseSimilarity identicalColumns = null;

        compositeProgressListener.beginNextSubtask(); // index computation progress
        // Built once from all rows and consulted by every task for columns whose counts need a
        // look-ahead.
        final EndGapsManager endGapsManager = new EndGapsManager(charSequences, 64);
        compositeProgressListener.beginNextSubtask();
        // A single cell shared by all tasks and updated only through updateProgress.
        final int[] progressTotal = new int[1];

        final int totalAlignmentLength = endAlignmentIndex - startAlignmentIndex + 1;
        // For example, 100 rows over 1000 columns reaches the threshold and uses one task per
        // processor, while smaller inputs run as one task. The long cast keeps the product from
        // wrapping for large alignments.
        final boolean complexTask = (long)charSequences.length * totalAlignmentLength >= 100000; // an arbitrary complexity threshold for using multiple threads
        int nThreads = complexTask ? SplitTask.getNumberOfProcessors() : 1;
        // A positive threadCountOverride replaces the computed task count whatever the input size.
        if(threadCountOverride > 0) {
            nThreads = threadCountOverride;
        }
        final SplitTask<PairwiseSimilarity> threadedSimilarity = new SplitTask<PairwiseSimilarity>(nThreads) {

            @Override
            public PairwiseSimilarity run(int taskNumber, int numberOfTasks) {
                long totalNumPairs = 0;
                double totalSimilary = 0;
                long totalIdenticalSites = 0;
                long totalSiteCount = 0;

                // With free end gaps, gapChar is null: the look-ahead call receives null, and the
                // site filter below counts every non-empty column.
                final Character gapChar;
                if(freeEndGaps) {
                    gapChar = null;
                } else {
                    gapChar = '-';
                }

                // Each task builds its own CharacterCounts, so column selection state is not
                // shared between threads.
                final CharacterCounts counts = new CharacterCounts(charSequences, propertyRetriever, sequenceType);

                // Columns are split into equal blocks, and the last task takes the remainder. For
                // 10 columns from start 0 with 3 tasks, the blocks are 0..2, 3..5 and 6..9. With
                // fewer columns than tasks the block size is 0, so the earlier tasks get empty
                // ranges and the last task takes every column.
                final int length = totalAlignmentLength / numberOfTasks;
                int columnStart = startAlignmentIndex + length * taskNumber;
                int columnEnd = columnStart + length - 1;
                if(taskNumber == numberOfTasks - 1) {
                    columnEnd = endAlignmentIndex;
                }
                int columnProgress = 0;
                long lastUpdated = System.currentTimeMillis();
                PairwiseSimilarity pairwiseSimilarity = new PairwiseSimilarity(0, 0, 0, 0); // reused
                for (int i = columnStart; i <= columnEnd; ++i) {
                    ++columnProgress;
                    // Reports at most once per 256 columns and only after 200 ms. columnProgress
                    // keeps counting until a report actually happens, so no finished columns are
                    // lost from the shared total.
                    if((columnProgress% 256) == 0 && System.currentTimeMillis() > lastUpdated + 200) { // update progress once per 200ms
                        if(updateProgress(compositeProgressListener, progressTotal, totalAlignmentLength, columnProgress, numberOfTasks >1)) {
                            break;
                        }
                        lastUpdated = System.currentTimeMillis();
                        columnProgress = 0;
                    }

                    // When selectColumn(i) returns false, the counts are filled from the rows that
                    // EndGapsManager lists for that column, and selection is then retried.
                    if(!counts.selectColumn(i)) {
                        // may benefit of a look-ahead
                        int[] potentialSequences = endGapsManager.getPotentialSequencesCoveringArray(i);
                        counts.selectColumnWithLookAhead(i,
                                endGapsManager.getSamePotentialSequencesUpperBoundExclusive(i), potentialSequences, gapChar, true, -1);
                        counts.selectColumn(i);
                    }

                    final boolean include;
                    final int numUniqueCharacters = counts.getNumUniqueCharacters();
                    if (numUniqueCharacters > 0) {
                        // check whether we need to disregard this gap-only column
                        if (gapChar != null) {
                            // only keep alignment columns with characters other than just gaps
                            include = numUniqueCharacters > 1 || counts.getCharacter(0) != gapChar;
                        } else { // no gaps at all -> always take all columns
                            include = true;
                        }
                    } else { // an empty column is not counted as a site
                        include = false;
                    }
                    // Only included columns count as sites, but similarity below is added for
                    // every column; gap-against-gap pairs add nothing there in any case.
                    if (include) {
                        boolean identical = counts.isIdentical();
                        ++totalSiteCount;
                        if (identical) {
                            ++totalIdenticalSites;
                        }
                    }

                    // One PairwiseSimilarity is reused per task. accumulateSimilarity overwrites
                    // it, so only this column's values are added to the running totals.
                    accumulateSimilarity(counts, pairwiseSimilarity);
                    totalSimilary += pairwiseSimilarity.similaritySum;
                    totalNumPairs += pairwiseSimilarity.pairCount;
                }
                return new PairwiseSimilarity(totalSimilary, totalNumPairs, totalIdenticalSites, totalSiteCount);
            }
        };

        final List<PairwiseSimilarity> pairwiseSimilarities = threadedSimilarity.run();

        // Folds the per-task results into one by summing, starting from the first result as it is.
        for(final PairwiseSimilarity similarity : pairwiseSimilarities) {
            if(identicalColumns == null) {
                identicalColumns = similarity;
            } else {
                identicalColumns = new PairwiseSimilarity(identicalColumns, similarity);
            }
        }
        return identicalColumns;
    }

    /**
     * Read each time a threaded computation starts; any value above 0 fixes the number of tasks.
     */
    static int threadCountOverride = 0;

    /**
     * Scores a whole alignment document. The row length and sequence type come from its first
     * sequence, and the free-end-gap setting and property retriever come from the document.
     */
    public static PairwiseSimilarity getSimilarity(SequenceAlignmentDocument alignment, ProgressListener progress) {

        final List<SequenceDocument> sequences = alignment.getSequences();
        final int numSequences = sequences.size();
        final SequenceCharSequence[] charSequences = new SequenceCharSequence[numSequences];
        final SequenceType sequenceType;
        final int alignmentLength;
        {
            final SequenceDocument sequence = sequences.get(0);
            alignmentLength = sequence.getSequenceLength();
            sequenceType = SequenceUtilities.getSequenceType(sequence);
        }
        for (int i = 0; i < numSequences; i++) {
            charSequences[i] = sequences.get(i).getCharSequence();
            // Every row must share the first row's length, because the column pass reads every row
            // at the same index.
            if (charSequences[i].length() != alignmentLength) {
                throw new IllegalArgumentException("sequences should be identical lengths");
            }
        }

        // The range is 0..length-1; a zero-length alignment gives 0..-1, which is the allowed
        // empty range.
        final int startAlignmentIndex = 0;
        final int endAlignmentIndex = alignmentLength - 1;
        final PairwiseSimilarity pairwiseSimilarity = getSimilarityNoWraparound(charSequences, sequenceType,
                startAlignmentIndex, endAlignmentIndex, progress, alignment.isFreeEndGapAlignment(), SequenceGraph.SequencePropertyRetriever.forAlignment(alignment));
        return pairwiseSimilarity;
    }
}
