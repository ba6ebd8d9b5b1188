package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Base class for services that run external programs as grid jobs. Most methods throw or return
 * null by default, so subclasses override only what they support. supportsOperation is final and
 * is decided entirely by getOptions.
 */
public abstract class GeneiousGridService extends GeneiousRemoteService {
    /**
     * isFinal is true only for DONE, CANCELLED and FAILED. toString gives the display title, so
     * values can be shown directly. getJobStatus returns GeneiousRemoteService.JobStatus, not this
     * enum.
     */
    public enum JobStatus {
        UNKNOWN("Unknown", false),
        PENDING("Pending", false),
        QUEUED("Queued", false),
        RUNNING("Running", false),
        PAUSED("Paused", false),
        DONE("Done", true),
        CANCELLED("Cancelled", true),
        FAILED("Failed", true);

        private final String title;
        public final boolean isFinal;

        JobStatus(String title, boolean isFinal) {
            this.title = title;
            this.isFinal = isFinal;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * toString gives the display title, so values can be shown directly.
     */
    public enum GridStatus {
        CONNECTED("Connected"),
        CONNECTING("Connecting"),
        DISCONNECTED("Disconnected"),
        CONNECTION_FAILED("Connection Failed");

        private final String title;

        GridStatus(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * One instance is shared by all grid services and is exposed only through the deprecated
     * getRootActionOptions.
     */
    private static final GeneiousActionOptions rootActionOptions = new GeneiousActionOptions("Grid Operations", "Grid Operations",
            StandardIcons.server.getIcons(), GeneiousActionOptions.Category.None).setInMainToolbar(true);


    /**
     * Names the job from its documents: with none, "blastn"; with one named "seq1", "seq1 -
     * blastn"; with three, "blastn (3 documents)". Auto-download is always false here, and
     * supportsOperation calls this with no documents.
     */
    static JobInfo createJobInfo(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument... documents) {
        if(documents.length == 0) {
            return new JobInfo(operation.getProgramName(), false);
        }
        else if(documents.length == 1) {
            return new JobInfo(documents[0].getName() + " - " + operation.getProgramName(), false);
        }
        return new JobInfo(operation.getProgramName() + " (" + documents.length + " documents)", false);
    }

    /**
     * @param programName The name of the program that will be executed on the grid service
     * @param canAutoDownload Whether the results can be downloaded and imported without the user having to set any additional options.
     * @return The options to be used to submit this job
     */
    public abstract Options getOptions(String programName, boolean canAutoDownload);

    /**
     * Mutable holder whose setters return this for chaining. The no-argument constructor leaves
     * the name null and auto-download false.
     */
    public static final class JobInfo {
        private String jobName;
        private boolean canAutoDownloadResults;

        public JobInfo() {
        }

        public JobInfo(String jobName, boolean canAutoDownloadResults) {
            this.jobName = jobName;
            this.canAutoDownloadResults = canAutoDownloadResults;
        }

        /**
         * @return The name of the job. This is usually displayed by the GUI to allow the user to identify or rename the job
         */
        public String getJobName() {
            return jobName;
        }

        /**
         * Sets the name of the job. See {@link #getJobName()}
         *
         * @param jobName The human readable job name.
         */
        public JobInfo setJobName(String jobName) {
            this.jobName = jobName;
            return this;
        }

        /**
         * @return Whether the results from this job can be downloaded and imported without the user having to set any options
         */
        public boolean canAutoDownloadResults() {
            return canAutoDownloadResults;
        }

        /**
         * Sets whether the job results can be downloaded and imported without the user having to set any options. See {@link #canAutoDownloadResults()}
         *
         * @param canAutoDownloadResults whether the job results can be downloaded and imported without the user having to set any options
         */
        public JobInfo setAutoDownloadResults(boolean canAutoDownloadResults) {
            this.canAutoDownloadResults = canAutoDownloadResults;
            return this;
        }
    }
    /**
     * @param programName The name of the program that will be executed on the grid service
     * @param info Information about the job
     * @return The options to be used to submit this job
     */
    public Options getOptions(String programName, JobInfo info) {
        // Only the auto-download flag reaches the abstract overload, so the job name never affects
        // the options. info must not be null.
        return getOptions(programName, info.canAutoDownloadResults);
    }

    /**
     * Submits a job to the grid service.
     *
     * @param program The program to run
     * @param options The users options as returned by {@link #getOptions(String, boolean)}
     * @param documents The documents to submit to the grid service. These must be FASTA files
     * @param arguments The arguments to pass to the program
     * @param stdin The text to pass as standard input of the program
     * @param importer Documents file importer for this program
     * @param progress A way to inform the user of the jobs progress (This object is not allowed to be null)
     * @return Whether the job submission was successful.
     * @throws DocumentOperationException If the document fails to be submitted
     *
     * @deprecated Use {@link #submitJob(GeneiousGridService.SubmissionParameters, jebl.util.ProgressListener)} instead
     */
    @Deprecated
    public boolean submitJob(String program, Options options, List<File> documents, List<String> arguments, String stdin,
                             GeneiousGridImporter importer, ProgressListener progress) throws DocumentOperationException {
        // The default always throws, so this works only where a subclass overrides it.
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * Bundles the submitJob arguments. Every field except version is fixed at construction. The
     * lists are stored as given, so later changes by the caller are visible here. version stays
     * null unless setVersion is called.
     */
    public static class SubmissionParameters {
        private final String program;
        private final Options options;
        private final List<File> documents;
        private final GeneiousGridImporter importer;
        private final List<String> arguments;
        private final String stdin;
        private String version;

        public SubmissionParameters(String program, Options options, List<File> documents, GeneiousGridImporter importer,
                                    List<String> arguments, String stdin) {
            this.program = program;
            this.options = options;
            this.documents = documents;
            this.importer = importer;
            this.arguments = arguments;
            this.stdin = stdin;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getProgram() {
            return program;
        }

        public Options getOptions() {
            return options;
        }

        public List<File> getDocuments() {
            return documents;
        }

        public GeneiousGridImporter getImporter() {
            return importer;
        }

        public List<String> getArguments() {
            return arguments;
        }

        public String getStdin() {
            return stdin;
        }

        public String getVersion() {
            return version;
        }
    }

    /**
     * Delegates to the deprecated seven-argument overload, which receives no version. A service
     * overriding neither method throws UnsupportedOperationException here. Returns the job ID.
     */
    public String submitJob(SubmissionParameters parameters,
                            ProgressListener progress) throws DocumentOperationException, UnsupportedOperationException {
        return submitJob(parameters.getProgram(), parameters.getOptions(),
                parameters.getDocuments(), parameters.getImporter(),
                parameters.getArguments(), parameters.getStdin(),
                progress);
    }

    /**
     * @param program The program to run
     * @param options The users options as returned by {@link #getOptions(String, boolean)}
     * @param documents The documents to submit to the grid service. These must be FASTA files
     * @param importer The importer for this job
     * @param arguments The arguments to pass to the program
     * @param stdin The text to pass as standard input of the program
     * @param progress A way to inform the user of the jobs progress (This object is not allowed to be null)
     * @return The job ID.
     * @throws DocumentOperationException If the document fails to be submitted
     * @throws UnsupportedOperationException If this service does not implement this method
     */
    @Deprecated
    public String submitJob(String program, Options options, List<File> documents, GeneiousGridImporter importer,
                            List<String> arguments, String stdin, ProgressListener progress)
            throws DocumentOperationException, UnsupportedOperationException {
        // The default always throws; submitJob(SubmissionParameters, ProgressListener) relies on a
        // subclass overriding this.
        throw new UnsupportedOperationException("Not implemented!");
    }

    /** Submits a job as part of a workflow that can only proceed once all the currently running jobs in the workflow complete.
     *
     * @param program The program to run
     * @param options The users options as returned by {@link #getOptions(String, boolean)}
     * @param documents The documents to submit to the grid service. These must be FASTA files
     * @param arguments The arguments to pass to the program
     * @param stdin The text to pass as standard input of the program
     * @param importer Documents file importer for this program
     * @param workflow The workflow description that explains how to wait for the documents
     * @param workflowPosition Which position in the workflow this job is.
     * @param progress A way to inform the user of the jobs progress (This object is not allowed to be null)
     * @return Whether the job submission was successful.
     * @throws DocumentOperationException If the document fails to be submitted

     * @deprecated Use {@link #submitJob(GeneiousGridService.SubmissionParameters, jebl.util.ProgressListener)} instead
     */
    @Deprecated
    public boolean submitJob(String program, Options options, List<File> documents, List<String> arguments, String stdin,
                             GeneiousGridImporter importer, GeneiousGridWorkflow workflow, int workflowPosition,
                             ProgressListener progress) throws DocumentOperationException {
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * @param jobId The ID of the job
     * @return The status of the job or null if the service does not support returning job status or the job ID does not match any known job
     */
    public GeneiousRemoteService.JobStatus getJobStatus(String jobId) {
        // null here means status is unsupported, and getJobProgress then reports -1.
        return null;
    }

    /**
     * @param jobId The ID of the job to cancel
     * @return returns true if the job was successfully cancelled.  False otherwise
     */
    public boolean cancelJob(String jobId) {
        // Without an override this throws rather than returning false, so callers must handle the
        // exception as well as a false result.
        throw new UnsupportedOperationException("This service does not support cancelling jobs");
    }

    /**
     * @param jobId The ID of the job
     * @return 1 if the job is finished, 0 if it is not, or -1 if the job status is not available.
     */
    public double getJobProgress(String jobId) {
        // Only coarse values unless overridden: a running job gives 0, a finished, cancelled or
        // failed one gives 1, and no status gives -1.
        GeneiousRemoteService.JobStatus status = getJobStatus(jobId);
        if(status == null) {
            return -1;
        }
        return status.isFinal() ? 1 : 0;
    }

    /** Get a message describing the current status of the job
     *
     * @param jobId The ID of the job
     * @return A human readable message or null if the service does not support returning job status messages
     */
    public String getJobStatusMessage(String jobId) {
        return null;
    }

    /**
     * After the job has finished, this returns a file object that points to a file with the results. The file may be a zip archive of many files
     * 
     * @param jobId The ID of the job
     * @param progress Use this to get feedback and cancellation for this operation. Must not be null
     * @return The file to the job results
     * @throws IllegalStateException if the results can not be returned 
     */
    public File getJobResults(String jobId, ProgressListener progress) throws IllegalStateException, IOException {
        // Without an override, results can never be fetched.
        throw new IllegalStateException("This service does not support returning job results");
    }

    /**
     * @return A value indicating the status of the service
     */
    public GridStatus getStatus() {
        // Without an override, calling this always throws.
        throw new UnsupportedOperationException("This service does not support returning job status");
    }

    /**
     * Filters all registered services to grid services, keeping their order. A new list is built
     * on each call.
     */
    public static List<GeneiousGridService> getGridServices() {
        List<GeneiousService> services = PluginUtilities.getGeneiousServices();
        List<GeneiousGridService> gridServices = new ArrayList<GeneiousGridService>();
        for (GeneiousService service : services) {
            if(service instanceof GeneiousGridService) {
                gridServices.add((GeneiousGridService)service);
            }
        }
        return gridServices;
    }

    @Deprecated
    public static GeneiousActionOptions getRootActionOptions() {
        return rootActionOptions;
    }

    /**
     * @return The API version number of this interface.
     */
    public static final int getAPIVersion() {
        // Static, so subclasses cannot report a different version.
        return 3;
    }

    @Override
    public final boolean supportsOperation(DocumentOperation operation) {
        if (operation instanceof GeneiousGridDocumentOperation) {
            GeneiousGridDocumentOperation gridOperation = (GeneiousGridDocumentOperation) operation;
            JobInfo info = createJobInfo(gridOperation);
            Options options = getOptions(gridOperation.getProgramName(), info);
            return options != null;
        } else {
            return false;
        }
    }

    /**
     * Returns the service that a previous call to {@link com.nordedex.geneious.publicapi.documents.DocumentOperation#getOptions(com.nordedex.geneious.publicapi.documents.DocumentSelectionSignature[])}
     * indicated would be used for a job on a grid service.
     *
     * @param options The options that were created by {@link com.nordedex.geneious.publicapi.documents.DocumentOperation#getOptions(com.nordedex.geneious.publicapi.documents.DocumentSelectionSignature[])}
     *                and from which a {@link com.nordedex.geneious.publicapi.plugin.GeneiousGridDocumentOperation} was created.  This must not be null.
     * @return The service on which a {@link com.nordedex.geneious.publicapi.plugin.GeneiousGridDocumentOperation} would run if it were
     *         created using the supplied options.
     */
    public static GeneiousGridService getSelectedGridService(Options options) {
        // The selected location must be a GeneiousGridService, otherwise the cast throws
        // ClassCastException.
        return (GeneiousGridService) GeneiousGridDocumentOperation.getLocationOptions(options).getSelectedLocation();
    }
}
