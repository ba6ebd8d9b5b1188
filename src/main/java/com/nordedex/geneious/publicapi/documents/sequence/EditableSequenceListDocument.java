package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A sequence list whose sequences can be added, removed and reordered.
 */
public interface EditableSequenceListDocument extends SequenceListDocument {

    /**
     * @param oldForNewIndices for each new index, the index the sequence had before
     */
    void reorderNucleotideSequences(int[] oldForNewIndices);

    /**
     * @param oldForNewIndices for each new index, the index the sequence had before
     */
    void reorderAminoAcidSequences(int[] oldForNewIndices);

    void removeNucleotideSequence(int index);

    void removeAminoAcidSequence(int index);

    void addNucleotideSequence(NucleotideSequenceDocument sequence);

    void addAminoAcidSequence(AminoAcidSequenceDocument sequence);
}
