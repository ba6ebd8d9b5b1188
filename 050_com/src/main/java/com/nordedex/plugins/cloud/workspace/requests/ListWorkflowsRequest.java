/*
 * A workspace request that lists workflows from the cloud client, filtered by sharing scope and
 * optional names, and records each one in local state. addLocks declares an exclusive workflows
 * lock. execute returns the raw list, and the generic updateLocalState casts it back and passes it
 * to the typed overload.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudItem;
import com.nordedex.plugins.cloud.workspace.DeferredTaskQueue;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;

import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class ListWorkflowsRequest extends WorkspaceRequest {
    private final Filter filter;

    public ListWorkflowsRequest(ProgressListener progressListener, Filter filter) {
        super(progressListener);
        this.filter = filter;
    }

    @Override
    public void addLocks(WorkspaceItemLock lock) {
        // Takes the exclusive workflows lock.
        lock.lockWorkflows();
    }

    public List<CloudItem> listWorkflows(CloudClient client) throws RequestExecutionException {
        // Unwraps the client call's result, so the caller receives only the list.
        return client.listWorkflows(getProgress(), filter).getResult();
    }

    public List<CloudItem> updateLocalState(WorkspaceLocalDataManager localState, List<CloudItem> output,
            DeferredTaskQueue deferredTaskQueue) throws RequestExecutionException {
        // Each item goes to updateWorkflow in list order; the list is returned unchanged, and an
        // empty list updates nothing.
        output.forEach(localState::updateWorkflow);
        return output;
    }

    @Override
    public Object updateLocalState(WorkspaceLocalDataManager localState, Object output,
            DeferredTaskQueue deferredTaskQueue) throws RequestExecutionException {
        // The output is expected to be the list that execute produced; anything else fails the raw
        // cast with a ClassCastException.
        return updateLocalState(localState, (List) output, deferredTaskQueue);
    }

    @Override
    public Object execute(CloudClient client) throws RequestExecutionException {
        return listWorkflows(client);
    }

    public static class Filter {
        public final SharingFilter sharingFilter;
        /**
         * Null when the one-argument constructor is used.
         */
        @Nullable public final List<String> workflowNames;

        public Filter(SharingFilter sharingFilter) {
            this.sharingFilter = sharingFilter;
            workflowNames = null;
        }

        public Filter(SharingFilter sharingFilter, List<String> workflowNames) {
            this.sharingFilter = sharingFilter;
            this.workflowNames = workflowNames;
        }

        public enum SharingFilter {
            PRIVATE,
            SHARED,
            ALL
        }
    }
}
