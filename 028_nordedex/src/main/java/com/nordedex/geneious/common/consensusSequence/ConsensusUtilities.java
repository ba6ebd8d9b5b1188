/*
 * Builds a consensus sequence from an alignment one column at a time. createConsensus walks the
 * columns and calls calculateConsensusCharacter, which loads the column into the shared
 * CharacterCounts and fills the reusable state and weight arrays held by ConsensusParameters. It
 * then asks calculateConsensusState, via calculateSupport, for the winning state, and derives a
 * quality from per-character quality totals or maxima. Because one ConsensusParameters instance
 * supplies the arrays, the support storage and the results object, each column's call overwrites
 * the previous column's data. A static initialiser builds per-state tables of overlapping states
 * and character flags, which the quality code reads.
 */
package com.nordedex.geneious.common.consensusSequence;

import com.nordedex.geneious.common.CharacterCounts;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.ArrayListInteger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * Contains utility methods for building consensus sequences from alignments
 */
public class ConsensusUtilities {
    
    private ConsensusUtilities(){    
    }

    /**
     * Gives the state reported when a column has nothing left to vote after gaps are dropped: N
     * for nucleotides, X for amino acids, and null for any other sequence type.
     */
    static State getUnknownState(SequenceType sequenceType) {
        if(sequenceType.equals(SequenceType.NUCLEOTIDE)) {
            return Nucleotides.N_STATE;
        } else if(sequenceType.equals(SequenceType.AMINO_ACID)) {
            return AminoAcids.X_STATE;
        }
        return null;
    }


    /**
     * @param states the states to consider for calculating the support
     * @return supportStorage The supports for the given states
     */
    private static int[] calculateSupport(State[] states, int[] weightsForStates, int length, ConsensusParameters consensusParameters) {
        // Calculate support for each state
        boolean hasStatesAfterIgnored = false;
        // The support array belongs to the parameters object and is zeroed here, so the returned
        // array is overwritten by the next column's call.
        int[] supportStorage = consensusParameters.supportStorage;
        Arrays.fill(supportStorage, 0);
        // Weights are scaled by the lowest common multiple of all canonical-state counts, so an
        // ambiguous state's share divides exactly; e.g. if the counts are 1, 2, 3 and 4 the
        // multiplier is 12, and an R of weight 2 gives 24, split as 12 to A and 12 to G.
        final int lowestCommonAmbiguityCount = consensusParameters.lowestCommonMultipleOfAmbiguityCountsOfAllStates;
        for(int i=0; i<length; i++) {
            State state = states[i];
            // Under the ignore policy gap entries cast no vote at all; if only gaps were present
            // the method returns null.
            if (consensusParameters.isIgnoreGaps && state.isGap()) {
                continue;
            }
            hasStatesAfterIgnored = true;

            final int mult = lowestCommonAmbiguityCount * weightsForStates[i];
            // When gaps count as a canonical state, the whole weight goes to the gap's own support
            // slot instead of being divided.
            if(state.isGap() && consensusParameters.isGapAsCanonicalState) {
                supportStorage[consensusParameters.stateIndexToSupportIndex[state.getIndex()]] += mult;
            } else {
                // Any other state spreads its weight evenly over the slots of its canonical
                // states; the constructor has already thrown if one of those states has no slot.
                int[] superStateIndexes = consensusParameters.stateIndexToSupportIndexCanonicalStates[state.getIndex()];
                int scaledMult = mult / superStateIndexes.length;
                for (int toIncrement : superStateIndexes) {
                    supportStorage[toIncrement] += scaledMult;
                }
            }
        }
        if(!hasStatesAfterIgnored) {
            return null;
        }
        return supportStorage;
    }


