package com.nordedex.plugins.serverDatabase;

import java.sql.Timestamp;

import org.jdom.Element;

/**
 * Contains information needed during the retrieval of a document from the database.
 */
final class DocumentRecord2 {
    /**
     * The fields are final and read directly, but the xml Element itself can still be modified.
     */
    final int documentId;
    final String urn;
    final Element xml;
    final Timestamp lastModified;

    public DocumentRecord2(int documentId, String urn, Element xml, Timestamp lastModified) {
        this.documentId = documentId;
        this.xml = xml;
        this.lastModified = lastModified;
        this.urn = urn;
    }
}
