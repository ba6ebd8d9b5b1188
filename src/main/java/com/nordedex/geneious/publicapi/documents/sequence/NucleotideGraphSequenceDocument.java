package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A nucleotide sequence with chromatogram traces and/or quality values.
 */
public interface NucleotideGraphSequenceDocument extends NucleotideSequenceDocument, NucleotideGraph {
}
