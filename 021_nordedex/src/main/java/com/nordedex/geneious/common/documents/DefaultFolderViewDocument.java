/*
 * Holds a FolderView built from a list of column fields and a filter field, and exposes it as a
 * document whose only real content is that view; the other document accessors return an empty
 * list, an empty name or null. toXML writes the view under a child named "info" and fromXML reads
 * that same child back, so the two names must stay in step.
 */
package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class DefaultFolderViewDocument implements FolderViewDocument {

    private FolderView info;

    public DefaultFolderViewDocument(List<DocumentField> columnFields, DocumentField filterField) {
        info = new FolderView(columnFields, filterField);
    }

    /**
     * Leaves info null, so getFolderView returns null until fromXML has filled it in.
     */
    public DefaultFolderViewDocument() {
    }

    public FolderView getFolderView() {
        return info;
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String code) {
        return null;
    }

    public String getName() {
        return "";
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        return null;
    }

    public Element toXML() {
        Element rootElement = new Element("XMLSerialisableRootElement");
        rootElement.addContent(XMLSerializer.classToXML("info", info));

        return rootElement;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Replaces the current view with the one read from the "info" child, so the element must
        // have the shape toXML produces.
        info = (FolderView) XMLSerializer.classFromXML(element.getChild("info"), FolderView.class);
    }
}
