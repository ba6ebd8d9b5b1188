/*
 * Summary service for popsets. It builds PopSetSummaryDocument summaries from search result items
 * and retrieves full popsets through PopSetRetriever. It then pairs each retrieved popset with its
 * summary by name. URN retrieval runs a query search that fetches one item per batch and reports
 * counts through PopSetProgressReporter. PopSetDocumentFetcher is passed to that search as its
 * reporter.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.NCBISummaryService;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentSearch;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.QueryDocumentSearch;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.SearchCountHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.UrnDocumentSearch;

import org.jdom.Element;

public class PopSetService extends NCBISummaryService {

    private final String databaseName;
    private final String clientName;

    public PopSetService(String databaseName, String clientName) {
        super(databaseName);
        this.databaseName = databaseName;
        this.clientName = clientName;
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        DocumentSearch retriever = createRetriever(query);
        PopSetDocumentFetcher reporter = new PopSetDocumentFetcher(databaseName, clientName, callback);
        new UrnDocumentSearch(retriever, reporter, urns).run();
    }

    @Override
    protected PluginDocument createSummaryDocument(Element item, int order) {
        return new PopSetSummaryDocument(item);
    }

    @Override
    protected DocumentRetriever createDocumentRetriever(RetrieveCallback callback, AnnotatedPluginDocument[] documents, String kind) {
        // kind goes in as the retriever's clientName argument, and this service's clientName as
        // its clientVersion argument.
        return new PopSetRetriever(documents, callback, kind, clientName);
    }

    @Override
    protected boolean matchesSummary(PluginDocument summary, PluginDocument sequence) {
        // Only a PopSetDocument can match, and a null summary matches nothing. Names are compared
        // exactly, so the summary's Gi-based name must equal the popset name copied from it.
        if(!(sequence instanceof PopSetDocument) || summary == null) {
            return false;
        }
        return summary.getName().equals(sequence.getName());
    }


    protected DocumentSearch createRetriever(Query query) {
        return new QueryDocumentSearch(query, databaseName){

            @Override
            protected int getBatchSize() {
                // Items are requested one per batch.
                return 1;
            }

            @Override
            protected SearchCountHandler createCountHandler() {
                // The reporter sends counts to this search's own listener field.
                return new PopSetProgressReporter(this, listener);
            }
        };
    }
}
