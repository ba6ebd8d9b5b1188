/*
 * Stand-in for com.text.compare.TextComparators, outside code that no registry serves: orders text
 * the way people read it.
 */
package com.text.compare;

import java.util.Comparator;

public final class TextComparators {

    private static final Comparator<String> NATURAL = new Comparator<String>() {
        public int compare(String a, String b) {
            int i = 0;
            int j = 0;
            while (i < a.length() && j < b.length()) {
                char ca = a.charAt(i);
                char cb = b.charAt(j);
                if (Character.isDigit(ca) && Character.isDigit(cb)) {
                    // compare whole runs of digits by their value: "seq2" before "seq10"
                    int endA = endOfDigits(a, i);
                    int endB = endOfDigits(b, j);
                    int diff = compareNumbers(a.substring(i, endA), b.substring(j, endB));
                    if (diff != 0) {
                        return diff;
                    }
                    i = endA;
                    j = endB;
                } else {
                    int diff = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                    if (diff != 0) {
                        return diff;
                    }
                    i++;
                    j++;
                }
            }
            int diff = (a.length() - i) - (b.length() - j);
            // texts that read the same ("A01", "a1") still get a fixed order
            return diff != 0 ? diff : a.compareTo(b);
        }
    };

    private TextComparators() {
    }

    /**
     * Compares text ignoring case, with runs of digits compared as numbers. Returns 0 only for
     * equal strings.
     */
    public static Comparator<String> comparator() {
        return NATURAL;
    }

    private static int endOfDigits(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    private static int compareNumbers(String a, String b) {
        String x = stripLeadingZeros(a);
        String y = stripLeadingZeros(b);
        if (x.length() != y.length()) {
            return x.length() - y.length();
        }
        return x.compareTo(y);
    }

    private static String stripLeadingZeros(String digits) {
        int i = 0;
        while (i < digits.length() - 1 && digits.charAt(i) == '0') {
            i++;
        }
        return digits.substring(i);
    }
}
