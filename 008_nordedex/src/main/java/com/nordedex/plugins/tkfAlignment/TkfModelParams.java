package com.nordedex.plugins.tkfAlignment;

import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.Sequence.Utils;

import java.util.HashMap;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

public abstract class TkfModelParams {

    //FIELDS AND THEIR ACCESSORS

    private final Map frequencies;
    private final Map logFrequencies;
    public final double birthRate;
    public final double deathRate;
    public double rateRatio;
    public double logRateRatio;
    public double extendProb;
    public double logExtendProb;
    public double emptyProb;
    public double logEmptyProb;

    public final double getFrequency(State state) {
        // Unboxing a state that is not in the map throws NullPointerException.
        return (Double) frequencies.get(state);
    }
    public final double getLogFrequency(State state) {
        return (Double) logFrequencies.get(state);
    }

    //Substitution model supplied by subclasses
    public abstract double substitutionRate(State fst, State snd);

    public double conditionalProb(State fst, State snd) {
        // Divides by the frequency of the second state, so a zero frequency gives infinity or NaN.
        return substitutionRate(fst, snd) / (Double) frequencies.get(snd);
    }

    public final double logConditionalProb(State fst, State snd) {
        return Math.log(conditionalProb(fst, snd));
    }

    public abstract double logSeqLength(int length);

    //Computes the log indel probability for exactly one indel of length one;
    //any other length is rejected.
    public final double logLengthOne(int length) {
        if (length != 1) {
            throw new IllegalArgumentException();
        }
        // With length fixed at 1, the last term is zero, leaving -deathRate + log(1 - extendProb).
        return -deathRate + Math.log1p(-extendProb) + (length - 1) * logExtendProb;
    }


    //Computes the log probability of one indel event, a simple geom dist
    //over lengths.  The argument is the length (nonnegative) of the inserted
    //sequence.
    public final double logLengthProb(int length) {
        if (length < 0) {
            throw new IllegalArgumentException();
        }
        if (length == 0) {
            return logEmptyProb;
        }
        // Positive lengths share mass 1 - exp(-deathRate) - emptyProb, spread geometrically with
        // ratio extendProb.
        return Math.log(1 - Math.exp(-deathRate) - emptyProb) +
                Math.log1p(-extendProb) + (length - 1) * logExtendProb;
    }

    //Computes the log probability of a gap of the given length, geometric
    //over lengths; zero length is not allowed as an argument.
    public final double logPositiveLength(int length) {
        if (length == 0) {
            throw new IllegalArgumentException();
        }
        // For example, length 3 gives log(1 - p) + 2 log p, where p = extendProb.
        return Math.log1p(-extendProb) + (length - 1) * logExtendProb;
    }

    //Computes the residue frequencies over all given sequences, or null if there are none.
    //Every canonical state starts with a count of zero.
    public static Map computeFrequencies(Sequence... seqs) {
        if (seqs.length == 0)
            return null;
        // Only the first sequence decides which states are counted.
        SequenceType type = Utils.getSequenceType(seqs[0]);
        int totalLength = 0;

        Map countMap = new HashMap();
        for (State state: type.getCanonicalStates()) {
            countMap.put(state, 0);
        }
        for (Sequence seq: seqs) {
            totalLength += seq.getSequenceString().length();
            Map countAdd = Utils.getCanonicalStateCounts(seq);
            for (Object key: countAdd.keySet()) {
                countMap.put(key, ((Integer) countMap.get(key)).intValue() + (Integer) countAdd.get(key));
            }
        }
        Map frequencies = new HashMap();
        for (State state: type.getCanonicalStates()) {
            // The divisor counts every character, including any that are not canonical states, so
            // frequencies can sum below 1. A total length of zero gives NaN.
            frequencies.put(state, (double) ((Integer) countMap.get(state)).intValue() / totalLength);
        }
        return frequencies;
    }

    //CONSTRUCTOR

    public TkfModelParams(Map frequencies, double birthRate, double deathRate) {
        // The map is stored as given. A zero frequency gives a log of negative infinity.
        this.frequencies = frequencies;
        logFrequencies = new HashMap();
        for (Object key: frequencies.keySet()) {
            logFrequencies.put(key, Math.log((Double) frequencies.get(key)));
        }

        this.birthRate = birthRate;
        double logBirthRate = Math.log(this.birthRate);
        this.deathRate = deathRate;
        double logDeathRate = Math.log(this.deathRate);
        this.rateRatio = birthRate / deathRate;
        this.logRateRatio = Math.log(this.rateRatio);
        double expRate = Math.exp(this.birthRate - this.deathRate);
        // This is the offset from 1, so log1p keeps precision near 1. With birth 1 and death 2:
        // expRate = 0.3679, offset = -1 / 1.6321 = -0.6127, extendProb = 0.3873, emptyProb = 1 -
        // 0.2254 = 0.7746. Equal rates give 0/0, which is NaN.
        double extendProbExact = (this.birthRate - this.deathRate) / (this.deathRate - birthRate * expRate);
        this.extendProb = 1 + extendProbExact;
        this.logExtendProb = Math.log1p(extendProbExact);
        double emptyProbExact = extendProbExact * expRate;
        this.emptyProb = 1 + emptyProbExact;
        this.logEmptyProb = Math.log1p(emptyProbExact);
    }

    //STATIC UTILITIES


    public static double expectedGapFactor(double indelEventRate, Sequence... seqs) {

        int totalLength = 0;
        for (Sequence seq: seqs) {
            totalLength += seq.getSequenceString().length();
        }
        // With no sequences this is 0/0, which is NaN. Lengths 10 and 30 give an average of 20, so
        // the factor is rate * 20 / 21.
        double avgLength = ((double) totalLength / seqs.length);
        return indelEventRate * avgLength / (1 + avgLength);
    }


}
