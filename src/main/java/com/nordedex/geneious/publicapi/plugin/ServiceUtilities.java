package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.awt.Component;

/**
 * Helps you work with a {@link com.nordedex.geneious.publicapi.plugin.GeneiousService}.
 */
public class ServiceUtilities {
    private ServiceUtilities() {}

    /** Returns the currently selected service.  If there is no service selected, or Geneious
     *  isn't running this method returns null.
     *
     * @return  A {@link com.nordedex.geneious.publicapi.plugin.GeneiousService}.  May return null if there is no service currently selected
     */
    public static GeneiousService getSelectedService() {
        // Unlike getUserSelectedFolder, this returns null instead of throwing when no
        // implementation is installed.
        if (implementation == null) return null;
        return implementation.getSelectedService();
    }

    /** Returns the currently selected folder.  This method may blocks until the user
     *  chooses a folder, or cancels the selection.
     *
     * @param anyComponentInParentFrame  Used to find the parent frame of folderChooser.
     * @return  A {@link com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService} corresponding to the selected folder.  May return null if the user cancels the request, or the selected server is read only.
     * @throws IllegalStateException if Geneious isn't running.
     */
    public static WritableDatabaseService getUserSelectedFolder(Component anyComponentInParentFrame) {
        // Throws IllegalStateException if setImplementation has not been called.
        assertImplementationValid();
        return implementation.getUserSelectedFolder(anyComponentInParentFrame);
    }

    /**
     * Blocks until the Geneious Services have been initialized.  Use this method if you want to ensure that
     * {@link #getSelectedService()} will return a useful result, as lots of other stuff in the UI will be
     * initialized too.
     *
     * Note that this method should not be called on the Swing Event Dispatch thread as it may block for long amounts of time.
     */
    public static void waitForGeneiousServiceInitializationToComplete() {
        PluginUtilities.waitForGeneiousServiceInitializationToComplete();
    }

    /**
     * Tries to get the service whose {@link GeneiousService#getUniqueId()} returns <code>uniqueId</code>
     *
     * @param uniqueId  the ID of the service being searched for
     * @return the service with the ID if it exists, null otherwise
     */
    public static GeneiousService getService(String uniqueId) {
        return PluginUtilities.getGeneiousService(uniqueId);
    }



     //---Implementation stuff

    private static Implementation implementation = null;

    /** Set the internal implementation for this class,
     *  must be called before retrieving any stuff from the other methods in this class
     *
     * @param implementation   An internal implementation of this class
     * @throws IllegalArgumentException if implementation is null.
     */
    static void setImplementation(Implementation implementation) {
        // Null is rejected; a later non-null call replaces the earlier implementation.
        if (implementation == null) throw new IllegalArgumentException("implementation already set");
        ServiceUtilities.implementation = implementation;
    }

    private static void assertImplementationValid() {
        if (implementation == null) {
            throw new IllegalStateException("ServiceUtilities can only be called when Geneious is running" +
                    "(or you may be able to use ApplicationInitializer.initialize(), or call setImplementation() yourself).");
        }
    }

    /**
     * Internal hook passed to setImplementation; it backs getSelectedService and
     * getUserSelectedFolder.
     */
    interface Implementation{

        GeneiousService getSelectedService();

        WritableDatabaseService getUserSelectedFolder(Component anyComponentInParentFrame);
    }



}
