/*
 * Marks a concatenation as protein by adding the AminoAcidSequence interface to
 * ConcatenationSequence; joining, offsets and annotations all come from the superclass, to which
 * each constructor forwards.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.sequence.AminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.Sequence;

public class ConcatenationAminoAcidSequence extends ConcatenationSequence implements AminoAcidSequence {

    /**
     * Leaves the concatenation empty until the superclass fromElement restores its members.
     */
    public ConcatenationAminoAcidSequence() {
    }

    public ConcatenationAminoAcidSequence(Sequence[] sequences, String name, String description) {
        super(sequences, name, description);
    }

    public ConcatenationAminoAcidSequence(AnnotatedPluginDocument[] documents) {
        super(documents);
    }
}
