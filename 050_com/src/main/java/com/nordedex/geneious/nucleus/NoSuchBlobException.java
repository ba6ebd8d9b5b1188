package com.nordedex.geneious.nucleus;

import java.util.UUID;

/**
 * Thrown by various classes that need to access blobs associated with a document.
 */
public class NoSuchBlobException extends Exception {

    private final UUID documentID;
    private final String blobName;

    /**
     * The message names both the document and the blob, so the failure can be traced from the
     * message alone.
     */
    public NoSuchBlobException(UUID documentID, String blobName) {
        super("Document " + documentID + " had no blob " + blobName);
        this.documentID = documentID;
        this.blobName = blobName;
    }

    public UUID getDocumentID() {
        return documentID;
    }

    public String getBlobName() {
        return blobName;
    }
}
