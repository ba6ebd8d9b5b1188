/*
 * Wraps the DocumentInfo from an update and exposes its document ID.
 */
package com.nordedex.geneious.nucleus.publicapi;

import java.util.UUID;

/**
 * The result of an update operation.
 *
 */
public class UpdateResult {
    private final DocumentInfo documentDetails;

    public UpdateResult(DocumentInfo documentDetails) {
        this.documentDetails = documentDetails;
    }

    /**
     * Reads the ID from the stored DocumentInfo on each call, so a null DocumentInfo fails here
     * and not at construction.
     */
    public UUID getDocumentId() {
        return documentDetails.getDocumentID();
    }

    public DocumentInfo getDocumentInfo() {
        return documentDetails;
    }
}
