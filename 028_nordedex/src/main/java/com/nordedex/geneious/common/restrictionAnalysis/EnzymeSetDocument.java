/*
 * Holds a named set of restriction enzymes with a creation date and an optional URN, and turns it
 * into XML and back. Every constructor ends in the (Date, Set, String) one, which wraps the
 * enzymes and name in a new EnzymeSet, so the document's name lives inside that set. toXML writes
 * the elements urn, created, name and enzymes, with one child element per enzyme; fromXML reads
 * the same element names back. fromXML rebuilds each enzyme's recognition data from its descriptor
 * string. Equality and hashing look only at the name and the enzymes, never at the date or the
 * URN.
 */
package com.nordedex.geneious.common.restrictionAnalysis;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
* A document that records a set of restriction enzymes.
*/
public class EnzymeSetDocument implements PluginDocument {

    public static final Icons RESTRICTION_ICON = IconUtilities.getIcons("restriction16.png", "restriction24.png");
    /**
     * Stays null unless fromXML finds a urn element, since no setter is shown.
     */
    private URN urn = null;
    private Date creationDate;
    private EnzymeSet enzymes; // also owns the enzyme-document's name

    public static final DocumentType<EnzymeSetDocument> DOCUMENT_TYPE = new DocumentType<EnzymeSetDocument>("Restriction Enzyme Collection", EnzymeSetDocument.class, RESTRICTION_ICON);


    /** Creates an empty, placeholder document */
    public EnzymeSetDocument() {
        // Placeholder with the current time, the name "unnamed" and no enzymes.
        this(new Date(), new EnzymeSet("unnamed"));
    }

    public EnzymeSetDocument(EnzymeSet enzymes) {
        this(new Date(), enzymes);
    }
    public EnzymeSetDocument(Set<RestrictionEnzyme> enzymes, String name) {
        this(new Date(), enzymes, name);
    }

    /**
     * This three-argument call can only reach the (Date, Set, String) constructor, so an EnzymeSet
     * is passed as the Set of enzymes, and its own name is passed as the name.
     */
    public EnzymeSetDocument(Date creation, EnzymeSet enzymes) { this(creation, enzymes, enzymes.name()); }  // Make a copy

    public EnzymeSetDocument(Date creation, Set<RestrictionEnzyme> enzymes, String name) {
        this.creationDate = creation;
        this.enzymes = new EnzymeSet(name, enzymes);
    }




    public Date getCreationDate() {
        // Date is mutable, so a new Date is returned and callers cannot change the stored creation
        // time through it.
        return new Date(creationDate.getTime());
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String code) {
        return null;
    }

    public String getName() {
        return enzymes.name();
    }

    public EnzymeSet enzymes() {
        // A new EnzymeSet is built on each call from the current name and enzymes, so callers get
        // a different object from the one this document holds.
        return new EnzymeSet(getName(), this.enzymes);
    }

    /** Replaces all enzymes with a new set */
    public void setEnzymes(Collection<RestrictionEnzyme> enzymes) {
        // The held EnzymeSet is emptied and refilled rather than replaced, so the document keeps
        // its name.
        this.enzymes.clear();
        this.enzymes.addAll(enzymes);
    }

    public String getDescription() {
        int numEnzymes = enzymes.size();
        String desc = numEnzymes + " enzyme" + (numEnzymes == 1 ? "" : "s");
        // Names are listed only for 1 to 14 enzymes. For example, A, B and C give "3 enzymes: A,
        // B, C"; one enzyme gives "1 enzyme: A"; zero gives "0 enzymes"; 20 gives just "20
        // enzymes".
        if (0<numEnzymes && numEnzymes<15) {
            // If the enzyme set document is small, we provide (a few) more context
            StringBuilder listOfEnzymes = new StringBuilder(desc+": ");
            // This flag puts ", " only between names, never before the first one.
            boolean listedFirstEnzyme = false;
            for(RestrictionEnzyme e : enzymes){
                if (listedFirstEnzyme) listOfEnzymes.append(", ");
                else listedFirstEnzyme = true;
                listOfEnzymes.append(e.getName());
            }
            desc = listOfEnzymes.toString();
        }
        return desc;
    }

    public URN getURN() {
        return urn;
    }

    public String toHTML() {
        return null;
    }

