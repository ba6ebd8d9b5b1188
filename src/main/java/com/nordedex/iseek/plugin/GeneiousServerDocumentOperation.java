/*
 * Runs a wrapped document operation as a job on a server. performOperation either submits the job
 * or resumes one from the callback's saved XML state. It then attaches a ProgressForwarder and
 * polls once a second until the server reports full progress or the user cancels. After that it
 * imports and selects the results, or cancels the server job. Job carries the server's job id and
 * turns it into XML so an interrupted run can reattach rather than resubmit. Unique id, menu name
 * and document-generator flag are all derived from the service and the wrapped operation.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Wraps a {@link DocumentOperation} from a {@link GeneiousServerService} so that the operation can be run remotely
 *
 */
public class GeneiousServerDocumentOperation extends DocumentOperation {

    /**
     * Service that accepts the job, reports its progress, imports its results and cancels it.
     */
    private GeneiousServerService serverService;
    private DocumentOperation wrappedOperation;

    public GeneiousServerDocumentOperation(GeneiousServerService serverService, DocumentOperation wrappedOperation) {
        this.serverService = serverService;
        this.wrappedOperation = wrappedOperation;
    }

    /**
     * Requires RemoteServiceOperationOptions, which supply the wrapped operation's own options and
     * an optional results destination; blocks the calling thread until the job completes or is
     * canceled.
     */
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        if(!(options instanceof RemoteServiceOperationOptions)) {
            throw new IllegalStateException("Options used with GeneiousServerDocumentOperation should be an instance of RemoteServiceOperationOptions");
        }
        RemoteServiceOperationOptions remoteOptions = (RemoteServiceOperationOptions)options;
        Options operationOptions = remoteOptions.getOperationOptions();

        // A non-null saved state means an earlier run already submitted the job, so its id is
        // reused and nothing is resubmitted.
        Element resumableState = callback.getResumableState();
        progressListener.setIndeterminateProgress();
        Job jobState;
        if(resumableState == null) {
            progressListener.setMessage("Submitting job to server...");
            String jobId = serverService.runDocumentOperationRemotely(wrappedOperation,  operationOptions, Arrays.asList(annotatedDocuments), selection);
            // A null id is the service's sign that submission failed.
            if(jobId == null) {
                throw new DocumentOperationException("Failed to submit job to server");
            }

            jobState = new Job(jobId);
            // The job id is saved straight after submission so that a later resume reattaches to
            // this job instead of starting another.
            callback.setResumableState(jobState.toXML());
        }
        else {
            try {
                jobState = new Job(resumableState);
            } catch (XMLSerializationException e) {
                throw new DocumentOperationException("Failed to resume server operation. Could not deserialize job state", e); 
            }
        }

        progressListener.setMessage("Requesting progress from server...");
        //noinspection ConstantConditions
        callback.setRemoteJobId(serverService, jobState.jobId);

        ProgressForwarder listener = new ProgressForwarder(progressListener);
        // From here on, progress and messages reported by the server reach the caller's listener
        // through the forwarder.
        serverService.addProgressListener(jobState.jobId, listener);

        // The loop exits only when the forwarder has seen a progress value of exactly 1 or the
        // caller's listener reports cancellation.
        while(!listener.complete && !listener.isCanceled()) {
            ThreadUtilities.sleep(1000);
        }

