/*
 * Writes and reads a qualifier string of the form prefix, id, colon, start, slash, end, with start
 * and end possibly negative. parse chains three parseSegment calls, each consuming a marker and
 * the integer after it and passing on the remainder. The text before the prefix becomes before,
 * and whatever follows the end becomes after. Example: "Adjusted-Interval-3:10/20" yields number
 * 3, start 10, end 20, and empty before and after.
 */
package com.nordedex.geneious.common.annotationtransfer;

public class AdjustedInterval {

    private static final String PREFIX = "Adjusted-Interval-";

    private int number;

    private int start;

    private int end;

    private String before;

    private String after;

    private AdjustedInterval(int number, int start, int end, String before, String after) {
        this.number = number;
        this.start = start;
        this.end = end;
        this.before = before;
        this.after = after;
    }

    public static String format(int codingStart, int codingEnd, int id) {
        return PREFIX + id + ":" + codingStart + "/" + codingEnd;
    }

    public int getNumber() {
        return number;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getBefore() {
        return before;
    }

    public String getAfter() {
        return after;
    }

    /**
     * Returns null when the prefix is missing, when the colon or slash does not come directly
     * after the previous number, or when any number is empty or out of int range.
     */
    public static AdjustedInterval parse(String intervalQualifierString) {
        ParsedSegment num = parseSegment(intervalQualifierString, PREFIX, false);
        if (num == null) return null;

        ParsedSegment startVal = parseSegment(num.remainder, ":", true);
        if (startVal == null) return null;

        ParsedSegment endVal = parseSegment(startVal.remainder, "/", true);
        if (endVal == null) return null;

        return new AdjustedInterval(num.value, startVal.value, endVal.value, num.before, endVal.remainder);
    }



    /**
     * When requireAtAndOfBefore is true, the marker must sit at index 0. One leading minus sign is
     * accepted, followed by any run of digits. An empty run, a lone "-" or a value beyond int
     * range makes Integer.parseInt throw, so null is returned.
     */
    private static ParsedSegment parseSegment(String text, String marker, boolean requireAtAndOfBefore) {
        int idx = text.indexOf(marker);
        if (idx < 0) return null;
        if (requireAtAndOfBefore && idx > 0) {
            return null;
        }

        String after = text.substring(idx + marker.length());
        int digitCount = 0;
        if (digitCount < after.length() && after.charAt(0) == '-') {
            digitCount++;
        }
        while (digitCount < after.length() && Character.isDigit(after.charAt(digitCount))) {
            digitCount++;
        }
        String rest = after.substring(digitCount);
        String valueStr = after.substring(0, digitCount);
        try {
            return new ParsedSegment(Integer.parseInt(valueStr), text.substring(0, idx), rest);
        } catch (NumberFormatException e) {
            return null;
        }
    }


    private static class ParsedSegment {
        int value;
        String before;
        String remainder;

        public ParsedSegment(int value, String before, String remainder) {
            this.value = value;
            this.before = before;
            this.remainder = remainder;
        }
    }
}