    public void fromXML(Element xmlElement) throws XMLSerializationException {
        // The urn and created elements are optional. When either is absent, the value already held
        // is kept: a null URN, or the date set by the constructor.
        Element urnElement = xmlElement.getChild("urn");
        if (urnElement != null)
            urn = (URN) XMLSerializer.getFieldValue(urnElement);

        Element dateElement = xmlElement.getChild("created");
        if (dateElement != null)
            creationDate = (Date) XMLSerializer.getFieldValue(dateElement);
        String name = xmlElement.getChildText("name");
        Element enzymesElement = xmlElement.getChild("enzymes");
        List<RestrictionEnzyme> unpackedEnzymes = new LinkedList<RestrictionEnzyme>();
        for(Object enzymeElementObj : enzymesElement.getChildren("enzyme")){
            Element enzymeElement = (Element) enzymeElementObj;
            String enzymeName = enzymeElement.getChildText("name");
            String recognitionSeq = enzymeElement.getChildText("recognitionSequence");
            // Boolean.valueOf gives true only for the text "true", in any case; a missing element
            // (null) or any other text gives false.
            boolean isPrototype = Boolean.valueOf(enzymeElement.getChildText("isPrototype"));
            String methylationSite = enzymeElement.getChildText("methylationSite");
            String microorganism = enzymeElement.getChildText("microorganism");
            String source = enzymeElement.getChildText("source");
            String commercialAvailability = enzymeElement.getChildText("commercialAvailability");
            List<String> references = new LinkedList<String>();
            // Each enzyme element needs a references child. Reference entries whose text is null
            // are skipped.
            for(Object referencesElementObj : enzymeElement.getChild("references").getChildren("reference")){
                String refText = ((Element) referencesElementObj).getText();
                if(refText != null) {
                    references.add(refText);
                }
            }
            
            try {
                // A DocumentOperationException from a bad descriptor becomes an
                // XMLSerializationException with the same message, so one bad enzyme stops the
                // whole load.
                RecognitionInformation ri = RecognitionInformation.forRebaseDescriptor(recognitionSeq);
                unpackedEnzymes.add(new RestrictionEnzyme(enzymeName, ri, isPrototype, methylationSite, microorganism, source, commercialAvailability, references));
            } catch (DocumentOperationException ex) {
                throw new XMLSerializationException(ex.getMessage());
            }
        }
        // The name and the enzymes are replaced only after every enzyme has parsed, so a failure
        // leaves them unchanged; the URN and date read above have already been assigned by then.
        enzymes = new EnzymeSet(name, unpackedEnzymes);
    }

    public Element toXML() {
        // Child element names here must match the names fromXML looks up.
        Element xmlElement = new Element("XMLSerialisableRootElement");

        Element urnElement = (Element) XMLSerializer.fieldValueToElement("urn", urn);
        if (urnElement != null)
            xmlElement.addContent(urnElement);

        Element dateElement = (Element) XMLSerializer.fieldValueToElement("created", this.getCreationDate());
        if (dateElement != null)
            xmlElement.addContent(dateElement);
        xmlElement.addContent(new Element("name").setText(enzymes.name()));
        
        Element enzymesElement = new Element("enzymes");
        for(RestrictionEnzyme enzyme : enzymes){
            Element enzymeElement = new Element("enzyme");
            enzymeElement.addContent(new Element("name").setText(enzyme.getName()));
            // The recognition sequence is stored as the REBASE descriptor text, the same form
            // fromXML parses with forRebaseDescriptor.
            enzymeElement.addContent(new Element("recognitionSequence").setText(enzyme.rebaseDescriptor()));
            enzymeElement.addContent(new Element("isPrototype").setText(Boolean.toString(enzyme.isPrototype())));
            enzymeElement.addContent(new Element("methylationSite").setText(enzyme.methylationSiteDescriptor()));
            enzymeElement.addContent(new Element("microorganism").setText(enzyme.getOrganism()));
            enzymeElement.addContent(new Element("source").setText(enzyme.getSource()));
            enzymeElement.addContent(new Element("commercialAvailability").setText(enzyme.getCommercialAvailability()));
            Element referencesElement = new Element("references");
            // One reference element is written per entry, in the order references() returns them.
            for(String reference: enzyme.references()){
                referencesElement.addContent(new Element("reference").setText(reference));
            }
            enzymeElement.addContent(referencesElement);
            enzymesElement.addContent(enzymeElement);
        }
        xmlElement.addContent(enzymesElement);
        return xmlElement;
    }

    @Override
    public boolean equals(Object that){
        // Two documents with the same name and enzymes are equal even when their dates or URNs
        // differ.
        return (that instanceof EnzymeSetDocument)
                && ((EnzymeSetDocument) that).getName().equals(this.getName())
                && ((EnzymeSetDocument) that).enzymes.equals(this.enzymes);
    }

    @Override
    public int hashCode(){
        // The hash uses the same two parts as equals, so equal documents get equal hashes.
        return this.getName().hashCode() + this.enzymes.hashCode();
    }

    @Override
    public String toString(){
        return "RestrictionEnzymeSetDocument[" + this.enzymes.toString() + "]";
    }

}
