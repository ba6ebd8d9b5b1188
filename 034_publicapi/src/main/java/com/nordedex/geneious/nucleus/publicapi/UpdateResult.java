/*
 * Pairs a document's info with the IDs of referenced documents deleted by an update; each call to
 * getDocumentId reads the ID from the stored info.
 */
package com.nordedex.geneious.nucleus.publicapi;

import java.util.List;
import java.util.UUID;

public class UpdateResult {
    private final DocumentInfo documentDetails;
    private final List<UUID> referencedDocumentsDeleted;

    public UpdateResult(DocumentInfo documentDetails, List<UUID> referencedDocumentsDeleted) {
        this.documentDetails = documentDetails;
        this.referencedDocumentsDeleted = referencedDocumentsDeleted;
    }

    public UUID getDocumentId() {
        return documentDetails.getDocumentID();
    }

    public DocumentInfo getDocumentInfo() {
        return documentDetails;
    }

    /**
     * Returns the list given to the constructor itself, not a copy.
     */
    public List<UUID> getReferencedDocumentsDeleted() {
        return referencedDocumentsDeleted;
    }
}
