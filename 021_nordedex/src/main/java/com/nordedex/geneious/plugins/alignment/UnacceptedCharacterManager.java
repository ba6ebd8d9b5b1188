package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

/**
 * Helper class used to manage "bad" characters, e.g. before passing alignment tasks to external programs.
 *
 * Char sequences may be converted to their safe counterparts and the original residues restored
 * afterwards.
 */
public class UnacceptedCharacterManager {
    private final SequenceDocument.Alphabet alphabet;
    /**
     * Each key is a case-insensitive character class, mapped to the character that replaces its
     * members.
     */
    private final Map<Pattern, Character> patterns;

    /**
     * @param alphabet The alphabet of the sequences we are getting unaccepted character instances for
     * @param replacements Maps each set of characters to replace to the character that replaces them
     */
    private UnacceptedCharacterManager(SequenceDocument.Alphabet alphabet, Map<Set<Character>, Character> replacements) {
        this.alphabet = alphabet;
        Set<Character> targetCharacters = new HashSet<Character>(replacements.values());
        Map<Character, Character> replacementTest = new HashMap<Character, Character>();   //For testing consistency of mapping
        patterns = new HashMap<Pattern, Character>();
        for (Map.Entry<Set<Character>, Character> entry : replacements.entrySet()) {
            Set<Character> charactersToReplace = entry.getKey();
            Character replacement = entry.getValue();
            //don't need to go any further unless we have characters to replace
            if(charactersToReplace.isEmpty()){
                continue;
            }
            StringBuilder regexPart = new StringBuilder("[");
            for (Character characterToReplace : charactersToReplace) {
                // Keys are upper-cased, so 'b' and 'B' count as the same character. Any character
                // listed twice throws, even when both entries name the same replacement.
                Character replacedAlready = replacementTest.put(Character.toUpperCase(characterToReplace), replacement);
                if (replacedAlready != null) {
                    throw new IllegalArgumentException(
                            characterToReplace + " is replaced with more than one different value: " + replacedAlready + ", " + replacement);
                }
                // No character may be both a source and a target. This keeps every replacement one
                // step, so the result does not depend on the order in which patterns are applied.
                if(targetCharacters.contains(Character.toLowerCase(characterToReplace)) || targetCharacters.contains(Character.toUpperCase(characterToReplace))) {
                    throw new IllegalArgumentException(characterToReplace + " is both source and target of a replacement");    
                }
                // Non-letters are escaped so that symbols such as '-' or ']' are taken literally
                // inside the character class.
                if(!Character.isLetter(characterToReplace)) {
                    regexPart.append("\\");
                }
                regexPart.append(characterToReplace);
            }
            regexPart.append("]");
            patterns.put(Pattern.compile(regexPart.toString(), Pattern.CASE_INSENSITIVE), replacement);
        }
    }

    /**
     * Every code in allowedStates except X becomes X; with {B, Z, X}, both B and Z become X.
     */
    public static UnacceptedCharacterManager forProteinSequence(Collection<AminoAcidState> allowedStates) {
        Set<Character> allowed = getUpperCaseStateCodes(allowedStates);
        // Removing X keeps it from being both source and target, which the constructor rejects.
        allowed.remove( Character.valueOf('X') );
        return new UnacceptedCharacterManager(SequenceDocument.Alphabet.PROTEIN, Collections.singletonMap(allowed, 'X'));    //Replace characters in allowedStates by X
    }

    public static UnacceptedCharacterManager forNucleotideSequence(Collection<NucleotideState> allowedStates, boolean replaceUracil) {
        Map<Set<Character>, Character> charactersToReplace = new HashMap<Set<Character>, Character>();
        Set<Character> allowed = getUpperCaseStateCodes(allowedStates);
        // Removing N keeps it from being both source and target, which the constructor rejects.
        allowed.remove( Character.valueOf('N') );
        charactersToReplace.put(allowed, 'N'); //Replace characters in allowed states with N
        if(replaceUracil) {
            NucleotideState replacementForUracil;
            // When T is itself replaced by N, U must go to N, because U to T would make T both
            // source and target.
            if (allowedStates.contains(Nucleotides.T_STATE)) {
                replacementForUracil = Nucleotides.N_STATE;
            } else {
                replacementForUracil = Nucleotides.T_STATE;
            }
            charactersToReplace.put(Collections.singleton('U'), replacementForUracil.getCode().charAt(0));
        }
        return new UnacceptedCharacterManager(SequenceDocument.Alphabet.NUCLEOTIDE, charactersToReplace);
    }

