package com.nordedex.plugins.local;

import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;

/**
 * Service whose documents can also be read as a live document list.
 */
public interface BrowsableDatabaseService extends DatabaseService {
    public LiveDocumentList getDocumentList();
}
