/*
 * Max-scoring dynamic-programming table for the TKF91 pair model, kept as two rolling columns
 * indexed by position. Each cell has four slots. Slot 0 reads the same position in the previous
 * column, slot 1 reads the position above in the previous column, slot 2 reads the position above
 * in the current column, and slot 3 holds the best of the three. finishColumn picks that best slot
 * and records its direction as the cell's back pointer. reset swaps the columns, so the column
 * just filled becomes backupScores before the next one is filled.
 */
package com.nordedex.plugins.tkfAlignment.tkf91;

import com.nordedex.plugins.tkfAlignment.TkfModelParams;
import com.nordedex.plugins.tkfAlignment.TkfScoreTable;

import jebl.evolution.sequences.State;

/**
 * Does the dynamic programming and records back pointers for the backtrack.
 */
public class Tkf91AlignmentScoreTable extends TkfScoreTable {
    /**
     * scores is the column being filled and backupScores is the previous one. Both are sized by
     * allocate, with one row per position and four slots per row.
     */
    public double[][] scores, backupScores;

    public Tkf91AlignmentScoreTable(Tkf91ModelParams params) {
        super(params);
    }

    public Tkf91AlignmentScoreTable() {}

    @Override
    public final void setModelParams(TkfModelParams modelParams) {
        this.modelParams = modelParams;
    }

    @Override
    public final void reset() {
        // Swaps references instead of copying. The stale contents now in scores are overwritten by
        // the next fills.
        final double[][] tmp = scores;
        scores = backupScores;
        backupScores = tmp;
    }

    @Override
    public final void allocate(int maxSizeOfLongerSequence) {
        super.allocate(maxSizeOfLongerSequence);
        scores = new double[maxSizeOfLongerSequence][4];
        backupScores = new double[maxSizeOfLongerSequence][4];
    }

    /**
     * Returns its argument unchanged, so every log frequency passed through it is used as is.
     */
    public static double identity(double frequency) {
        return frequency;
    }

    @Override
    public final void fillHorizontal(int yPos, State xSequenceState) {
        // At position 0 only slot 1 is reachable, scored as an empty sequence of length 0 plus
        // logPositiveLength(1).
        if(yPos == 0) {
            scores[yPos][0] = scores[yPos][2] = Double.NEGATIVE_INFINITY;
            scores[yPos][1] = modelParams.logSeqLength(0) + modelParams.logPositiveLength(1);
            return;
        }

        // At later positions only slot 2 is finite. It starts at position 1 from logSeqLength(0)
        // plus logPositiveLength(2). Each later position adds logExtendProb to slot 2 of the
        // position above, and every position also adds its own state's log frequency.
        scores[yPos][1] = scores[yPos][0] = Double.NEGATIVE_INFINITY;

        double extendPenalty;
        double xLengthPenalty;
        if(yPos == 1) {
            xLengthPenalty = modelParams.logSeqLength(0);
            extendPenalty = modelParams.logPositiveLength(yPos + 1);   // TODO: is this right?
        }
        else {
            xLengthPenalty = scores[yPos-1][2];
            extendPenalty = modelParams.logExtendProb;
        }
        double frequencyPenalty;
        frequencyPenalty = modelParams.getLogFrequency(xSequenceState);
        frequencyPenalty = identity(frequencyPenalty);

        scores[yPos][2] = xLengthPenalty + extendPenalty + frequencyPenalty;
    }


    @Override
    public final void fillVertical(int xPos, State ySequenceState) {
        if(xPos == 0) {
            // Position 0 of column 0 is the same corner cell, so the horizontal case is reused.
            // Its state argument is null, which that branch never reads.
            fillHorizontal(0, null);
            return;
        }

        // In column 1, slot 0 starts from logSeqLength(1), logPositiveLength(1), the state's log
        // frequency and logLengthProb(0). Each later column adds logRateRatio and the frequency to
        // slot 0 of the previous column.
        if(xPos == 1) {
            scores[0][1] = Double.NEGATIVE_INFINITY;
            scores[0][2] = Double.NEGATIVE_INFINITY;
            scores[0][0] = modelParams.logSeqLength(xPos) + modelParams.logPositiveLength(xPos) + identity(modelParams.getLogFrequency(ySequenceState)) + modelParams.logLengthProb(0);
        }
        else {
            scores[0][1] = Double.NEGATIVE_INFINITY;
            scores[0][2] = Double.NEGATIVE_INFINITY;
            scores[0][0] = modelParams.logRateRatio + backupScores[0][0] + identity(modelParams.getLogFrequency(ySequenceState));
        }
    }

    @Override
    public void fillDiagonal(final int anchor, State xSequenceState, State ySequenceState) {

        // Reads row anchor-1, so anchor must be at least 1, and it also needs the previous
        // column's finished slot 3 from backupScores.
        scores[anchor][0] = identity(modelParams.getLogFrequency(xSequenceState)) + modelParams.logRateRatio + modelParams.logLengthProb(0) +
                                                                                                                backupScores[anchor][3];  // TODO: maybe we shouldn't do delete->insert transition?

        // Slot 1 keeps the larger of the paired conditional-probability term and logLengthProb(1).
        // Then it adds both states' log frequencies and the diagonal predecessor's best score.
        scores[anchor][1] = identity(modelParams.getLogFrequency(xSequenceState)) + modelParams.logRateRatio + Math.max(modelParams.logLengthOne(1) + modelParams.logConditionalProb(xSequenceState, ySequenceState),
                                                                modelParams.logLengthProb(1)) + identity(modelParams.getLogFrequency(ySequenceState))
                                     + backupScores[anchor - 1][3];
        // Slot 2 extends only from slot 1 or slot 2 of the cell above, never from slot 0.
        scores[anchor][2] = modelParams.logExtendProb + identity(modelParams.getLogFrequency(ySequenceState)) +
                                            Math.max(scores[anchor - 1][1], scores[anchor - 1][2]);
    }

    @Override
    public void finishColumn(int position) {
        int maxIndex = 0;
        for(int i=1; i <= 2; i++) {
            // Because the comparison is >=, ties go to the higher slot. For example, slots (-3,
            // -3, -5) pick slot 1.
            if(scores[position][i] >= scores[position][maxIndex]) {
                maxIndex = i;
            }
        }
        scores[position][3] = scores[position][maxIndex];
        backPointers[position] = directions[maxIndex];
    }

    @Override
    public double cellScore(int position) {
        return scores[position][3];
    }
}
