/*
 * Summary contig document marked as amino acid. Both constructors delegate to
 * GenBankContigSummarySequence, passing the ContigGetter through unchanged and letting any
 * DodgyContentException propagate to the caller.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.plugins.ncbi.contig.c.DodgyContentException;

import java.util.Date;

public class GenBankContigSummaryAminoAcidSequence extends GenBankContigSummarySequence implements AminoAcidSequenceDocument  {
    public GenBankContigSummaryAminoAcidSequence() {
    }

    public GenBankContigSummaryAminoAcidSequence(String description, CharSequence sequence, Date date, GenBankContigSequence.ContigGetter contigGetter) throws DodgyContentException {
        super(description, sequence, date, contigGetter);
    }
}
