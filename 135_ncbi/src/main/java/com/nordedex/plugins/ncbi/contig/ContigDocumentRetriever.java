/*
 * Retrieves contig documents through the DocumentRetriever flow, but every retrieval task it makes
 * is a ContigFetchCallback tied to the contig accession given at construction. Once the superclass
 * has processed a retrieved document, that task is asked to throw its pending errors.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.plugins.PluginHelper;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrieveQuery;

import java.io.IOException;

import org.jdom.JDOMException;

import unnamed.RetrievalTask;

public class ContigDocumentRetriever extends DocumentRetriever {
    private final String contigAccession;

    public ContigDocumentRetriever(RetrieveCallback callback, String databaseKey, boolean idsAreAccessions, String databaseRetrieveURL, String contigAccession) {
        super(callback, databaseKey, idsAreAccessions, databaseRetrieveURL);
        this.contigAccession = contigAccession;
    }

    @Override
    protected RetrievalTask createRetrievalTask(RetrieveCallback callback, RetrieveQuery query) {
        // Built from the stored accession rather than the query, with fixed "GB" and 1 arguments
        // and the current retrieveOptions value.
        return new ContigFetchCallback("GB", callback, contigAccession, 1, retrieveOptions.getValue());
    }


    @Override
    protected void processRetrievedDocument(String retrievalUrl, PluginHelper pluginHelper, RetrievalTask task) throws IOException, JDOMException, DatabaseServiceException {
        // Pending errors are raised only after the superclass has processed this document; the
        // cast relies on the task coming from createRetrievalTask above.
        super.processRetrievedDocument(retrievalUrl, pluginHelper, task);
        ((ContigFetchCallback)task).throwPendingErrors();

    }
}
