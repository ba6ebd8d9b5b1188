/*
 * Lets a service hand out its documents as a LiveDocumentList.
 */
package com.nordedex.plugins.local;

import com.nordedex.core.documents.LiveDocumentList;

public interface BrowsableDatabaseService {
    public LiveDocumentList getDocumentList();
}
