package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * An editable sequence list whose sequences can also be replaced in place, e.g. by trimmed or renamed
 * copies, keeping their positions.
 */
public interface ExtendedEditableSequenceListDocument extends EditableSequenceListDocument {

    void replaceNucleotideSequence(int index, NucleotideSequenceDocument replacement);

    void replaceAminoAcidSequence(int index, AminoAcidSequenceDocument replacement);
}
