package com.nordedex.geneious.publicapi.plugin;

import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Geneious {

    
    /**
     * indicates if we're running in the server
     */
    private static boolean serverPresent = isServerClassAvailable();

    /**
     * @return The name of the software
     */
    public static String getName() {
        return "Geneious";
    }

    /**
     * @return the version of the software as string e.g. 4.5.1
     */
    public static String getVersion() {
        return "5.5.9";
    }

    /**
     * @return the version of the API (in string form)
     */
    public static String getApiVersion() {
        // This gives "4.59" from major 4 and minor 59.
        return getMajorApiVersion() + "." + getMinorApiVersion();
    }

    /**
     * @return the version of the API (major version number)
     */
    public static int getMajorApiVersion() {
        return 4;
    }

    /**
     * @return the version of the API (minor version number)
     */
    public static int getMinorApiVersion() {
        return 59;
    }

    /**
     * @return true if we're currently running IN the client, i.e. not in the server
     * and the application is running.
     */
    public static boolean isClient() {
        return !isServer() && TestGeneious.isRunningApplication();
    }

    /**
     *
     * @return true if the server class is available.
     */
    public static boolean isServer() {
        // This value is computed once, when the class is initialised, and never re-checked.
        return serverPresent;
    }

    /**
     * @return the resource loaded through the server class, or null if there is no server.
     */
    public static URL getServerResource(String path) {
        try {
            // The lookup runs on every call. A path without a leading "/" resolves relative to the
            // server class's package.
            return Class.forName("com.nordedex.geneiousserver.GeneiousServer").getResource(path);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * @return true if there is an actual server THERE (regardless of who's calling us).
     */
    private static boolean isServerClassAvailable() {
        try {
            Class.forName("com.nordedex.geneiousserver.GeneiousServer");
            return true; // if that didn't throw an exception then we must be in the server
        } catch(ClassNotFoundException e) {
            return false;
        }
    }



    //headless mode
    private static boolean headless = false;

    /**
     * Headless mode means running without a GUI.
     * NB: the server always drops into headless mode, even if you pass in a headful flag.
     */
    public static boolean isHeadless() {
        // The server forces headless mode whatever flag was set.
        return headless || isServer();
    }

    private static AtomicBoolean headlessSet = new AtomicBoolean(false);

    /**
     * NB: if this method is called twice an {@link IllegalStateException} will be thrown.
     */
    static void setHeadless(final boolean headless) {
        // getAndSet flips the flag and returns its old value in one atomic step, so only the first
        // caller gets through, even under concurrent calls. Any second call throws, even with the
        // same value, and leaves the first value in place.
        if(headlessSet.getAndSet(true)) {
            throw new IllegalStateException("Headless mode should only be set once");
        }

        Geneious.headless = headless;
    }
}
