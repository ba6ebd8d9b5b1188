package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * Builds SequenceCharSequences that take as little memory as their characters allow.
 */
public class SequenceBuilder {

    private static final String DNA_2BIT = "ACGT";
    private static final String RNA_2BIT = "ACGU";
    private static final String CHARACTERS_3BIT = "ACGTUN-?";
    private static final String CHARACTERS_4BIT = "ACGTUN-?RYMWSKBD";
    private static final String CHARACTERS_5BIT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-?*";

    private SequenceBuilder() {
    }

    /**
     * @param sequence residues, which may start and end with gaps
     * @return the same characters in the most compact form that holds them exactly: 2, 3, 4 or 5 bits per
     * upper case residue, one byte per ASCII character, or the characters themselves. End gaps are counted,
     * not stored.
     */
    public static SequenceCharSequence createCompactCharSequence(CharSequence sequence) {
        return createCompactCharSequence(sequence, 0, 0);
    }

    /**
     * @param sequence residues, which may start and end with gaps
     * @param leadingGapsLength gaps to add before the residues
     * @param trailingGapsLength gaps to add after the residues
     * @return the residues in the most compact form that holds them exactly, with the end gaps counted, not stored
     */
    public static SequenceCharSequence createCompactCharSequence(CharSequence sequence, int leadingGapsLength, int trailingGapsLength) {
        CharSequence residues = sequence;
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            if(sequenceCharSequence instanceof CompactCharSequence) {
                return SequenceCharSequence.withTerminalGaps(leadingGapsLength, sequenceCharSequence, trailingGapsLength);
            }
            leadingGapsLength += sequenceCharSequence.getLeadingGapsLength();
            trailingGapsLength += sequenceCharSequence.getTrailingGapsLength();
            residues = sequenceCharSequence.getInternalCharSequence();
        }
        int start = SequenceUtilities.getLeadingGapsLength(residues);
        int end = SequenceUtilities.getTrailingGapsStartIndex(residues);
        if(start >= end) {
            return SequenceCharSequence.withTerminalGaps(leadingGapsLength + residues.length() + trailingGapsLength, "", 0);
        }
        leadingGapsLength += start;
        trailingGapsLength += residues.length() - end;
        if(start > 0 || end < residues.length()) {
            residues = residues.subSequence(start, end);
        }
        return SequenceCharSequence.withTerminalGaps(leadingGapsLength, compact(residues), trailingGapsLength);
    }

    private static CharSequence compact(CharSequence residues) {
        if(holdsOnly(residues, DNA_2BIT)) {
            return new Compact2BitDnaCharSequence(residues);
        } else if(holdsOnly(residues, RNA_2BIT)) {
            return new Compact2BitRnaCharSequence(residues);
        } else if(holdsOnly(residues, CHARACTERS_3BIT)) {
            return new Compact3BitCharSequence(residues);
        } else if(holdsOnly(residues, CHARACTERS_4BIT)) {
            return new Compact4BitCharSequence(residues);
        } else if(holdsOnly(residues, CHARACTERS_5BIT)) {
            return new Compact5BitCharSequence(residues);
        }
        int length = residues.length();
        byte[] bytes = new byte[length];
        for(int i = 0; i < length; i++) {
            char c = residues.charAt(i);
            if(c >= 128) {
                return residues.toString();
            }
            bytes[i] = (byte) c;
        }
        return new ByteBackedCharSequence(bytes);
    }

    private static boolean holdsOnly(CharSequence residues, String characters) {
        int length = residues.length();
        for(int i = 0; i < length; i++) {
            if(characters.indexOf(residues.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }
}
