/*
 * Runs searches and downloads against one database service as background tasks and hands back
 * document lists that fill while the task runs. search accepts only advanced-term, compound or
 * basic queries. A local service's own live list is populated by startLocalSearchTask; any other
 * service is queried through startRetrievalTask, which download also uses to fetch full documents
 * for summaries by URN. Both starters share searchTask, so starting one interrupts and cancels the
 * task started before it. Progress reaches the panel as status changes on statusProvider through
 * DocumentListTaskListener, and the search models are notified when a search ends.
 */
package com.nordedex.iseek.databasepanel;

import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.core.tasks.Task;
import com.nordedex.core.tasks.TaskListener;
import com.nordedex.core.tasks.TaskScheduler;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.local.LocalDatabaseServiceInterface;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;

import java.awt.Component;
import java.util.Map;

public class DatabaseServiceModel {
    /**
     * Notified when a remote basic search ends; local searches notify both models.
     */
    public final SearchModel basicSearchModel;
    public final SearchModel advancedSearchModel;
    private final DatabaseService databaseService;
    /**
     * The most recently scheduled task, held so the next search or download can interrupt and
     * cancel it before its own task is scheduled.
     */
    private Task searchTask = null;

    /**
     * Status sink for the panel, and pressing its status button does nothing.
     * DocumentListTaskListener and the author-name hint in executeSearch post messages to it.
     */
    public StatusProvider statusProvider = new StatusProvider.Helper() {
        public final void statusButtonPressed() {
        }
    };

    public DatabaseServiceModel(DatabaseService databaseService) {
        this.databaseService = databaseService;
        this.basicSearchModel = new SearchModel();
        this.advancedSearchModel = new SearchModel();
    }

    /**
     * Turns milliseconds into a rough phrase with a leading space. Whole seconds are used under a
     * minute, then minutes, moving to hours only above 60 minutes and to days only above 24 hours,
     * truncating at each step. E.g. 150000 ms is 150 s, then 2, giving " (approximately 2
     * minutes)"; 5400000 ms is 90 minutes, above 60, so 90/60 = 1 gives " (approximately 1 hour)".
     */
    private static String describeDuration(long duration) {
        int num;

        num = (int)(duration / 1000);

        if(num < 60) {
            return " (approximately "+num + " secs)";
        }
        num /= 60;
        if(num == 1) {
            return " (approximately 1 minute)";
        }
        if(num > 60) {
            num /= 60;
            if(num == 1) {
                return " (approximately 1 hour)";
            }
            if(num > 24) {
                num /= 24;
                if(num == 1) {
                    return " (approximately 1 day)";
                }
                return " (approximately " + num + " days)";
            }
            return " (approximately " + num + " hours)";
        }
        return " (approximately "+ num + " minutes)";
    }

    /**
     * Returns the list at once while a task fills it. A RepositoryException, including the one for
     * an unsupported query type, is rethrown as DatabaseServiceModelException carrying only its
     * message.
     */
    public final DocumentList search(final Query query) throws DatabaseServiceModelException {
        try {
            return executeSearch(query);
        } catch (RepositoryException e) {
            throw new DatabaseServiceModelException(e.getMessage());
        }
    }

    /**
     * Told once a download has ended, whether it completed or was cancelled.
     */
    public interface DownloadListener {
        /**
         * download always passes true.
         */
        void downloadFinished(boolean initialAttempt);
    }

    /**
     * Starts retrieving the full documents of the summaries from service; the returned list fills
     * as they arrive.
     */
    public final LiveMemoryDocumentList download(DatabaseService service, AnnotatedPluginDocument[] summaries, final DownloadListener listener) {
        // URNs are taken in summary order; with a null query they make startRetrievalTask fetch by
        // URN.
        URN[] urns = new URN[summaries.length];
        for (int i = 0; i < summaries.length; i++) {
            urns[i] = summaries[i].getURN();
        }
        // SUMMARY means neither search model is notified when it ends. Because the task slot is
        // shared, this also interrupts any running search.
        LiveMemoryDocumentList list = startRetrievalTask(service, null, urns, OriginatingService.SUMMARY);
        // Registered after the task has been scheduled; it tells the caller whenever the list
        // signals completion.
        list.completionListeners.add(new SimpleListener() {
            public void objectChanged() {
                listener.downloadFinished(true);
            }
        });
        return list;
    }