    private static Set<Character> getUpperCaseStateCodes(Collection<? extends State> allowedStates) {
        Set<Character> allowed = new HashSet<Character>();
        for (State s : allowedStates) {
            // Only the first character of each code is used.
            assert s.getCode().length() == 1;
            allowed.add(Character.toUpperCase(s.getCode().charAt(0)));
        }
        return allowed;
    }

    /**
     * Checks if the second character is the replacement for the first character.
     *
     * @param fromChar The character we are possibly converting from
     * @param toChar The character we are possibly converting to
     * @return true if {@code toChar} is the replacement for {@code fromChar}, ignoring case.
     */
    private boolean isAcceptedReplacement(char fromChar, char toChar) {
        String fromCharString = fromChar + "";
        for(Map.Entry<Pattern, Character> entry : this.patterns.entrySet()) {
            // The first pattern matching fromChar decides; a character matching no pattern gives
            // false.
            if(entry.getKey().matcher(fromCharString).matches()) {
                return Character.toUpperCase(toChar) == Character.toUpperCase(entry.getValue());
            }
        }
        return false;
    }

    /**
     * Returns the {@code sequence} with residues replaced according to the replacements of this manager.
     * @param residues The sequence to check for invalid characters
     * @return {@code residues} with the residues replaced.
     * @throws IllegalArgumentException if {@code residues} contains invalid residues
     */
    public CharSequence getSequenceWithAcceptedCharacters(final CharSequence residues) {
        SequenceType sequenceType = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        String problemMessage = SequenceUtilities.containsInvalidResidues(residues, sequenceType, true, false);
        // Invalid residues are rejected before any replacement is made.
        if(problemMessage != null) {
            throw new IllegalArgumentException(problemMessage);
        }
        CharSequence currentSequence = residues;
        // Patterns are applied in HashMap order; the source and target check in the constructor
        // makes that order irrelevant.
        for (Map.Entry<Pattern, Character> entry : patterns.entrySet()) {
            Matcher matcher = entry.getKey().matcher(currentSequence);
            currentSequence = matcher.replaceAll(entry.getValue() + "");
        }
        return currentSequence;
    }

    /**
     * Puts the original residues back into an aligned sequence in place of their replacements.
     * @param fastaAlignedSequence the aligned sequence, with gaps as '-'
     * @param originalSequence the string of the original, unaltered string ie &quot;AGTC&quot;
     * @return the aligned sequence with the original residues
     */
    public CharSequence restoreOriginalResiduesInAlignmentSequence(final CharSequence fastaAlignedSequence, final CharSequence originalSequence) {
        // Gaps in the original are dropped because the aligned sequence carries its own. Each
        // non-gap aligned character uses up one original residue.
        CharSequence gaplessOriginal = SequenceUtilities.removeGaps(originalSequence);

        StringBuilder val = new StringBuilder();
        int originalVectorIndex=0;
        for (int i1 = 0; i1 < fastaAlignedSequence.length(); i1++) {
            char charInFastaNext = fastaAlignedSequence.charAt(i1);

            if(charInFastaNext == '-') {
                val.append("-");
            }else {
                // An aligned sequence with more residues than the original fails here with an
                // index exception.
                char correspondingOriginal = gaplessOriginal.charAt(originalVectorIndex);
                // Accepted when the characters match ignoring case, or when the aligned character
                // is the replacement for the original, such as an original 'B' returned as 'X'
                // when B maps to X.
                if(Character.toUpperCase(charInFastaNext) != Character.toUpperCase(correspondingOriginal) && !this.isAcceptedReplacement(correspondingOriginal, charInFastaNext)) {
                    Logs.warning("Incorrect replacement of characters:\noriginal: " + gaplessOriginal + "\n" + "new: " + fastaAlignedSequence);
                    throw new RuntimeException("Residue " + i1 + " in gapped sequence changed during alignment " +
                            "from " + correspondingOriginal + " to " + charInFastaNext + "\n" +
                            "Whole original: " + gaplessOriginal + "\n" +
                            "Whole new: " + fastaAlignedSequence);
                }
                // The original residue goes back with its original case, not the aligned
                // character.
                val.append(correspondingOriginal);
                originalVectorIndex += 1;
            }
        }
        //One last check
        if(originalVectorIndex != gaplessOriginal.length()) {
            throw new IllegalArgumentException("Alignment sequence length doesn't match original sequence length");
        }
        return val;
    }

}
