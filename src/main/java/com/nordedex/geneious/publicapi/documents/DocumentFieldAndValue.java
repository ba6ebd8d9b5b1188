/*
 * Holds one field together with the value a document has for it, both fixed once constructed.
 */
package com.nordedex.geneious.publicapi.documents;

/**
 * A field with the value a document has for it.
 */
public class DocumentFieldAndValue {
    private final DocumentField field;
    private final Object value;

    public DocumentFieldAndValue(DocumentField field, Object value) {
        this.field = field;
        this.value = value;
    }

    public DocumentField getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // String concatenation prints a null value as "null", so a field named Length with no
        // value shows Length=null.
        return field.getName() + "=" + value;
    }
}