    /**
     * @param states the states found in the column
     * @param length the number of states to use
     * @return the consensus state
     */
    private static State calculateConsensusState(State[] states, int[] weightsForStates, int length, ConsensusParameters parameters) {

        // A null result means every entry was ignored; the gap state is returned if gaps are
        // canonical, otherwise the unknown state.
        int[] supportStorage = calculateSupport(states, weightsForStates, length, parameters);
        if(supportStorage == null) {
            return parameters.isGapAsCanonicalState ? parameters.sequenceType.getGapState() : getUnknownState(parameters.sequenceType);
        }
        int totalSupport = 0;

        
        for (int support : supportStorage) {
            totalSupport += support;
        }
        // The threshold is a fraction of the total, truncated; e.g. a total of 120 with minimum
        // support 0.75 gives 90.
        int minSupport = (int)(totalSupport * parameters.getMinimumSupport());
        // Sort array by support
        GeneralUtilities.sort(parameters.states, parameters.stateComparator);


        int supportSoFar = 0;
        State bestState = null;
        int topSupport = 0;
        final StateAmbiguiser ambiguiser = parameters.getStateAmbiguiser();
        // States are taken in descending support order; the first is always taken, and later ones
        // are merged in while the running total is below the threshold or while their support ties
        // the previous one. E.g. A=60, G=60, C=0, T=0 with threshold 90: A gives 60, G is merged
        // (60 < 90) giving 120, then C stops the loop because 120 >= 90 and 0 differs from 60.
        for (State state : parameters.states) {

            int previousSupport = topSupport;
            topSupport = supportStorage[parameters.stateIndexToSupportIndex[state.getIndex()]];
            if (bestState == null ) {
                bestState = state;
                supportSoFar += topSupport;
            }
            else {
                // Checking the tie as well as the threshold keeps equal-support states together;
                // with threshold 60 and A=60, G=60, G is still merged although A alone reaches 60.
                if(supportSoFar >= minSupport && topSupport != previousSupport) {
                    //we have hit the threshold (previous) and we have found a different support value, we are done.
                    break;
                }
                // Each extra state is folded into the running result by the ambiguiser, so two or
                // more states give an ambiguity code.
                bestState = ambiguiser.ambiguise(bestState, state);
                supportSoFar += topSupport;
            }
        }
        // If the states taken still fall short of the threshold, the column's consensus is the gap
        // state.
        if (supportSoFar < minSupport) {
            bestState = parameters.sequenceType.getGapState();
        }

        return bestState;
    }

