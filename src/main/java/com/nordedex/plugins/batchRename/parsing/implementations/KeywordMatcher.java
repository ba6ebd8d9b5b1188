/*
 * Narrows a sorted list of keywords one input character at a time. filterByCharacter keeps the
 * candidates whose character at the current depth matches, then advances the depth. If a character
 * would eliminate every remaining candidate, the set is left unchanged and done is set, so
 * getMatches still returns the last surviving set in alphabetical order.
 */
package com.nordedex.plugins.batchRename.parsing.implementations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Utility class to determine exact matches to keywords, one character at a time.
 */
public class KeywordMatcher {

    private String[] strings;
    /**
     * Positions in strings of the candidates still alive. They stay ascending, so matches come out
     * alphabetically.
     */
    private List<Integer> indices;

    private boolean ignoreCase;
    /**
     * Number of characters accepted so far; it is the character index compared on the next call.
     */
    private int depth;

    private boolean done = false;

    public KeywordMatcher(Collection<String> strings, boolean ignoreCase) {
        this.strings = strings.toArray(new String[strings.size()]);
        indices = new ArrayList<Integer>();
        for (int i = 0; i < this.strings.length; i++) {
            indices.add(i);
        }

        // Sorting after filling indices is harmless, because indices start as every position from
        // 0 to n-1.
        Arrays.sort(this.strings);
        this.ignoreCase = ignoreCase;
        depth = 0;
    }

    public KeywordMatcher(Collection<String> strings) {
        this(strings, true);
    }

    public void filterByCharacter(char c) {
        List<Integer> removeSet = new ArrayList<Integer>();
        for (int i : indices) {
            // A keyword shorter than depth+1 cannot match the next character, so it is dropped.
            if(!(strings[i].length() > depth && matchesCharacter(strings[i].charAt(depth), c))) {
                removeSet.add(i);
            }
        }
        // With candidates {car, cat} at depth 2 and the character 'x', both would be removed, so
        // done is set and both stay. An empty keyword collection sets done on the first call.
        if (removeSet.size() >= indices.size()) {
            done = true;
        } else {
            indices.removeAll(removeSet);
            depth++;
        }
    }

    /**
     * @param a a character to match
     * @param b the character to match against
     * @return Whether a and b match.
     */
    public boolean matchesCharacter(char a, char b) {
        return (!ignoreCase && a == b) || ("" + a).equalsIgnoreCase("" + b);
    }


    public boolean isDone() {
        return done;
    }

    public String[] getMatches() {
        String[] matches = new String[indices.size()];
        int i = 0;
        for (int index : indices) {
            matches[i] = strings[index];
            i++;
        }

        return matches;
    }
}
