package com.nordedex.geneious.common;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * A container for the frequency of bases/amino acids at a position in a sequence alignment
 */
public class CharacterCounts {
    /**
     * ASCII only. Characters outside 0..127 are rejected when counting and give 0 from
     * getCharacterCount(char).
     */
    public static final int MAX_ALLOWABLE_CHARACTER=128;//ASCII
    /**
     * Precomputed case mappings so each count avoids Character calls.
     */
    private static char[] upperCase = new char[MAX_ALLOWABLE_CHARACTER];
    private static char[] lowerCase = new char[MAX_ALLOWABLE_CHARACTER];

    static {
        for(char c=0; c<MAX_ALLOWABLE_CHARACTER; c++) {
            upperCase[c] = Character.toUpperCase(c);
            lowerCase[c] = Character.toLowerCase(c);
        }
    }

    /**
     * Maps both cases of a character to its slot. Entries are never cleared: indexOfChar trusts
     * one only if it is below numUnique and that slot holds the same letter ignoring case. As a
     * result, resetting numUnique to 0 empties the table at once.
     */
    private final int[] indexByChar = new int[MAX_ALLOWABLE_CHARACTER];

    private final char[] characters;
    private final int[] counts;

    private int numUnique;
    private final SequenceType sequenceType;

    private SequenceCharSequence[] sequences;
    private final int columnLength;

    /**
     * Keeps the caller's arrays and changes counts in place. Case-insensitive duplicates are
     * summed into the first occurrence, and their own slot is set to 0 but still counted in
     * numUnique. Every character must be below 128.
     */
    public CharacterCounts(char[] characters, int[] counts, SequenceType sequenceType) {
        if (characters.length != counts.length) {
            throw new IllegalArgumentException("Expected identical array lengths, got " + characters.length + ", " + counts.length);
        }
        if (sequenceType == null) {
            throw new NullPointerException("sequenceType must be specified");
        }

        this.characters = characters;
        this.counts = counts;
        this.sequences = null;
        this.numUnique = characters.length;
        this.sequenceType = sequenceType;
        this.columnLength = -1;

        // The fresh table holds 0 everywhere, which would point letters matching characters[0] at
        // slot 0 and fold characters[0] into itself. Setting -1 marks each listed character as not
        // yet seen.
        for(int i=0; i<numUnique; i++) {
            indexByChar[characters[i]] = -1;
        }
        for(int i=0; i<numUnique; i++) {
            char c = characters[i];
            int index = indexOfChar(c);
            if(index != -1) {
                counts[index] += counts[i];
                counts[i] = 0;
            } else {
                indexByChar[lowerCase[c]] = indexByChar[upperCase[c]] = i;
            }
        }
        mergeUracil();
    }

    /**
     * Unlike the other constructors, this one does not merge U into T, and sequenceType may be
     * null.
     */
    public CharacterCounts(CharSequence residues, SequenceType sequenceType) {
        characters = new char[MAX_ALLOWABLE_CHARACTER];
        counts = new int[MAX_ALLOWABLE_CHARACTER];
        int length = residues.length();
        for (int i=0; i<length; i++) {
            addCount(residues.charAt(i), 1);
        }
        this.sequenceType = sequenceType;
        this.sequences = null;
        this.columnLength = -1;
    }

    /**
     * Returns the index of the given character (ignoring case) in this column
     * @return the index of the character in this column or -1 if this character is not in the column
     */
    private int indexOfChar(char c) {
        if(c < 0 || c >= MAX_ALLOWABLE_CHARACTER) {
            throw new IllegalArgumentException("Character #"+(int)c+" out of range: "+c);
        }
        int index = indexByChar[c];
        if(index<0 || index >= numUnique || upperCase[characters[index]] != upperCase[c]) {
            return -1;
        }
        return index;
    }


    /**
     * Constructs a character counter for a column (position) of a sequence alignment.  Construction caches data,
     * which speeds up methods like {@link #selectRowsAndColumn(int columnIndex, Collection selectdSeqNumbers, Character includeGapsForRowsNotInSelection)}
     */
    public CharacterCounts(List<SequenceCharSequence> sequences, SequenceType sequenceType) {
        this.characters = new char[MAX_ALLOWABLE_CHARACTER];
        this.counts = new int[MAX_ALLOWABLE_CHARACTER];
        // Rows must all be the same length; otherwise every row is logged and
        // IllegalArgumentException is thrown. An empty list gives columnLength 0, so every later
        // selection call throws IndexOutOfBoundsException.
        this.sequences = sequences.toArray(new SequenceCharSequence[sequences.size()]);

        this.sequenceType = sequenceType;

        if(sequences.isEmpty()) {
            columnLength = 0;
        } else {
            columnLength = sequences.get(0).length();
            for (SequenceCharSequence s : sequences) {
                if (s.length() != columnLength) {
                    for (SequenceCharSequence o : sequences) {
                        Logs.warning("s=" + o);
                    }
                    throw new IllegalArgumentException("Expected sequences of equal length, but got " + columnLength + " and " + s.length() + " (and possibly other lengths)");
                }
        }
        }

        if (columnLength > 0) {
            selectRowsAndColumn(0, Collections.<Integer>emptySet(), null);
        }
    }

