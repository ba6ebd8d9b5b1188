/*
 * Accepts only the ASCII digits 0 to 9 and rejects null. toString gives a readable label for the
 * pattern.
 */
package com.nordedex.plugins.batchRename.parsing.implementations;

public class DigitMatcher implements CharacterPredicate {
    public boolean test(Character c) {
        return c != null && "0123456789".indexOf((char)c) != -1;
    }

    @Override
    public String toString() {
        return "Integer Pattern";
    }

}
