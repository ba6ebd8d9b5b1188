/*
 * Models one assembly input entry that can be written to and rebuilt from jdom XML. Subclasses
 * supply the URN, display name and contig and reference flags, and toXML writes them together with
 * a stored read count. addDocListElement groups document-backed entries that share a URN, so
 * several sequences from one document become a single list element. createDocEntryList reverses
 * this by picking an entry type from each child element's name. Equality and hashing use the name
 * and URN, and the read count is either stored or looked up from the document found by its URN.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

abstract class DocumentEntry {
    protected static final String URN_KEY = "urn";
    protected static final String DOC_NAME_KEY = "name";
    protected static final String IS_CONTIG_KEY= "isContig";
    protected static final String IS_REFERENCE_SEQ = "isReference";


    abstract URN getUrn();
    abstract String getName();
    abstract boolean isContig();
    abstract boolean isReference();

    /**
     * The field initializer has already set numberOfReads to -1 when this runs, so a missing
     * attribute leaves it unknown and getNumberOfReads falls back to a lookup.
     */
    protected DocumentEntry(Element e) {
        String numberOfNucleotideSequencesString = e.getAttributeValue("numberOfReads");
        if(numberOfNucleotideSequencesString != null) {
            numberOfReads = Integer.parseInt(numberOfNucleotideSequencesString);
        }
    }

    protected DocumentEntry(int numberOfReads) {
        this.numberOfReads = numberOfReads;
    }

    Element toXML() {
        Element root = new Element("documentEntry");
        root.addContent(createUrnElement());
        root.addContent(new Element(DOC_NAME_KEY).setText(getName()));
        // An unknown count is written as "-1", which the Element constructor reads back as -1 and
        // so keeps as unknown.
        root.setAttribute("numberOfReads", "" + numberOfReads);

        // Both flags are written as empty marker elements, so only their presence carries meaning.
        if(isContig()) {
            root.addContent(new Element(IS_CONTIG_KEY));
        }
        if(isReference()) {
            root.addContent(new Element(IS_REFERENCE_SEQ));
        }
        return root;
    }

    Element createUrnElement() {
        return getUrn().toXML(URN_KEY);
    }


    static Element getDocListElement(String elementName, List<? extends DocumentEntry> entries) {
        Element element = new Element(elementName);
        addDocListElement(element, entries);
        return element;
    }

    /**
     * Entries that are not document-backed are added first, in input order. The grouped ones
     * follow in HashMap order, so the output order can differ from the input. For example, two
     * entries from document A and one from B give one list element for A and a plain entry for B.
     */
    static void addDocListElement(Element element, List<? extends DocumentEntry> entries) {
        Map<URN, List<DocumentBackedDocumentEntry>> mapping = new HashMap<URN, List<DocumentBackedDocumentEntry>>();
        for(DocumentEntry document : entries) {
            if(document instanceof DocumentBackedDocumentEntry) {
                List<DocumentBackedDocumentEntry> currentList = mapping.get(document.getUrn());
                if(currentList == null) {
                    currentList = new ArrayList<DocumentBackedDocumentEntry>();
                    mapping.put(document.getUrn(), currentList);
                }
                currentList.add((DocumentBackedDocumentEntry)document);
            }
            else {
                element.addContent(document.toXML());
            }
        }

        for(Map.Entry<URN, List<DocumentBackedDocumentEntry>> entry : mapping.entrySet()) {
            List<DocumentBackedDocumentEntry> list = entry.getValue();
            if(list.size() == 1) {
                element.addContent(list.get(0).toXML());
            }
            else {
                element.addContent(ListDocumentEntry.createListEntry(list).toXML());
            }
        }
    }

    static List<DocumentEntry> createDocEntryList(Element element) throws XMLSerializationException {
        // A null element yields an immutable empty list. Children with any other element name are
        // skipped.
        if(element == null) {
            return Collections.emptyList();
        }
        List<DocumentEntry> genericDocuments = new ArrayList<DocumentEntry>();

        for(Element child : element.getChildren()) {
            if("documentEntry".equals(child.getName())) {
                genericDocuments.add(new LightweightDocumentEntry(child));
            }
            else if("list".equals(child.getName())) {
                ListDocumentEntry listEntry = new ListDocumentEntry(child);
                try {
                    genericDocuments.addAll(ListDocumentEntry.createEntriesFromList(listEntry));
                }
                catch(DocumentOperationException e) {
                    // If the list can no longer be expanded, it is kept as one lightweight entry
                    // whose name reports how many sequences it held.
                    LightweightDocumentEntry entry = new LightweightDocumentEntry(child);
                    entry.name =  listEntry.getSizeOfList() + " sequences from document modified since assembly";
                    genericDocuments.add(entry);
                }
            }
            else if("contig".equals(child.getName())) {
                genericDocuments.add(new ContigDocumentEntry(child));
            }
        }
        return genericDocuments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DocumentEntry)) return false;

        DocumentEntry that = (DocumentEntry) o;

        // Both getName and getUrn must be non-null here and in hashCode, which combines the same
        // two values so equal entries hash alike.
        if (!getName().equals(that.getName())) return false;
        if (!getUrn().equals(that.getUrn())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = getUrn().hashCode();
        result = 31 * result + getName().hashCode();
        return result;
    }

    public static int getNumberOfReads(AnnotatedPluginDocument document) {
        long numberOfReads = AssemblerInput.getNumberOfNucleotideSequences(document);
        // In an alignment with a non-zero reference sequence length, one sequence is the reference
        // rather than a read. For example, 5 nucleotide sequences with a reference length of 1200
        // give 4 reads.
        if(SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
            Object refSeqLength = document.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH);
            if(refSeqLength != null && !refSeqLength.equals(0)) {
                numberOfReads--;
            }
        }
        return (int)numberOfReads;
    }

    private int numberOfReads = -1;
    public int getNumberOfReads() {
        // A stored count of 0 or more is returned as is. Otherwise the document is looked up by
        // URN, and 1 is returned if it cannot be found.
        if(numberOfReads >= 0) {
            return numberOfReads;
        }

        AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(getUrn());
        if(doc != null) {
            return getNumberOfReads(doc);
        }

        return 1;
    }
}