    /**
     * The state of the searches started from the search panel; its listeners are told when one ends.
     */
    public SearchModel getSearchState() {
        // Always the basic model; advanced searches notify advancedSearchModel instead.
        return basicSearchModel;
    }

    public StatusProvider getStatusProvider() {
        return statusProvider;
    }

    /**
     * Fills a live list obtained from a local service inside a high-priority task, reporting
     * progress as it grows, and returns the same list so callers can watch it fill.
     */
    private DocumentList startLocalSearchTask(final String serviceName, final LiveDocumentList list) {
        // Supersede any earlier search or download before scheduling this one.
        if(searchTask != null) {
            searchTask.requestInterrupt();
            TaskScheduler.cancel(searchTask);
        }
        Task task  = new Task(serviceName, "searching", Task.HIGH) {
            public Task.TaskStatus performTask() {
                class UpdateTracker {
                    private long lastUpdate = 0;
                }
                final UpdateTracker updateTracker = new UpdateTracker();

                // Registered only once the task starts running, so progress messages begin with
                // populateList.
                list.addListEventListener(new ListEventListener() {
                    public void listChanged(ListEvent event) {
                        // Drains the change events; only the list's size and status are used.
                        while (event.next()) {
                        }

                        final int num = list.size();
                        // Progress is reported only while populating, throttled by lastUpdate:
                        // after an update at 1000 ms, an event at 1050 is skipped and one at 1100
                        // is reported.
                        if (list.getStatus() == LiveDocumentList.Status.POPULATING) {
                            long time = System.currentTimeMillis();
                            // report progress at most every 100 ms
                            if (time < updateTracker.lastUpdate + 100) {
                                return;
                            }
                            updateTracker.lastUpdate = time;

                            String message = "" + num;
                            // Either prediction returning -1 means unknown, and that part is left
                            // out. E.g. 12 found of 40 with 30 s left gives "12 of 40 documents
                            // found (approximately 30 secs).".
                            long size = list.getPredictedPopulatedSize();
                            if (size != -1) {
                                message += " of " + size + " documents found";
                            } else {
                                message += " documents found.";
                            }
                            long durationEstimate = list.getPredictedTimeToPopulate();
                            if (durationEstimate != -1)
                                message += describeDuration(durationEstimate);
                            message += ".";
                            fireTaskUpdated(message);
                        }
                    }
                });
                // The status read after this call decides between the cancelled and the completed
                // report.
                list.populateList();
                TaskStatus taskStatus = TaskStatus.COMPLETED;
                // A cancelled search only has the models check their listeners, while a finished
                // one notifies them; both models are told in either case.
                if (list.getStatus() == LiveDocumentList.Status.INTERRUPTED) {
                    fireTaskCompleted("Cancelled, found " + list.size() + " documents.");
                    basicSearchModel.checkListeners();
                    advancedSearchModel.checkListeners();
                    taskStatus = TaskStatus.INTERRUPTED;
                } else {
                    fireTaskCompleted("Completed, found " + list.size() + " documents.");
                    basicSearchModel.notifyListeners();
                    advancedSearchModel.notifyListeners();
                }
                return taskStatus;
            }


        };
        // Mirrors this task's events into statusProvider.
        task.addTaskListener(new DocumentListTaskListener());
        TaskScheduler.schedule(task);

        // Recorded after scheduling so the next search can cancel this one.
        searchTask = task;
        return list;
    }

    /**
     * Selects the search model to notify when a retrieval ends; SUMMARY notifies none.
     */
    enum OriginatingService {ADVANCED,BASIC,SUMMARY}

