/*
 * Runs database searches and document downloads as background tasks, keeping at most one current
 * task and separate result holders for basic and advanced queries. searchQuery and searchDocuments
 * both go through startTask. startTask builds a SearchOperation, cancels and removes any previous
 * task, picks the results holder by query type, submits a SearchTask and posts a busy status to
 * the shared StatusProvider. The operation it returns is the live result that the task fills in;
 * SearchTask reports completion back through fireStatus and the optional callback.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.DocumentResults;
import com.nordedex.core.documents.DocumentRetrieval;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.virion.jam.panels.StatusProvider;

import unnamed.Task;
import unnamed.TaskRunner;

public class DatabaseSearchModel {
    private final SearchResults basicResults;
    private final SearchResults advancedResults;
    private final DatabaseService databaseService;
    private final List<WritableDatabaseService> writableServices;

    /**
     * Set only by startTask, which cancels and removes the previous value before submitting a new
     * task, so a new search stops the one before it. It is never reset to null here.
     */
    private Task currentTask = null;

    /**
     * The single status sink for this model; fireStatus posts to it, and it is also passed to
     * every SearchOperation.
     */
    private StatusProvider statusProvider = new StatusProvider.Helper();

    public DatabaseSearchModel(DatabaseService ds, List<WritableDatabaseService> writableServices) {
        databaseService = ds;
        this.writableServices = writableServices;
        basicResults = new SearchResults();
        advancedResults = new SearchResults();
    }

    public SearchResults getBasicResults() {
        return basicResults;
    }

    public SearchResults getAdvancedResults() {
        return advancedResults;
    }

    /**
     * Runs with no query, so isSearch is false: the task is labelled "Download", the status reads
     * "Downloading..." and no results holder is marked finished. The operation uses the given
     * service, while the task name still comes from the model's own service.
     */
    public DocumentRetrieval searchDocuments(DatabaseService ds, AnnotatedPluginDocument[] results, CompletionCallback completionCallback) {
        return startTask(ds, writableServices, null, results, completionCallback);
    }

    /**
     * SearchTask passes true when the task completes or is cancelled, and false when it fails.
     */
    public static abstract class CompletionCallback {
        public abstract void onFinished(boolean success);
    }

    private DocumentRetrieval startTask(DatabaseService ds, List<WritableDatabaseService> writableServices, Query q,
                                     AnnotatedPluginDocument[] documents, CompletionCallback completionCallback) {
        // A null service returns null and leaves the current task running.
        if(ds == null) {
            return null;
        }

        final DocumentRetrieval operation = new SearchOperation(ds, writableServices, q, new URN[0], documents, statusProvider);
        if(currentTask != null) {
            currentTask.cancel();
            TaskRunner.remove(currentTask);
        }

        // taskDone becomes the task's shared finished flag, which stops its cancel watcher.
        // operationDone is set once retrieve returns or throws.
        final AtomicBoolean taskDone = new AtomicBoolean(false);
        final AtomicBoolean operationDone = new AtomicBoolean(false);
        // The holder stays null for a null query or any other query type; SearchTask skips
        // searchFinished in that case.
        final AtomicReference results = new AtomicReference(null);
        if(q instanceof BasicSearchQuery) {
            results.set(basicResults);
        } else if(
                q instanceof AdvancedSearchQueryTerm ||
                        q instanceof CompoundSearchQuery) {
            results.set(advancedResults);
        }

        // False for a document download (null query) and for a browse query, both of which are
        // labelled as downloads.
        final boolean isSearch = q != null && !q.isBrowse();
        // Local writable services show "Loading..." instead of "Searching..." and get no
        // "completed" text on success.
        boolean localDB = ds instanceof WritableDatabaseService && ((WritableDatabaseService)ds).isLocal();
        String searchOrDownload = isSearch ? "Search" : "Download";
        SearchTask task = new SearchTask(this, databaseService.getName(),
                searchOrDownload, Task.DATABASE_SEARCH, operation,
            operationDone, ds, searchOrDownload, localDB, completionCallback, results, taskDone);

        TaskRunner.submit(task);
        String statusText;
        if(isSearch) {
            statusText = localDB ? "Loading..." : "Searching...";
        } else {
            statusText = "Downloading...";
        }
        // Type 1 marks the busy state here; SearchTask later posts 0 on success or cancel and 2 on
        // failure.
        fireStatus(1, statusText);
        currentTask = task;
        return operation;
    }

    /**
     * Only the three recognised query types are accepted. Any exception from startTask is
     * rewrapped with just its message, and a null model service yields null instead of an
     * exception.
     */
    public DocumentResults searchQuery(Query query) throws DatabaseServiceModelException {
        if (query instanceof AdvancedSearchQueryTerm || query instanceof CompoundSearchQuery || query instanceof BasicSearchQuery) {
            try {
                return startTask(databaseService, writableServices, query, null, null);
            } catch (Exception exception) {
                throw new DatabaseServiceModelException(exception.getMessage());
            }
        } else {
            throw new DatabaseServiceModelException("Query is not a recognised type");
        }
    }

    public StatusProvider getStatusProvider() {
        return statusProvider;
    }

    /**
     * Package-private so SearchTask can report progress. The listener call is wrapped in a
     * Runnable handed to ThreadUtilities.invokeNowOrLater, so it may run after this method
     * returns.
     */
    final void fireStatus(final int type, final String message) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                statusProvider.fireStatusChanged(type, message);
            }
        });
    }
}
