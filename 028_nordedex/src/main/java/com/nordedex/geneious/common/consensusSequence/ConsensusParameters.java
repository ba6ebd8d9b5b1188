package com.nordedex.geneious.common.consensusSequence;

import com.nordedex.geneious.common.CharacterCounts;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.utilities.MathUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

/**
 * Stores all the state relating to the consensus calculation of a particular alignment.  Stops us having to pass around
 * loads of objects, allows us to avoid excessive object allocation by reusing objects/arrays and lifts loads of
 * derived information out of the inner loops.
 */
public class ConsensusParameters {
    private final ConsensusOptions options;
    public final SequenceType sequenceType;
    public final SequenceGraph.SequencePropertyRetriever sequencePropertyRetriever;
    public final CharacterCounts characterCounts;

    /**
     * A list of all states that should be taken into account when considering which state to "vote" for when calculating the consensus.
     * These are the states which determine which state is the majority.
     *
     * Where the gap state is to be counted towards its own support, the gap state is also included here.
     */
    final State[] states;
    private final ConsensusOptions.GapPolicy gapPolicy;
    private final double minimumSupport;
    private final StateAmbiguiser stateAmbiguiser;
    public final int[] supportStorage;

    /**
     * Size that all state weights should be multiplied up by so that they are all integer values
     */
    public final int lowestCommonMultipleOfAmbiguityCountsOfAllStates;

    public final boolean isIgnoreGaps;
    public final boolean isTrimToReference;

    /**
     * Scratch buffers reused for every column, so one instance must not serve two calculations at
     * once. A column holds at most 100 entries, including an added gap.
     */
    public final State[] statesInCurrentColumn = new State[100];
    public final int[] weightsForStatesInThisColumn = new int[100];
    public final boolean isConsensusWeightedByQuality;
    /**
     * Every calculateConsensusCharacter call returns this object and the next call overwrites it,
     * so callers must read it before asking for another column.
     */
    public final CharacterAndQuality results = new CharacterAndQuality('.', 0);
    final int qualityThreshold;
    final boolean isIgnoreEndGaps;
    final boolean mapQuality;
    final boolean isMapQualitySummed;

    //when set, gaps get their own support entry instead of being spread over canonical states
    final boolean isGapAsCanonicalState;

    public final int[] stateIndexToSupportIndex;
    public final int[][] stateIndexToSupportIndexCanonicalStates;
    /**
     * Orders states by falling support. It reads supportStorage live, so the order only means
     * something right after calculateSupport has filled it. Only states with a support slot can be
     * compared; any other state maps to -1 and indexes out of bounds.
     */
    public final Comparator<State> stateComparator = new Comparator<State>() {
        public int compare(State state1, State state2) {
            return supportStorage[stateIndexToSupportIndex[state2.getIndex()]] - supportStorage[stateIndexToSupportIndex[state1.getIndex()]];
        }
    };

    public ConsensusParameters(ConsensusOptions options, SequenceType sequenceType, SequenceGraph.SequencePropertyRetriever sequencePropertyRetriever, CharacterCounts characterCounts) {
        this.options = options;
        this.sequenceType = sequenceType;
        this.sequencePropertyRetriever = sequencePropertyRetriever;
        this.characterCounts = characterCounts;
        List<? extends State> supportStatesList = getSupportStates(sequenceType, options);
        states = supportStatesList.toArray(new State[supportStatesList.size()]);
        gapPolicy = options.getConsensusGapPolicy();
        minimumSupport = options.getMinimumSupport();
        stateAmbiguiser = StateAmbiguiser.create(sequenceType, options.getBaseToCallWhenGapInBestStates());
        supportStorage = new int[supportStatesList.size()];
        int commonAmbiguityCount = 1;
        for (State state : sequenceType.getStates()) {
            // Example: canonical-set sizes 1, 2, 3 and 4 give 12, so any weight times 12 divides
            // evenly over an ambiguity's canonical states.
            commonAmbiguityCount = MathUtilities.lowestCommonMultiple(commonAmbiguityCount, state.getCanonicalStates().size());    
        }
        lowestCommonMultipleOfAmbiguityCountsOfAllStates = commonAmbiguityCount;

        // The gap policy is read once here so the per-column loops test plain booleans.
        isIgnoreGaps = getGapPolicy().equals(ConsensusOptions.GapPolicy.ignore);

        isTrimToReference = options.isTrimToReference();
        isConsensusWeightedByQuality = options.isConsensusWeightedByQuality();
        qualityThreshold = options.getQualityThreshold();
        isIgnoreEndGaps = options.isIgnoreEndGaps();
        mapQuality = options.mapQuality();
        isMapQualitySummed = options.isMapQualitySummed();
        isGapAsCanonicalState = getGapPolicy().equals(ConsensusOptions.GapPolicy.asCanonicalState);

        // initialise lookups for state indexes -> support indexes
        List<? extends State> stateList = sequenceType.getStates();
        stateIndexToSupportIndexCanonicalStates = new int[stateList.size()][];
        stateIndexToSupportIndex = new int[sequenceType.getStates().size()];
        // -1 marks states with no support slot of their own, such as ambiguity codes.
        Arrays.fill(stateIndexToSupportIndex, -1);
        for (int i = 0, supportStatesListSize = supportStatesList.size(); i < supportStatesListSize; i++) {
            State state = supportStatesList.get(i);
            stateIndexToSupportIndex[state.getIndex()] = i;
        }
        for (int i = 0; i < stateIndexToSupportIndexCanonicalStates.length; i++) {
            State state = stateList.get(i);
            int[] indexes;
            // Under the canonical-gap policy the gap feeds only its own slot, which
            // getSupportStates added.
            if(state.isGap() && isGapAsCanonicalState) {
               indexes = new int[] {stateIndexToSupportIndex[state.getIndex()]};
            } else {
                Set<? extends State> canonicalStates = state.getCanonicalStates();
                indexes = new int[canonicalStates.size()];
                int index = 0;
                for (State canonicalState : canonicalStates) {
                    int supportIndex = stateIndexToSupportIndex[canonicalState.getIndex()];
                    // Every canonical state of every state needs a support slot, otherwise its
                    // weight could not be distributed, so construction fails instead.
                    if(supportIndex == -1) {
                        throw new IllegalStateException();
                    }
                    indexes[index++] = supportIndex;
                }
            }
            stateIndexToSupportIndexCanonicalStates[i] = indexes;
        }
    }

    private static List<? extends State> getSupportStates(SequenceType sequenceType, ConsensusOptions options) {
        // The order of this list fixes the slot order in supportStorage. Amino acids always get a
        // slot for the stop state, so a stop can win a column.
        List<State> states = new ArrayList<State>(sequenceType.getCanonicalStates());
        if(options.getConsensusGapPolicy().equals(ConsensusOptions.GapPolicy.asCanonicalState)) {
            states.add(sequenceType.getGapState());
        }
        if(sequenceType == SequenceType.AMINO_ACID) {
            states.add(AminoAcids.STOP_STATE);
        }
        return states;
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
