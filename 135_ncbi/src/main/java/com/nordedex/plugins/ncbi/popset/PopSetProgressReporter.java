/*
 * Search count handler that forwards each count it receives to the listener held by the owning
 * query search.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.plugins.ncbi.ncbidocumentretriever.QueryDocumentSearch;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.SearchCountHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.SearchListener;

class PopSetProgressReporter extends SearchCountHandler{
    QueryDocumentSearch owner;

    PopSetProgressReporter(QueryDocumentSearch owner, SearchListener reporter) {
        super(reporter);
        this.owner = owner;
    }

    @Override
    protected void handleCount(int progress) {
        owner.listener.countReceived(progress);
    }
}