    /**
     * Returns a <code>SequenceDocument</code> which is the consensus of the given <code>AlignmentDocument</code>.
     * This method will iterate through all the bases in the alignment and calculate the most common base at each point
     * (for nucleotide consensus) or the most common protein (for amino acid consensus). In the case of ties, an
     * ambiguity character is used.
     *
     * @param align The alignment from which to produce a consensus.
     * @param options preferences for consensus sequence calculation
     * @param listener reporting for how far through the calucation is
     * @return The consensus of the given alignment.
     */
    public static DefaultSequenceDocument createConsensus(SequenceAlignmentDocument align, ConsensusOptions options,
                                                          ProgressListener listener) {
        List<SequenceDocument> alignmentSequences = align.getSequences();
        // An alignment with no sequences is rejected before any lookup on the first sequence.
        if(alignmentSequences.size() == 0) {
            throw new IllegalArgumentException("No sequences in alignment: " + align.getName());
        }
        // At most the first 10000 sequences are sampled for the RNA test and the quality check.
        int numConsideredSequences = Math.min(alignmentSequences.size(), 10000);
        int referenceIndex = align.getContigReferenceSequenceIndex();

        SequenceType sequenceType = SequenceUtilities.getSequenceType(alignmentSequences.get(0));
        int rnaCount = 0;
        boolean useQualityValues = options.mapQuality();

        if(sequenceType == SequenceType.NUCLEOTIDE) {
            for (int i = 0; i < numConsideredSequences; i++) {
                SequenceDocument sequenceDocument = alignmentSequences.get(i);
                // Quality output stays on only if every sampled non-reference sequence is a
                // NucleotideGraph with qualities; one exception turns it off for the whole run.
                if(useQualityValues && i != referenceIndex) {
                    if(!(sequenceDocument instanceof NucleotideGraph) || !((NucleotideGraph)sequenceDocument).hasSequenceQualities()) {
                        useQualityValues = false;
                    }
                }
                if(SequenceUtilities.isPredominantlyRna(sequenceDocument.getCharSequence(), 1000)) {
                    rnaCount++;
                }
            }
        } else {
            useQualityValues = false;
        }
        // The RNA test uses integer division; e.g. with 5 sampled sequences 5 / 2 = 2, so two RNA
        // sequences are enough.
        boolean isRna = rnaCount >= numConsideredSequences / 2;

        StringBuilder consensusSequenceSb = new StringBuilder();

        ArrayListInteger qualityList = new ArrayListInteger();

        SequenceGraph.SequencePropertyRetriever sequencePropertyRetriever = SequenceGraph.SequencePropertyRetriever.forAlignment(align);
        CharacterCounts characterCounts = new CharacterCounts(
                sequencePropertyRetriever.getEndGapsManager(), sequencePropertyRetriever, sequenceType
        );

        // The first sequence's length is taken as the length of every column of the alignment.
        int alignmentLength = alignmentSequences.get(0).getSequenceLength();

        boolean removeExtraGaps = options.isRemoveGaps();
        
        // One parameters object serves every column, so its reused arrays and the CharacterCounts
        // carry over from column to column.
        ConsensusParameters consensusParameters = new ConsensusParameters(options, sequenceType, sequencePropertyRetriever, characterCounts);
        List<SequenceAnnotation> oldConsensusAnnotations = align.getAnnotationsOnConsensus();
        // The unadjusted copy keeps every column, gaps included, so that annotation positions can
        // be remapped once gaps are removed.
        boolean needsAnnotationAdjusting = !oldConsensusAnnotations.isEmpty();
        StringBuilder unadjustedConsensus = needsAnnotationAdjusting ? new StringBuilder() : null;

        for (int i = 0; i < alignmentLength; i++) {
            // A true return from setProgress stops the run and null is returned instead of a
            // document.
            if(listener.setProgress((double)i / alignmentLength)) {
                return null;
            }
            CharacterAndQuality consensusChar = calculateConsensusCharacter(consensusParameters, i);
            char character = consensusChar.getCharacter();
            // T is turned into U before the character is recorded anywhere, so the annotation copy
            // and the output agree.
            if(isRna && character == 'T') {
                character = 'U';
            }
            if(needsAnnotationAdjusting) {
                unadjustedConsensus.append(character);
            }
            // Removed gap columns skip the quality list as well, which keeps qualities aligned
            // one-to-one with output characters.
            if(removeExtraGaps && character == '-'){
                continue;
            }

            consensusSequenceSb.append(character);
            if (useQualityValues) {
                qualityList.addInt(consensusChar.getQuality());
            }

        }

        if(needsAnnotationAdjusting) {
            oldConsensusAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(unadjustedConsensus, oldConsensusAnnotations);
        }

        String consensusSequenceString = consensusSequenceSb.toString();

        String baseName = align.getName();
        if(baseName.equals(""))
            baseName = "unnamed alignment";
        final String name = baseName + options.getTextToAppendToGeneratedConsensusName();

        DefaultSequenceDocument newDoc;
        // The quality list can be empty, for example when every column was a removed gap, and then
        // a plain sequence document is built.
        if(useQualityValues && qualityList.size() > 0) {
            NucleotideGraph nucleotideGraph = DefaultNucleotideGraph.createNucleotideGraph((int[][])null, null, qualityList.toIntArray(), consensusSequenceString.length(), -1, 0, 0);
            newDoc = new DefaultNucleotideGraphSequence(name, "", consensusSequenceString, new Date(), nucleotideGraph);
        }
        else {
            newDoc = SequenceUtilities.createSequenceDocument(sequenceType, name, "", consensusSequenceString, new Date());
        }

        newDoc.setAnnotations(oldConsensusAnnotations);
        return newDoc;
    }

    
    /**
     * Returns the parameters' shared results object, so a caller must read the character and
     * quality before asking for another column.
     */
    public static CharacterAndQuality calculateConsensusCharacter(ConsensusParameters consensusParameters, int colNumber) {
        

        boolean doWeShowConsensus;

        CharacterCounts characterCounts = consensusParameters.characterCounts;
        EndGapsManager endGapsManager = consensusParameters.sequencePropertyRetriever.getEndGapsManager();
        int referenceSequenceIndex = consensusParameters.sequencePropertyRetriever.getReferenceSequenceIndex();

        CharacterAndQuality results = consensusParameters.results;
        State[] statesInCurrentColumn = consensusParameters.statesInCurrentColumn;
        int[] weightsForStatesInThisColumn = consensusParameters.weightsForStatesInThisColumn;
        //select the column, loading its counts first if needed
        if(!characterCounts.selectColumn(colNumber)) {
            int[] mergedSequenceStarts = endGapsManager.getPotentialSequencesCoveringArray(colNumber);
            characterCounts.selectColumnWithLookAhead(
                    colNumber, endGapsManager.getSamePotentialSequencesUpperBoundExclusive(colNumber), mergedSequenceStarts, null, true, referenceSequenceIndex
            );  
            characterCounts.selectColumn(colNumber);
        }

        //If we "Trim To the Reference" is true and the reference sequence has a gap in this column, then
        //don't add the consensus base, instead return a gap. otherwise return the consensus base
        /*****************************Building Consensus**********************************************/
        doWeShowConsensus = referenceSequenceIndex >= 0 && !endGapsManager.getSequence(referenceSequenceIndex).isEndGap(colNumber);
        // With trimming on, a column where the reference sits in an end gap yields a gap of
        // quality 0; the explicit index check is needed because the flag above is also false when
        // there is no reference.
        if(!doWeShowConsensus && referenceSequenceIndex != -1 && consensusParameters.isTrimToReference) {
            results.setCharacter('-');
            results.setQuality(0);
        }
        else {
            int numUniqueCharacters = characterCounts.getNumUniqueCharacters();
            int currentRowCharacter = 0;

            // Each distinct character becomes one state and weight entry, the weight being either
            // its count or its summed quality; the fixed arrays hold at most 100 entries.
            for (int i = 0; i < numUniqueCharacters; i++) {
                char base = characterCounts.getCharacter(i);

                if(consensusParameters.isIgnoreGaps && base == '-') {
                    continue;
                }
                statesInCurrentColumn[currentRowCharacter] = consensusParameters.sequenceType.getState(base);
                if(consensusParameters.isConsensusWeightedByQuality) {
                    weightsForStatesInThisColumn[currentRowCharacter] = characterCounts.getCharacterQualityTotal(i);
                }
                else {
                    weightsForStatesInThisColumn[currentRowCharacter] = characterCounts.getCharacterCount(i);
                }
                currentRowCharacter++;
            }

            if(!consensusParameters.isConsensusWeightedByQuality) {
                // Sequences with no character counted in this column are treated as gaps, with the
                // reference excluded; e.g. 10 sequences, 7 counted characters and a reference give
                // 2 added gaps.
                int totalGaps = endGapsManager.getSequenceCount() - characterCounts.getNumTotalCharacters();

                if(referenceSequenceIndex >= 0) {
                    totalGaps--;
                }

                // These extra gaps are added only when neither end gaps nor gaps are ignored.
                if(!consensusParameters.isIgnoreEndGaps && !consensusParameters.isIgnoreGaps && totalGaps > 0) {
                    // Because gaps are not ignored on this path, no entry was skipped, so the
                    // counts index equals the position in the weight array.
                    int gapIndex = characterCounts.getCharacterIndex('-');
                    if(gapIndex >= 0) {
                        weightsForStatesInThisColumn[gapIndex] += totalGaps;
                    } else {
                        statesInCurrentColumn[currentRowCharacter] = consensusParameters.sequenceType.getState('-');
                        weightsForStatesInThisColumn[currentRowCharacter] = totalGaps;
                        currentRowCharacter++;
                    }
                }
            }
            else {

                int totalQuality = 0;
                for(int i=0; i < currentRowCharacter; i++) {
                    totalQuality += weightsForStatesInThisColumn[i];
                }
                // If every quality is zero, each entry gets weight 1; otherwise all supports and
                // the threshold would be zero, every state would tie, and all of them would be
                // merged.
                if(totalQuality == 0) {
                    for(int i=0; i < currentRowCharacter; i++) {
                        weightsForStatesInThisColumn[i] = 1;
                    }
                }
            }


            
            //Now we run through all our possibilities to decide the best character
            final State bestState = calculateConsensusState(statesInCurrentColumn, weightsForStatesInThisColumn, currentRowCharacter, consensusParameters);

            int consensusQuality = 0;

            // The output character is the first character of the chosen state's code.
            char bestCharacter = bestState.getCode().charAt(0);
            if(consensusParameters.mapQuality) {
                // Summed mode adds the quality totals of characters the chosen state covers and
                // subtracts the others, clamped at zero; e.g. A at 80 and G at 30 with A chosen
                // gives 50.
                if(consensusParameters.isMapQualitySummed) {

                    for(int i=0; i<characterCounts.getNumUniqueCharacters(); i++) {
                        char character = characterCounts.getCharacter(i);
                        int characterQuality = characterCounts.getCharacterQualityTotal(i);

                        if(isCharacterInState(bestState, character, consensusParameters.sequenceType)) {
                            consensusQuality += characterQuality;
                        } else {
                            consensusQuality -= characterQuality;
                        }
                    }
                    if(consensusQuality < 0) {
                        consensusQuality = 0;
                    }
                } 
                else {

                    // Otherwise the best character's maximum quality is used; for an ambiguous or
                    // absent best character, the maxima of the characters of overlapping states
                    // present here are added and averaged.
                    int bestIndex = characterCounts.getCharacterIndex(bestCharacter);

                    if(bestIndex >= 0) {
                        consensusQuality = characterCounts.getCharacterQualityMax(bestIndex);
                    }

                    if(!bestState.isGap() && characterCounts.getNumUniqueCharacters() > 0) {
                        if(bestState.isAmbiguous() || bestIndex < 0) {
                            int numCounted = 0;
                            for(State state : getAmbiguityStates(bestState, consensusParameters.sequenceType)) {
                                int stateIndex = characterCounts.getCharacterIndex(state.getCode().charAt(0));
                                if(stateIndex >= 0) {
                                    consensusQuality += characterCounts.getCharacterQualityMax(stateIndex);
                                    numCounted++;
                                }
                            }
                            if(numCounted == 0) {
                                List<String> charactersWeHaveButNoQualityFor = new ArrayList<String>();
                                for(int i=0; i<characterCounts.getNumUniqueCharacters(); i++) {
                                    charactersWeHaveButNoQualityFor.add(characterCounts.getCharacter(i)+"");
                                }
                                // Throws when the chosen state overlaps none of the characters
                                // present, listing the characters found.
                                throw new IllegalStateException("For " + bestState +" found no quality values for " + StringUtilities.join(", ", charactersWeHaveButNoQualityFor));
                            }
                            consensusQuality /= numCounted;
                        }
                    }
                    
                }
                // A quality below the threshold replaces the character with N or X, but only when
                // the column had characters at all.
                if(consensusQuality < consensusParameters.qualityThreshold && numUniqueCharacters > 0) {
                    bestCharacter = consensusParameters.sequenceType == SequenceType.NUCLEOTIDE ? 'N' : 'X';
                }
            }
            results.setCharacter(bestCharacter);
            results.setQuality(consensusQuality);
        }
        return results;
    }

