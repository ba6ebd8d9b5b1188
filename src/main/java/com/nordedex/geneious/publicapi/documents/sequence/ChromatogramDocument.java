package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A nucleotide sequence read from a sequencer trace (chromatogram).
 */
public interface ChromatogramDocument extends NucleotideGraphSequenceDocument {
}