    public int getNumUniqueCharacters() {
        return numUnique;
    }

    /**
     * Includes any gap symbols added by a selection. Zero-count duplicate slots add nothing.
     */
    public int getNumTotalCharacters() {
        int total = 0;
        for(int i=0; i<getNumUniqueCharacters(); i++) {
            total += getCharacterCount(i);
        }
        return total;
    }

    public char getCharacter(int characterIndex) {
        if(characterIndex < 0 || characterIndex >= numUnique) {
            throw new IllegalArgumentException("Expected 0 <= characterIndex < "+numUnique+", but got "+characterIndex);
        }
        return characters[characterIndex];
    }

    public int getCharacterCount(int characterIndex) {
        if(characterIndex < 0 || characterIndex >= numUnique) {
            throw new IllegalArgumentException("Expected 0 <= characterIndex < "+numUnique+", but got "+characterIndex);
        } 
        return counts[characterIndex];
    }

    /**
     * Gets the count for a character.  Characters are case insensitive.
     * @return the number of times c occurs in this column (ignoring case)
     */
    public int getCharacterCount(char c) {
        if(numUnique == 0 || c < 0 || c >= MAX_ALLOWABLE_CHARACTER) {
            return 0;
        } else if(numUnique == 1) {
            return upperCase[characters[0]] == upperCase[c] ? counts[0] : 0;
        } else {
            int index = indexOfChar(c);
            if(index == -1) {
                return 0;
            }
            return counts[index];
        }
    }

    /**
     * Add 'count' to the count for the character specified.  This method first checks if the character
     * is in the column and adds to it's count if so.  If not, a new entry is added with 'c' being the character
     * (and thus becoming an element of the alphabet).
     */
    private void addCount(char c, int count) {
        if (c < 0 || c >= MAX_ALLOWABLE_CHARACTER) {
            throw new IllegalArgumentException("Character out of range: " + c);
        }

        int index = indexOfChar(c);
        if(index == -1) {
            // This always fits, because one slot covers both cases. A new slot keeps the case
            // first seen.
            assert numUnique < MAX_ALLOWABLE_CHARACTER;
            indexByChar[lowerCase[c]] = indexByChar[upperCase[c]] = numUnique;
            counts[numUnique] = count;
            characters[numUnique] = c;
            numUnique ++;
        } else {
            counts[index] += count;
        }
    }

    /**
     * Calculates the frequency of each character using only the rows in the selection (as counted in the sequences
     * used for construction)
     * @param columnIndex the column to calculate character counts for. Must be in the range for a sequence used for construction.
     * @param selectedSequenceNumbers the rows to be taken into account when calculating the frequency of each character.
     * This should not contain any integers greater than the number of rows
     * used for construction -1.  Must not be null
     * @param includeGapsForRowsNotInSelection if non-null, then the count of gaps in all rows other than selected will be added using this gap symbol
     */
    public void selectRowsAndColumn(int columnIndex, Collection<Integer> selectedSequenceNumbers, Character includeGapsForRowsNotInSelection) {
        if(selectedSequenceNumbers == null) {
            throw new NullPointerException("selectedSequenceNumbers must not be null; " +
                    "were you meaning to select the entire column?" +
                    " -- then call selectEntireColumn()." );
        }
        applySelection(columnIndex, selectedSequenceNumbers, includeGapsForRowsNotInSelection);
    }

    public void selectEntireColumn(int columnIndex) {
        applySelection(columnIndex, null, null);
    }

