/*
 * Marks an alignment row as nucleotide: it carries the nucleotide document interface and reports
 * the nucleotide sequence type. Storing and reading the row is left to AlignmentSequence.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * An alignment row whose residues are nucleotides.
 */
class NucleotideAlignmentSequence extends AlignmentSequence implements NucleotideSequenceDocument {

    public NucleotideAlignmentSequence(DefaultNucleotideSequence sequenceStoredInAlignmentDocument, CharSequence alignmentSequence, URN referencedDocumentUrn, int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, boolean isReferencingDocumentReversed, int sequenceIndexInReferencedSequenceListDocument) {
        super(sequenceStoredInAlignmentDocument, alignmentSequence, referencedDocumentUrn,
                referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, isReferencingDocumentReversed,
                sequenceIndexInReferencedSequenceListDocument);
    }

    /**
     * Restores a row from XML; a malformed element surfaces as XMLSerializationException from the
     * superclass.
     */
    public NucleotideAlignmentSequence(Element e) throws XMLSerializationException {
        super(e);
    }

    /**
     * The only behaviour this class adds. AminoAcidAlignmentSequence differs from it only here, by
     * returning the amino acid type.
     */
    @Override
    protected SequenceType getSequenceType() {
        return SequenceType.NUCLEOTIDE;
    }
}
