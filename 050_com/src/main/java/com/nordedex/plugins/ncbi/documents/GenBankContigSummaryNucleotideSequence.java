/*
 * Summary contig document marked as nucleotide. Both constructors delegate to
 * GenBankContigSummarySequence, passing the ContigGetter through unchanged and letting any
 * DodgyContentException propagate to the caller.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.plugins.ncbi.contig.c.DodgyContentException;

import java.util.Date;

public class GenBankContigSummaryNucleotideSequence extends GenBankContigSummarySequence implements NucleotideSequenceDocument {

    public GenBankContigSummaryNucleotideSequence() {
    }

    public GenBankContigSummaryNucleotideSequence(String description, CharSequence sequence, Date date, GenBankContigSequence.ContigGetter contigGetter) throws DodgyContentException {
        super(description, sequence, date, contigGetter);
    }
}
