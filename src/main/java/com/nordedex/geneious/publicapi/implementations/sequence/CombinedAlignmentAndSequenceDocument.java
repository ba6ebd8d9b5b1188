/*
 * Pairs a hit sequence with its alignment to the query and acts as the hit sequence itself. Every
 * SequenceDocument method forwards to the held sequence, and only getAlignmentDocument exposes the
 * alignment. toXML writes both objects as child elements and fromXML reads them back. An instance
 * made with the no-argument constructor must therefore be filled by fromXML before any other call.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * A sequence search hit: the hit sequence together with its alignment to the query. As a document it is
 * the hit sequence; the alignment is reached through {@link #getAlignmentDocument()}.
 */
public class CombinedAlignmentAndSequenceDocument implements SequenceDocument {

    /**
     * Names of the two child elements; toXML and fromXML depend on both using the same names.
     */
    private static final String ALIGNMENT = "alignment";
    private static final String SEQUENCE = "sequence";

    /**
     * Both fields stay null after the no-argument constructor. Until fromXML has run, the
     * forwarding methods throw NullPointerException.
     */
    private SequenceAlignmentDocument alignment;
    private SequenceDocument sequence;

    /**
     * For XML deserialization only.
     */
    public CombinedAlignmentAndSequenceDocument() {
    }

    /**
     * @param alignment the alignment of the hit to the query
     * @param sequence  the hit sequence
     */
    public CombinedAlignmentAndSequenceDocument(SequenceAlignmentDocument alignment, SequenceDocument sequence) {
        this.alignment = alignment;
        this.sequence = sequence;
    }

    public SequenceAlignmentDocument getAlignmentDocument() {
        return alignment;
    }

    public SequenceDocument getSequenceDocument() {
        return sequence;
    }

    public String getSequenceString() {
        return sequence.getSequenceString();
    }

    public SequenceCharSequence getCharSequence() {
        return sequence.getCharSequence();
    }

    public int getSequenceLength() {
        return sequence.getSequenceLength();
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        return sequence.getSequenceAnnotations();
    }

    public boolean isCircular() {
        return sequence.isCircular();
    }

    public List<DocumentField> getDisplayableFields() {
        return sequence.getDisplayableFields();
    }

    /**
     * Field values come only from the hit sequence, so nothing from the alignment appears among
     * the displayable fields.
     */
    public Object getFieldValue(String propertyName) {
        return sequence.getFieldValue(propertyName);
    }

    public String getName() {
        return sequence.getName();
    }

    public URN getURN() {
        return sequence.getURN();
    }

    public Date getCreationDate() {
        return sequence.getCreationDate();
    }

    public String getDescription() {
        return sequence.getDescription();
    }

    public String toHTML() {
        return sequence.toHTML();
    }

    public Element toXML() {
        Element element = new Element(ROOT_ELEMENT_NAME);
        // Each child is written through XMLSerializer.classToXML so that fromXML can rebuild it
        // with classFromXML as the declared interface type.
        element.addContent(XMLSerializer.classToXML(ALIGNMENT, alignment));
        element.addContent(XMLSerializer.classToXML(SEQUENCE, sequence));
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        Element alignmentElement = element.getChild(ALIGNMENT);
        Element sequenceElement = element.getChild(SEQUENCE);
        // Both children are checked before either field is set, so a missing child leaves the
        // document unchanged. If reading the sequence fails after the alignment has been read, the
        // document is left holding the new alignment with the old sequence.
        if (alignmentElement == null || sequenceElement == null) {
            throw new XMLSerializationException("A combined alignment and sequence needs both an alignment and a sequence");
        }
        alignment = XMLSerializer.classFromXML(alignmentElement, SequenceAlignmentDocument.class);
        sequence = XMLSerializer.classFromXML(sequenceElement, SequenceDocument.class);
    }
}
