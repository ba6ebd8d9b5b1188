package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A sequence of amino acids (a protein).
 */
public interface AminoAcidSequenceDocument extends SequenceDocument {
}
