/*
 * Captures one annotated document in the shape the server database stores: its URN, the URNs it
 * references, its XML without the inner plugin document, the plugin document's XML, the unread
 * flag, and its searchable fields with the rows built from them by
 * DocumentIndexWriter.buildInsertRows. Two constructors derive these values from a live document,
 * and one assigns values the caller already holds. Every field is final and is set exactly once.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class DocumentRecord {
    public final URN urn;
    public final Set<URN> referencedDocuments;
    public final Element documentXml;
    public final Element pluginXml;
    public final boolean unread;
    public final Set<DocumentField> searchableFields;
    public final Map<String, List<NamedValue>> searchableValues;

    /**
     * Passing both nulls means the plugin XML is loaded from this document and the searchable
     * values come from it as well.
     */
    public DocumentRecord(AnnotatedPluginDocument document) throws DatabaseServiceException {
        this(document, null, null);
    }

    public DocumentRecord(AnnotatedPluginDocument document, Element pluginDocXml, AnnotatedPluginDocument searchDocument) throws DatabaseServiceException {
        this.urn = document.getURN();
        this.referencedDocuments = document.getReferencedDocuments();
        this.documentXml = document.toXMLExcludingInternalPluginDocument();
        // With no XML supplied, the plugin document must be loadable, because a null here fails
        // construction rather than leaving pluginXml null.
        if (pluginDocXml == null) {
            PluginDocument pluginDocument = document.getDocumentOrNull();
            if (pluginDocument == null) {
                throw new DatabaseServiceException("Could not load plugin document " + document.getName(), false);
            }

            this.pluginXml = pluginDocument.toXML();
        }
        else{
            this.pluginXml = pluginDocXml;
        }
        this.unread = document.isUnread();

        try {
            Map<DocumentField, String> fieldsAndValues;
            // A separate searchDocument lets the search values come from another document, while
            // the stored XML still comes from document.
            if(searchDocument == null) {
                fieldsAndValues = document.getSearchableFieldsAndValues();
            } else {
                fieldsAndValues = searchDocument.getSearchableFieldsAndValues();
            }

            // The key set is copied, so later changes to the returned map do not alter this
            // record's fields.
            this.searchableFields = new HashSet<DocumentField>(fieldsAndValues.keySet());
            this.searchableValues = DocumentIndexWriter.buildInsertRows(fieldsAndValues);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Could not load searchable fields and values for " + document.getName(), false);
        }
    }

    /**
     * Values are stored as given, with no null checks or copies.
     */
    public DocumentRecord(URN urn, Set<URN> referencedDocuments, Element docXml, Element pluginXml, boolean unread, Set<DocumentField> searchableFields, Map<String, List<NamedValue>> searchableValues) {
        this.urn = urn;
        this.referencedDocuments = referencedDocuments;
        this.documentXml = docXml;
        this.pluginXml = pluginXml;
        this.unread = unread;
        this.searchableFields = searchableFields;
        this.searchableValues = searchableValues;
    }
}
