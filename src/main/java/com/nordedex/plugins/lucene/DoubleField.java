package com.nordedex.plugins.lucene;

/**
 * This is an interface to a way of producing a string representation of a double for storage in the lucene
 * search index, whereby stored strings can be ordered as desired for fields that are to be used for range searching.
 *
 */
public class DoubleField {

    /**
     * Translate a double to a string using 20 bits of mantissa
     *
     * @param d The given double to translate to a string
     * @return The sortable form of the string
     */
    public static String toSortableString(double d) {
        return toSortableStringWithBits(d, 20);
    }

    /**
     * Translate a double to a string of a given precision.
     *
     * @param d The double to translate to a string
     * @param bits The number of bits to use in mantissa
     * @return The sortable form of the string
     */
    public static String toSortableStringWithBits(double d, int bits) {
        long n = Double.doubleToLongBits(d);
        long expMask = n & 0x7FF0000000000000L;
        long mantissaMask = n & 0xfffffffffffffL;
        long signMask = n & 0x8000000000000000L;
        long exp = expMask >> 52;
        if (bits > 52) {
            bits = 52;
        }
        // Keeps only the top bits of the mantissa, so values differing only below them encode
        // equally.
        long mantissa = mantissaMask >> (52 - bits);
        StringBuilder ret = new StringBuilder();
        // '1' for non-negative and '0' for negative, so all negatives sort below all
        // non-negatives.
        ret.append(signMask == 0 ? '1' : '0');
        long maxBits = 1 << bits;
        // For negatives, exponent and mantissa are inverted, so a larger magnitude sorts lower.
        // Example: 1.0 gives '1' + pad(1023) + pad(0), and -1.0 gives '0' + pad(1024) + pad(2^20 -
        // 1).
        if (signMask != 0) {
            exp = 2047 - exp;
            mantissa = maxBits - 1 - mantissa;
        }
        ret.append(IntegerField.toPaddedBase36((int) exp, 0, 2048));
        ret.append(IntegerField.toPaddedBase36((int) mantissa, 0, maxBits));
        return ret.toString();
    }

    /**
     * The range bounds are the encodings of Integer.MIN_VALUE and Integer.MAX_VALUE.
     */
    public static String minSortableString() {
        return toSortableString((double) Integer.MIN_VALUE);
    }

    public static String maxSortableString() {
        return toSortableString((double) Integer.MAX_VALUE);
    }


}
