package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.awt.Component;

/**
 * Static utility methods for Geneious services
 */
public class ServiceUtilities {

    private ServiceUtilities() {}  // To stop instantiation

    /**
     * Returns null rather than throwing when no implementation has been set, as
     * getResultsDestination does; getUserSelectedFolder throws instead.
     */
    public static GeneiousService getSelectedService() {
        if (implementation == null) return null;
        return implementation.getSelectedService();
    }

    /**
     * Returns the current destination for results of operations.
     *
     * @return The current results destination or null if no implementation has been set.
     */
    public static WritableDatabaseService getResultsDestination() {
        if (implementation == null) return null;
        return implementation.getResultsDestination();
    }

    /**
     * Requests that the user choose a folder, using the current implementation.
     *
     * @param anyComponentInParentFrame
     *         any awt component in the parent frame, passed on to the implementation.
     * @return the folder chosen by the user
     * @throws IllegalStateException if no implementation has been set
     */
    public static WritableDatabaseService getUserSelectedFolder(Component anyComponentInParentFrame) {
        checkImplementationSet();
        return implementation.getUserSelectedFolder(anyComponentInParentFrame);
    }

    public static void waitForGeneiousServiceInitializationToComplete() {
        PluginUtilities.a();
    }

    /**
     * Returns the GeneiousService with the specified unique ID, or null if not found.
     *
     * @param uniqueId The unique ID of the GeneiousService to return
     * @return the GeneiousService with the specified unique ID, or null if not found.
     */
    public static GeneiousService getService(String uniqueId) {
        return PluginUtilities.getGeneiousService(uniqueId);
    }

    private static Implementation implementation = null;
    /**
     * Rejects null; a non-null implementation may replace an earlier one.
     */
    static void setImplementation(Implementation newImplementation) {
        if (newImplementation == null) {
            throw new IllegalArgumentException("implementation already set");
        }

        implementation = newImplementation;
    }

    private static void checkImplementationSet() {
        if(implementation == null) {
            throw new IllegalStateException("ServiceUtilities can only be called when Geneious is running(or you may be able to use ApplicationInitializer.initialize(), or call setImplementation() yourself).");
        }
    }

    interface Implementation {
        GeneiousService getSelectedService();

        WritableDatabaseService getUserSelectedFolder(Component anyComponentInParentFrame);

        WritableDatabaseService getResultsDestination();
    }
}
