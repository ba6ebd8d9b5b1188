/*
 * Intercepts documents resolved by the GenBank retrieve callback and, for contig summaries, starts
 * a fetch of the full contig instead of returning the summary. resolveDocument cannot throw
 * checked exceptions, so fetch failures are stored in fields. The caller must call
 * throwPendingErrors once retrieval ends to see them.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.ncbi.NCBIGenBankService;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.io.IOException;

import unnamed.GenBankRetrieveCallback;

public class ContigFetchCallback extends GenBankRetrieveCallback {
    private final String sourceId;
    private final int callbackIndex;
    private final long pollInterval;

    public ContigFetchCallback(String description, RetrieveCallback wrappedCallback, String sourceId, int callbackIndex, long pollInterval) {
        super(description, wrappedCallback);
        this.callbackIndex = callbackIndex;
        this.pollInterval = pollInterval;
        this.sourceId = sourceId;
        // The check runs after the fields are assigned; any other id fails construction because
        // resolveDocument casts the service found under this id to NCBIGenBankService.
        if (!sourceId.equals("NCBI_nucleotide_gbc")){
            throw new IllegalArgumentException("sourceId may only be NCBI_nucleotide_gbc (the GenBank service)");
        }
    }

    private IOException ioError = null;
    private DatabaseServiceException serviceError = null;
    @Override
    protected GenBankSequenceDocument resolveDocument() {
        // A summary is handed to its contig retriever, which delivers the assembled result to the
        // wrapped callback at callbackIndex; null is returned in place of the summary.
        GenBankSequenceDocument doc = super.resolveDocument();
        if (doc instanceof GenBankContigSummarySequence) {
            NCBIGenBankService service = (NCBIGenBankService) PluginUtilities.getGeneiousService(sourceId);
            try {
                ((GenBankContigSequence)doc).getContigs2().fetch((GenBankContigSummarySequence)doc, service, callback, callbackIndex);
            } catch (IOException e) {
                // Only the latest error of each kind is kept; a later failure of the same kind
                // overwrites an earlier one.
                ioError = e;
            } catch (DatabaseServiceException e) {
                serviceError = e;
            }
            return null;
        } else {
            return doc;
        }
    }

    public void throwPendingErrors() throws DatabaseServiceException, IOException {
        // If both kinds were recorded, only the IOException is thrown.
        if (ioError != null) throw ioError;
        if (serviceError != null) throw serviceError;
    }
}
