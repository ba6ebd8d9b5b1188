package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Told about changes in a {@link DatabaseService}. Every method does nothing here, so a listener overrides
 * only the changes it wants.
 */
public abstract class DatabaseServiceListener {

    /**
     * The documents found by browsing the service have changed.
     */
    public void browsableContentsChanged() {
    }

    /**
     * The fields the service can be searched on have changed.
     */
    public void fieldsChanged() {
    }

    /**
     * Hidden elements of the service (e.g. its hidden folders) have changed.
     */
    public void hiddenElementsChanged() {
    }

    /**
     * The actions the service offers have changed.
     */
    public void actionsChanged() {
    }

    /**
     * The service has become searchable or stopped being searchable.
     *
     * @param searchable whether the service can be searched now
     * @param message    why the service can't be searched, or null
     */
    public void searchableStatusChanged(boolean searchable, String message) {
    }

    /**
     * A copy of the document is about to be added to the service.
     */
    public void documentCopyAboutToBeAdded(AnnotatedPluginDocument document) {
    }

    /**
     * A document has been moved into the service.
     *
     * @param document         the document in its new location
     * @param originalLocation the service the document was moved from
     */
    public void documentMoved(AnnotatedPluginDocument document, DatabaseService originalLocation) {
    }
}
