package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;

/**
 * Runs searches on a database service for callers outside the search panels, such as agents.
 */
public class DatabaseSearcher {

    /**
     * Searches the service, handing each result to the callback, and returns when the search ends
     * or the callback is cancelled.
     *
     * @param documentsNotToRetrieve the URNs of documents the caller already has; the service
     *                               leaves them out of the results.
     */
    public static void search(DatabaseService service, Query query, RetrieveCallback callback, URN[] documentsNotToRetrieve)
            throws DatabaseServiceException {
        service.retrieve(query, callback, documentsNotToRetrieve);
    }
}
