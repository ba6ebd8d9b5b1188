/*
 * Rewrites residues an aligner may not accept into substitute characters before alignment, and
 * maps the aligned result back to the original residues afterwards. Each factory turns a choice of
 * characters into a map from sets of source characters to one replacement each. The private
 * constructor checks that no character has two targets or is both a source and a target, then
 * compiles each non-empty set into a case-insensitive regex character class.
 * getSequenceWithAcceptedCharacters applies those patterns.
 * restoreOriginalResiduesInAlignmentSequence walks the aligned text beside the ungapped original
 * and uses the same patterns to accept substituted positions.
 */
package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

public class UnacceptedCharacterManager {
    private final SequenceDocument.Alphabet alphabet;
    /**
     * Maps each source character class to its replacement; the source sets are disjoint, so at
     * most one pattern matches any given character.
     */
    private final Map<Pattern, Character> replacementPatterns;

    public static UnacceptedCharacterManager getUnacceptedCharacterManager(SequenceDocument.Alphabet alphabet, String acceptedCharacters) {
        acceptedCharacters = acceptedCharacters.toUpperCase();

        SequenceType sequenceType = SequenceUtilities.getSequenceType(alphabet);

        // Collects every state code of the alphabet that is absent from acceptedCharacters; all of
        // them are replaced by the maximal ambiguity symbol. That symbol must therefore be
        // accepted if it is itself a state code, or it would be both a source and a target and the
        // constructor would throw.
        Set<Character> acceptedAmbiguityCodes = new HashSet<Character>();
        for (State state : (List<State>) (List) sequenceType.getStates()) {
            String code = state.getCode();
            assert code.length() == 1;
            if (!acceptedCharacters.contains(code)) {
                acceptedAmbiguityCodes.add(code.charAt(0));
            }
        }
        char maximalAmbiguity = SequenceUtilities.getMaximalAmbiguitySymbol(sequenceType).charAt(0);
        Map<Set<Character>, Character> charactersToReplace = Collections.singletonMap(acceptedAmbiguityCodes, maximalAmbiguity);

        // The singleton map cannot take a second entry, hence the copy. Mapping u to t requires T
        // to be accepted, since otherwise T would be a source of the first set as well as this
        // target.
        if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && !acceptedCharacters.contains("U")) {
            charactersToReplace = new HashMap<Set<Character>, Character>(charactersToReplace);
            charactersToReplace.put(Collections.singleton('u'), 't');
        }