    private static boolean isCharacterInState(State state, char c, SequenceType sequenceType) {
        // Only codes below 128 can be looked up, since each flag array has 128 slots; other
        // characters count as outside the state.
        if(c >= 0 && c < 128) {
            return getCharacterFlags(state, sequenceType)[c];
        }
        return false;
    }


    static {
        // The lookup tables for both alphabets are built once, when the class loads, before any
        // quality mapping reads them.
        initialiseLookups(Nucleotides.getStates(), true);
        initialiseLookups(AminoAcids.getStates(), false);
    }

    /**
     * For each state this lists every non-gap state sharing at least one canonical state with it,
     * while a gap lists only itself; X and the unknown amino acid also get stop and gap, and N
     * also gets gap. The flags mark the upper- and lower-case code of each listed state, so a
     * state's character flags cover its whole overlap list.
     */
    private static void initialiseLookups(List<? extends State> states, boolean isNucleotide) {
        List<State>[] newAmbiguityMapArray = new List[states.size()];
        boolean[][] newCharacterMapArray = new boolean[states.size()][];
        for (int i = 0; i < newAmbiguityMapArray.length; i++) {
            State state = states.get(i);
            List<State> ambiguousStates = new ArrayList<State>();
            boolean[] characterToStateTypeMap = new boolean[128];
            if(!state.isGap()) {
                for (State ambiguityState : states) {
                    if(!ambiguityState.isGap() && containsAny(state.getCanonicalStates(), ambiguityState.getCanonicalStates())) {
                        ambiguousStates.add(ambiguityState);
                    }
                }    
            } else {
                ambiguousStates.add(state);
            }
            if(state == AminoAcids.X_STATE || state == AminoAcids.UNKNOWN_STATE) {
                if (!ambiguousStates.contains(AminoAcids.STOP_STATE)) {
                    ambiguousStates.add(AminoAcids.STOP_STATE);
                }
                if (!ambiguousStates.contains(AminoAcids.GAP_STATE)) {
                    ambiguousStates.add(AminoAcids.GAP_STATE);
                }
            }
            if(state == Nucleotides.N_STATE) {
                if (!ambiguousStates.contains(Nucleotides.GAP_STATE)) {
                    ambiguousStates.add(Nucleotides.GAP_STATE);
                }
            }
            newAmbiguityMapArray[i] = ambiguousStates;
            for (State ambiguousState : ambiguousStates) {
                char asChar = ambiguousState.getCode().charAt(0);
                characterToStateTypeMap[Character.toLowerCase(asChar)] = true;
                characterToStateTypeMap[Character.toUpperCase(asChar)] = true;
            }
            newCharacterMapArray[i] = characterToStateTypeMap;
        }
        if(isNucleotide) {
            nucleotideAmbiguityStates = newAmbiguityMapArray;
            nucleotideCharacterFlags = newCharacterMapArray;    
            
        } else {
            aminoAcidAmbiguityStates = newAmbiguityMapArray;
            aminoAcidCharacterFlags = newCharacterMapArray;
        }
    }

