/*
 * Presents a gene summary element as a read-only document whose values come from its "Id" child
 * and from "Item" children keyed by their Name attribute. Every getter reads the element on
 * demand, and nothing is cached. Serialization hands back the held element itself, and fromXML
 * simply replaces the reference.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Implements PluginDocument for a discontinued gene.
 */
public class DiscontinuedGeneSummaryDocument implements PluginDocument {
    /**
     * This reference is shared with the caller: toXML returns it directly and fromXML swaps it.
     */
    private Element element;


    public DiscontinuedGeneSummaryDocument(Element element) {
        this.element = element;
    }

    public DiscontinuedGeneSummaryDocument() {
    }

    /**
     * A new list is built on each call. The codes of the custom fields, such as "TaxID", match
     * Item names, which getFieldValue resolves through its generic lookup.
     */
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> list = new ArrayList<DocumentField>();
        list.add(DocumentField.ORGANISM_FIELD);
        list.add(DocumentField.createStringField("Genetic Source", "The Source of the Genetic material", "GeneticSource"));
        list.add(DocumentField.createStringField("Taxa ID", "The Identification number of the Taxa", "TaxID"));
        list.add(DocumentField.createStringField("Other Aliases", "Other Names that this gene is known by", "OtherAliases"));
        list.add(DocumentField.ACCESSION_FIELD);
        return list;
    }

    /**
     * The accession comes from the "Id" child and the organism from the "Orgname" item. Any other
     * code is looked up as an Item name, and null is returned when nothing matches.
     */
    public Object getFieldValue(String code) {
        if (code.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return element.getChildText("Id");
        }
        if (code.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return getItem("Orgname");
        }
        String item = getItem(code);
        if (item != null) {
            return item;
        }
        return null;
    }

    /**
     * Produces "Name - Id", for example "ABC1 - 1234". Returns null when there is no Name item.
     */
    public String getName() {
        String name = getItem("Name");
        if (name == null) {
            return null;
        }
        return name + " - " + element.getChildText("Id");
    }

    public URN getURN() {
        return new URN("gene-summary", "ncbi", element.getChildText("Id"));
    }

    public Date getCreationDate() {
        return null;
    }

    public String getDescription() {
        return getItem("Description");
    }

    public String toHTML() {
        return null;
    }

    public Element toXML() {
        return element;
    }

    public void fromXML(Element xml) throws XMLSerializationException {
        element = xml;
    }


    private String getItem(String name) {
        return getItemText(element, name);
    }

    /**
     * Returns the raw text of the first Item whose Name attribute matches exactly, or null when
     * none matches.
     */
    public static String getItemText(Element referenceElement, String itemName) {
        List<Element> items = referenceElement.getChildren("Item");
        Element value = null;
        for (Element item : items) {
            String name = item.getAttributeValue("Name");
            if (itemName.equals(name)) {
                value = item;
                break;
            }
        }
        if (value == null) {
            return null;
        }
        return value.getText();
    }


}
