package com.nordedex.iseek.license;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Scrambles and unscrambles strings with a seeded character substitution and permutation.
 */
final class StringScrambler {

    private StringScrambler() {
    }

    /**
     * @param size the number of elements in the returned array
     * @param r a random number generator
     * @return a random permutation of the indices 0 to size - 1
     */
    private static int[] shuffledIndices(int size, Random r) {
        // Fisher-Yates shuffle. A Random in the same state always gives the same permutation.
        final int[] ints = new int[size];
        for(int i = 0; i < ints.length; i++) {
            ints[i] = i;
        }

        //now shuffle in ints
        for(int i = ints.length - 1; i >= 0; i--) {
            // nextInt(i + 1) returns 0 to i, so an element may stay where it is.
            final int index = r.nextInt(i + 1);
            final int temp = ints[i];
            ints[i] = ints[index];
            ints[index] = temp;
        }
        return ints;
    }

    /**
     * @param s the string to encode or decode
     * @param n the seed for the random number generator used to scramble the strings
     * @param forward true to encode, false to decode
     * @return the scrambled (or descrambled) string
     */
    private static String scramble(String s, int n, boolean forward) {
        // Null in gives null out; an empty string gives an empty string.
        if(s == null) {
            return null;
        }
        final int length = s.length();

        // The seed is length plus n, so encode and decode of a same-length string rebuild
        // identical tables. Different pairs can collide: length 10 with n 5 and length 11 with n 4
        // both seed 15.
        Random r = new Random(length + n);
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ012346789#-_:%., ";

        // The alphabet permutation is drawn before the position permutation. Encode and decode
        // must draw them in the same order to stay inverses.
        int[] ints = shuffledIndices(alphabet.length(), r);

        final Map<Character, Character> charMap = new HashMap<Character, Character>();
        for(int i = 0; i < alphabet.length(); i++) {
            char c1 = alphabet.charAt(i);
            char c2 = alphabet.charAt(ints[i]);
            // Decoding stores the reverse mapping.
            if(forward) {
                charMap.put(c1, c2);
            } else {
                charMap.put(c2, c1);
            }
        }

        //Now run through the list of (randomised) indexes to swap characters
        ints = shuffledIndices(length, r);
        char[] chars = s.toCharArray();
        char[] newString = new char[length];

        //now shuffle in chars
        for(int i = 0; i < length; i++) {
            // Encoding reads from a shuffled position and writes in order; decoding reads in order
            // and writes back to the shuffled position. Characters outside the alphabet keep their
            // value but still move.
            char c1 = forward ? chars[ints[i]] : chars[i];
            if(charMap.get(c1) != null) {
                c1 = charMap.get(c1);
            }
            newString[forward ? i : ints[i]] = c1;
        }
        return new String(newString);
    }

    /**
     * @param s the string to scramble
     * @param n the seed used to scramble the string
     * @return the scrambled string
     */
    public static String encode(String s, int n) {
        return scramble(s, n, true);
    }

    /**
     * Inverse of encode for the same n.
     */
    public static String decode(String s, int n) {
        return scramble(s, n, false);
    }

}
