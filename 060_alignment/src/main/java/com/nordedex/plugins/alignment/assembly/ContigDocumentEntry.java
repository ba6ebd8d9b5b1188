/*
 * Describes a contig for assembly bookkeeping: its URN, its name, an entry for its reference
 * sequence and entries for its reads. It is filled either from a contig alignment document, whose
 * rows become document-backed entries, or from a stored XML element. toXML writes the same data
 * back under a "contig" element, with the read list, a name attribute, a URN child element and an
 * optional "reference" list.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

class ContigDocumentEntry extends DocumentEntry {
    protected final String CONTIG_NAME_KEY = "contigName";
    protected final String CONTIG_URN_KEY = "contigUrn";
    public static final String CONTIG_KEY = "contig";

    URN urn;
    String name;
    DocumentEntry reference;
    private List<DocumentEntry> referencedReads;
    public static final String REFERENCE = "reference";

    @Override URN getUrn() {
        return urn;
    }

    @Override String getName() {
        return name;
    }

    @Override boolean isContig() {
        return true;
    }

    @Override boolean isReference() {
        return false;
    }

    List<DocumentEntry> getReadsWithReferences() {
        return referencedReads;
    }

    /**
     * The URN comes from a "urn" child element, falling back to the "contigUrn" attribute when
     * that child is absent. A malformed URN is rethrown as XMLSerializationException. The
     * reference, if present, is the first entry listed under the "reference" child.
     */
    ContigDocumentEntry(Element element) throws XMLSerializationException {
        super(element);
        try {
            Element urnElement = element.getChild("urn");
            if (urnElement == null) {
                String urnString = element.getAttributeValue(CONTIG_URN_KEY);
                urn = new URN(urnString);
            } else {
                urn = URN.fromXML(urnElement);
            }
            name = element.getAttributeValue(CONTIG_NAME_KEY);

            Element refElement = element.getChild(REFERENCE);
            if(refElement != null) {
                List<DocumentEntry> entries = LightweightDocumentEntry.createDocEntryList(refElement);
                reference = entries.get(0);
            }

            referencedReads = createDocEntryList(element);
        } catch (MalformedURNException e) {
            throw new XMLSerializationException(e.getMessage());
        }
    }

    /**
     * Rows with no referenced document are skipped unless they are the contig's reference row,
     * which then gets an entry pointing at the contig itself with its row index. The reference
     * entry is marked as such and kept out of the read list.
     */
    ContigDocumentEntry(AnnotatedPluginDocument contig) throws DocumentOperationException {
        super(getNumberOfReads(contig));
        this.urn = contig.getURN();
        this.name = contig.getName();
        referencedReads = new ArrayList<DocumentEntry>();
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)contig.getDocument();
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            boolean isContigReferenceSequence = i == alignment.getContigReferenceSequenceIndex();
            SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignment.getReferencedSequence(i);
            DocumentBackedDocumentEntry entry;
            if(referencedSequence == null) {
                if(!isContigReferenceSequence) {
                    continue;
                }
                entry = new DocumentBackedDocumentEntry(contig, i);
            }
            else {
               entry = new DocumentBackedDocumentEntry(referencedSequence.getReferencedDocument(),
                        referencedSequence.getIndexInSequenceListDocument());
            }

            if(isContigReferenceSequence) {
                entry.setAsReference();
                reference = entry;
            } else {
            	referencedReads.add(entry);
            }
        }
    }

    @Override
    Element toXML() {
        List<DocumentEntry> referencedDocuments = getReadsWithReferences();
        if (referencedDocuments == null) {
            // Without a read list nothing can be written, so serialization fails with an unchecked
            // exception wrapping XMLSerializationException.
            throw new RuntimeException(new XMLSerializationException("Could not load documents"));
        }
        Element contigElement = super.toXML();
        // The element is renamed so it is stored under "contig", whatever name the base class gave
        // it.
        contigElement.setName(CONTIG_KEY);

        addDocListElement(contigElement, referencedDocuments);

        contigElement.setAttribute(CONTIG_NAME_KEY, getName());
        contigElement.addContent(createUrnElement());

        if(reference != null) {
            contigElement.addContent(LightweightDocumentEntry.getDocListElement(REFERENCE, Collections.singletonList(reference)));
        }

        return contigElement;
    }
}
