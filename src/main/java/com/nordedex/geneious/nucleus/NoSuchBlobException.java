/*
 * Checked exception reporting that an entity has no blob of the given name; it keeps both names so
 * callers can read them back.
 */
package com.nordedex.geneious.nucleus;

public class NoSuchBlobException extends Exception {
    private String entityID;
    private String blobName;

    public NoSuchBlobException(String entityID, String blobName) {
        super("Entity " + entityID + " had no blob " + blobName);
        this.entityID = entityID;
        this.blobName = blobName;
    }

    public String getEntityID() {
        return entityID;
    }

    public String getBlobName() {
        return blobName;
    }
}
