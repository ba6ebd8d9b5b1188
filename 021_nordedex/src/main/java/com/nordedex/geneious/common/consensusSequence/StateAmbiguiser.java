/*
 * Precomputes, for one sequence type, a table giving the single state that two states collapse
 * into when both must be reported. Any pair that includes the gap maps to an unknown state: the
 * state of the given character, or else N, X or the type's own unknown state. Other pairs map to
 * the most specific state covering both. getInstance reuses one shared instance each for
 * nucleotides and amino acids when no character is given, and builds a new one otherwise.
 */
package com.nordedex.geneious.common.consensusSequence;

import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

final class StateAmbiguiser {
    private final State[][] ambiguityTable;

    private StateAmbiguiser(SequenceType sequenceType, Character unknownStateCharacter) {
        State unknownState;
        if(unknownStateCharacter == null){
            unknownState = ConsensusUtilities.getUnknownState(sequenceType);
            if(unknownState == null) {
                unknownState = sequenceType.getUnknownState();
            }
        } else {
            unknownState = sequenceType.getState(unknownStateCharacter);
        }
        if(unknownState == null) {
            // A character the type does not recognise ends here, with that character in the
            // message.
            throw new IllegalArgumentException(unknownStateCharacter + " is not a valid state");
        }
        State gapState = sequenceType.getGapState();
        int statesCount = sequenceType.getStateCount();
        // Indexed by State.getIndex on both axes, so each lookup is a plain array read; a gap
        // paired with itself also maps to the unknown state.
        this.ambiguityTable = new State[statesCount][statesCount];
        for(State state1 : sequenceType.getStates()) {
            for(State state2 : sequenceType.getStates()) {
                if (state1.equals(gapState) || state2.equals(gapState)) {
                    ambiguityTable[state1.getIndex()][state2.getIndex()] = unknownState;
                } else {
                    ambiguityTable[state1.getIndex()][state2.getIndex()] = findAmbiguityState(state1, state2, sequenceType);
                }
            }
        }
    }

    static StateAmbiguiser getInstance(SequenceType sequenceType, Character unknownStateCharacter) {
        if(sequenceType.equals(SequenceType.NUCLEOTIDE) && unknownStateCharacter == null) {
            return DefaultAmbiguiserHolder.nucleotideAmbiguiser;
        } else if (sequenceType.equals(SequenceType.AMINO_ACID) && unknownStateCharacter == null) {
            return DefaultAmbiguiserHolder.aminoAcidAmbiguiser;
        } else {
            return new StateAmbiguiser(sequenceType, unknownStateCharacter);
        }
    }


    final State getAmbiguousState(State state1, State state2) {
        return ambiguityTable[state1.getIndex()][state2.getIndex()];
    }

    /**
     * Identical inputs return themselves. Otherwise the search starts from N or X and moves to any
     * state with fewer canonical states that can stand for both inputs, keeping the first found
     * among equally small ones; e.g. A and G land on R when no smaller state covers both.
     */
    private static State findAmbiguityState(State first, State second, SequenceType type) {
        if(first.equals(second)) {
            return first;
        }
        State ambiguityState = ConsensusUtilities.getUnknownState(type);
        for(State state : type.getStates()) {
            if(state.getCanonicalStates().size() < ambiguityState.getCanonicalStates().size() && SequenceUtilities.isStateAssignableFrom(state, first) && SequenceUtilities.isStateAssignableFrom(state, second)) {
                ambiguityState = state;
            }
        }
        return ambiguityState;
    }

    /**
     * Holder class: JVM class initialisation builds each shared table once, on first use of
     * getInstance's default branch.
     */
    private static class DefaultAmbiguiserHolder {
        static final StateAmbiguiser nucleotideAmbiguiser = new StateAmbiguiser(SequenceType.NUCLEOTIDE, null);
        static final StateAmbiguiser aminoAcidAmbiguiser = new StateAmbiguiser(SequenceType.AMINO_ACID, null);
    }

}
