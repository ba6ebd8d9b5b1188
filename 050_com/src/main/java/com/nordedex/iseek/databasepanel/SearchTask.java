/*
 * A background task that runs one DocumentRetrieval and reports the outcome to the owning model's
 * status, the shared SearchResults holder and an optional callback. Constructing the task starts a
 * watcher thread that polls for cancellation every 100 ms until the shared finished flag is set.
 * If a cancel is seen, the watcher posts the canceled status and marks the results finished.
 * execute blocks in retrieve and shows an error dialog for any failure that is not caused by
 * cancellation or service shutdown. It then maps the outcome to COMPLETED, CANCELLED or FAILED and
 * sets the operation's status to match.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.DocumentResults;
import com.nordedex.core.documents.DocumentRetrieval;
import com.nordedex.geneious.common.ExceptionDialogs;
import com.nordedex.geneious.common.privateapi.OperationFlags;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.Task;

class SearchTask extends Task {
    final DocumentRetrieval operation;
    final AtomicBoolean operationDone;
    final DatabaseService service;
    final String displayName;
    final boolean local;
    final DatabaseSearchModel.CompletionCallback callback;
    final AtomicReference resultsReference;
    /**
     * Shared with the model and the watcher; setting it to true ends the watcher loop, whether the
     * success, failure or cancel path does it.
     */
    final AtomicBoolean finished;
    final DatabaseSearchModel owner;

    /**
     * The canceled status includes how many results had arrived by then. Interrupts are ignored
     * and polling simply continues.
     */
    Runnable cancelChecker = new Runnable() {
        @Override
        public void run() {
            while(!finished.get()) {
                if(operation.isCancelled()) {
                    owner.fireStatus(0, displayName + " canceled" + " - Retrieved " +
                            operation.size() + " results");
                    if(resultsReference.get() != null) {
                        ((SearchResults)resultsReference.get()).searchFinished();
                    }
                    finished.set(true);
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {
                    }
                }
            }
        }
    };
    
    Thread cancelCheckerThread = new Thread(cancelChecker, "Retrieve Cancel Checker");

    SearchTask(DatabaseSearchModel owner, String databaseName, String progressString, Task.Kind kind,
               DocumentRetrieval operation, AtomicBoolean operationDone, DatabaseService service, String displayName, boolean local,
               DatabaseSearchModel.CompletionCallback callback, AtomicReference resultsReference, AtomicBoolean finished) {
        super(databaseName, progressString, kind);
        this.owner = owner;
        this.operation = operation;
        this.operationDone = operationDone;
        this.service = service;
        this.displayName = displayName;
        this.local = local;
        this.callback = callback;
        this.resultsReference = resultsReference;
        this.finished = finished;
        // Starting the watcher here means polling begins before execute runs.
        cancelCheckerThread.start();
    }

    @Override
    protected Result execute() {
        System.currentTimeMillis();
        boolean failed = false;
        try {
            operation.retrieve();
            operationDone.set(true);
        } catch (DatabaseServiceException dse) {
            operationDone.set(true);
            // Cancellation or shutdown suppresses the dialog and leaves failed false, so the
            // outcome falls to the cancel branch or to success.
            if(operation.isCancelled() || service.hasShutdownOrStartedShuttingDown()) {
                // no error is shown when the request was canceled or the service is shutting down
            } else {
                dse.printStackTrace();
                String errorString = displayName + " failed - " + dse.getUserMessage();
                if (dse.isNetworkConnectionError()) {
                    errorString += "\r\n\r\nThis may be because you need to use a proxy server, you don't have an internet connection or the database server is temporarily unavailable. Proxy server settings are available in the preferences under \"General\".";
                }
                String msg = dse.getMessage();
                if (msg != null && !msg.equals(dse.getUserMessage())) {
                    errorString += "\n\nAdditional information: " + msg;
                }
                // Wraps the underlying cause when there is one, so the dialog shows that error
                // together with the composed message.
                DatabaseServiceException exceptionToShow
                        = new DatabaseServiceException(dse.getCause() != null ? dse.getCause() : dse,
                        errorString, dse.isNetworkConnectionError());
                ExceptionDialogs.showException(exceptionToShow, true, displayName + " Failed", Dialogs.DialogIcon.ERROR);
                failed = true;
            }
        } finally {
            // Clears the in-progress flag on every path, including unchecked exceptions from
            // retrieve.
            OperationFlags.setInProgress(false);
        }
        String message = "";
        if (!local) {
            message = displayName + " completed";
        }

        Task.Result result = COMPLETED;
        // Cancel is checked first. The watcher has already posted the status, marked the results
        // and set finished, so this branch only marks the results INTERRUPTED and reports success
        // to the callback.
        if(operation.isCancelled()) {
            result = CANCELLED;
            operation.setStatus(DocumentResults.Status.INTERRUPTED);
            if(callback != null) {
                callback.onFinished(true);
            }
        } else if(failed) {
            // Type 2 marks the failure status.
            result = FAILED;
            owner.fireStatus(2, displayName + " failed");
            if(resultsReference.get() != null) {
                ((SearchResults)resultsReference.get()).searchFinished();
            }
            operation.setStatus(DocumentResults.Status.INTERRUPTED);
            finished.set(true);
            if(callback != null) {
                callback.onFinished(false);
            }
        } else {
            // Example: a non-local "Search" with status message "10 found" gives "Search completed
            // 10 found" when appending is on, and just "10 found" when it is off.
            if (operation.getStatusMessage() != null) {
                if (operation.appendStatusMessage()) {
                    message += " " + operation.getStatusMessage();
                } else {
                    message = operation.getStatusMessage();
                }
            }
            owner.fireStatus(0, message);
            if(resultsReference.get() != null) {
                ((SearchResults)resultsReference.get()).searchFinished();
            }
            operation.setStatus(DocumentResults.Status.POPULATED);
            // Setting finished lets the watcher thread exit.
            finished.set(true);
            if(callback != null) {
                callback.onFinished(true);
            }
        }
        return result;
    }
}
