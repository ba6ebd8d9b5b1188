package com.nordedex.geneious.publicapi.plugin;

/**
 * Version information for Geneious.
 */
public final class Geneious {
    public static String getName() {
        return "Geneious";
    }

    /**
     * @return The version number as it would be displayed in the GUI.
     * @see #getApiVersion()
     */
    public static String getVersion() {
        return "5.1.7";
    }

    /**
     * Returns a string version of the currently running Geneious' API version number.
     *
     * @return Returns a string version of the currently running Geneious' API version number.
     * This is in the form major.minor for ease of parsing.
     */
    public static String getApiVersion() {
        // Joins the two parts with a dot, so major 4 and minor 16 give "4.16".
        return getMajorApiVersion() + "." + getMinorApiVersion();
    }

    /**
     * @return Returns the major version portion (as an Integer) of the currently running Geneious' API version.
     */
    public static int getMajorApiVersion() {
        return 4;
    }

    /**
     * @return Returns the minor version portion (as an Integer) of the currently running Geneious' API version.
     */
    public static int getMinorApiVersion() {
        return 16;
    }

    /**
     * Whether the current Geneious is running as the Geneious Client.
     * I.e. not as the Geneious Server
     * @return true if this Geneious is running as the Geneious Client
     */
    public static boolean isClient() {
        // Always false on the server. Otherwise the result depends on
        // TestGeneious.isRunningApplication().
        return !isServer() && TestGeneious.isRunningApplication();
    }

    /**
     * @return true if this Geneious is running as the Geneious Server
     */
    public static boolean isServer() {
        return runningGeneiousServer;
    }

    /**
     * Computed once, when the class initialises, so the result is fixed for the life of the
     * process.
     */
    private static boolean runningGeneiousServer = getIsRunningGeneiousServer();

    /**
     * The server is detected by whether its main class can be loaded. If it loads, this process is
     * treated as the server.
     */
    private static boolean getIsRunningGeneiousServer() {
        try {
            Class.forName("com.nordedex.geneiousserver.GeneiousServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
