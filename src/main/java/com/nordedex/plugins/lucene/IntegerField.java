/*
 * Turns int values into base-36 strings of equal width, shifted up by the range minimum, so that
 * comparing the strings orders them like the numbers.
 */
package com.nordedex.plugins.lucene;

public class IntegerField {
    public static String minValueString() {
        return encode(Integer.MIN_VALUE);
    }

    public static String maxValueString() {
        return encode(Integer.MAX_VALUE);
    }
    
    public static int digitWidth(long minValue, long maxValue) {
        long range = maxValue - minValue;
        return Long.toString(range, 36).length();
    }
    
    /**
     * For the full int range the span 4294967295 lies between 36^6 and 36^7, so the width is 7.
     * Integer.MIN_VALUE shifts to 0 and pads to "0000000", while 0 shifts to 2147483648, which has
     * six digits and gains one '0' through insert(0, 0).
     */
    public static String toPaddedBase36(int i, long minValue, long maxValue) {
        int digits = digitWidth(minValue, maxValue);
        long longValue = i;
        longValue = longValue - minValue;
        String result = Long.toString(longValue, 36);
        if (result.length() > digits) {
            throw new RuntimeException("value too large");
        }
        if (result.length() < digits) {
            StringBuilder sb = new StringBuilder(result);
            while (sb.length() < digits) {
                sb.insert(0, 0);
            }
            result = sb.toString();
        }
        return result;
    }

    public static String encode(int v) {
        return toPaddedBase36(v, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }
}
