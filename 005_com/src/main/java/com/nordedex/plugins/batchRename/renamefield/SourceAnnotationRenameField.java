/*
 * An option value that also carries a source qualifier key. The key is saved to and restored from
 * a child element named "sourceQualifierKey" in its XML.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

public class SourceAnnotationRenameField extends RenameField {

    private String sourceQualifierKey;

    protected SourceAnnotationRenameField(Element e) throws XMLSerializationException {
        super(e);
        // getChildText gives null when the child element is absent, which leaves the key null.
        sourceQualifierKey = e.getChildText("sourceQualifierKey");
    }

    @Override
    public Element toXML() {
        Element e = super.toXML();
        e.addContent(new Element("sourceQualifierKey").setText(sourceQualifierKey));
        return e;
    }

    public SourceAnnotationRenameField(String code, String name, String sourceQualifierKey) {
        super(code, name);
        this.sourceQualifierKey = sourceQualifierKey;
    }
}
