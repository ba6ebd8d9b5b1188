package com.nordedex.plugins.tkfAlignment.tkf91;

import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.plugins.tkfAlignment.TkfModelParams;

import java.util.Map;

import jebl.evolution.sequences.State;

/**
 * The TKF91 model has the following parameters:
 * - death rate: \mu
 * - time: t
 * - sequence substitution rate: s
 * - substitution matrix \Upsilon with element q^{y | x}_t = p_y(1 - e^{-st}) + \delta_{x, y}e^{-st}
 */
public final class Tkf91ModelParams extends TkfModelParams {

    private final double sequenceTime;

    private Tkf91ModelParams(Map<State, Double> frequencies, double birthRate, double deathRate, double sequenceTime) {
        super(frequencies, birthRate, deathRate);
        this.sequenceTime = sequenceTime;
    }

    /**
     * Symbol frequencies come from both sequences together. The birth rate is derived from
     * deathRate via expectedGapFactor.
     */
    public Tkf91ModelParams(double deathRate, double sequenceTime, Sequence x, Sequence y) {
        this(computeFrequencies(new Sequence[]{x, y}), expectedGapFactor(deathRate, new Sequence[]{x, y}), deathRate, sequenceTime);
    }

    /**
     * q = p(second)(1 - e^-t) + δ e^-t. For example, t = ln 2 and p = 0.25 give 0.125, or 0.625
     * when the states are equal.
     */
    @Override
    public final double substitutionRate(State first, State second) {
        double val = getFrequency(second)*(1 - Math.exp(-sequenceTime));
        if(first.equals(second)) {
            val += Math.exp(-sequenceTime);
        }
        return val;
    }

    /**
     * Equals substitutionRate divided by p(second). With the same numbers: 0.5 + 0.5/0.25 = 2.5 =
     * 0.625/0.25.
     */
    @Override
    public final double conditionalProb(State first, State second) {
        double val = 1 - Math.exp(-sequenceTime);

        if(first.equals(second)) {
            val += Math.exp(-sequenceTime)/getFrequency(second);
        }
        return val;
    }

    /**
     * A finite result requires rateRatio strictly between 0 and 1.
     */
    @Override
    public final double logSeqLength(int seqLength) {
        // log of a geometric distribution over sequence lengths
        return Math.log(1 - rateRatio) + seqLength*logRateRatio;
    }

    @Override
    public final String toString() {
        // This text becomes the description of the result document.
        return String.format("\u00b5t=%.4f, st=%.4f", deathRate, sequenceTime);
    }
}
