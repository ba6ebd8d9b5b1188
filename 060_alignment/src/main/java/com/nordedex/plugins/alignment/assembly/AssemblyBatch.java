/*
 * Records one assembly's inputs and outputs: its identifier, reference and read-source entries,
 * resulting contigs, unassembled sequences with their count, the number of contigs generated, and
 * an optional consensus entry. A batch is built either from live documents, sorting sources into
 * references and read sources, or from an XML element. toXML writes the element names that the XML
 * constructor reads back, so the two must stay in step. The live-document constructor fills
 * generatedContigs, while the XML path rebuilds only the contig entries.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Used to store information about an individual assembly.
 */
class AssemblyBatch {

    String identifier;
    List<DocumentEntry> references;
    List<DocumentEntry> sourceDocumentsForReads;
    List<AnnotatedPluginDocument> generatedContigs;
    List<ContigDocumentEntry> resultContigs;
    List<? extends DocumentEntry> unassembledSequences;
    /**
     * Kept separately from the unassembled list, because the list may be empty while the count is
     * not.
     */
    int numberOfUnassembledSequences;
    private final String ID_KEY = "identifier";
    private final String REFERENCE_KEY = "reference";
    private final String SOURCE_KEY = "sourceDocuments";
    private final String UNASSEMBLED_KEY = "unassembledSequences";
    private final String CONTIG_KEY = "contig";
    private final String NUM_UNASSEMBLED_KEY = "numUnassembled";
    
    /**
     * Set to -1 when an XML batch stores neither this count nor any contigs.
     */
    final int numberOfContigsGenerated;
    final DocumentEntry consensusSequences;

    AssemblyBatch(
            String identifier,
            List<? extends DocumentEntry> sourceDocuments,
            List<AnnotatedPluginDocument> contigs,
            List<? extends DocumentEntry> unassembledDocuments,
            int numberOfUnassembledSequences,
            int numberOfContigsGenerated,
            AnnotatedPluginDocument consensusSequences) throws DocumentOperationException {
        this.numberOfContigsGenerated = numberOfContigsGenerated;
        // The consensus is wrapped as a sequence-list entry at index 0, or left null when there is
        // no consensus.
        this.consensusSequences = consensusSequences != null ? new SequenceListDocumentEntry(consensusSequences, 0) : null;
        // A null identifier becomes an empty string, so toXML always has an attribute value to
        // write.
        if(identifier == null) {
            this.identifier = "";
        }
        else {
            this.identifier = identifier;
        }
        sourceDocumentsForReads = new ArrayList<DocumentEntry>();
        references = new ArrayList<DocumentEntry>();
        for(DocumentEntry sourceDocument : sourceDocuments) {
            if(sourceDocument.isReference()) {
                references.add(sourceDocument);
            }
            else {
                // A lone contig given as the read source also contributes its own reference, if it
                // has one. The contig itself still goes into the read sources below.
                if(sourceDocument instanceof ContigDocumentEntry && sourceDocuments.size() == 1) {
                    DocumentEntry entry = ((ContigDocumentEntry)sourceDocument).reference;
                    if(entry != null) {
                        references.add(entry);
                    }
                }
                sourceDocumentsForReads.add(sourceDocument);
            }
        }

        this.unassembledSequences = unassembledDocuments;
        // Keeps a copy of the documents and also wraps each one as a ContigDocumentEntry. Only the
        // wrapped entries are serialised.
        this.generatedContigs = new ArrayList<AnnotatedPluginDocument>(contigs);
        this.resultContigs = new ArrayList<ContigDocumentEntry>();
        for(AnnotatedPluginDocument annotatedContig : contigs) {
            this.resultContigs.add(new ContigDocumentEntry(annotatedContig));
        }

        // The list size wins when the list is non-empty. For example, three unassembled entries
        // with a passed count of 12 give 3, while an empty list with 12 gives 12. The list must
        // not be null, because isEmpty is called on it.
        if(!unassembledSequences.isEmpty()) {
            this.numberOfUnassembledSequences = unassembledSequences.size();
        }
        else {
            this.numberOfUnassembledSequences = numberOfUnassembledSequences;
        }
    }

