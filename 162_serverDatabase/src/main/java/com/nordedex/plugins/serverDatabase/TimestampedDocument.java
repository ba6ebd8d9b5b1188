/*
 * Pairs a document with the server timestamp it was read at. create parses the record's name as a
 * URN, makes a DatabaseElementProvider for it and wraps the record's element as a document. XML or
 * URN parse failures are rethrown as DatabaseServiceException with the same message.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.sql.Timestamp;

class TimestampedDocument {
    Timestamp timestamp;
    AnnotatedPluginDocument document;

    public TimestampedDocument(Timestamp timestamp, AnnotatedPluginDocument document) {
        this.timestamp = timestamp;
        this.document = document;
    }

    static TimestampedDocument create(RemoteDatabaseApi api, ElementRecord record) throws DatabaseServiceException {
        try {
            // Passing the name through URN rejects a malformed name before any provider is made.
            DatabaseElementProvider provider = DatabaseElementProvider.forUrn(api, new URN(record.name).toString());
            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(record.element, provider, false);
            return new TimestampedDocument(record.timestamp, document);
        } catch (XMLSerializationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }
}
