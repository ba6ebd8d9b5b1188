/*
 * Stand-in for com.install4j.api.Util, part of the installer host (install4j) that no registry
 * serves: the platform tests its scripts make.
 */
package com.install4j.api;

public class Util {

    private Util() {
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isLinux() {
        return osName().startsWith("linux");
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase();
    }
}
