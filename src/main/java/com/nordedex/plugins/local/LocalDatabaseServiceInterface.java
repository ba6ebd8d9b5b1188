package com.nordedex.plugins.local;

import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.geneious.publicapi.databaseservice.Query;

/**
 * Functionality missing in com.nordedex.geneious.publicapi.databaseservice.DatabaseService which is needed by LocalDatabaseService
 */
public interface LocalDatabaseServiceInterface {
    /**
     * @param query The query to search the document list for
     * @return A LiveDocumentList containing those documents that match the
     * specified query.
     */
    public LiveDocumentList search(Query query)
            throws RepositoryException;
}
