package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Lets the program's own plugins act on the main window's services; the main window supplies the
 * implementation.
 */
public abstract class PrivateServiceUtilities {

    private static PrivateServiceUtilities implementation;

    public static void setImplementation(PrivateServiceUtilities implementation) {
        PrivateServiceUtilities.implementation = implementation;
    }

    private static PrivateServiceUtilities getImplementation() {
        if (implementation == null) {
            throw new IllegalStateException("PrivateServiceUtilities has not been given an implementation");
        }
        return implementation;
    }

    /**
     * Selects the service in the service tree.
     */
    public static void setSelectedService(String serviceUniqueId) {
        getImplementation()._setSelectedService(serviceUniqueId);
    }

    /**
     * @return the documents shown in the selected service's document table
     */
    public static AnnotatedPluginDocument[] getCurrentlyViewedDocuments() {
        return getImplementation()._getCurrentlyViewedDocuments();
    }

    protected abstract void _setSelectedService(String serviceUniqueId);

    protected abstract void _basicSearchService(String serviceUniqueId, String query);

    protected abstract AnnotatedPluginDocument[] _getCurrentlyViewedDocuments();
}
