/*
 * Represents a summary-level NCBI BLAST hit built from a hit element of a BLAST XML result. It
 * passes all its data to NcbiBlastHitDocument. It first wraps the single query document in a
 * SequenceSelectionWithDocuments, and it turns a failure to build that selection into a
 * HitRetrievalException.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;

import java.util.Collections;

import org.jdom.Element;

public class NcbiBlastSummaryDocument extends NcbiBlastHitDocument implements SummaryDocument {

    /**
     * Delegates to the superclass's no-argument constructor without setting any state.
     */
    public NcbiBlastSummaryDocument() {
        super();   
    }

    public NcbiBlastSummaryDocument(Element e, AnnotatedPluginDocument queryDocument, SequenceDocument hitDocument, final String databaseName, final int extendRange, final BlastProgram program, final int maxHits, final int cutoff) throws HitRetrievalException {
        // toSelection must be static because it runs inside the super(...) argument list, before
        // the instance exists.
        super(e, toSelection(queryDocument), hitDocument, databaseName, extendRange, program, maxHits);
    }

    private static SequenceSelectionWithDocuments toSelection(final AnnotatedPluginDocument queryDocument) throws HitRetrievalException {
        try {
            return new SequenceSelectionWithDocuments(Collections.singletonList(queryDocument));
        } catch (DocumentOperationException e) {
            // The query's name and the underlying message are kept, and both boolean flags are
            // passed as false.
            throw new HitRetrievalException(queryDocument.getName(), e.getMessage(), false, false);
        }
    }
}
