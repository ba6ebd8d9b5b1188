/*
 * Maps each classification string that a naming-scheme JSON may use to the document field that
 * receives the value; the field name is a fixed prefix plus the constant's name.
 */
package com.nordedex.geneious.privateApi.readsnaming.model;

public enum NamingSchemeClassification {

    Identifier("id"),
    Direction("direction"),
    Chain("chain");

    public static final String DOCUMENT_FIELD_PREFIX = "ReadsNamingScheme_";

    private final String jsonName;

    NamingSchemeClassification(String jsonName) {
        this.jsonName = jsonName;
    }

    public String getJsonName() {
        return jsonName;
    }

    public String getDocumentFieldName() {
        return DOCUMENT_FIELD_PREFIX + name();
    }

}
