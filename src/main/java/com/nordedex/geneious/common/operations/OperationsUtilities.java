package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OperationsUtilities {
    /**
     * Creates a job ID that is unique to this particular job and remote service, by prefixing
     * the job ID with the unique ID of the remote service (GeneiousRemoteService.getUniqueID()).
     *
     * @param geneiousRemoteService Remote service that points to the remote machine
     * @param jobId Job ID of the remote job
     * @return A remote job ID that is unique for this run of the operation
     */
    public static String createRemoteJobId(GeneiousRemoteService geneiousRemoteService, String jobId) {
        if (geneiousRemoteService == null) {
            throw new IllegalArgumentException("geneiousRemoteService must not be null");
        }
        if (jobId == null || jobId.equals("")) {
            throw new IllegalArgumentException("jobId must not be null or empty");
        }
        // Two underscores join service ID and job ID, e.g. service "abc" and job "17" give
        // "abc__17".
        return geneiousRemoteService.getUniqueID() + "__" + jobId;
    }

    /**
     * Not synchronized: adding, removing and firing must not overlap across threads, and a
     * listener must not add or remove listeners inside operationRun, or the loop throws
     * ConcurrentModificationException.
     */
    private static final List<OperationsListener> listeners = new ArrayList<OperationsListener>();
    public static void addOperationsListener(OperationsListener listener) {
        listeners.add(listener);
    }
    public interface OperationsListener {
        void operationRun(OperationManagerCallback callback);
    }
    public static void removeOperationsListener(OperationsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run in registration order on the caller's thread.
     */
    public static void fireOperationRun(OperationManagerCallback callback) {
        for (OperationsListener listener : listeners) {
            listener.operationRun(callback);
        }
    }

    private static final List<OperationManagerCallback> operationsInProgress = Collections.synchronizedList(new ArrayList<OperationManagerCallback>());
    public static void addOperationInProgress(OperationManagerCallback callback) {
        synchronized (operationsInProgress) {
            operationsInProgress.add(callback);
        }
    }

    public static void removeOperationInProgress(OperationManagerCallback callback) {
        synchronized(operationsInProgress) {
            // Removes only the first equal entry, so a callback added twice stays listed once.
            operationsInProgress.remove(callback);
        }
    }

    /**
     * remote true selects callbacks that can resume, false those that cannot; the result is a new
     * list, so callers need no lock to iterate it.
     */
    public static List<OperationManagerCallback> getOperationsInProgress(boolean remote) {
        List<OperationManagerCallback> filteredCallbacks = new ArrayList<OperationManagerCallback>();
        // A synchronized list must still be locked by hand while iterating.
        synchronized(operationsInProgress) {
            for (OperationManagerCallback operation : operationsInProgress) {
                if(operation.canResume() == remote) {
                    filteredCallbacks.add(operation);
                }
            }
        }
        return filteredCallbacks;
    }
}
