/*
 * A rename field for a document field, carrying a flag that marks it as an additional field.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

class FieldRenameField extends RenameField {
    protected boolean isAdditionalField;

    protected FieldRenameField(Element e) throws XMLSerializationException {
        super(e);
    }

    public FieldRenameField(String code, String name) {
        // The flag defaults to false. The XML constructor also leaves it at Java's default of
        // false.
        this(code, name, false);
    }

    public FieldRenameField(String code, String name, boolean isAdditionalField) {
        super(code, name);
        this.isAdditionalField = isAdditionalField;
    }
}
