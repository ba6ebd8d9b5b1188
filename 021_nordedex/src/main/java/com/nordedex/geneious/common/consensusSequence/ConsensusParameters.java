/*
 * Snapshots the consensus settings of a ConsensusOptions for one sequence type, so per-column
 * consensus calls read plain fields. The constructor fixes the candidate states that may win a
 * column, the gap policy, the minimum support and a StateAmbiguiser, chosen by the base to call
 * when a gap is among the best states.
 */
package com.nordedex.geneious.common.consensusSequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

public class ConsensusParameters {
    private final ConsensusOptions options;
    public final SequenceType sequenceType;
    /**
     * getConsensusState re-sorts this array in place on every call, so its order is meaningful
     * only right after that sort.
     */
    final State[] sequenceStates;
    private final ConsensusOptions.GapPolicy gapPolicy;
    private final double minimumSupport;
    private final StateAmbiguiser stateAmbiguiser;

    public ConsensusParameters(ConsensusOptions options, SequenceType sequenceType) {
        this.options = options;
        this.sequenceType = sequenceType;
        List<? extends State> consensusStates = getConsensusStates(sequenceType, options);

        sequenceStates = consensusStates.toArray(new State[consensusStates.size()]);
        gapPolicy = options.getConsensusGapPolicy();
        minimumSupport = options.getMinimumSupport();
        stateAmbiguiser = StateAmbiguiser.getInstance(sequenceType, options.getBaseToCallWhenGapInBestStates());
    }

    private static List<? extends State> getConsensusStates(SequenceType sequenceType, ConsensusOptions options) {
        // Under asCanonicalState the gap state joins the candidates, so a gap can win a column
        // outright instead of being merged away.
        if(options.getConsensusGapPolicy().equals(ConsensusOptions.GapPolicy.asCanonicalState)) {
            List<State> consensusStates = new ArrayList<State>(sequenceType.getCanonicalStates());
            consensusStates.add(sequenceType.getGapState());
            return Collections.unmodifiableList(consensusStates);
        }
        return sequenceType.getCanonicalStates();
    }

    public StateAmbiguiser getStateAmbiguiser() {
        return stateAmbiguiser;
    }

    public double getMinimumSupport() {
        return minimumSupport;
    }

    public ConsensusOptions.GapPolicy getGapPolicy() {
        return gapPolicy;
    }
}
