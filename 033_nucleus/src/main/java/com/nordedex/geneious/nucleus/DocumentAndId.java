package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Just a little helper that associates an id with a document
 */
public class DocumentAndId {
    /**
     * Both fields are final, so a pair never changes once built.
     */
    public final AnnotatedPluginDocument document;
    public final String id;

    public DocumentAndId(AnnotatedPluginDocument document, String id) {
        this.document = document;
        this.id = id;
    }
}