    // Reads a batch from an element written by toXML().
    AssemblyBatch(Element element) throws XMLSerializationException {
        identifier = element.getAttributeValue(ID_KEY);

        Element refElement = element.getChild(REFERENCE_KEY);
        // References stay null when the element has no reference child.
        if(refElement != null) {
            references = LightweightDocumentEntry.createDocEntryList(refElement);
        }
        sourceDocumentsForReads = LightweightDocumentEntry.createDocEntryList(element.getChild(SOURCE_KEY));

        unassembledSequences = LightweightDocumentEntry.createDocEntryList(element.getChild(UNASSEMBLED_KEY));

        resultContigs = new ArrayList<ContigDocumentEntry>();
        Element contigsElement = element.getChild(CONTIG_KEY);
        // A contig child is expected, and toXML always writes one, even when it is empty.
        for(Element child : contigsElement.getChildren()) {
            resultContigs.add(new ContigDocumentEntry(child));
        }

        final String numUnassembledString = element.getChildText(NUM_UNASSEMBLED_KEY);
        // A missing or non-numeric count falls back to the number of unassembled entries read
        // above.
        if(numUnassembledString != null) {
            try {
                numberOfUnassembledSequences = Integer.parseInt(numUnassembledString);
            } catch(NumberFormatException ex) {
                numberOfUnassembledSequences = unassembledSequences.size();
            }
        }
        else {
            numberOfUnassembledSequences = unassembledSequences.size();
        }
        String numberOfContigsString = element.getChildText("numberOfContigsGenerated");
        if(numberOfContigsString != null) {
            // Unlike the unassembled count, a stored value that is not a number is not caught
            // here, so parseInt throws.
            this.numberOfContigsGenerated = Integer.parseInt(numberOfContigsString);
        }
        else {
            if(resultContigs.size() > 0) {
               this.numberOfContigsGenerated = resultContigs.size();
           }
           else {
               this.numberOfContigsGenerated = -1;
           }
        }
        Element consensusSequencesElement = element.getChild("consensusSequences");
        // Read from the element that toXML renames to "consensusSequences".
        consensusSequences = consensusSequencesElement != null ? new LightweightDocumentEntry(consensusSequencesElement) : null;
    }

    Element toXML() {
        Element root = new Element("batch");
        root.setAttribute(ID_KEY, identifier);

        root.addContent(DocumentEntry.getDocListElement(REFERENCE_KEY, references));
        root.addContent(DocumentEntry.getDocListElement(SOURCE_KEY, sourceDocumentsForReads));

        root.addContent(DocumentEntry.getDocListElement(UNASSEMBLED_KEY, unassembledSequences));

        // The literal "contig" matches CONTIG_KEY, which the XML constructor reads.
        Element contigsElement = new Element("contig");
        root.addContent(contigsElement);
        for(ContigDocumentEntry entry : this.resultContigs) {
            contigsElement.addContent(entry.toXML());
        }

        Element numUnassembledElement = new Element(NUM_UNASSEMBLED_KEY);
        numUnassembledElement.setText(""+numberOfUnassembledSequences);
        root.addContent(numUnassembledElement);

        root.addContent(new Element("numberOfContigsGenerated").setText("" + numberOfContigsGenerated));
        if(consensusSequences != null) {
            root.addContent(consensusSequences.toXML().setName("consensusSequences"));
        }

        return root;
    }

    /**
     * Flattens the entries of every non-null document, in order. Null documents are skipped, and
     * an empty input gives an empty list.
     */
    static List<DocumentEntry> createDocumentEntries(List<AnnotatedPluginDocument> sourceDocuments) throws DocumentOperationException {
        ArrayList<DocumentEntry> entries = new ArrayList<DocumentEntry>();
        for(AnnotatedPluginDocument sourceDoc : sourceDocuments) {
            if(sourceDoc != null) {
                entries.addAll(AssemblyUtilities.getEntries(sourceDoc));
            }
        }
        return entries;
    }
}
