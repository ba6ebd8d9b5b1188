package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

/**
 * Contains light-weight entries for documents to be assembled.  These are same as entries used in DocumentBackedDocumentEntry
 * other than they do not contain a reference to the actual document, so they avoid the overhead of using too much memory
 * before the assembly actually begins.
 */
class LightweightDocumentEntry extends DocumentEntry {
    protected URN urn;
    protected String name;
    protected boolean isContig;
    protected boolean isReference;

    LightweightDocumentEntry(Element element) throws XMLSerializationException {
        super(element);
        try {
            // A malformed URN is rethrown as XMLSerializationException, keeping only its message.
            this.urn = new URN(element.getChildText("urn"));
            this.name = element.getChildText("name");
            // The flags depend only on whether the child element exists; its text is ignored.
            this.isContig =  element.getChild("isContig") != null;
            this.isReference = element.getChild("isReference") != null;
        } catch (MalformedURNException e) {
            throw new XMLSerializationException(e.getMessage());
        }
    }

    protected LightweightDocumentEntry() {
        super(1);
    }

    @Override
    URN getUrn() {
        return urn;
    }

    @Override
    String getName() {
        return name;
    }

    @Override
    boolean isContig() {
        return isContig;
    }

    @Override
    boolean isReference() {
        return isReference;
    }
}
