/*
 * Represents a contig sequence as a summary without its bases. Its sequence shows placeholders or
 * nothing depending on scaffold data, its contig annotations are merged into its own at load time,
 * and it reports a fixed database key.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.ncbi.KnowsSourceSummaryDocument;
import com.nordedex.plugins.ncbi.contig.ContigRegion;
import com.nordedex.plugins.ncbi.contig.ContigRetriever;

import java.util.Date;

public class GenBankContigSummarySequence extends GenBankContigSequence implements KnowsSourceSummaryDocument {
    public GenBankContigSummarySequence() {
    }

    public GenBankContigSummarySequence(String s, CharSequence sequence, Date date, ContigGetter contigGetter) throws ContigRegion.DodgyContentException {
        super(s, sequence, date, contigGetter);
    }

    @Override
    public SequenceCharSequence getCharSequence() {
        // Without WGS scaffold data the sequence string is a string of ?s
        // (so the sequence length doesn't change).
        if(ContigRetriever.findAltSeqData(this, "WGS_SCAFLD") == null) {
            // With a header length of "5" this yields "?????"; a missing or non-numeric length
            // makes parseInt throw.
            return SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence("?", Integer.parseInt(getHeaderValue("length"))));
        } else {
            // When WGS scaffold data is present, the sequence is empty instead.
            return SequenceCharSequence.valueOf("");
        }
    }

    @Override
    public void finishLoading() {
        // Merging happens before super.finishLoading, and getContigAnnotations builds the contigs
        // if needed, so the contig getter must be set by then.
        setAnnotations(CollectionUtilities.concatenate(getSequenceAnnotations(), getContigAnnotations()));
        super.finishLoading();
    }

    public String getDatabaseKey() {
        return "NCBI_nucleotide_gbc";
    }
}