        return new UnacceptedCharacterManager(alphabet, charactersToReplace);
    }

    /**
     * @param replacements keys are sets of characters to replace (these can be any letter, digit or special char);
     * values are the replacement character
     */
    private UnacceptedCharacterManager(SequenceDocument.Alphabet alphabet, Map<Set<Character>, Character> replacements) {
        this.alphabet = alphabet;

        // Targets are gathered first so that each source character can be checked against all of
        // them.
        Set<Character> replacementChars = new HashSet<Character>(replacements.values());
        Map<Character, Character> replacementMap = new HashMap<Character, Character>();

        replacementPatterns = new HashMap<Pattern, Character>();
        for (Map.Entry<Set<Character>, Character> replacement : replacements.entrySet()) {
            Set<Character> baseChars = replacement.getKey();
            Character replacementChar = replacement.getValue();

            // An empty set has no characters to match, so it adds no pattern.
            if (baseChars.isEmpty()) {
                continue;
            }

            StringBuilder patternString = new StringBuilder("[");
            for (Character baseChar : baseChars) {
                // Keys are upper-cased, so b and B in different sets collide. A character listed
                // in two sets is rejected even when both targets are equal, because put returns
                // the earlier mapping either way.
                Character initialMapping = replacementMap.put(Character.toUpperCase(baseChar), replacementChar);
                if(initialMapping != null) {
                    throw new IllegalArgumentException(baseChar + " is replaced with more than one different value: " +  initialMapping + ", " + replacementChar);
                }
                if(replacementChars.contains(Character.toLowerCase(baseChar)) || replacementChars.contains(Character.toUpperCase(baseChar))){
                    throw new IllegalArgumentException(baseChar + " is both source and target of a replacement");
                }
                // Non-letters are escaped so that characters such as * or - stay literal inside
                // the class; e.g. {B, *} with target X gives [B\*], in the set's iteration order.
                if(!Character.isLetter(baseChar)) {
                    patternString.append("\\");
                }
                patternString.append(baseChar);
            }
            patternString.append("]");

            replacementPatterns.put(Pattern.compile(patternString.toString(), Pattern.CASE_INSENSITIVE), replacementChar);
        }
    }

    public static UnacceptedCharacterManager forProteinSequence(Collection<AminoAcidState> validCharacters) {
        Set<Character> charactersToReplace = collectUpperCaseCodes(validCharacters);
        // X is removed because it is the target and may not also be a source.
        charactersToReplace.remove('X');
        return new UnacceptedCharacterManager(SequenceDocument.Alphabet.PROTEIN, Collections.singletonMap(charactersToReplace, 'X'));
    }

    public static UnacceptedCharacterManager forNucleotideSequence(Collection<NucleotideState> validCharacters, boolean preferNBasedOnInputSequencesOnly) {
        Map<Set<Character>, Character> replacements = new HashMap<Set<Character>, Character>();

        Set<Character> charactersToReplace = collectUpperCaseCodes(validCharacters);

        // N is removed because it is the target and may not also be a source.
        charactersToReplace.remove('N');
        replacements.put(charactersToReplace, 'N');

        if (preferNBasedOnInputSequencesOnly) {
            // U is replaced with N when T is one of the valid states, otherwise with T
            NucleotideState replacementState = validCharacters.contains(Nucleotides.T_STATE) ?
                    Nucleotides.N_STATE : Nucleotides.T_STATE;
            // If U is also among validCharacters, it now sits in two source sets and the
            // constructor throws.
            replacements.put(Collections.singleton('U'), replacementState.getCode().charAt(0));
        }

        return new UnacceptedCharacterManager(SequenceDocument.Alphabet.NUCLEOTIDE, replacements);
    }

    private static Set<Character> collectUpperCaseCodes(Collection<? extends State> states) {
        Set<Character> charactersToReplace = new HashSet<Character>();
        for (State state : states) {
            String code = state.getCode();
            assert code.length() == 1;
            charactersToReplace.add(Character.toUpperCase(code.charAt(0)));
        }
        return charactersToReplace;
    }

    /**
     * Finds the pattern that matches c and compares that pattern's target with replacement,
     * ignoring case; a character no pattern covers is never compatible. E.g. with u mapped to t,
     * ('u','T') gives true and ('A','T') gives false.
     */
    private boolean isCompatibleReplacement(char c, char replacement) {
        String cString = "" + c;
        for (Map.Entry<Pattern, Character> replacementPattern : replacementPatterns.entrySet()) {
            if (replacementPattern.getKey().matcher(cString).matches()) {
                return Character.toUpperCase(replacement) == Character.toUpperCase(replacementPattern.getValue().charValue());
            }
        }
        return false;
    }

    public CharSequence getSequenceWithAcceptedCharacters(CharSequence sequence) {
        // Residues invalid for the alphabet fail before any replacement, with the returned text as
        // the exception message.
        String invalidResidues = SequenceUtilities.containsInvalidResidues(sequence, alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID, true, false);
        if (invalidResidues != null) {
            throw new IllegalArgumentException(invalidResidues);
        }

        CharSequence result = sequence;
        // The order of the patterns does not change the result, since no target is also a source.
        for (Map.Entry<Pattern, Character> replacementPattern : replacementPatterns.entrySet()) {
            result = replacementPattern.getKey().matcher(result).replaceAll("" + replacementPattern.getValue());
        }
        return result;
    }

    public CharSequence restoreOriginalResiduesInAlignmentSequence(CharSequence gappedAlignmentSequence, CharSequence originalGappedSequence) {
        // The original's own gaps are stripped, and only the aligned text's '-' positions appear
        // as gaps in the result.
        CharSequence ungappedOriginalSequence = SequenceUtilities.removeGaps(originalGappedSequence);

        StringBuilder result = new StringBuilder();

        int nextResidue = 0;
        for (int i = 0; i < gappedAlignmentSequence.length(); i++) {
            char gappedAlignmentChar = gappedAlignmentSequence.charAt(i);

            if(gappedAlignmentChar == '-') {
                result.append("-");
                continue;
            }

            // Each non-gap aligned position consumes the next original residue, which must be the
            // same letter ignoring case or a residue that was replaced by it. E.g. original "AUG"
            // and aligned "A-TG", with u mapped to t, gives "A-UG" in the original casing.
            char ungappedOriginalChar = ungappedOriginalSequence.charAt(nextResidue);
            if (Character.toUpperCase(gappedAlignmentChar) == Character.toUpperCase(ungappedOriginalChar) ||
                    isCompatibleReplacement(ungappedOriginalChar, gappedAlignmentChar)) {
                result.append(ungappedOriginalChar);
                nextResidue++;
            } else {
                throw new RuntimeException("Residue " + i + " in gapped sequence changed during alignment from " + ungappedOriginalChar
                        + " to " + gappedAlignmentChar + "\nWhole original: " + ungappedOriginalSequence + "\nWhole new: " + gappedAlignmentSequence);
            }
        }
        // Fails when the aligned text used fewer residues than the original.
        if (nextResidue != ungappedOriginalSequence.length()) {
            throw new IllegalArgumentException("Alignment sequence length doesn't match original sequence length");
        }

        return result;
    }
}
