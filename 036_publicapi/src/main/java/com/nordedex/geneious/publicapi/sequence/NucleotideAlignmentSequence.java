/*
 * Marks an aligned sequence as nucleotide, so instanceof NucleotideSequence checks match it.
 */
package com.nordedex.geneious.publicapi.sequence;

class NucleotideAlignmentSequence extends AlignmentSequence implements NucleotideSequence {

    public NucleotideAlignmentSequence(Sequence sequence, String alignment) {
        super(sequence, alignment);
    }

}
