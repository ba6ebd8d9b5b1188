/*
 * Marks an aligned sequence as amino acid, so instanceof AminoAcidSequence checks match it.
 */
package com.nordedex.geneious.publicapi.sequence;

class AminoAcidAlignmentSequence extends AlignmentSequence implements AminoAcidSequence {

    public AminoAcidAlignmentSequence(Sequence sequence, String alignment) {
        super(sequence, alignment);
    }
}
