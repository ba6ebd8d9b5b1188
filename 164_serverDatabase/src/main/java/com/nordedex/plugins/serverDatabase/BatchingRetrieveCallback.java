/*
 * Wraps a RetrieveCallback and forwards each arriving document according to how the query filters.
 * If the query matches everything, documents pass straight through. If it matches nothing, they
 * are dropped. Otherwise documents are buffered by URN, and a background thread checks the buffer
 * against the service's document filter and forwards only the matches. Callers poll awaitFinished
 * until markFinished is called.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class BatchingRetrieveCallback extends RetrieveCallback {
    private boolean finished = false;
    private RetrieveCallback delegate;
    private Query query;
    private ServerDatabaseService service;

    public BatchingRetrieveCallback(RetrieveCallback callback, Query query, ServerDatabaseService service) {
        this.delegate = callback;
        this.query = query;
        this.service = service;
    }

    /**
     * Polls every 500 ms and returns only after markFinished has been called, from any thread.
     */
    public void awaitFinished() {
        while(!finished) {
            ThreadUtilities.sleep(500L);
        }
    }

    public void markFinished() {
        this.finished = true;
    }

    public boolean isFiltered() {
        return QueryHelper.hasFilter(query);
    }

    /**
     * Only annotated documents are handled; this overload always throws.
     */
    protected void _add(PluginDocument document, Map<String, Object> searchHighlightterms) {
        throw new IllegalStateException("Should not be called!");
    }

    /**
     * Shared by adding threads and the flush thread. It is keyed by URN, so re-adding a document
     * before a flush replaces its earlier entry and highlight terms.
     */
    final Map<URN, PendingDocument> pendingDocuments = Collections.synchronizedMap(new HashMap<URN, PendingDocument>());
    final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchHighlightTerms) {
        if(QueryHelper.matchesAll(query)) {
            delegate.add(document, searchHighlightTerms);
        }
        else if(!QueryHelper.matchesNone(query)) {
            pendingDocuments.put(document.getURN(), new PendingDocument(document, searchHighlightTerms));
            // getAndSet returns the previous value, so only the first addition after a reset
            // starts a flush thread; later additions join its pending batch.
            if(!flushScheduled.getAndSet(true)) {
                (new Thread("Adding new documents to callback") {
                    @Override
                    public void run() {
                        flushPendingDocuments();
                    }
                }).start();
            }
        }
    }

    // Passes on only the pending documents whose URNs pass the query's filter
    private void flushPendingDocuments() {
        List<URN> urnsThatFilterTests = null;
        try {
            List allDocumentsInCurrentQuery = QueryHelper.getDocumentsInQuery(service, query);
            // The filter decides which of the query's documents match, and the pending entries are
            // then checked against that URN list.
            urnsThatFilterTests = (List<URN>) service.documentFilter.getMatchingUrns(allDocumentsInCurrentQuery, new URN[0], query, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            // On failure the URN list stays null, so the pending batch is cleared below without
            // forwarding any of it.
            e.printStackTrace();
        }

        // Locking the synchronized map's own monitor blocks puts while the map is iterated and
        // cleared.
        synchronized (pendingDocuments) {
            if(urnsThatFilterTests != null) {
                for(Map.Entry<URN, PendingDocument> entry : pendingDocuments.entrySet()) {
                    if(urnsThatFilterTests.contains(entry.getKey())) {
                        PendingDocument pendingDocument = entry.getValue();
                        delegate.add(pendingDocument.document, pendingDocument.attributes);
                    }
                }
            }
            pendingDocuments.clear();
            // Reset inside the lock and after clearing, so the next addition schedules a fresh
            // flush.
            flushScheduled.set(false);
        }
    }

    /**
     * Removals skip the pending buffer and go straight to the delegate.
     */
    public void remove(AnnotatedPluginDocument document) {
        delegate.remove(document);
    }

    public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener listener) {
        return delegate.acceptsChangesAfterRetrieveCompletes(listener);
    }

    private static class PendingDocument {
        AnnotatedPluginDocument document;
        Map<String, Object> attributes;

        private PendingDocument(AnnotatedPluginDocument document, Map<String, Object> attributes) {
            this.document = document;
            this.attributes = attributes;
        }
    }
}
