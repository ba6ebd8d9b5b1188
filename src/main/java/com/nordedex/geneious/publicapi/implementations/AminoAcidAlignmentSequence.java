/*
 * Marks an alignment row as protein: it carries the amino acid document interface and reports the
 * amino acid sequence type. Storing and reading the row is left to AlignmentSequence.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * An alignment row whose residues are amino acids.
 */
class AminoAcidAlignmentSequence extends AlignmentSequence implements AminoAcidSequenceDocument {

    public AminoAcidAlignmentSequence(DefaultAminoAcidSequence sequenceStoredInAlignmentDocument, CharSequence alignmentSequence, URN referencedDocumentUrn, int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, boolean isReferencingDocumentReversed, int sequenceIndexInReferencedSequenceListDocument) {
        super(sequenceStoredInAlignmentDocument, alignmentSequence, referencedDocumentUrn,
                referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, isReferencingDocumentReversed,
                sequenceIndexInReferencedSequenceListDocument);
    }

    /**
     * Restores a row from XML; a malformed element surfaces as XMLSerializationException from the
     * superclass.
     */
    public AminoAcidAlignmentSequence(Element e) throws XMLSerializationException {
        super(e);
    }

    /**
     * The only behaviour this class adds. NucleotideAlignmentSequence differs from it only here,
     * by returning the nucleotide type.
     */
    @Override
    protected SequenceType getSequenceType() {
        return SequenceType.AMINO_ACID;
    }
}
