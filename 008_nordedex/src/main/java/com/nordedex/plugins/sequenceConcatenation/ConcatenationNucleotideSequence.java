/*
 * Marks a concatenation as nucleotide by adding the NucleotideSequence interface to
 * ConcatenationSequence; joining, offsets and annotations all come from the superclass, to which
 * each constructor forwards.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.sequence.NucleotideSequence;
import com.nordedex.geneious.publicapi.sequence.Sequence;

public class ConcatenationNucleotideSequence extends ConcatenationSequence implements NucleotideSequence {

    /**
     * Leaves the concatenation empty until the superclass fromElement restores its members.
     */
    public ConcatenationNucleotideSequence() {
    }

    public ConcatenationNucleotideSequence(Sequence[] sequences, String name, String description) {
        super(sequences, name, description);
    }

    public ConcatenationNucleotideSequence(AnnotatedPluginDocument[] documents) {
        super(documents);
    }
}
