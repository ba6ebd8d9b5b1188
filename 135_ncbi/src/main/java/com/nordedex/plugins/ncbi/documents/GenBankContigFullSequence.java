/*
 * Builds a full contig sequence document from a summary contig document plus the fetched sequence
 * and annotations, copying the summary's description, date, contig getter, source info, displayed
 * fields with their values, and circularity before it finishes loading.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.ncbi.contig.ContigRegion;

import java.util.List;

public class GenBankContigFullSequence extends GenBankContigSequence {
    public GenBankContigFullSequence() {
    }

    public GenBankContigFullSequence(GenBankContigSummarySequence summarySequence, CharSequence sequence, List<SequenceAnnotation> annotations) throws ContigRegion.DodgyContentException {
        super(summarySequence.getDescription(), sequence, summarySequence.getCreationDate(), summarySequence.getContigGetter());
        setAnnotations(annotations);
        setSourceInfo(summarySequence.getSourceInfo());

        for (DocumentField field : summarySequence.getDisplayableFields()) {
            addDisplayableField(field);
            setFieldValue(field.getCode(), summarySequence.getFieldValue(field.getCode()));
        }
        setCircular(summarySequence.isCircular());
        // Called last so loading completes only after every copied value is set.
        finishLoading();
    }

    @Override
    public boolean isFullSequence() {
        // Marks this as the full sequence rather than the summary.
        return true;
    }
}
