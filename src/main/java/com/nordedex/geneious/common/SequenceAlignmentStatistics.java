/*
 * Scores the conservation of aligned sequences column by column, both as pairwise similarity
 * averaged over residue pairs and as the fraction of columns whose residues are identical. A
 * static block precomputes character-to-state lookup tables and state-by-state similarity matrices
 * for nucleotides and amino acids. accumulateSimilarity reads these for each column summarized by
 * a CharacterCounts. getSimilarityNoWraparound splits a column range across SplitTask threads,
 * each summing per-column results into a PairwiseSimilarity, and the parts are merged by adding
 * their fields. The wraparound getSimilarity runs it twice for ranges that pass the end, and
 * getFractionIdentical walks a range on one thread, counting only identical columns.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.SplitTask;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SequenceAlignmentStatistics {
    private static final float[][] nucleotideSimilarityMatrix;
    private static final float[][] aminoAcidSimilarityMatrix;
    private static final int[] nucleotideStateIndex;
    private static final int[] aminoAcidStateIndex;

    static {
        int naiveNucleotideCount = Nucleotides.getStateCount();
        int naiveAminoAcidCount = AminoAcids.getStateCount();

        // Lookup indexed directly by character code. Each entry holds the state index, or -1 when
        // the alphabet has no state for that character. Only codes below 256 are covered.
        nucleotideStateIndex = new int[256];
        aminoAcidStateIndex = new int[256];
        for (int i = 0; i < 256; i++) {
            State state = Nucleotides.getState((char) i);
            nucleotideStateIndex[i] = state != null ? state.getIndex() : -1;
            state = AminoAcids.getState((char) i);
            aminoAcidStateIndex[i] = state != null ? state.getIndex() : -1;
        }

        // Entries whose row or column index maps to no state keep the default value 0.
        nucleotideSimilarityMatrix = new float[naiveNucleotideCount][naiveNucleotideCount];
        for (int i = 0; i < naiveNucleotideCount; i++) {
            State state1 = Nucleotides.getState(i);
            if (state1 != null) {
                for (int j = 0; j < naiveNucleotideCount; j++) {
                    NucleotideState state2 = Nucleotides.getState(j);
                    if (state2 != null) {
                        nucleotideSimilarityMatrix[i][j] = (float) state1.fractionEqual(state2);
                    }
                }
            }
        }

        aminoAcidSimilarityMatrix = new float[naiveAminoAcidCount][naiveAminoAcidCount];
        for (int i = 0; i < naiveAminoAcidCount; i++) {
            State state1 = AminoAcids.getState(i);
            if (state1 != null) {
                for (int j = 0; j < naiveAminoAcidCount; j++) {
                    AminoAcidState state2 = AminoAcids.getState(j);
                    if (state2 != null) {
                        aminoAcidSimilarityMatrix[i][j] = (float) state1.fractionEqual(state2);
                    }
                }
            }
        }
    }

    /**
     * Override for the number of threads to use for calculating sequence alignment statistics.
     * A value greater than 0 replaces the automatically chosen thread count.
     */
    static int threadCountOverride = 0;

    private SequenceAlignmentStatistics() {
    }

    /**
     * Running totals for a column or a range. similarityScore divided by pairCount gives the mean
     * pair similarity, and identicalCount divided by siteCount gives the identical-column
     * fraction. The two-argument constructor adds every field, which is how thread parts and
     * wraparound halves are merged.
     */
    public static class PairwiseSimilarity {
        private double similarityScore;
        private long pairCount;
        private long identicalCount;
        private long siteCount;

        public PairwiseSimilarity(PairwiseSimilarity a, PairwiseSimilarity b) {
            this.pairCount = a.pairCount + b.pairCount;
            this.similarityScore = a.similarityScore + b.similarityScore;
            this.identicalCount = a.identicalCount + b.identicalCount;
            this.siteCount = a.siteCount + b.siteCount;
        }

        public PairwiseSimilarity(double similarityScore, long pairCount, long identicalCount, long siteCount) {
            this.similarityScore = similarityScore;
            this.pairCount = pairCount;
            this.identicalCount = identicalCount;
            this.siteCount = siteCount;
        }

        public double getSimilarityFraction() {
            // Zero pairs, as with an empty range or columns made only of gaps, yield 0 instead of
            // a division by zero.
            return pairCount == 0 ? 0.0 : similarityScore / pairCount;
        }

        public double getFractionIdenticalSites() {
            return siteCount == 0L ? 0.0 : ((double) identicalCount) / siteCount;
        }
    }

    /**
     * Scores one column from its distinct characters and their occurrence counts, and returns the
     * mean pair similarity.
     */
    public static double getSimilarity(char[] characters, int[] numInstances, SequenceType sequenceType) {
        CharacterCounts characterCounts = new CharacterCounts(characters, numInstances, sequenceType);
        return similarityOf(characterCounts).getSimilarityFraction();
    }

    private static PairwiseSimilarity similarityOf(CharacterCounts characterCounts) {
        PairwiseSimilarity pairwiseSimilarity = new PairwiseSimilarity(0, 0, 0, 0);
        accumulateSimilarity(characterCounts, pairwiseSimilarity);
        return pairwiseSimilarity;
    }

    /**
     * Visits every ordered pair of character slots, using count - 1 when both slots are the same
     * so that a residue is never paired with itself. Each unordered pair is therefore seen twice,
     * which is why each score term is halved and the pair count is halved at the end. Example,
     * column A,A,G: A–A adds 2 ordered pairs, and A–G and G–A add 2 each, so 6 ordered pairs
     * become 3 pairs. With similarity 1 for A–A and 0 for A–G, the fraction is 1/3.
     */
    private static void accumulateSimilarity(CharacterCounts characterCounts, PairwiseSimilarity pairwiseSimilarity) {
        float[][] similarityMatrix = SequenceType.NUCLEOTIDE.equals(characterCounts.getSequenceType()) ?
                nucleotideSimilarityMatrix : aminoAcidSimilarityMatrix;
        int[] stateIndex = SequenceType.NUCLEOTIDE.equals(characterCounts.getSequenceType()) ? nucleotideStateIndex : aminoAcidStateIndex;
        float similarityScore = 0.0f;
        int pairCount = 0;
        for (int i = 0; i < characterCounts.getNumUniqueCharacters(); i++) {
            int count1 = characterCounts.getCharacterCount(i);
            if (count1 == 0) {
                continue;
            }
            char character1 = characterCounts.getCharacter(i);

            for (int j = 0; j < characterCounts.getNumUniqueCharacters(); j++) {
                int count2 = characterCounts.getCharacterCount(j);
                if (i == j)
                    count2 -= 1;
                if (count2 <= 0)
                    continue;
                char character2 = characterCounts.getCharacter(j);
                if (character1 == '-' && character2 == '-') {    // ignore contributions of gap-gap pairs
                    continue;
                }
                int stateIndex1 = stateIndex[character1];
                int stateIndex2 = stateIndex[character2];
                // A character with no state in the chosen alphabet scores 0 against everything,
                // yet still counts as a pair.
                float similarity = stateIndex1 != -1 && stateIndex2 != -1 ? similarityMatrix[stateIndex1][stateIndex2] : 0.0f;
                similarityScore += similarity * count1 * count2 / 2.0f;

                pairCount += count1 * count2;
            }
        }
        long identicalCount = pairCount / 2;
        // The results overwrite the passed object instead of adding to it, so callers looping over
        // columns must copy the fields out before the next call. siteCount is always 1, and
        // identicalCount records whether this single column is identical.
        pairwiseSimilarity.similarityScore = similarityScore;
        pairwiseSimilarity.pairCount = identicalCount;
        pairwiseSimilarity.identicalCount = characterCounts.isIdentical() ? 1 : 0;
        pairwiseSimilarity.siteCount = 1;
    }

    /**
     * Ranges may wrap past the end. With length 100, i0 = 90 and i1 = 104 cover columns 90–99 and
     * then 0–4, and progress is weighted 10 to 5 between the two runs. With no sequences, or with
     * i1 inside the alignment, a single plain run is made.
     */
    public static double getSimilarity(CharSequence[] sequences, SequenceType sequenceType, int i0, int i1, ProgressListener progress1, boolean isFreeEndgap) {
        if (sequences.length <= 0 || i1 < sequences[0].length())
            return getSimilarityNoWraparound(sequences, sequenceType, i0, i1, progress1, isFreeEndgap).getSimilarityFraction();

        int alignmentLength = sequences[0].length();
        CompositeProgressListener progressListener = new CompositeProgressListener(progress1, new double[]{alignmentLength - i0, (1 + i1 - alignmentLength)});
        PairwiseSimilarity pairwiseSimilarity1 =
                getSimilarityNoWraparound(sequences, sequenceType, i0, alignmentLength - 1, progressListener, isFreeEndgap);
        progressListener.beginNextSubtask();
        PairwiseSimilarity pairwiseSimilarity2 =
                getSimilarityNoWraparound(sequences, sequenceType, 0, i1 - alignmentLength, progressListener, isFreeEndgap);
        PairwiseSimilarity similarity = new PairwiseSimilarity(pairwiseSimilarity2, pairwiseSimilarity1);
        return similarity.getSimilarityFraction();
    }

    /**
     * Converts and validates the input, then scores the range in parallel parts. firstResidueIndex
     * may equal lastResidueIndex + 1, which gives an empty range whose parts all return zero
     * totals.
     */
    public static PairwiseSimilarity getSimilarityNoWraparound(CharSequence[] originalSequences, final SequenceType sequenceType, final int firstResidueIndex, final int lastResidueIndex, ProgressListener progress, final boolean isFreeEndgap) {
        final CompositeProgressListener progressListener =
                new CompositeProgressListener(progress, new double[]{0.1, 0.2, 0.7});
        final int numSequences = originalSequences.length;
        if (numSequences == 0)
            return new PairwiseSimilarity(0, 0, 0, 0);

        SequenceCharSequence[] sequencesArray = new SequenceCharSequence[numSequences];
        for (int i = 0; i < numSequences; i++) {
            sequencesArray[i] = SequenceCharSequence.valueOf(originalSequences[i]);
        }
        final List<SequenceCharSequence> sequences = Arrays.asList(sequencesArray);
        final int alignmentLength = sequences.get(0).length();
        for (int i = 0; i < numSequences; i++) {
            if (originalSequences[i].length() != alignmentLength)
                throw new IllegalArgumentException("sequences should be identical lengths");
        }
        if (firstResidueIndex < 0 || firstResidueIndex > lastResidueIndex + 1 || lastResidueIndex >= alignmentLength)
            throw new IndexOutOfBoundsException("Expected 0 <= firstResidueIndex <= lastResidueIndex < " + alignmentLength + ", but got " + firstResidueIndex + ", " + lastResidueIndex);

        progressListener.beginNextSubtask();
        final EndGapsManager endGapsBooleanArray = new EndGapsManager(sequencesArray, 100);
        progressListener.beginNextSubtask();
        // Shared column counter for progress across all parts. reportProgress locks on it when
        // several parts run.
        final int[] lastMinorTickUpdate = new int[1];
        final int rangeSize = lastResidueIndex - firstResidueIndex + 1;
        // The processor count is used only when sequences times columns reaches 100000, for
        // example 50 sequences over 2000 columns; otherwise one thread is used. A positive
        // threadCountOverride replaces either choice.
        int threadCount = (long) sequencesArray.length * rangeSize >= 100000 ? SplitTask.getNumberOfProcessors() : 1;
        if (threadCountOverride > 0) {
            threadCount = threadCountOverride;
        }
        SplitTask<PairwiseSimilarity> task = new SplitTask<PairwiseSimilarity>(threadCount) {
            @Override
            public PairwiseSimilarity run(int partNumber, int totalParts) {

                long totalPairCount = 0;
                double totalSimilarity = 0.0;
                long totalIdenticalCount = 0;
                long totalSiteCount = 0L;


                // The gap character is passed as the character to ignore, unless the alignment
                // uses free end gaps, in which case nothing is ignored.
                Character charToIgnore = isFreeEndgap ? null : '-';
                // Each part builds its own CharacterCounts, so per-column state is not shared
                // between threads.
                CharacterCounts characterCounts = new CharacterCounts(sequences, sequenceType);
                // Each part takes rangeSize / totalParts columns, and the last part also takes the
                // remainder. For example, 10 columns in 3 parts starting at 0 give 0–2, 3–5 and
                // 6–9.
                int firstIndex0 = firstResidueIndex + rangeSize / totalParts * partNumber;
                int lastIndex0 = firstIndex0 + rangeSize / totalParts - 1;
                if (partNumber == totalParts - 1) {
                    lastIndex0 = lastResidueIndex;
                }
                int disiCounter = 0;
                long t0 = System.currentTimeMillis();
                PairwiseSimilarity similarity = new PairwiseSimilarity(0, 0, 0, 0);
                for (int i0 = firstIndex0; i0 <= lastIndex0; i0++) {
                    // Progress is reported at most every 256 columns, and only once 200 ms have
                    // passed. disiCounter holds the columns done since the last report, so it is
                    // reset only when a report is sent.
                    disiCounter++;
                    if (disiCounter % 256 == 0) {
                        long t1 = System.currentTimeMillis();
                        if (t1 > t0 + 200) {
                            boolean canceled = reportProgress(progressListener, lastMinorTickUpdate, rangeSize, disiCounter, totalParts > 1);
                            // A cancel stops this part early, and the part returns the totals
                            // gathered so far.
                            if (canceled) {
                                break;
                            }
                            disiCounter = 0;
                            t0 = t1;
                        }
                    }
                    // Only columns accepted by selectRowsAndColumn count as sites for the
                    // identical fraction, while the similarity below is accumulated for every
                    // column.
                    boolean good = characterCounts.selectRowsAndColumn(i0, endGapsBooleanArray.getPotentialSequencesCoveringArray(i0), charToIgnore, true);
                    if (good) {
                        boolean isIdentical = characterCounts.isIdentical();
                        totalSiteCount += 1;
                        if (isIdentical) {
                            totalIdenticalCount += 1;
                        }
                    }
                    accumulateSimilarity(characterCounts, similarity);
                    // accumulateSimilarity overwrites similarity on each call, so its per-column
                    // values are added to the local totals straight away.
                    totalSimilarity += similarity.similarityScore;
                    totalPairCount += similarity.pairCount;
                }
                return new PairwiseSimilarity(totalSimilarity, totalPairCount, totalIdenticalCount, totalSiteCount);

            }
        };
        // The part results are folded into one total by field-wise addition.
        List<PairwiseSimilarity> result = task.run();
        PairwiseSimilarity totalPairwiseSimilarity = null;
        for (PairwiseSimilarity pairwiseSimilarity : result) {
            if (totalPairwiseSimilarity == null) {
                totalPairwiseSimilarity = pairwiseSimilarity;
            } else {
                totalPairwiseSimilarity = new PairwiseSimilarity(totalPairwiseSimilarity, pairwiseSimilarity);
            }
        }
        return totalPairwiseSimilarity;
    }
    /**
     * Adds the columns done since the last report to the shared counter, passes the overall
     * fraction to the listener and returns the listener's cancel answer. The lock is taken only
     * when several parts may update the counter at the same time.
     */
    private static boolean reportProgress(CompositeProgressListener progressListener, final int[] lastMinorTickUpdate, int rangeSize, int disiCounter, boolean multipleParts) {
        boolean isCanceled;
        if (multipleParts) {
            synchronized (lastMinorTickUpdate) {
                lastMinorTickUpdate[0] = lastMinorTickUpdate[0] + disiCounter;
                isCanceled = progressListener.setProgress(lastMinorTickUpdate[0] / (double) rangeSize);
            }
        } else {
            lastMinorTickUpdate[0] = lastMinorTickUpdate[0] + disiCounter;
            isCanceled = progressListener.setProgress(lastMinorTickUpdate[0] / (double) rangeSize);
        }
        return isCanceled;
    }

    /**
     * Scores a whole alignment, taking the sequence type and length from the first sequence, so at
     * least one sequence is expected. The free-end-gap flag is taken from the alignment.
     */
    public static PairwiseSimilarity getSimilarity(SequenceAlignmentDocument alignment, ProgressListener progress1) {
        List<SequenceDocument> originalSequences = alignment.getSequences();
        int numSequences = originalSequences.size();
        SequenceCharSequence[] sequencesArray = new SequenceCharSequence[numSequences];
        SequenceDocument firstSequenceDocument = originalSequences.get(0);
        int alignmentLength = firstSequenceDocument.getSequenceLength();
        SequenceType sequenceType = SequenceUtilities.getSequenceType(firstSequenceDocument);
        for (int i = 0; i < numSequences; i++) {
            sequencesArray[i] = originalSequences.get(i).getCharSequence();
            if (sequencesArray[i].length() != alignmentLength)
                throw new IllegalArgumentException("sequences should be identical lengths");
        }
        return getSimilarityNoWraparound(sequencesArray, sequenceType, 0, alignmentLength - 1, progress1, alignment.isFreeEndGapAlignment());
    }

    /**
     * An empty alignment gives 0. Otherwise the whole length is scanned, with the contig flag
     * deciding whether gaps are ignored.
     */
    public static double getFractionIdentical(SequenceAlignmentDocument alignment, ProgressListener progressListener) {
        int numSequences = alignment.getNumberOfSequences();
        if (numSequences == 0)
            return 0;
        CharSequence[] sequencesArray = new CharSequence[numSequences];
        for (int i = 0; i < numSequences; i++) {
            sequencesArray[i] = alignment.getSequence(i).getCharSequence();
        }
        return getFractionIdentical(sequencesArray, SequenceUtilities.getSequenceType(alignment.getSequence(0)), 0, sequencesArray[0].length() - 1, alignment.isContig(), null, progressListener);
    }

    /**
     * Single-threaded count of identical columns over an inclusive range. For example, 6 identical
     * columns out of 8 accepted ones give 0.75, and no accepted columns give 0. The optional
     * identicalCount receives the raw count.
     */
    public static double getFractionIdentical(CharSequence[] sequences1, SequenceType sequenceType, int firstIndex0, int lastIndex0, boolean isContig, AtomicReference<Integer> identicalCount, ProgressListener progressListener) {
        int numSequences = sequences1.length;
        SequenceCharSequence[] sequencesArray = new SequenceCharSequence[numSequences];
        for (int i = 0; i < numSequences; i++) {
            sequencesArray[i] = SequenceCharSequence.valueOf(sequences1[i]);
        }
        List<SequenceCharSequence> sequences = Arrays.asList(sequencesArray);
        CharacterCounts characterCounts = new CharacterCounts(sequences, sequenceType);
        int identicalCount0 = 0;
        int siteCount = 0;
        int disiCounter = 0;
        Character charToIgnore = isContig ? null : '-';

        EndGapsManager endGapsBooleanArray = new EndGapsManager(sequencesArray, 100);
        for (int a0 = firstIndex0; a0 <= lastIndex0; a0++) {
            // Progress is sent on the first column and on every 100th column after it. A cancel
            // returns 0 at once and leaves identicalCount unset.
            if (disiCounter++ % 100 == 0) {
                if (progressListener.setProgress(((double) a0 - firstIndex0) / (lastIndex0 - firstIndex0 + 1))) {
                    return 0;
                }
            }
            boolean good = characterCounts.selectRowsAndColumn(a0, endGapsBooleanArray.getPotentialSequencesCoveringArray(a0), charToIgnore, true);
            if (good) {
                boolean isIdentical = characterCounts.isIdentical();
                siteCount++;
                if (isIdentical) {
                    identicalCount0++;
                }
            }
        }
        if (identicalCount != null) {
            identicalCount.set(identicalCount0);
        }
        if (siteCount == 0)
            return 0;
        return identicalCount0 / (double) siteCount;
    }


}
