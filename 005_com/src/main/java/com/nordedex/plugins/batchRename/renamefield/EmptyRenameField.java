/*
 * A rename field with an empty code and the label "none", which can also be restored from XML.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

public class EmptyRenameField extends RenameField {
    protected EmptyRenameField(Element e) throws XMLSerializationException {
        super(e);
    }
    public EmptyRenameField() {
        super("", "none");
    }
}
