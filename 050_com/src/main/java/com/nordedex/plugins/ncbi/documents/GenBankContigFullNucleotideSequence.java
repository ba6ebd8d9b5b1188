/*
 * Full contig sequence document marked as nucleotide through its interface. Both constructors
 * delegate to GenBankContigFullSequence, which builds the document from a summary, the sequence
 * and its annotations.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.ncbi.contig.c.DodgyContentException;

import java.util.List;

public class GenBankContigFullNucleotideSequence extends GenBankContigFullSequence implements NucleotideSequenceDocument {
    public GenBankContigFullNucleotideSequence() {
    }

    /**
     * DodgyContentException comes from the superclass constructor and is passed on unhandled.
     */
    public GenBankContigFullNucleotideSequence(GenBankContigSummarySequence summary, CharSequence sequence, List<SequenceAnnotation> annotations) throws DodgyContentException {
        super(summary, sequence, annotations);
    }
}
