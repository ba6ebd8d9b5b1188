package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

/**
 * The fixed list of character sets an {@link ImmutableSequence} can pack its residues into. Each residue is
 * stored as its index in the set, so a smaller set needs fewer bits per residue. The sets are ordered from
 * smallest to largest and a sequence uses the first one holding all its characters. The position of a set in
 * the list is written to binary streams, so sets may only be added at the end.
 * <p>
 * Sets hold upper case characters. A lower case residue is stored as its upper case form.
 */
public class SequenceCharacterSets {

    private static final int ASCII_SIZE = 128;

    /**
     * IUPAC nucleotide symbols, gaps and unknowns: the characters a nucleotide sequence may hold.
     */
    private static final String NUCLEOTIDE_CHARACTERS = "ACGTURYMKSWBDHVN-?";

    /**
     * Complements of the DNA characters that have one, in the same order.
     */
    private static final String COMPLEMENTED = "ACGTRYMKSWBDHVN-?";
    private static final String COMPLEMENTS = "TGCAYRKMSWVHDBN-?";

    private static final String ALL_PRINTABLE;

    static {
        StringBuilder printable = new StringBuilder();
        for(char c = ' '; c < 127; c++) {
            if(!Character.isLowerCase(c)) {
                printable.append(c);
            }
        }
        ALL_PRINTABLE = printable.toString();
    }

    private static final CharacterSet[] CHARACTER_SETS = {
            new CharacterSet(0, "ACGT"),
            new CharacterSet(1, "ACGU"),
            new CharacterSet(2, "ACGTN-"),
            new CharacterSet(3, "ACGTUN-?"),
            new CharacterSet(4, NUCLEOTIDE_CHARACTERS),
            new CharacterSet(5, "ACDEFGHIKLMNPQRSTVWY-*X?"),
            new CharacterSet(6, "ABCDEFGHIJKLMNOPQRSTUVWXYZ-?*"),
            new CharacterSet(7, ALL_PRINTABLE)
    };

    private SequenceCharacterSets() {
    }

    /**
     * @param sequence the residues to look at
     * @param startIndex index of the first residue to look at
     * @param endIndexExclusive index after the last residue to look at
     * @return the smallest character set holding every residue from startIndex to endIndexExclusive (ignoring
     * case), or null if no set holds them all
     */
    public static CharacterSet getCharacterSet(CharSequence sequence, int startIndex, int endIndexExclusive) {
        boolean[] present = new boolean[ASCII_SIZE];
        for(int i = startIndex; i < endIndexExclusive; i++) {
            char c = sequence.charAt(i);
            if(c >= ASCII_SIZE) {
                return null;
            }
            present[c] = true;
        }
        for(CharacterSet characterSet : CHARACTER_SETS) {
            if(characterSet.holdsAll(present)) {
                return characterSet;
            }
        }
        return null;
    }

    /**
     * @param index a value returned by {@link CharacterSet#getIndexInCharacterSetList()}
     * @return the character set at that position in the list
     */
    public static CharacterSet getCharacterSetForIndex(int index) {
        if(index < 0 || index >= CHARACTER_SETS.length) {
            throw new IllegalArgumentException("No character set " + index + ": there are " + CHARACTER_SETS.length);
        }
        return CHARACTER_SETS[index];
    }

    /**
     * One set of characters, with lookup tables from a character to its index in the set.
     */
    public static final class CharacterSet {
        private final int indexInList;
        private final char[] characters;
        private final int[] indexByCharacterCaseSensitive = new int[ASCII_SIZE];
        private final int[] indexByCharacterCaseInsensitive = new int[ASCII_SIZE];
        private final boolean validNucleotideSet;
        private final boolean reverseComplementSupported;

        private CharacterSet(int indexInList, String characters) {
            this.indexInList = indexInList;
            this.characters = characters.toCharArray();
            Arrays.fill(indexByCharacterCaseSensitive, -1);
            Arrays.fill(indexByCharacterCaseInsensitive, -1);
            boolean nucleotides = true;
            boolean complements = true;
            for(int i = 0; i < this.characters.length; i++) {
                char c = this.characters[i];
                indexByCharacterCaseSensitive[c] = i;
                indexByCharacterCaseInsensitive[c] = i;
                indexByCharacterCaseInsensitive[Character.toLowerCase(c)] = i;
                nucleotides &= NUCLEOTIDE_CHARACTERS.indexOf(c) >= 0;
                int complementIndex = COMPLEMENTED.indexOf(c);
                complements &= complementIndex >= 0 && characters.indexOf(COMPLEMENTS.charAt(complementIndex)) >= 0;
            }
            validNucleotideSet = nucleotides;
            reverseComplementSupported = nucleotides && complements;
        }

        private boolean holdsAll(boolean[] present) {
            for(int c = 0; c < ASCII_SIZE; c++) {
                if(present[c] && indexByCharacterCaseInsensitive[c] < 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * @return the characters of this set; the index of a character in this array is the value stored for it
         */
        public char[] getCharacterSet() {
            return characters;
        }

        /**
         * @return for each ASCII character, its index in this set, or -1 if the set doesn't hold it
         */
        public int[] getIndexByCharacterCaseSensitive() {
            return indexByCharacterCaseSensitive;
        }

        /**
         * @return for each ASCII character, the index in this set of the character or of its upper case form,
         * or -1 if the set holds neither
         */
        public int[] getIndexByCharacterCaseInsensitive() {
            return indexByCharacterCaseInsensitive;
        }

        /**
         * @return true if every character of this set is a nucleotide symbol, gap or unknown
         */
        public boolean isValidNucleotideSet() {
            return validNucleotideSet;
        }

        /**
         * @return true if the reverse complement of any DNA sequence made of this set is also made of this set
         */
        public boolean reverseComplementSupported() {
            return reverseComplementSupported;
        }

        /**
         * @return the position of this set in the list, for {@link SequenceCharacterSets#getCharacterSetForIndex(int)}
         */
        public int getIndexInCharacterSetList() {
            return indexInList;
        }

        @Override
        public String toString() {
            return new String(characters);
        }
    }
}
