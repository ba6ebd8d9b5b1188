/*
 * Turns the parent's max-scoring recurrences into sums by combining alternatives with log-sum-exp.
 * Slot 3 therefore holds the total log-likelihood over all paths instead of the best path's score.
 * The boundary fills, swapping and allocation are inherited unchanged.
 */
package com.nordedex.plugins.tkfAlignment.tkf91;

import com.nordedex.plugins.tkfAlignment.LogSpace;

import jebl.evolution.sequences.State;

/**
 * This class knows how to compute the likelihood of two sequences under the TKF91 model.
 */
public final class Tkf91SequencePairScoreTable extends Tkf91AlignmentScoreTable {

    @Override
    public final void fillDiagonal(final int anchor, State xSequenceState, State ySequenceState) {

        scores[anchor][0] = modelParams.logRateRatio + identity(
                    modelParams.getLogFrequency(xSequenceState)) + modelParams.logLengthProb(0)
                + backupScores[anchor][3];  // TODO: maybe we shouldn't do delete->insert transition?

        // Here the y log frequency belongs only to the second alternative inside the sum, whereas
        // the parent adds it outside its max.
        scores[anchor][1] = modelParams.logRateRatio + LogSpace.logSumExp(
                    modelParams.logLengthOne(1) + modelParams.logConditionalProb(xSequenceState, ySequenceState),
                    modelParams.logLengthProb(1) + identity(modelParams.getLogFrequency(ySequenceState)))
                + backupScores[anchor - 1][3];
        scores[anchor][2] = modelParams.logExtendProb + identity(
                modelParams.getLogFrequency(ySequenceState)) + LogSpace.logSumExp(scores[anchor - 1][1], scores[anchor - 1][2]);
    }

    @Override
    public final void finishColumn(int position) {
        // Slot 3 sums all three slots, and the back pointer is cleared because a summed cell has
        // no single best predecessor.
        scores[position][3] = LogSpace.logSumExp3(scores[position][0], scores[position][1], scores[position][2]);
        backPointers[position] = null;
    }

    @Override
    public final double cellScore(int position) {
        return scores[position][3];
    }
}
