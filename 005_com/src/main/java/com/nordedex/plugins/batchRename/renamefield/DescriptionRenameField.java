/*
 * The rename field for a document's description, fixed to code "description" and label
 * "Description" unless restored from XML.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

public class DescriptionRenameField extends FieldRenameField {
    protected DescriptionRenameField(Element e) throws XMLSerializationException {
        super(e);
    }
    public DescriptionRenameField() {
        super("description", "Description");
    }
}