    private void applySelection(int columnIndex, Collection<Integer> selectedSequenceNumbers, Character includeGapsForRowsNotInSelection) {
        if(sequences == null) {
            throw new UnsupportedOperationException("selectRowsAndColumn() may only be called on CharacterCounts constructed from SequenceCharSequnces");
        }
        if(columnIndex < 0 || columnIndex >= columnLength) {
            throw new IndexOutOfBoundsException("Expected 0 <= columnIndex < "+columnLength+", got "+columnIndex);
        }
        int numSequences = sequences.length;
        // A null selection means every row.
        int selectedSize = selectedSequenceNumbers == null ? numSequences : selectedSequenceNumbers.size();

        numUnique = 0;
        // The gap count goes in first, so rows holding the same symbol add to that slot. For
        // example, 10 rows with 3 selected add 7 gaps.
        if(includeGapsForRowsNotInSelection != null) {
            addCount(includeGapsForRowsNotInSelection, numSequences - selectedSize);
        }
        // A selection as large as the row count is taken as every row, whatever indices it holds.
        if(selectedSize == numSequences) {
            for(SequenceCharSequence s : sequences) {
                addCount(s.charAt(columnIndex), 1);
            }
        } else {
            for(Integer i : selectedSequenceNumbers) {
                addCount(sequences[i].charAt(columnIndex), 1);
            }
        }
        mergeUracil();
    }

    /**
     * When ignoreGapsAtEnds is set, selected rows at an end gap are skipped and counted as gaps
     * instead. For example, with 10 rows, 6 selected and 2 of those at an end gap, 4 residues are
     * counted and 6 gaps added. Duplicate indices are counted repeatedly, and the result tells
     * whether any residue was counted.
     */
    public boolean selectRowsAndColumn(int columnIndex, int[] selectedSequenceNumbers, Character includeGapsForRowsNotInSelection, boolean ignoreGapsAtEnds) {
        if(sequences == null) {
            throw new UnsupportedOperationException("selectRowsAndColumn() may only be called on CharacterCounts constructed from SequenceCharSequnces");
        }
        if(columnIndex < 0 || columnIndex >= columnLength) {
            throw new IndexOutOfBoundsException("Expected 0 <= columnIndex < "+columnLength+", got "+columnIndex);
        }
        int numSequences = sequences.length;
        int numCharsCounted = 0;

        numUnique = 0;

        for(int seqNumber : selectedSequenceNumbers) {
            SequenceCharSequence seq = sequences[seqNumber];
            if(!ignoreGapsAtEnds || !seq.isEndGap(columnIndex)) {
                addCount(seq.charAt(columnIndex), 1);
                numCharsCounted++;
            }
        }

        if(includeGapsForRowsNotInSelection != null) {
            addCount(includeGapsForRowsNotInSelection, numSequences - numCharsCounted);
        }

        mergeUracil();
        return numCharsCounted > 0;

    }

    /**
     * Nucleotide columns count U as T. If both are present, U's count goes to T and the last slot
     * moves into U's place, so slot order is not stable. If U is alone, its slot is relabelled
     * 'T'. Either way U's table entries go stale and indexOfChar rejects them.
     */
    private void mergeUracil() {
        if(sequenceType != null && this.sequenceType.equals(SequenceType.NUCLEOTIDE)) {
            int posT = indexOfChar('T');
            int posU = indexOfChar('U');
            if(posU != -1) {
                if(posT != -1) {
                    int count = counts[posU];

                    //"add" U to T
                    counts[posT] += count;

                    if(posU != numUnique-1) {
                        //'unlink' U
                        char lastChar = characters[numUnique-1];
                        characters[posU] = lastChar;
                        counts[posU] = counts[numUnique-1];
                        indexByChar[lowerCase[lastChar]] = indexByChar[upperCase[lastChar]] = posU;
                    }

                    numUnique--;

                } else {
                    characters[posU] = 'T';
                    indexByChar['T'] = indexByChar['t'] = posU;
                }
            }

        }
    }

    /**
     * Check whether this column contains only one type of character.
     * @return true if this column contains only one type of character.
     */
    public boolean isIdentical() {
        // Also true for a column with no non-zero counts, since zero-count slots are ignored.
        boolean foundNonEmpty = false;
        for(int i=0; i<numUnique; i++) {
            if(counts[i] > 0) {
                if(foundNonEmpty) {
                    return false;
                }
                foundNonEmpty = true;
            }
        }
        return true;
    }

    public SequenceType getSequenceType() {
        return sequenceType;
    }

    @Override
    public String toString() {
        // For example "A: 3, C: 1", skipping zero counts.
        StringBuilder s = new StringBuilder();
        for(int i = 0; i<getNumUniqueCharacters(); i++) {
            if(getCharacterCount(i) > 0) {
                if(s.length() > 0) {
                    s.append(", ");
                }
                s.append(getCharacter(i)).append(": ").append(getCharacterCount(i));
            }
        }
        return s.toString();
    }
}
