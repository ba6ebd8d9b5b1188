package com.nordedex.geneious.common;

/**
 * Which kind of release is running.
 */
public class ReleaseChannel {

    /**
     * @return true if the running version is a beta, i.e. its version string says so (e.g. "2020.1 beta")
     */
    public static boolean isBeta() {
        return Program.version().toLowerCase().contains("beta");
    }
}
