package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;

/**
 * This parser reads in a sequence of characters that match an implementation of the {@link CharacterPredicate} interface.
 *
 * The value returned will be all consecutive characters encountered from the source up to but not including the
 * first occurrence of a character that does not meet the criteria as defined by the predicate.
 *
 */
public class CharacterRunParser extends Parser<String> {
    private CharacterPredicate pattern;

    /**
     * Whether the empty string is allowed.
     */
    private boolean allowEmpty;

    public CharacterRunParser(CharacterPredicate pattern) {
        this(pattern, false);
    }

    public CharacterRunParser(CharacterPredicate pattern, boolean allowEmpty) {
        this.pattern = pattern;
        this.allowEmpty = allowEmpty;
    }

    /**
     * Reads the longest run of matching characters and stops at the first one that doesn't match.
     */
    public String parse(TextCursor source) throws ParsingFailedException {
        StringBuffer number = new StringBuffer();
        while (true) {
            int c = source.read();
            // At the end of the source nothing is pushed back, since no extra character was read.
            if (c == -1) {
                if (number.length() == 0 && !allowEmpty) {
                    throw new ParsingFailedException("This pattern does not allow zero length results, and end of source " + source + " encountered.");
                }
                return number.toString();
            }
            if (pattern.test((char)c)) {
                number.append((char)c);
            } else {
                break;
            }
        }
        // Pushes back the character that stopped the run, so the next parser sees it.
        source.unread();
        // An empty run fails unless allowEmpty is set, and by now no characters have been
        // consumed.
        if (number.length() == 0 && !allowEmpty) {
            throw new ParsingFailedException("This pattern does not allow zero length results, and end of source " + source + " encountered.");
        }
        return number.toString();
    }

    public String toString() {
        return pattern.toString();
    }
}
