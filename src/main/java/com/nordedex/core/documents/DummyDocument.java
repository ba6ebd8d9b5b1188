package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Stands in for a document whose class cannot be found (its plugin is not installed). It keeps
 * the document's XML untouched so that it is written back as it was read.
 */
public class DummyDocument implements PluginDocument {

    private Element element;

    public DummyDocument() {
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    @Override
    public Object getFieldValue(String propertyName) {
        return null;
    }

    @Override
    public String getName() {
        return element == null ? "" : element.getChildText("name");
    }

    @Override
    public URN getURN() {
        return null;
    }

    @Override
    public Date getCreationDate() {
        return null;
    }

    @Override
    public String getDescription() {
        return "This document needs a plugin that is not installed";
    }

    @Override
    public String toHTML() {
        return "<html>" + getDescription() + "</html>";
    }

    @Override
    public Element toXML() {
        return (Element) element.clone();
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        this.element = (Element) element.clone();
    }
}