    /**
     * Retrieves the results of query, or with a null query the documents with the given URNs, from
     * retrieveService.
     */
    private LiveMemoryDocumentList startRetrievalTask(final DatabaseService retrieveService, final Query query, final URN[] urns, final OriginatingService service) {
        // Returned immediately and filled by the callback as documents arrive.
        final LiveMemoryDocumentList list = new LiveMemoryDocumentList();

        if(searchTask != null) {
            searchTask.requestInterrupt();
            TaskScheduler.cancel(searchTask);
        }
        // Shared by the polling thread and performTask. The poller sets it on seeing a cancel, and
        // performTask sets it after a normal finish; either way the polling loop ends.
        final boolean[] done = new boolean[] {false};

        // The task is named after this model's service even when retrieveService differs.
        Task task = new Task(databaseService.getName(), "searching", Task.HIGH) {

            // watches for a cancel request until the retrieval has finished
            private Runnable pollingRunnable = new Runnable() {
                public void run() {
                    while(!done[0]) {
                        if(list.isInterruptRequested()) {
                            // The poller, not performTask, reports a cancellation and notifies the
                            // originating model, so the cancel is shown even while the service
                            // call has not yet returned.
                            fireTaskCompleted("Cancelled, retrieved " + list.size() + " records.");
                            switch (service) {
                                case ADVANCED:
                                    advancedSearchModel.notifyListeners();
                                    break;
                                case BASIC:
                                    basicSearchModel.notifyListeners();
                                    break;
                            }
                            done[0] = true;
                            return;
                        }
                        try {
                            // Checks every 100 ms; an interrupted sleep is ignored and polling
                            // continues.
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            //ignore
                        }
                    }
                }
            };

            private Thread pollingThread = new Thread(pollingRunnable);

            {
                // Field initialisers run in order, so pollingThread exists here. Polling therefore
                // begins when the task is constructed, before it is scheduled.
                pollingThread.start();
            }

            public Task.TaskStatus performTask() {
                // Start of the run; the elapsed time since it drives the local finish estimate.
                final long startTime = System.currentTimeMillis();
                try {
                    RetrieveCallback callback = new RetrieveCallback() {
                        // Both overloads end in add with an AnnotatedDocument, so the list holds
                        // only annotated documents.
                        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                            add(new AnnotatedDocumentImplementation(document));
                        }

                        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                            add((AnnotatedDocument) document);
                        }

                        private void add(AnnotatedDocument document) {

                            // When Utils.hasMemoryAvailable(10) returns true, the user is told and
                            // the list is interrupted. The check below then drops this document
                            // and all later ones.
                            if (Utils.hasMemoryAvailable(10)) {
                                Logs.logInfo("Search stopped retrieval because memory is low");
                                GuiUtils.showMessage(null,
                                        "Search cancelled because " + Program.getProgramName() + " is running low on memory.",
                                        "Memory Low",
                                        0);
                                list.interrupt();
                            }
                            if (!list.isInterruptRequested())
                                list.add(document);
                        }

                        // Lets the service stop retrieving once a cancel or the memory check has
                        // interrupted the list.
                        protected boolean _isCanceled() {
                            return list.isInterruptRequested();
                        }

                        protected void _setStatus(String status, long totalDocuments, boolean wereAllResultsRetrieved, long expectedDownloadTime, long documentsAdded, long totalDocumentsToAdd) {
                            // A positive expectedDownloadTime becomes an absolute finish time, and
                            // anything else becomes -1, meaning no service estimate. The service's
                            // status text, if any, follows the message.
                            String message = buildStatusMessage(
                                    totalDocuments,
                                    !wereAllResultsRetrieved,
                                    list.size(),
                                    expectedDownloadTime > 0 ? System.currentTimeMillis() + expectedDownloadTime : -1
                            );

                            fireTaskUpdated(message + (status != null ? status : ""));
                        }

                        public void issueWarning(String warning, String title) {
                             GuiUtils.showMessage(null, warning, title, 2);
                        }

                        // Projects the finish from the average whole milliseconds per document so
                        // far, and current must be positive. E.g. 5000 ms over 10 documents is 500
                        // per document, and 40 remaining gives currentTime + 20000. A non-positive
                        // total yields 0.
                        private long estimateFinishTime(long currentTime, long current, long total, long startTime) {
                            if (total > 0) {
                                return currentTime + (long)((double)((currentTime - startTime) / current) * (double)(total - current));
                            }
                            return 0;
                        }

                        // No known total gives "Searching...", and a total of 1 gives "Found 1
                        // result. ". Otherwise the message shows the 1-based number of the next
                        // document, capped at total, with thousands separators. E.g. current 10 of
                        // total 50 gives "Downloading document 11 of 50".
                        private String buildStatusMessage(long total, boolean totalIsApproximate, long current, long finishTime) {
                            String message = null;
                            if (total <= 0) {
                                message = "Searching...";
                            } else {
                                if (total == 1) {
                                    message = "Found 1 result. ";
                                } else {
                                    long documentNumber = current + 1;
                                    if (documentNumber > total)
                                        documentNumber = total;
                                    message = String.format("Downloading document %,d of %s%,d", documentNumber, (totalIsApproximate ? "approximately " : ""), total);
                                }

                                // Requires current > 0 for estimateFinishTime, and the later of
                                // the service and local estimates wins. A remaining 20000 ms uses
                                // describeDuration. A non-positive remainder, or one of at most 10
                                // s within the first minute, shows "< 10 seconds".
                                if (total > 1 && current > 0) {
                                    long time = System.currentTimeMillis();
                                    long estimate = estimateFinishTime(time, current, total, startTime);
                                    if (estimate > finishTime || finishTime == -1)
                                        finishTime = estimate;
                                    long delta = finishTime - time;
                                    long duration = time - startTime;
                                    if (delta > 0 && (delta > 10000 || duration > 60000))
                                        message += ". Estimated time remaining: " + describeDuration(delta);
                                    else
                                        message += ". Estimated time remaining: < 10 seconds";
                                } else {
                                    message += " ...";
                                }
                            }
                            return message;
                        }

                    };
                    // A query searches the service; a null query fetches exactly the given URNs.
                    if (query != null) {
                        retrieveService.retrieve(query, callback, new URN[0]);
                    } else {
                        retrieveService.retrieve(urns, callback);
                    }

                } catch (DatabaseServiceException e) {
                    // Errors after a cancel are not shown. A network error adds advice about
                    // proxies and connectivity. The raw message is appended whenever it is not
                    // null, since the composed text always carries a prefix.
                    if (!list.isInterruptRequested()) {
                        String message = "";
                        message += "Search failed - " + e.getMessage();
                        if (e.isNetworkConnectionError()) {
                            message += "\r\nThis may be because you need to use a proxy server, you don't have an\n" +
                                    "internet connection or the database server is temporarily unavailable. Proxy\n" +
                                    "server settings are available in the preferences under \"General\".";
                        }
                        String techMessage = e.getMessage();
                        if (techMessage != null && !techMessage.equals(message)) {
                            message += "\n\nAdditional information: " + techMessage;
                        }
                        GuiUtils.showHtmlMessage((Component) null, message);
                    }
                }
                // A failure that was not cancelled also ends here, reported as completed with
                // whatever was retrieved.
                TaskStatus finalStatus = TaskStatus.COMPLETED;
                // On cancel the poller has already reported and notified, so only the list status
                // is set here.
                if (list.isInterruptRequested()) {
                    finalStatus = TaskStatus.INTERRUPTED;
                    list.setStatus(LiveDocumentList.Status.INTERRUPTED);
                } else {
                    // E.g. 1 gives "Retrieved 1 record." and 0 gives "Retrieved 0 records.".
                    fireTaskCompleted("Search completed. Retrieved " + list.size() + " record" + ((list.size() != 1) ? "s" : "") + ".");
                    switch (service) {
                        case ADVANCED:
                            advancedSearchModel.notifyListeners();
                            break;
                        case BASIC:
                            basicSearchModel.notifyListeners();
                            break;
                    }
                    list.setStatus(LiveDocumentList.Status.POPULATED);
                    // Stops the poller after a normal finish.
                    done[0] = true;
                }
                return finalStatus;
            }
        };
        task.addTaskListener(new DocumentListTaskListener());
        TaskScheduler.schedule(task);

        searchTask = task;
        return list;
    }

    /**
     * Only advanced-term, compound and basic queries are handled; anything else throws a
     * RepositoryException with an empty message.
     */
    private DocumentList executeSearch(final Query query) throws RepositoryException {
        if (query instanceof AdvancedSearchQueryTerm || query instanceof CompoundSearchQuery || query instanceof BasicSearchQuery) {
            // A local service returns its own live list, which startLocalSearchTask populates
            // without a retrieve callback.
            if (databaseService instanceof LocalDatabaseServiceInterface) {
                LocalDatabaseServiceInterface db = (LocalDatabaseServiceInterface)databaseService;
                final LiveDocumentList list = db.search(query);
                DocumentList docs = startLocalSearchTask(databaseService.getName(), list);
                return docs;
            }
            try {
                // Basic queries notify basicSearchModel on completion, and advanced-term and
                // compound ones notify advancedSearchModel.
                LiveMemoryDocumentList documentList = startRetrievalTask(databaseService, query, null,
                        query instanceof BasicSearchQuery ? OriginatingService.BASIC: OriginatingService.ADVANCED
                );
                // Checked right after scheduling, so it sees the list as it is at that moment
                // rather than its final count.
                if (documentList.size() == 0 && query instanceof AdvancedSearchQueryTerm) {

                    AdvancedSearchQueryTerm searchQueryTerm = (AdvancedSearchQueryTerm) query;
                    Object[] values = searchQueryTerm.getValues();
                    // several values or one value containing a space may be a name given in the wrong order
                    boolean giveHint = values.length > 1 || (values.length == 1 && values[0] instanceof String && ((String) values[0]).contains(" "));

                    if (giveHint) {
                        statusProvider.fireStatusChanged(0, " If you were trying a search based on author name, try swapping the first and last names around as some services are sensitive to the order.");
                    }
                }


                return documentList;
            } catch (Exception e) {
                throw new RepositoryException(e.getMessage());
            }
        }
        throw new RepositoryException("");
    }



    /**
     * The index in allSummaries of the summary that document is the full version of, or -1.
     */
    public final int findSummaryDocumentIndex(AnnotatedDocument document, AnnotatedPluginDocument[] allSummaries) {
        // Delegates the matching to the service.
        return databaseService.locateSummaryDocument(document, allSummaries);
    }

    /**
     * Forwards task lifecycle events to statusProvider, each posted through
     * Utils.invokeLaterOffDispatchThread rather than fired on the calling thread.
     */
    private class DocumentListTaskListener implements TaskListener {
        private String serviceName;
        public DocumentListTaskListener() {
            // Captured once, from this model's service, and used only in the start message.
            serviceName = databaseService.getName();
        }

        public final void taskStarted() {
            Utils.invokeLaterOffDispatchThread(new Runnable() {
                public void run() {
                    // Start and status updates share one level; finish and failure share another.
                    statusProvider.fireStatusChanged(2, serviceName + " search started...");
                }
            });
        }

        public final void statusChanged(final String status) {
            Utils.invokeLaterOffDispatchThread(new Runnable() {
                public void run() {
                    statusProvider.fireStatusChanged(2, status);
                }
            });
        }

        public final void taskFinished() {
            Utils.invokeLaterOffDispatchThread(new Runnable() {
                public void run() {
                    // An empty message clears the status once the task ends.
                    statusProvider.fireStatusChanged(0, "");
                }
            });
        }

        public final void taskFailed(final String message) {
            Utils.invokeLaterOffDispatchThread(new Runnable() {
                public void run() {
                    // The failure message is logged as well as shown.
                    Logs.logFineSilently("--------------->  message = " + message);
                    statusProvider.fireStatusChanged(0, message);
                }
            });
        }

        public final void descriptionChanged(final String description) {
            Utils.invokeLaterOffDispatchThread(new Runnable() {
                public void run() {
                    // Description changes use a third level, separate from progress and finish.
                    statusProvider.fireStatusChanged(1, description);
                }
            });
        }
    }

}
