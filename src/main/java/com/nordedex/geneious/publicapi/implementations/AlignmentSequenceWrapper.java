/*
 * Presents each row of an alignment as a sequence document whose calls all go to a replaceable
 * inner sequence. create picks one of three private row classes from the kind of the given
 * sequence, so instanceof tests on the row give the same answer as on the sequence. setInternal
 * later swaps the inner sequence while the row object stays the same. Every forwarding method
 * reads the field afresh, so a swap takes effect on the next call from any thread.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * A row of a {@link DefaultAlignmentDocument} as handed out to callers. It forwards every call to the
 * sequence it holds, which the alignment may replace (for example by an editable copy) while callers keep
 * the same row object. {@link #create} picks the subclass matching the kind of sequence.
 */
abstract class AlignmentSequenceWrapper implements SequenceDocument {

    /**
     * Volatile so that a sequence set by setInternal on one thread is seen by forwarding calls on
     * other threads without locking.
     */
    private volatile SequenceDocument internal;

    private AlignmentSequenceWrapper(SequenceDocument internal) {
        this.internal = internal;
    }

    /**
     * @param sequence the row sequence
     * @return a wrapper of the same kind (nucleotide, nucleotide graph or amino acid) as the sequence
     */
    static AlignmentSequenceWrapper create(SequenceDocument sequence) {
        // The graph kind is tested first so a chromatogram sequence gets the row that also
        // forwards the chromatogram and quality calls. Any sequence that is neither a graph nor an
        // amino acid sequence falls through to a nucleotide row.
        if(sequence instanceof NucleotideGraphSequenceDocument) {
            return new NucleotideGraphRow(sequence);
        } else if(sequence instanceof AminoAcidSequenceDocument) {
            return new AminoAcidRow(sequence);
        }
        return new NucleotideRow(sequence);
    }

    SequenceDocument getInternal() {
        return internal;
    }

    /**
     * @param sequence the sequence this row now forwards to; it must be of the same kind as the previous one
     */
    void setInternal(SequenceDocument sequence) {
        // The kind is not checked here. If a graph row is given a sequence that is not a
        // NucleotideGraph, its next chromatogram or quality call throws a ClassCastException in
        // graph().
        internal = sequence;
    }

    public String getSequenceString() {
        return internal.getSequenceString();
    }

    public SequenceCharSequence getCharSequence() {
        return internal.getCharSequence();
    }

    public int getSequenceLength() {
        return internal.getSequenceLength();
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        return internal.getSequenceAnnotations();
    }

    public boolean isCircular() {
        return internal.isCircular();
    }

    public String getName() {
        return internal.getName();
    }

    public String getDescription() {
        return internal.getDescription();
    }

    public URN getURN() {
        return internal.getURN();
    }

    public Date getCreationDate() {
        return internal.getCreationDate();
    }

    public String toHTML() {
        return internal.toHTML();
    }

    public List<DocumentField> getDisplayableFields() {
        return internal.getDisplayableFields();
    }

    public Object getFieldValue(String fieldCodeName) {
        return internal.getFieldValue(fieldCodeName);
    }

    /**
     * Serialization goes to the held sequence, so the XML is that sequence's own. fromXML below
     * likewise restores into the held sequence instead of replacing it.
     */
    public Element toXML() {
        return internal.toXML();
    }

    public void fromXML(Element element) throws XMLSerializationException {
        internal.fromXML(element);
    }

    @Override
    public String toString() {
        return internal.toString();
    }

    /**
     * Adds only the nucleotide marker interface; like AminoAcidRow, it needs nothing beyond the
     * inherited forwarding methods.
     */
    private static class NucleotideRow extends AlignmentSequenceWrapper implements NucleotideSequenceDocument {
        NucleotideRow(SequenceDocument internal) {
            super(internal);
        }
    }

    private static class AminoAcidRow extends AlignmentSequenceWrapper implements AminoAcidSequenceDocument {
        AminoAcidRow(SequenceDocument internal) {
            super(internal);
        }
    }

    private static class NucleotideGraphRow extends AlignmentSequenceWrapper implements NucleotideGraphSequenceDocument {
        NucleotideGraphRow(SequenceDocument internal) {
            super(internal);
        }

        /**
         * Casts the current inner sequence on each call, so after setInternal the graph calls go
         * to the new sequence.
         */
        private NucleotideGraph graph() {
            return (NucleotideGraph) getInternal();
        }

        public int getChromatogramValue(int channel, int chromatogramPos) {
            return graph().getChromatogramValue(channel, chromatogramPos);
        }

        public boolean hasChromatogramValues(int channel) {
            return graph().hasChromatogramValues(channel);
        }

        public int getChromatogramPositionForResidue(int sequencePos) {
            return graph().getChromatogramPositionForResidue(sequencePos);
        }

        public boolean hasChromatogramPositionsForResidues() {
            return graph().hasChromatogramPositionsForResidues();
        }

        public int getSequenceQuality(int sequencePos) {
            return graph().getSequenceQuality(sequencePos);
        }

        public boolean hasSequenceQualities() {
            return graph().hasSequenceQualities();
        }

        public int getChromatogramLength() {
            return graph().getChromatogramLength();
        }
    }
}
