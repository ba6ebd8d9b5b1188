/*
 * Wraps a RetrieveCallback so that documents reported during a search reach it only after the
 * database confirms they match the query. Empty searches pass documents straight through. Basic
 * (non-advanced) searches buffer each document by URN and start one background thread. That thread
 * runs the query, forwards the buffered documents whose URNs are in the result, and empties the
 * buffer. Documents reported for advanced searches are not forwarded by _add, while removals and
 * the after-retrieve listener go directly to the wrapped callback.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

/**
 * This will defer the call to RetrieveCallback.add(doc) until after it has
 * been determined that that doc is actually a match for the query
 */
class DeferredRetrieveCallback extends RetrieveCallback {
    private RetrieveCallback callback;
    private Query query;
    private ServerDatabaseService service;

    public DeferredRetrieveCallback(RetrieveCallback callback, Query query, ServerDatabaseService service) {
        this.callback = callback;
        this.query = query;
        this.service = service;
    }

    public boolean isBrowseQuery() {
        // A query counts as a browse when it includes subfolders.
        return SearchQueries.includesSubfolders(query);
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchAttributes) {
        // Only the AnnotatedPluginDocument route is supported; this variant always throws.
        throw new IllegalStateException("Should not be called!");
    }

    private static class PendingDocument {
        AnnotatedPluginDocument document;
        Map<String, Object> metadata;

        private PendingDocument(AnnotatedPluginDocument document, Map<String, Object> metadata) {
            this.document = document;
            this.metadata = metadata;
        }
    }

    /**
     * Keyed by URN, so re-adding a document before a flush replaces its earlier entry. It is a
     * synchronized map so flushPending can lock it as a whole.
     */
    final Map<URN, PendingDocument> pendingDocuments = Collections.synchronizedMap(
            new HashMap<URN, PendingDocument>());

    /**
     * Set while a flush thread is pending. It is cleared under the map lock at the end of
     * flushPending, so a document added after that starts a new thread.
     */
    final AtomicBoolean flushScheduled = new AtomicBoolean(false);

    protected void _add(final AnnotatedPluginDocument document, Map<String, Object> searchAttributes) {
        if(SearchQueries.isEmptySearch(query)) {
            callback.add(document, searchAttributes);
        } else if(!SearchQueries.isAdvancedSearch(query)) {
            pendingDocuments.put(document.getURN(), new PendingDocument(document, searchAttributes));
            // getAndSet returns the old value, so only the caller that turns the flag from false
            // to true starts the thread.
            if(!flushScheduled.getAndSet(true)) {
                new Thread("Adding new documents to callback") {
                    public void run() {
                        flushPending();
                    }
                }.start();
            }
        }
    }

    private void flushPending() {
        List<URN> passedDocs = null;
        try {
            List<Integer> searchIds = SearchQueries.getSearchGroupIds(service, query);

            // Asks the database which URNs match the query within the search groups; the empty URN
            // array is passed as-is.
            passedDocs = service.documentSearcher.searchUrns(searchIds, new URN[0], query);
        } catch (DatabaseServiceException e) {
            // On failure passedDocs stays null, and the pending documents are cleared below
            // without being forwarded.
            e.printStackTrace();
        }

        // Holding the map's lock keeps new documents out of pendingDocuments while we are processing
        synchronized (pendingDocuments) {
            if(passedDocs != null) {
                for (Map.Entry<URN, PendingDocument> docEntry : pendingDocuments.entrySet()) {
                    if(passedDocs.contains(docEntry.getKey())) {
                        PendingDocument doc = docEntry.getValue();
                        callback.add(doc.document, doc.metadata);
                    }
                }
            }
            pendingDocuments.clear();
            flushScheduled.set(false);
        }
    }

    @Override
    public void remove(AnnotatedPluginDocument doc) {
        callback.remove(doc);
    }

    @Override
    public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener listener) {
        return callback.acceptsChangesAfterRetrieveCompletes(listener);
    }
}
