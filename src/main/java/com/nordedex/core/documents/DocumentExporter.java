package com.nordedex.core.documents;

/**
 * Defines a component of the application that can export documents.
 */
public interface DocumentExporter {
    
    public DocumentListSelection exportDocuments();

}
