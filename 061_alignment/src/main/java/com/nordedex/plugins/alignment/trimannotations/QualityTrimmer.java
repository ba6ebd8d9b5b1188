/*
 * Picks how much of a nucleotide read to trim from its quality scores. Each base's error
 * probability, 10^(-Q/10), minus a cutoff is summed, and the kept region is the one whose sum is
 * lowest while not above zero. trimByQuality checks that the document has qualities and then
 * either scans every start and end pair or walks one end with TrimIterator. In the one-end case,
 * TrimIterator.trimAt turns the chosen cut into offsets.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

class QualityTrimmer {

    /**
     * Holds the error probability for scores 0 to 100 by index; other scores are computed
     * directly.
     */
    private static final double[] errorProbabilities = new double[101];

    static {
        // Precompute error probabilities for quality scores 0 to 100
        for (int i = 0; i <= 100; i++) {
            errorProbabilities[i] = computeErrorProbability(i);
        }
    }

    /**
     * Calculates the probability of a base call being incorrect given a quality score.
     *
     * @param qualityScore The quality score for the base
     * @return The error probability
     */
    static double errorProbability(int qualityScore) {
        if (qualityScore >= 0 && qualityScore <= 100) {
            return errorProbabilities[qualityScore];
        } else {
            return computeErrorProbability(qualityScore);
        }
    }

    private static double computeErrorProbability(int qualityScore) {
        // Score 20 gives 10^-2 = 0.01 and score 30 gives 0.001; a negative score gives a value
        // above 1.
        return Math.pow(10, qualityScore / -10d);
    }

    static TrimOffsets trimByQuality(NucleotideSequenceDocument sequenceDocument, TrimmableEnds trimmableEnds, double qualityCutoffProbability) {
        // Documents without quality data are left untrimmed rather than failing.
        if (!(sequenceDocument instanceof NucleotideGraphSequenceDocument)) {
            return TrimOffsets.NONE;
        }
        NucleotideGraphSequenceDocument graphSequenceDocument = (NucleotideGraphSequenceDocument) sequenceDocument;
        if (!graphSequenceDocument.hasSequenceQualities()) {
            return TrimOffsets.NONE;
        }
        if (trimmableEnds == TrimmableEnds.Both) {
            return trimBothEnds(graphSequenceDocument, qualityCutoffProbability);
        } else {
            return trimOneEnd(graphSequenceDocument, trimmableEnds, qualityCutoffProbability);
        }
    }

    private static TrimOffsets trimOneEnd(NucleotideGraphSequenceDocument sequenceDocument, TrimmableEnds trimmableEnds, double qualityCutoffProbability) {
        TrimIterator trimIterator = TrimIterator.create(sequenceDocument, trimmableEnds);
        double sum = 0;
        double minSum = Double.MAX_VALUE;
        int index = 0;
        while (trimIterator.hasNext()) {
            int position = trimIterator.next();
            int quality = sequenceDocument.getSequenceQuality(position - 1);
            double error = errorProbability(quality);
            // Bases worse than the cutoff raise the sum and better ones lower it: with cutoff
            // 0.01, a Q10 base adds 0.09 and a Q30 base adds -0.009.
            sum += error - qualityCutoffProbability;
            // Using <= lets a later position with an equal sum win. If the sum never reaches zero,
            // index stays 0, which trimAt turns into no start trim, or an end trim of the full
            // length.
            if (sum <= 0 && sum <= minSum) {
                minSum = sum;
                index = trimIterator.getTrimIndex();
            }
        }
        return TrimIterator.trimAt(sequenceDocument, trimmableEnds, index);
    }

    private static TrimOffsets trimBothEnds(NucleotideGraphSequenceDocument sequenceDocument, double qualityCutoffProbability) {
        int length = sequenceDocument.getSequenceLength();
        double[] probabilities = new double[length];
        for (int i = 0; i < length; i++) {
            int quality = sequenceDocument.getSequenceQuality(i);
            probabilities[i] = errorProbability(quality) - qualityCutoffProbability;
        }
        // The default pair marks an empty region, so with no qualifying pair the result is
        // TrimOffsets(length, 0).
        int[] bestPair = new int[] {length, length - 1};
        double minSum = Double.MAX_VALUE;
        // Tries every start i and end j over all indices, gaps included, in quadratic time.
        for (int i = 0; i <= length; i++) {
            double sum = 0;
            for (int j = i; j < length; j++) {
                sum += probabilities[j];
                if (sum <= 0 && sum <= minSum) {
                    minSum = sum;
                    bestPair[0] = i;
                    bestPair[1] = j;
                }
            }
        }
        // Converts inclusive 0-based bounds to trim counts: length 5 with i=1 and j=3 gives 1:1.
        return new TrimOffsets(bestPair[0], length - 1 - bestPair[1]);
    }
}
