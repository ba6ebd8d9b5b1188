package com.nordedex.geneious.publicapi.documents;

/**
 * Told when an {@link AnnotatedPluginDocument} changes. Added with
 * {@link AnnotatedPluginDocument#addWeakReferenceDocumentListener(DocumentListener)}.
 */
public interface DocumentListener {

    /**
     * @param document             the document that changed
     * @param historyEntryCreated whether the change was recorded in the document's history
     */
    void documentChanged(AnnotatedPluginDocument document, boolean historyEntryCreated);
}