    /**
     * Reports whether the two collections share an element, using the second collection's
     * contains.
     */
    private static boolean containsAny(Collection<? extends Object> list1, Collection<? extends Object> list2) {
        for (Object obj : list1) {
            if(list2.contains(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indexed by state index; any sequence type other than nucleotide is looked up in the amino
     * acid table.
     */
    private static List<State>[] nucleotideAmbiguityStates;
    private static List<State>[] aminoAcidAmbiguityStates;
    private static List<State> getAmbiguityStates(State state, SequenceType sequenceType) {
        if(sequenceType == SequenceType.NUCLEOTIDE) {
            return nucleotideAmbiguityStates[state.getIndex()];
        } else {
            return aminoAcidAmbiguityStates[state.getIndex()];
        }
    }

    /**
     * Each row holds 128 flags indexed by character code, marking characters whose states overlap
     * the row's state.
     */
    private static boolean[][] nucleotideCharacterFlags;
    private static boolean[][] aminoAcidCharacterFlags;
    private static boolean[] getCharacterFlags(State state, SequenceType sequenceType) {
        if (sequenceType == SequenceType.NUCLEOTIDE) {
            return nucleotideCharacterFlags[state.getIndex()];
        } else {
            return aminoAcidCharacterFlags[state.getIndex()];
        }
    }
}
