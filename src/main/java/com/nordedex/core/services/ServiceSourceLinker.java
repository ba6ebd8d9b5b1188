package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * Records in a document the database service it came from, so that its full version can be
 * downloaded from there later ({@link SourceServices}).
 */
public class ServiceSourceLinker {

    static final DocumentField SOURCE_SERVICE_FIELD = DocumentField.createStringField("Source Service",
            "Unique id of the database service this document came from", "sourceServiceId");

    /**
     * @param source the service the document came from, or null to forget it
     */
    public static void link(AnnotatedPluginDocument document, DatabaseService source) {
        document.setHiddenFieldValue(SOURCE_SERVICE_FIELD, source == null ? null : source.getUniqueID());
    }

    /**
     * @return the unique id of the service the document came from, or null if it was never linked
     */
    public static String getSourceServiceId(AnnotatedPluginDocument document) {
        return (String) document.getFieldValue(SOURCE_SERVICE_FIELD.getCode());
    }
}
