package com.nordedex.geneious.privateApi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * For a service, provided by the Geneious Server.
 */
public abstract class GeneiousServerService extends GeneiousRemoteService {

    /**
     * Get the ids of the operations that this Geneious Server provides.
     * It is possible that the server only provides some operations.
     * @return the ids of the operations the this service provides.
     */
    public abstract List<String> getSupportedDocumentOperationIds();

    
    public abstract List<String> getSupportedAssemblerIds();

    /**
     * Run the given document operation on the given documents, with the given parameters,
     * on a particular Geneious Server
     *
     * @param operation The document operation to run
     * @param options The options to run the operation with
     * @param annotatedDocuments The documents to run the operation on
     * @param sequenceSelection The sequence selection, if any
     * @return The ID for the resulting job
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          If the operation cannot be run for any reason
     */
    public abstract String runDocumentOperationRemotely(DocumentOperation operation, Options options, List<AnnotatedPluginDocument> annotatedDocuments, SequenceSelection sequenceSelection) throws DocumentOperationException;


    /**
     * Adds a progress listener to get updates on the progress of a job.
     *
     * @param jobId            The ID of the job to listen to.
     * @param progressListener The progress listener
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if the ID doesn't map to a currently running job.
     */
    public abstract void addProgressListener(String jobId, ProgressListener progressListener) throws DocumentOperationException;

    /**
     * Cancels running jobs on the given Geneious Server.
     *
     * @param jobs The jobs to cancel.
     * @throws com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService.SomeJobsFailedException
     *          if the IDs don't map to currently running jobs.
     */
    public void cancelJobs(List<RemoteJob> jobs) throws SomeJobsFailedException {
        // Cancels all jobs in one cancelJob call rather than one call per job. An empty list still
        // makes the call, with no ids.
        List<String> jobIDs = new ArrayList<String>();
        for (RemoteJob job : jobs) {
            jobIDs.add(job.getId());
        }
        cancelJob(jobIDs);
    }

    /**
     * Cancels a running job on the given Geneious Server.
     *
     * @param jobIds The ids of the job to cancel.
     * @throws com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService.SomeJobsFailedException
     *          if the IDs don't map to currently running jobs.
     */
    public abstract void cancelJob(List<String> jobIds) throws SomeJobsFailedException;

    /**
     * @return imported documents
     */
    public abstract List<AnnotatedPluginDocument> importResults(WritableDatabaseService writableDatabaseService, String jobId) throws DocumentOperationException;


    /**
     * Filters all registered services down to server services, keeping the order PluginUtilities
     * returns them in. A new list is built on every call, and it is empty when no server service
     * is registered.
     */
    public static List<GeneiousServerService> getGeneiousServerServices() {
        List<GeneiousServerService> services = new ArrayList<GeneiousServerService>();
        for (GeneiousService geneiousService : PluginUtilities.getGeneiousServices()) {
            if (geneiousService instanceof GeneiousServerService) {
                services.add((GeneiousServerService) geneiousService);
            }
        }
        return services;
    }

    /**
     * An operation is supported if its unique id is among the ids returned by
     * {@link #getSupportedDocumentOperationIds()}.
     */
    public final boolean supportsOperation(DocumentOperation operation) {
        // Uses an exact string match on the unique id. The supported list is fetched again on
        // every call, so the result follows any change in what the subclass returns.
        return getSupportedDocumentOperationIds().contains(operation.getUniqueId());
    }
}
