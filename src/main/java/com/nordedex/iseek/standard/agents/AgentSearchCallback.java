package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

/**
 * Receives the results of one run of a {@link QueryAgent}. Each document not retrieved before is
 * copied, unread, into the agent's destination (except on a first run that only stores new
 * documents) and its URN is remembered. The first failure to store is kept in
 * addDocumentsException for the agent to report once the search returns.
 */
class AgentSearchCallback extends RetrieveCallback {
    private final QueryAgent agent;
    private final AtomicReference<DatabaseServiceException> addDocumentsException;
    /**
     * Set by the agent once its run has finished; results arriving after that are ignored.
     */
    private final AtomicBoolean workComplete;

    AgentSearchCallback(QueryAgent agent, AtomicReference<DatabaseServiceException> addDocumentsException, AtomicBoolean workComplete) {
        this.agent = agent;
        this.addDocumentsException = addDocumentsException;
        this.workComplete = workComplete;
    }

    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        _add(DocumentUtilities.createAnnotatedPluginDocument(document), searchResultProperties);
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        if (document == null || _isCanceled() || agent.docsAlreadyRetrieved.contains(document.getURN())) {
            return;
        }
        if (!agent.onlyStoreNew) {
            try {
                AnnotatedPluginDocument copy = agent.getDestination().addDocumentCopyWithProperties(document, ProgressListener.EMPTY, searchResultProperties);
                copy.setUnread(true);
            } catch (DatabaseServiceException e) {
                addDocumentsException.compareAndSet(null, e);
                // nothing more can be stored; stop the search
                agent.isCancelled = true;
                return;
            }
        }
        // Recorded whether stored or not, so later searches leave it out.
        agent.docsAlreadyRetrieved.add(document.getURN());
        agent.fireStatusChanged(false);
    }

    protected boolean _isCanceled() {
        return agent.isCancelled || workComplete.get() || super._isCanceled();
    }
}
