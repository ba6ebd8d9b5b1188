package com.nordedex.plugins.batchRename.parsing.implementations;

/**
 *  Predicate on single characters.
 */
public interface CharacterPredicate {

    /**
     * Tests whether this predicate is a match for a character
     * @param c the character to test
     * @return whether c is a match for this function
     */
    public boolean test(Character c);
}
