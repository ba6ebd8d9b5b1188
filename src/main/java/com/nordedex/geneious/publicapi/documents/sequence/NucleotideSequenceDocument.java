package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A sequence of nucleotides (DNA or RNA).
 */
public interface NucleotideSequenceDocument extends SequenceDocument {
}
