package com.nordedex.utilities;

/**
 * Compares version numbers such as "5.1.7". Each dot-separated part is compared as a number (its leading digits),
 * and missing parts count as 0, so "5.1" equals "5.1.0".
 */
public class VersionNumberUtilities {
    /**
     * The class has only static members and cannot be instantiated.
     */
    private VersionNumberUtilities() {}

    /**
     * @return a negative number, zero or a positive number as version1 is older than, the same as, or newer than version2
     */
    public static int compare(String version1, String version2) {
        return compare(version1, version2, Integer.MAX_VALUE);
    }

    /**
     * Compares only the major and minor numbers (the first two parts), so "5.1.8" and "5.1.2" are the same.
     * @return a negative number, zero or a positive number as version1 is older than, the same as, or newer than version2
     */
    public static int compareIgnoringMinorVersionNumbers(String version1, String version2) {
        return compare(version1, version2, 2);
    }

    private static int compare(String version1, String version2, int partsToCompare) {
        String[] parts1 = version1.trim().split("\\.");
        String[] parts2 = version2.trim().split("\\.");
        int parts = Math.min(partsToCompare, Math.max(parts1.length, parts2.length));
        for (int i = 0; i < parts; i++) {
            int difference = Long.compare(number(parts1, i), number(parts2, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String part = parts[index];
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
