/*
 * Builds the name of the platform folder holding the activation executables from an OS prefix and
 * an architecture suffix, such as win64, linux32 or macos. Mac OS 10.4.x gets macos_tiger, and any
 * OS not recognised raises a RuntimeException.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

public class OsSpecificDirectory {

    public static String getOsSpecificDirectory() {
        return getOsSpecificPrefix() + getArchSpecificSuffix();
    }

    public static String getOsSpecificPrefix() {
        if (SystemUtilities.isWindows()) {
            return "win";
        } else if (SystemUtilities.isMac()) {
            String version = System.getProperty("os.version");
            return version.startsWith("10.4.") ? "macos_tiger" : "macos";
        } else if (SystemUtilities.isLinux()) {
            return "linux";
        } else if (SystemUtilities.isSolaris()) {
            return "solaris";
        } else {
            throw new RuntimeException("Unknown OS: " + System.getProperty("os.name"));
        }
    }

    private static String getArchSpecificSuffix() {
        String arch = System.getProperty("os.arch");
        if (SystemUtilities.isWindows()) {
            // On Windows any architecture other than x86 counts as 64-bit, so amd64 gives win64.
            return "x86".equals(arch) ? "32" : "64";
        } else if (SystemUtilities.isMac()) {
            return "";
        } else if (SystemUtilities.isLinux()) {
            // Linux counts both x86 and i386 as 32-bit; everything else maps to 64.
            return "x86".equals(System.getProperty("os.arch")) || "i386".equals(System.getProperty("os.arch")) ? "32" : "64";
        } else if (SystemUtilities.isSolaris()) {
            return "solaris";
        } else {
            throw new RuntimeException("Unknown OS: " + System.getProperty("os.name"));
        }
    }
}
