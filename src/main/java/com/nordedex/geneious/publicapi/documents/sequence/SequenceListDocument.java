package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

/**
 * A document holding a list of nucleotide and/or amino acid sequences.
 */
public interface SequenceListDocument extends PluginDocument {

    /**
     * @return the nucleotide sequences in this list
     */
    public List<NucleotideSequenceDocument> getNucleotideSequences();

    /**
     * @return the amino acid sequences in this list
     */
    public List<AminoAcidSequenceDocument> getAminoAcidSequences();
}
