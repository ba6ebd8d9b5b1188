package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A NucleotideGraph that also knows how many gaps lead and trail its sequence.
 */
public interface ExtendedNucleotideGraph extends NucleotideGraph {

    /**
     * @return the number of gaps at the start of the sequence
     */
    public int getLeadingGapsLength();

    /**
     * @return the number of gaps at the end of the sequence
     */
    public int getTrailingGapsLength();
}