        if(listener.complete) {
            // An explicit destination in the options wins; otherwise results go to the database
            // location holding the first input document.
            WritableDatabaseService destination = remoteOptions.getResultsDestination();
            if(destination == null) {
                destination = findResultsDestination(annotatedDocuments);
            }
            showImportedResults(destination, jobState);
        }
        else {
            try {
                // Reached only on user cancel; the server job is stopped too, and a failure to
                // stop it surfaces as a DocumentOperationException.
                serverService.cancelJob(Collections.singletonList(jobState.jobId));
            } catch (GeneiousRemoteService.SomeJobsFailedException e) {
                throw new DocumentOperationException("Failed to cancel operation on server.");
            }
        }
    }

    /**
     * Passes progress, messages and indeterminate state on to the caller's listener and takes its
     * cancel state from that listener, so server reports show in the local UI and a local cancel
     * reaches the polling loop.
     */
    private static class ProgressForwarder extends ProgressListener {
        private ProgressListener delegate;
        private boolean complete = false;

        private ProgressForwarder(ProgressListener delegate) {
            this.delegate = delegate;
        }

        protected void _setProgress(double fractionComplete) {
            delegate.setProgress(fractionComplete);
            // Completion is signalled only by an exact 1; a value such as 0.999 leaves complete
            // false.
            if(fractionComplete == 1) {
                complete = true;
            }
        }

        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }
    }

    /**
     * Asks each writable root where the first input document's URN lives; roots that throw are
     * skipped, and if several answer, the last non-null answer is used. Throws when no root knows
     * the document.
     */
    private WritableDatabaseService findResultsDestination(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        WritableDatabaseService parentDestination = null;
        for(WritableDatabaseService connection : PluginUtilities.getWritableDatabaseServiceRoots()) {
            try {
                WritableDatabaseService thisRoot = connection.getDocumentLocation(annotatedDocuments[0].getURN()); 
                if(thisRoot != null) {
                    parentDestination = thisRoot;
                }
            } catch (DatabaseServiceException e) {
            }
        }
        if(parentDestination == null) {
            throw new DocumentOperationException("Failed to get destination using input documents");
        }
        return parentDestination;
    }

    /**
     * Imports the server's results into the destination; an empty result produces an information
     * dialog, and otherwise the imported documents are selected by their URNs.
     */
    private void showImportedResults(WritableDatabaseService destination, Job jobState) throws DocumentOperationException {
        List<AnnotatedPluginDocument> outputDocuments = serverService.importResults(destination,
                jobState.jobId);

        if(outputDocuments.isEmpty()) {
            Dialogs.showMessageDialog("The operation produced no result documents.", "No results", null, Dialogs.DialogIcon.INFORMATION);
        }
        else {
            List<URN> urnsToSelect = new ArrayList<URN>();
            for(AnnotatedPluginDocument doc : outputDocuments) {
                urnsToSelect.add(doc.getURN());
            }
            DocumentUtilities.selectDocuments(urnsToSelect); 
        }
    }

    /**
     * XML form is a root element named "XMLSerialisableRootElement" with a "jobId" child holding
     * the id text; fromXML reads that child's text, so a missing child leaves jobId null.
     */
    private static class Job implements XMLSerializable {
        private static final String JOB_ID_KEY = "jobId";
        String jobId;

        public Job(String jobId) {
            this.jobId = jobId;
        }

        public Job(Element xml) throws XMLSerializationException {
            fromXML(xml);
        }

        public Element toXML() {
            Element jobId2 = new Element(JOB_ID_KEY).setText(jobId);
            Element element = new Element("XMLSerialisableRootElement");
            element.addContent(jobId2);
            return element;
        }

        public void fromXML(Element element) throws XMLSerializationException {
            jobId = element.getChildText(JOB_ID_KEY);
        }
    }

    static class ServerOperationMarker {}

    public String getUniqueId() {
        return uniqueIdFor(serverService, wrappedOperation);
    }

    public static String uniqueIdFor(GeneiousServerService service, DocumentOperation operation) {
        // For service id "S1" and operation id "Align" this yields "GeneiousServer.S1.Align", so
        // the same operation on different servers gets distinct ids.
        return "GeneiousServer." + service.getUniqueID() + "." + operation.getUniqueId();
    }

    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions wrappedOptions = wrappedOperation.getActionOptions();
        // Only the name and description are carried over, so the wrapped operation's menu
        // placement, shortcut and toolbar settings are not.
        return new GeneiousActionOptions(wrappedOptions.getName(), wrappedOptions.getDescription());
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    public Options getOptions(SequenceSelection currentSequence, AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // Options are built for the wrapped operation with the current documents and sequence
        // selection, not for this wrapper.
        Options options = OperationManager.createOperationOptions(wrappedOperation,
                                                                  annotatedDocuments, currentSequence, null);
        return options;
    }

    public boolean isDocumentGenerator() {
        return wrappedOperation.isDocumentGenerator();
    }
}
