/*
 * Presents an alignment document as a read-only java.util List of JEBL sequences, converting each
 * sequence only when it is read and taking the size from the alignment's sequence count.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.AbstractList;

import jebl.evolution.sequences.Sequence;

/**
 * Read-only view of the sequences of an alignment as JEBL sequences.
 */
public class JeblSequenceList extends AbstractList<Sequence> {

    private SequenceAlignmentDocument alignment;

    JeblSequenceList(SequenceAlignmentDocument alignment) {
        this.alignment = alignment;
    }

    @Override
    public Sequence get(int i) {
        // Converts again on every call, and the index goes unchecked straight to the alignment.
        return SequenceUtilities.asJeblSequence(alignment.getSequence(i));
    }

    @Override
    public int size() {
        return alignment.getNumberOfSequences();
    }
}
