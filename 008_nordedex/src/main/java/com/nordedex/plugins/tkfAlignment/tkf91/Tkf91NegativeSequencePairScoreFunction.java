/*
 * Wraps the TKF91 pair likelihood as a two-argument function that jebl minimisers can use. Each
 * evaluate builds model parameters from the two arguments and the two stored sequences, and hands
 * them to one reused aligner that uses a summing score table. It returns the negated score, so a
 * minimiser's result maximises the likelihood.
 */
package com.nordedex.plugins.tkfAlignment.tkf91;

import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.plugins.tkfAlignment.TkfLinearSpaceAligner;

import jebl.math.MultivariateFunction;
import jebl.math.OrthogonalHints;

public final class Tkf91NegativeSequencePairScoreFunction implements MultivariateFunction {
    private Sequence x, y;
    /**
     * Built once in the constructor, and each evaluate swaps in new parameters through
     * setModelParams.
     */
    public TkfLinearSpaceAligner aligner;

    public Tkf91NegativeSequencePairScoreFunction(Sequence tkffirstSequence, Sequence tkfsecondSequence) {
        x = tkffirstSequence;
        y = tkfsecondSequence;
        Tkf91SequencePairScoreTable scoreTable = new Tkf91SequencePairScoreTable();
        aligner = new TkfLinearSpaceAligner(x, y, scoreTable);

    }

    public final double evaluate(double[] argument) {
        double muTime = argument[0];
        double substitutionTime = argument[1];

        Tkf91ModelParams modelParams = new Tkf91ModelParams(muTime, substitutionTime, x, y);
        aligner.setModelParams(modelParams);

        return -aligner.score();
    }

    /**
     * Both arguments share the lower bound 1e-6 and the upper bound 2. getUpperBound rejects any
     * index other than 0 or 1.
     */
    public final double getLowerBound(int i) {
        return 0.000001;
    }

    public final double getUpperBound(int i) {
        switch (i) {
            case 0:
                return 2;
            case 1:
                return 2;
            default:
                throw new IllegalArgumentException();
        }
    }

    public final int getNumArguments() {
        return 2;
    }

    public final OrthogonalHints getOrthogonalHints() {
        return OrthogonalHints.Utils.getNull();
    }
}
