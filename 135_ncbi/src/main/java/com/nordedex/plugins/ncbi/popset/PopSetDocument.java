/*
 * Popset document holding an ordered list of nucleotide sequences, plus a name, description and
 * creation date; sequences can be added, removed or reordered. The package-level constructor and
 * setters let the retriever build one from parsed GenBank sequences and then overwrite its
 * metadata from a summary. toXML and fromXML round-trip the document. GenBank sequences are
 * written with their own XML and an isGb marker, and other sequences go through the generic
 * serializer. fromXML uses those markers to choose how to rebuild each sequence. Amino-acid edits
 * throw UnsupportedOperationException.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankNucleotideSequence;
import com.nordedex.utilities.JDomUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Represents a Popset Document.
 */
public class PopSetDocument implements PluginDocument, EditableSequenceListDocument {

    /**
     * Must be set before toXML is called, because toXML reads its time value.
     */
    private Date creationDate;
    private String name;
    private String description;

    /**
     * Leaves metadata null and the list empty until fromXML or the setters fill them.
     */
    public PopSetDocument(){}
    private List<NucleotideSequenceDocument> nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();

    /**
     * Copies the given list, so a later clear of the caller's list leaves this document intact.
     * Needs at least one element, and the first must be a GenBankNucleotideSequence, because the
     * initial name and description come from its popset id.
     */
    PopSetDocument(List<NucleotideSequenceDocument> documents){
        nucleotideSequences.addAll(documents);
        this.name = firstSequenceName();
        this.description = this.name;
    }
    void setName(String name){
        this.name = name;
    }
    void setDescription(String description){
        this.description = description;
    }
    void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    String firstSequenceName(){
        // The unchecked cast and get(0) require a non-empty list whose first element is a
        // GenBankNucleotideSequence.
        return ((GenBankNucleotideSequence)nucleotideSequences.get(0)).getPopSetId();
    }

    public List<NucleotideSequenceDocument> getNucleotideSequences(){
        // Returns a copy, so callers cannot change the document's list through it.
        return new ArrayList<NucleotideSequenceDocument>(nucleotideSequences);
    }

    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        return Collections.emptyList();
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String code) {
        return null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        // The URN is built from the name, so popsets with equal names get equal URNs.
        return new URN("sequenceList", "popset", getName());
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return description;
    }

    public String toHTML() {
        StringBuilder html = new StringBuilder();
        html.append("<h1>Popset ").append(getName()).append("</h1>");
        // The description paragraph is left out when it is null.
        if(description != null) {
            html.append(getDescription());
        }

        html.append("<p>This popset is made up of the following documents:</p>");
        html.append("<ul>");
        for(NucleotideSequenceDocument document : nucleotideSequences) {
            String name = document.getName();
            html.append("<li>").append(name).append(": ").append(document.getDescription()).append("</li>");
        }
        html.append("</ul>");
        return html.toString();
    }

    public Element toXML() {
        // Name, description and the creation time in milliseconds come first. They are followed by
        // a sequences element holding each sequence in list order.
        Element element = new Element("INSDSet");
        JDomUtilities.addChild(element, "name", getName());
        JDomUtilities.addChild(element, "description", getDescription());
        JDomUtilities.addChild(element, "created", "" + creationDate.getTime());

        Element child = new Element("sequences");
        for(NucleotideSequenceDocument document : nucleotideSequences) {
            if(document instanceof GenBankNucleotideSequence) {
                Element e = document.toXML();
                // The isGb marker makes fromXML rebuild this element as a
                // GenBankNucleotideSequence.
                JDomUtilities.addChild(e, "isGb", "true");
                child.addContent(e);
            } else {
                child.addContent(XMLSerializer.classToXML("nucleotideSequence", document));
            }
        }
        element.addContent(child);
        return element;
    }

    @SuppressWarnings({"unchecked"})
    public void fromXML(Element element) throws XMLSerializationException {
        // Works on a clone because the metadata children are removed as they are read, and the
        // caller's element must not be changed.
        element = (Element)element.clone();

        name = removeChildText(element, "name");
        description = removeChildText(element, "description");
        String created = removeChildText(element, "created");
        // Long.parseLong throws NumberFormatException when created is absent or not a number.
        creationDate = new Date(Long.parseLong(created));

        Element sequences = element.getChild("sequences");
        nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
        // With no sequences element, every remaining child is parsed as a GenBank sequence.
        // Removing name, description and created first keeps them out of that loop.
        if(sequences == null) {
            for(Element child : (List<Element>) element.getChildren()) {
                GenBankNucleotideSequence gbDocument = new GenBankNucleotideSequence();
                gbDocument.fromXML(child);
                nucleotideSequences.add(gbDocument);
            }
        } else {
            for(Element child : (List<Element>) sequences.getChildren()) {
                // An INSDSeq element or one carrying isGb becomes a GenBank sequence; anything
                // else is rebuilt by the generic serializer.
                if("INSDSeq".equals(child.getName()) || child.getChild("isGb") != null) {
                    GenBankNucleotideSequence gbDocument = new GenBankNucleotideSequence();
                    gbDocument.fromXML(child);
                    nucleotideSequences.add(gbDocument);
                } else {
                    NucleotideSequenceDocument document = XMLSerializer.classFromXML(child, NucleotideSequenceDocument.class);
                    nucleotideSequences.add(document);
                }
            }
        }
    }

    /**
     * Reads the child's text and then deletes the child; returns null when no such child exists.
     */
    private static String removeChildText(Element element, String name) {
        String value = element.getChildText(name);
        element.removeChild(name);
        return value;
    }


    public void reorderAminoAcidSequences(int[] order) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    public void removeAminoAcidSequence(int index) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    public void addAminoAcidSequence(AminoAcidSequenceDocument sequence) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    public void reorderNucleotideSequences(int[] order) {
        GeneralUtilities.reorder(nucleotideSequences, order);
    }

    public void removeNucleotideSequence(int index) {
        // ArrayList throws IndexOutOfBoundsException for an index outside the list.
        nucleotideSequences.remove(index);
    }

    public void addNucleotideSequence(NucleotideSequenceDocument sequence) {
        nucleotideSequences.add(sequence);
    }
}
