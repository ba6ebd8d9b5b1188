package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;

/**
 * A sequence search hit on a nucleotide sequence, kept together with its alignment to the query.
 */
public class CombinedAlignmentAndNucleotideSequenceDocument extends CombinedAlignmentAndSequenceDocument implements NucleotideSequenceDocument {

    public CombinedAlignmentAndNucleotideSequenceDocument() {
    }

    public CombinedAlignmentAndNucleotideSequenceDocument(SequenceAlignmentDocument alignment, NucleotideSequenceDocument sequence) {
        super(alignment, sequence);
    }
}
