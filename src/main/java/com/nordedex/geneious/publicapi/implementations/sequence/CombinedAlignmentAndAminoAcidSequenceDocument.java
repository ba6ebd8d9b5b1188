package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;

/**
 * A sequence search hit on a protein sequence, kept together with its alignment to the query.
 */
public class CombinedAlignmentAndAminoAcidSequenceDocument extends CombinedAlignmentAndSequenceDocument implements AminoAcidSequenceDocument {

    public CombinedAlignmentAndAminoAcidSequenceDocument() {
    }

    public CombinedAlignmentAndAminoAcidSequenceDocument(SequenceAlignmentDocument alignment, AminoAcidSequenceDocument sequence) {
        super(alignment, sequence);
    }
}
