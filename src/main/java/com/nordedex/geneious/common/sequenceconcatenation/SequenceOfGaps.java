/*
 * A sequence document of a given length made only of gaps, with nucleotide and amino acid variants
 * returned by the two factory methods so callers get the matching sequence type. Residues come
 * from SequenceCharSequence.withTerminalGaps with empty content and the full length, the
 * annotation list is empty, and the result is never circular. URN, creation date, HTML and both
 * XML methods throw UnsupportedOperationException, so these documents cannot be saved or rendered.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Sequence document which is composed entirely of gaps.
 */
public abstract class SequenceOfGaps implements SequenceDocument {

    /**
     * Number of gap positions reported as the sequence length.
     */
    private final int length;
    private final String name;
    private final String description;

    public static SequenceOfGaps getNucleotideInstance(int length, String name, String description) {
        return new NucleotideSequenceOfGapsDocument(length, name, description);
    }

    public static SequenceOfGaps getAminoAcidInstance(int length, String name, String description) {
        return new AminoAcidSequenceOfGapsDocument(length, name, description);
    }

    /**
     * The constructor is private, so these nested classes are the only subclasses; they add just
     * the sequence-type interface.
     */
    private static final class NucleotideSequenceOfGapsDocument extends SequenceOfGaps implements NucleotideSequenceDocument {
        NucleotideSequenceOfGapsDocument(int length, String name, String description) {
            super(length, name, description);
        }
    }

    private static final class AminoAcidSequenceOfGapsDocument extends SequenceOfGaps implements AminoAcidSequenceDocument {
        AminoAcidSequenceOfGapsDocument(int length, String name, String description) {
            super(length, name, description);
        }
    }

    private SequenceOfGaps(int length, String name, String description) {
        this.length = length;
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public final String getSequenceString() {
        return getCharSequence().toString();
    }

    public SequenceCharSequence getCharSequence() {
        // Built on each call from 0 leading gaps, empty content and length trailing gaps, so the
        // whole sequence is gaps.
        return SequenceCharSequence.withTerminalGaps(0, "", length);
    }

    public int getSequenceLength() {
        return length;
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        // Returns a new empty list on each call.
        return new ArrayList<SequenceAnnotation>();
    }

    public boolean isCircular() {
        return false;
    }

    public List<DocumentField> getDisplayableFields() {
        // Returns null, not an empty list, so callers must check for null.
        return null;
    }

    /**
     * Every key yields null, including name and description, which are available only through
     * their getters.
     */
    public Object getFieldValue(String key) {
        return null;
    }

    /**
     * All of the following operations throw, so code that stores, renders or serialises documents
     * must not receive this type.
     */
    public URN getURN() {
        throw new UnsupportedOperationException("not supported");
    }

    public Date getCreationDate() {
        throw new UnsupportedOperationException("not supported");
    }

    public String toHTML() {
        throw new UnsupportedOperationException("not supported");
    }

    public Element toXML() {
        throw new UnsupportedOperationException("not supported");
    }

    public void fromXML(Element xml) throws XMLSerializationException {
        throw new UnsupportedOperationException("not supported");
    }
}
