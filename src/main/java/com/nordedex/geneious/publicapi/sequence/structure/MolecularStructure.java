package com.nordedex.geneious.publicapi.sequence.structure;

/**
 * A representation of a molecular structure.
 * There will be a number of implementations of this interface for different formats of molecular structure file.
 */
public interface MolecularStructure
{
    /**
     * Method for accessing the structure itself.
     */
    public String getStructure();
}
