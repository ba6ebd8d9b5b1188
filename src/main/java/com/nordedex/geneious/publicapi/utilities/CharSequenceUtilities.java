package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.util.Comparator;
import java.util.List;

/**
 * Operations on CharSequences that don't need the CharSequence to be turned into a String first. Where the
 * argument is a {@link SequenceCharSequence}, results that are sequences keep its end gaps without storing
 * them.
 */
public class CharSequenceUtilities {

    private CharSequenceUtilities() {
    }

    /**
     * Orders CharSequences by their characters (compared by value), then by length, as String.compareTo does.
     */
    public static final Comparator<CharSequence> CASE_SENSITIVE_ORDER = new Comparator<CharSequence>() {
        public int compare(CharSequence a, CharSequence b) {
            int length = Math.min(a.length(), b.length());
            for(int i = 0; i < length; i++) {
                char ca = a.charAt(i);
                char cb = b.charAt(i);
                if(ca != cb) {
                    return ca - cb;
                }
            }
            return a.length() - b.length();
        }
    };

    /**
     * @return the characters of the sequence as a String
     */
    public static String toString(CharSequence sequence) {
        if(sequence instanceof String) {
            return (String) sequence;
        }
        StringBuilder result = new StringBuilder(sequence.length());
        result.append(sequence);
        return result.toString();
    }

    /**
     * @return a CharSequence that won't change if the given one changes (such as a StringBuilder)
     */
    public static CharSequence immutableCopyOf(CharSequence sequence) {
        if(sequence instanceof String || sequence instanceof SequenceCharSequence) {
            return sequence;
        }
        return toString(sequence);
    }

    /**
     * @return true if both contain the same characters
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        if(a == b) {
            return true;
        }
        if(a == null || b == null || a.length() != b.length()) {
            return false;
        }
        int length = a.length();
        for(int i = 0; i < length; i++) {
            if(a.charAt(i) != b.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if both contain the same characters, ignoring case
     */
    public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        if(a == b) {
            return true;
        }
        if(a == null || b == null || a.length() != b.length()) {
            return false;
        }
        int length = a.length();
        for(int i = 0; i < length; i++) {
            char ca = a.charAt(i);
            char cb = b.charAt(i);
            if(ca != cb && Character.toUpperCase(ca) != Character.toUpperCase(cb)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the number of leading characters that a and b have in common
     */
    public static int commonPrefixLength(CharSequence a, CharSequence b) {
        int length = Math.min(a.length(), b.length());
        int i = 0;
        while(i < length && a.charAt(i) == b.charAt(i)) {
            i++;
        }
        return i;
    }

    /**
     * @return true if the sequence holds at least one c
     */
    public static boolean contains(CharSequence sequence, char c) {
        if(sequence instanceof SequenceCharSequence) {
            return ((SequenceCharSequence) sequence).contains(c);
        }
        int length = sequence.length();
        for(int i = 0; i < length; i++) {
            if(sequence.charAt(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the number of times c occurs in the sequence
     */
    public static int count(char c, CharSequence sequence) {
        if(sequence instanceof SequenceCharSequence) {
            return ((SequenceCharSequence) sequence).count(c);
        }
        int count = 0;
        int length = sequence.length();
        for(int i = 0; i < length; i++) {
            if(sequence.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return true if the sequence is empty or holds only '-'
     */
    public static boolean isAllGaps(CharSequence sequence) {
        if(sequence instanceof SequenceCharSequence) {
            return ((SequenceCharSequence) sequence).isAllGaps();
        }
        int length = sequence.length();
        for(int i = 0; i < length; i++) {
            if(sequence.charAt(i) != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the characters from start (inclusive) to end (exclusive)
     */
    public static CharSequence subSequence(CharSequence sequence, int start, int end) {
        if(sequence instanceof String || sequence instanceof SequenceCharSequence) {
            return sequence.subSequence(start, end);
        }
        return toString(sequence.subSequence(start, end));
    }

    /**
     * @return the sequence repeated count times, e.g. ("-", 3) gives "---"
     */
    public static CharSequence repeatedCharSequence(CharSequence sequence, int count) {
        if(count > 0 && "-".contentEquals(sequence)) {
            return SequenceCharSequence.withTerminalGaps(count, "", 0);
        }
        StringBuilder result = new StringBuilder(sequence.length() * Math.max(count, 0));
        for(int i = 0; i < count; i++) {
            result.append(sequence);
        }
        return result.toString();
    }

    /**
     * @return the sequences one after the other
     */
    public static CharSequence concatenate(List<? extends CharSequence> sequences) {
        int length = 0;
        for(CharSequence sequence : sequences) {
            length += sequence.length();
        }
        StringBuilder result = new StringBuilder(length);
        for(CharSequence sequence : sequences) {
            result.append(sequence);
        }
        return result.toString();
    }

    /**
     * @return the sequence with its characters in reverse order; a SequenceCharSequence gives a
     * SequenceCharSequence with its leading and trailing gaps swapped
     */
    public static CharSequence reverse(CharSequence sequence) {
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            CharSequence internal = new StringBuilder(sequenceCharSequence.getInternalCharSequence()).reverse().toString();
            return SequenceCharSequence.withTerminalGaps(sequenceCharSequence.getTrailingGapsLength(), internal, sequenceCharSequence.getLeadingGapsLength());
        }
        return new StringBuilder(sequence).reverse().toString();
    }

    /**
     * @return the sequence in upper case; a SequenceCharSequence gives a SequenceCharSequence
     */
    public static CharSequence asUpperCase(CharSequence sequence) {
        return changeCase(sequence, true);
    }

    /**
     * @return the sequence in lower case; a SequenceCharSequence gives a SequenceCharSequence
     */
    public static CharSequence asLowerCase(CharSequence sequence) {
        return changeCase(sequence, false);
    }

    private static CharSequence changeCase(CharSequence sequence, boolean upper) {
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            String internal = toString(sequenceCharSequence.getInternalCharSequence());
            String changed = upper ? internal.toUpperCase() : internal.toLowerCase();
            if(changed.equals(internal)) {
                return sequence;
            }
            return SequenceCharSequence.withTerminalGaps(sequenceCharSequence.getLeadingGapsLength(), changed, sequenceCharSequence.getTrailingGapsLength());
        }
        String string = toString(sequence);
        return upper ? string.toUpperCase() : string.toLowerCase();
    }
}
