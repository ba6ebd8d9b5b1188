package com.nordedex.utilities;

/**
 * Compares version strings such as "2020.0.4" part by part, as numbers.
 */
public class VersionUtilities {

    /**
     * @return less than 0 if version1 is older than version2, 0 if they are the same and more than 0 if
     * version1 is newer. A missing part counts as 0, and a null version is older than any other.
     */
    public static int compareVersions(String version1, String version2) {
        return compare(version1, version2, Integer.MAX_VALUE);
    }

    private static int compare(String version1, String version2, int partsToCompare) {
        if (version1 == null || version2 == null) {
            return version1 == null ? (version2 == null ? 0 : -1) : 1;
        }
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.min(partsToCompare, Math.max(parts1.length, parts2.length)); i++) {
            int difference = Integer.compare(partValue(parts1, i), partValue(parts2, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    /**
     * The leading digits of the part, so "4 beta" counts as 4.
     */
    private static int partValue(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String part = parts[index].trim();
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
