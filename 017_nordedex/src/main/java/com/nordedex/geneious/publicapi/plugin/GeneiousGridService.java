package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import jebl.util.ProgressListener;

/**
 * Allows Geneious to run {@link com.nordedex.geneious.publicapi.plugin.GeneiousGridDocumentOperation}s
 * on a remote machine.
 * 
 */
public abstract class GeneiousGridService extends GeneiousRemoteService {
    /**
     * A single shared action root, shown in the main toolbar, under which all grid operations
     * appear.
     */
    private static final GeneiousActionOptions actionOptions = new GeneiousActionOptions("Grid Operations", "Grid Operations",
            new Icons(new ImageIcon(IconUtilities.getImage("cluster16.png")), new ImageIcon(IconUtilities.getImage("cluster32.png"))),
            GeneiousActionOptions.Category.None).setInMainToolbar(true);

    /**
     * toString gives the display title, used in messages such as "the service is Connected".
     */
    public enum GridStatus {
        CONNECTED("Connected"),
        CONNECTING("Connecting"),
        DISCONNECTED("Disconnected"),
        CONNECTION_FAILED("Connection Failed");

        private String title;

        GridStatus(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * isFinal is true only for DONE, CANCELLED and FAILED, the states after which a job no longer
     * changes.
     */
    public enum JobStatus {
        UNKNOWN("Unknown", false),
        PENDING("Pending", false),
        QUEUED("Queued", false),
        RUNNINNG("Running", false),
        PAUSED("Paused", false),
        DONE("Done", true),
        CANCELLED("Cancelled", true),
        FAILED("Failed", true);

        private String title;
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
     * Generates a uniform {@link com.nordedex.geneious.publicapi.plugin.GeneiousGridService.JobInfo JobInfo} for
     * a {@link GeneiousGridDocumentOperation}.
     *
     * @param operation The operation to generate the JobInfo for
     * @param documents The documents that will be processed
     * @return A JobInfo object
     */
    static JobInfo getJobInfoForOperation(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument ... documents) {
        // Job name examples for program "P": no documents gives "P", one document "seq1" gives
        // "seq1 - P", three documents give "P (3 documents)". Auto-download is always false here.
        if(documents.length == 0) {
            return new JobInfo(operation.getProgramName(), false);
        } else if(documents.length == 1) {
            return new JobInfo(documents[0].getName() + " - " + operation.getProgramName(), false);
        } else {
            return new JobInfo(operation.getProgramName() + " (" + documents.length + " documents)", false);
        }
    }

    public static final class JobInfo {
        private String jobName;
        private boolean canAutoDownloadResults;
        /**
         * Leaves the job name null and auto-download false until the setters are called.
         */
        public JobInfo() {

        }

        public JobInfo(String jobName, boolean canAutoDownloadResults) {
            this.jobName = jobName;
            this.canAutoDownloadResults = canAutoDownloadResults;
        }

        /**
         * Gets the name that will be used by the implementing service when displaying information about the job.
         *
         * @return The name of the job reference by this JobInfo object
         */
        public String getJobName() {
            return jobName;
        }

        /**
         * Sets the name that will be used by the implementing service when displaying information about the job.
         *
         * @param jobName The name of the job to set
         * @return This JobInfo so that calls can be chained together
         */
        public JobInfo setJobName(String jobName) {
            this.jobName = jobName;
            return this;
        }

        /**
         * Returns whether the service will automatically download the results of the job once it has completed.  If
         * true, the results will be imported using the job importer {@link DocumentFileImporter DocumentFileImporter}.
         *
         * @return If true, the job results will automatically be downloaded and imported by the grid service
         * implementation.
         */
        public boolean canAutoDownloadResults() {
            return canAutoDownloadResults;
        }

        /**
         * If true, then the results of the job will automatically be downloaded to the user's Geneious document list
         * using the {@link GeneiousGridImporter DocumentImporter} registered for the job.
         *
         * @param canAutoDownloadResults If true, then results for the job will automatically be downloaded once the job
         *                               has been completed.
         * @return This JobInfo so that calls can be chained together.
         */
        public JobInfo setAutoDownloadResults(boolean canAutoDownloadResults) {
            this.canAutoDownloadResults = canAutoDownloadResults;
            return this;
        }
    }

    /**
     * Implementations should return a set of Options applicable for submitting remote jobs for the given program.
     * If the program cannot be run using this service, return null.
     *
     * @param programName The name of the program that is being run
     * @param canAutoDownloadResults Whether the results of the job will be downloaded and imported automatically
     */
    public abstract Options getOptions(String programName, boolean canAutoDownloadResults);

    /**
     * Gets the set of options for the given program, described by jobInfo.  Implementations can
     * choose whether to override this method or {@link #getOptions(String, boolean)}.  By default this method
     * delegates to {@link #getOptions(String, boolean)}.
     *
     * @param programName The name of the program that this Grid Service is being queried about
     * @param jobInfo  Options such as the job name, that respond to the job submitted to this service, will be included here.
     */
    public Options getOptions(String programName, JobInfo jobInfo) {
        // Only the auto-download flag is passed on; the job name in jobInfo is not used by this
        // default.
        return getOptions(programName, jobInfo.canAutoDownloadResults);
    }

    /**
     * Implementations should submit jobs to their remote server for processing and return whether the submission succeeded.
     * <p>
     * This method should block until the job is submitted; it should not block until the job completes.
     *
     * @param program   The name of the program to run
     * @param options   Options returned by the {@link #getOptions(String, JobInfo)} method,
     *                  possibly adjusted by the user in the GUI
     * @param documents The files that need to be uploaded
     * @param importer  Can/should be used to import results as they are downloaded
     * @param progress  You may wish to update users as to upload progress
     * @throws DocumentOperationException should be raised if the job cannot be submitted
     * @throws UnsupportedOperationException if the default implementation of this method is not overridden
     */
    public boolean submitJob(String program, Options options, List<File> documents, List<String> arguments, String stdin, GeneiousGridImporter importer, ProgressListener progress) throws DocumentOperationException {
        // The default throws. The runner calls this overload only after the id-returning overload
        // has thrown UnsupportedOperationException. The overloads differ only in parameter order:
        // here the importer comes after stdin.
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
    * Implementations should submit jobs to their remote server for processing and return the job ID.
    * <p>
    * This method should block until the job is submitted; it should not block until the job completes.
    * 
    * @param program   The name of the program to run
    * @param options   Options returned by the {@link #getOptions(String, JobInfo)} method,
    *                  possibly adjusted by the user in the GUI
    * @param documents The files that need to be uploaded
    * @param importer The importer that should be used to import the results
    * @param progress  You may wish to update users as to upload progress
    * @return The ID for the submitted job
    * @throws DocumentOperationException Should be raised if the job cannot be submitted
    * @throws UnsupportedOperationException If the default implementation of this method is not overridden
    */
   public String submitJob(String program, Options options, List<File> documents, GeneiousGridImporter importer, List<String> arguments, String stdin, ProgressListener progress) throws DocumentOperationException, UnsupportedOperationException {
       // Overriding this overload allows the runner to poll, cancel and resume the job by its
       // returned id. Here the importer comes straight after the documents.
       throw new UnsupportedOperationException("Not implemented!");
   }

    /**
     * Submits a {@link GeneiousGridWorkflow} for processing.
     * <p/>
     * Implementations should submit jobs to their remote server for processing and return the result.
     * <p>
     * This method should block until the job is submitted; it should not block until the job completes.
     *
     * @param program What to run
     * @param options Options returned by the {@link GeneiousGridWorkflow#getOptions(java.util.List)} method of the workflow,
     *                possibly adjusted by the user in the GUI
     * @param documents The files that need to be uploaded
     * @param importer  Can/should be used to import results as they are downloaded
     * @param workflowPosition Which point the workflow was at when it was invoked. E.g. 4 means that the first four workflow
     *                         steps should be skipped and the service should proceed straight to step 5.
     * @return Whether your submission was successful
     * @throws DocumentOperationException Should be thrown if the job cannot be submitted
     * @throws UnsupportedOperationException If the default implementation of this method is not overridden
     */
    public boolean submitJob(String program, Options options, List<File> documents, List<String> arguments,
                             String stdin, GeneiousGridImporter importer, GeneiousGridWorkflow workflow,
                             int workflowPosition, ProgressListener progress) throws DocumentOperationException {
        // Workflow submissions only. workflowPosition counts the steps already done, so 4 means
        // the service starts at step 5.
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * Returns the {@link GeneiousRemoteService.JobStatus} for the specified job id. Alternatively,
     * {@link GeneiousRemoteService.JobStatus#UNKNOWN} can be returned.
     *
     * @param jobId The id of the job to get the status for.
     * @return The status object for the specified job.
     */
    public GeneiousRemoteService.JobStatus getJobStatus(String jobId) {
        // The default returns null. The runner treats null after submission as a failed
        // submission, and during polling as a cancellation. Services whose jobs are polled must
        // therefore override this.
        return null;
    }

    /**
     * Downloads the results for the specified job.
     *
     * @param jobId The id of the job to download the results for
     * @param progressListener Reports the download progress
     * @throws java.lang.IllegalStateException If this service does not support returning job results.
     * @return A {@link File} containing the results of the specified job ID.
     * @throws java.io.IOException If there is an error while downloading results
     */
    public File getJobResults(String jobId, ProgressListener progressListener) throws IllegalStateException, IOException {
        // The runner treats a null result as a lost connection or an unknown job. It only catches
        // IOException, so this default exception propagates unchanged.
        throw new IllegalStateException("This service does not support returning job results");
    }

    /**
     * Cancel the specified job.
     *
     * @param jobId The id of the job to cancel
     * @return True if the job was cancelled, otherwise false.
     * @throws UnsupportedOperationException If this service does not support cancelling jobs
     */
    public boolean cancelJob(String jobId) {
        // The runner catches this exception when the user cancels, logs it and stops waiting
        // without cancelling the remote job.
        throw new UnsupportedOperationException("This service does not support cancelling jobs");
    }

    /**
     * Returns the {@link GridStatus} for this service.
     * @return The {@link GridStatus}
     * @throws UnsupportedOperationException If this service does not support returning status
     */
    public GridStatus getStatus() {
        // The runner calls this while polling and downloading without catching the exception, so
        // services that return job ids to the runner must override it.
        throw new UnsupportedOperationException("This service does not support returning job status");
    }

    /**
     * Returns a list of all installed {@link GeneiousGridService}s
     *
     * @return All installed {@link GeneiousGridService}s
     */
    public static List<GeneiousGridService> getGridServices() {
        // Filters every installed service down to the grid services, keeping the installed order.
        List<GeneiousService> allServices = PluginUtilities.getGeneiousServices();
        List<GeneiousGridService> gridServices = new ArrayList<GeneiousGridService>();
        for (GeneiousService service : allServices) {
            if(service instanceof GeneiousGridService) {
                gridServices.add((GeneiousGridService) service);
            }
        }
        return gridServices;
    }

    /**
     * Returns the root of the action tree Grid Operations will appear under.  By default it is in the toolbar.
     * @return The root of the action tree Grid operations
     */    
    public static GeneiousActionOptions getRootActionOptions() {
        return actionOptions;
    }
    
    /**
     * Returns the API version number for the {@link GeneiousGridService} class.
     *
     * @return The version number of the {@link GeneiousGridService} class
     */
    public static final int getAPIVersion() {
        // A fixed version number for this class's API, returned as is.
        return 3;
    }

    /**
      * Returns whether the given {@link DocumentOperation} can be run using this GridService.
      *
      * @param operation The operation to test query whether can be run with this Grid Service
      * @return Whether the given plugin is supported by the service or not.
      */
    @Override
    public final boolean supportsOperation(DocumentOperation operation) {
        // Support is probed with no documents, so the job name is just the program name. The
        // service supports the operation exactly when getOptions returns non-null options. Because
        // this method is final, subclasses express support only through getOptions.
        if(operation instanceof GeneiousGridDocumentOperation) {
            GeneiousGridDocumentOperation gridOperation = (GeneiousGridDocumentOperation) operation;
            JobInfo jobInfo = getJobInfoForOperation(gridOperation);
            return getOptions(gridOperation.getProgramName(), jobInfo) != null;
        }
        return false;
    }

    public static GeneiousGridService getSelectedGridService(Options options) {
        // Returns null when nothing is selected. A selected location that is not a grid service
        // makes the cast throw ClassCastException.
        return (GeneiousGridService)GeneiousGridDocumentOperation.getLocationOptions(options).getSelectedLocation();
    }

}
