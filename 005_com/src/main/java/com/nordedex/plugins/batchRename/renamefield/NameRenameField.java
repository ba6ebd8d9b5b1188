/*
 * A rename field for a name, built from a code and display name or restored from XML.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

class NameRenameField extends RenameField {
    protected NameRenameField(Element e) throws XMLSerializationException {
        super(e);
    }

    public NameRenameField(String code, String name) {
        super(code, name);
    }

}
