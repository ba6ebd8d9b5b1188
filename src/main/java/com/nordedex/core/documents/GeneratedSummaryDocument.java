/*
 * Stores only the summarised class name, written to and read back from one child element, and
 * derives the display name and description from it. The field lookups, URN, creation date and HTML
 * all return empty or null.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * The plugin document of a summary made from an annotated document: it holds only the name of
 * the class it summarises. The summary's fields live in its annotated document.
 */
public class GeneratedSummaryDocument implements SummaryDocument {

    private static final String KEY_ORIGINAL_CLASS = "originalClass";

    private String originalClassName;

    /**
     * For XML deserialization only.
     */
    public GeneratedSummaryDocument() {
    }

    public GeneratedSummaryDocument(String originalClassName) {
        this.originalClassName = originalClassName;
    }

    public String getOriginalClassName() {
        return originalClassName;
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
        // Keeps the part after the last dot, so "a.b.Sequence" gives "Sequence summary"; a name
        // without a dot gives -1 + 1 = 0 and is used whole. originalClassName must already be set,
        // by the constructor with an argument or by fromXML.
        return originalClassName.substring(originalClassName.lastIndexOf('.') + 1) + " summary";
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
        return "Summary of a " + originalClassName;
    }

    @Override
    public String toHTML() {
        return null;
    }

    @Override
    public Element toXML() {
        Element element = new Element(ROOT_ELEMENT_NAME);
        // fromXML reads this same child back by KEY_ORIGINAL_CLASS.
        element.addContent(new Element(KEY_ORIGINAL_CLASS).setText(originalClassName));
        return element;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        originalClassName = element.getChildText(KEY_ORIGINAL_CLASS);
        // A missing child gives null, so failing here keeps getName and getDescription from
        // working on a null name.
        if(originalClassName == null) {
            throw new XMLSerializationException("Summary document has no original class");
        }
    }
}
