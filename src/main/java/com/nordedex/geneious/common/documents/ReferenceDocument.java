/*
 * Stores an ordered list of URNs as a plugin document and round-trips it through XML, one "urn"
 * child per entry. The other metadata is fixed: no fields, no URN, a constant name, and a creation
 * date equal to the current time on each call.
 */
package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Document that holds a list of urns.
 */
public class ReferenceDocument implements PluginDocument {

    private List<URN> references = new ArrayList<URN>();

    public ReferenceDocument() {
    }

    /**
     * Keeps the caller's list itself rather than a copy. Later changes to that list show here, and
     * fromXML clears it in place.
     */
    public ReferenceDocument(List<URN> references) {
        this.references = references;
    }

    public ReferenceDocument(URN... urns) {
        setReferences(urns);
    }

    public void setReferences(List<URN> references) {
        this.references = references;
    }

    /**
     * Builds a fresh list, so the varargs array is not shared.
     */
    public void setReferences(URN... urns) {
        references = new ArrayList<URN>();
        for (URN urn : urns) {
            references.add(urn);
        }
    }

    public List<URN> getReferences() {
        return references;
    }

    /**
     * Ignores order and compares only size and membership. With duplicates, [a,a,b] matches
     * [a,b,b], since the sizes are equal and every element is present.
     */
    public boolean referencesEqual(Collection<URN> references) {
        if (references.size() != this.references.size()) {
            return false;
        }

        return this.references.containsAll(references);
    }

    @Override
    public Element toXML() {
        Element element = new Element("XMLSerialisableRootElement");
        for (URN urn : references) {
            element.addContent(urn.toXML("urn"));
        }
        return element;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // Clears in place, so a list handed to the constructor or setReferences is emptied as
        // well. A malformed urn stops the load, keeping the entries already added.
        references.clear();
        for (Object o : element.getChildren("urn")) {
            if (o instanceof Element) {
                Element childElement = (Element) o;
                try {
                    URN urn = URN.fromXML(childElement);
                    references.add(urn);
                } catch (MalformedURNException e) {
                    throw new XMLSerializationException(e.getMessage());
                }
            }
        }
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    @Override
    public Object getFieldValue(String code) {
        return null;
    }

    @Override
    public String getName() {
        return "ReferenceDocument";
    }

    @Override
    public URN getURN() {
        return null;
    }

    @Override
    public Date getCreationDate() {
        return new Date();
    }

    @Override
    public String getDescription() {
        return "";
    }

    /**
     * Appends each URN followed by ", ", including after the last one. An empty list gives an
     * empty string.
     */
    @Override
    public String toHTML() {
        StringBuilder builder = new StringBuilder();
        for (URN urn : references) {
            builder.append(urn).append(", ");
        }
        return builder.toString();
    }


}
