/*
 * A rename field built from a code and display name, or restored from XML, with no state of its
 * own.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

class CreatedRenameField extends RenameField {
    protected CreatedRenameField(Element e) throws XMLSerializationException {
        super(e);
    }
    public CreatedRenameField(String code, String name) {
        super(code, name);
    }
}
