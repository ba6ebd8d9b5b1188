/*
 * Runs a grid operation either on this machine or through the grid service chosen in its options.
 * The local path makes sure an executable location is known, asking the user in a dialog until a
 * file is found or they give up, then saves that location and hands off to the operation's own
 * local run. The remote path submits the job, or resumes one whose id was stored in the callback's
 * resumable state. It then polls until the job reaches a final status, downloads the result file
 * and imports it through the operation's importer, passing each document to the callback. Progress
 * is split into three subtasks: preparing and submitting, waiting on the job, and downloading and
 * importing.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.common.privateapi.PrivateUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Runs jobs defined as GeneiousGridDocumentOperations either locally using GeneiousGridDocumentOperation.runLocally() or on the grid service
 * according to the relevant grid service Options that are available for a particular grid operation.
 */
class GeneiousGridDocumentOperationRunner {

    static void runJobForGeneiousGridOperation(
            final GeneiousGridDocumentOperation operation,
            AnnotatedPluginDocument[] inputDocuments,
            ProgressListener progress,
            Options options,
            SequenceSelection selection,
            DocumentOperation.OperationCallback callback
    ) throws DocumentOperationException {

        // This flag alone picks the path; everything up to the first return is the local run, and
        // the rest only runs for remote jobs.
        boolean remoteRun = GeneiousGridDocumentOperation.isRemoteRun(options);

        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 3);
        compositeProgress.setMessage("Preparing your job");
        compositeProgress.setIndeterminateProgress();

        if(!remoteRun) {
            // On a server the executable name comes from the operation itself, so the loop below
            // only stops there if that name is null; elsewhere the user-set path must also exist
            // on disk.
            String executableLocation = com.nordedex.geneious.publicapi.plugin.Geneious.isServer() ?
                    operation.getGeneiousServerExecutableName() : options.getValueAsString("executableLocation");

            Options programOptions = GeneiousGridDocumentOperation.getProgramOptions(options);

            //the user may or may not have asked the executable for this operation to be located.
            while(executableLocation == null || (!com.nordedex.geneious.publicapi.plugin.Geneious.isServer()
                    && !(new File(executableLocation).exists()))) {

                // Each pass shows one dialog. Locating a file or reading help leads to another
                // check of the location, and the loop ends only when the location is valid or the
                // user picks OK.
                Font dialogFont = GuiUtilities.getStandardDialogFont();
                String message = "<span style=\"font-family:" + dialogFont.getFamily() + "; font-size:" + dialogFont.getSize() + "pt;\">"
                        + "Geneious could not invoke " + operation.getProgramName() + " because the specified program location doesn't appear to be valid.\n\n"
                        + "If you do already have " + operation.getProgramName() + ", then please double check the specified location or let "
                        + "Geneious search for it.\n\n"
                        + "If you do not have " + operation.getProgramName() + ", you must install it before using this feature.\n\n"
                        + "</span>";
                List<String> buttons = new ArrayList<>();
                buttons.add("OK");
                // The button order fixes the switch indices below: 0 is OK, 1 is Locate and 2 is
                // the optional help button.
                buttons.add("Locate " + operation.getExecutableName());
                if(operation.getHelpForFindingProgram() != null) {
                    buttons.add("How do I get " + operation.getProgramName() + "?");
                }
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                        buttons.toArray(new String[buttons.size()]),
                        "Missing executable",
                        null, Dialogs.DialogIcon.INFORMATION);
                // OK is also set as the cancel button, and OK is index 0, which is the case that
                // ends the search.
                dialogOptions.setCancelButton(buttons.get(0));
                boolean giveUp = false;
                // If the returned text is not one of the buttons, indexOf gives -1, no case
                // matches and the loop simply asks again.
                switch(buttons.indexOf(Dialogs.showDialog(dialogOptions, message))) {
                    case 0:
                        //The user gives up looking; carry on with the stored location
                        giveUp = true;
                        break;
                    case 1:
                        // If the file dialog returns null, the previous location is kept and the
                        // loop checks it again.
                        String location = PrivateUtilities.showFindFileDialog(operation.getExecutableName(), executableLocation);
                        if(location != null) {
                            executableLocation = location;
                        }
                        // loop round again
                        break;
                    case 2:
                        operation.showHelpForFindingProgram();
                        break; //Loop round again
                }
                if(giveUp) {
                    break;
                }
            }
            //If the user chose to locate the file we may have a new value to use for executableLocation
            if(executableLocation != null) {
                // The chosen location is stored under the jobOptions key and persisted, so later
                // runs start from it.
                options.setValue("jobOptions.executableLocation", executableLocation);
                options.savePreferences();
            }
            else {
                // After giving up with no location, the value previously stored under the
                // jobOptions key is used instead.
                executableLocation = options.getValueAsString("jobOptions.executableLocation");
            }
            // Finally, run locally ...
            operation.runLocally(inputDocuments, compositeProgress, programOptions, options, executableLocation, callback);
            // Returning here keeps a local run from falling through into the remote submission
            // code.
            return;
        }

        String jobId = null;
        // A resumed run gets back the element written further down, whose text is the job id; a
        // new run has no state, and jobId stays null.
        Element state = callback.getResumableState();
        if (state != null) {
            jobId = state.getText();
        }

        // Run remotely ...
        Options programOptions = GeneiousGridDocumentOperation.getProgramOptions(options);
        GeneiousGridDocumentOperation.GridInput input = operation.getGridInput(inputDocuments, programOptions, options);

        GeneiousService selectedLocation = GeneiousGridDocumentOperation.getLocationOptions(options).getSelectedLocation();

        // The instanceof test is also false for null, so only a grid service gets past this check.
        if (selectedLocation == null || !(selectedLocation instanceof GeneiousGridService)) {
            throw new DocumentOperationException("Could not find the selected Grid Service");
        }

        GeneiousGridService gridService = (GeneiousGridService) selectedLocation;
        Options gridServiceOptions = GeneiousGridDocumentOperation.getSelectedServiceOptions(options);

        GeneiousRemoteService.JobStatus jobStatus = GeneiousRemoteService.JobStatus.UNKNOWN;

        if (jobId == null) { //will only be null if this is the first time we've tried to run the job (ie we have not resumed)
            try {
                // This first tries the overload that returns a job id, which is needed to save the
                // job for resuming and to poll it.
                jobId = gridService.submitJob(
                        operation.getProgramName(),
                        gridServiceOptions,
                        input.getFiles(),
                        operation.getImporter(),
                        input.getArguments(),
                        input.getStdin(),
                        compositeProgress
                );
                // The id is given to the callback straight after submission, before any status
                // check.
                callback.setRemoteJobId(gridService, jobId);
                compositeProgress.setMessage("Your " + operation.getActionOptions().getName() +
                                " has been submitted to " + gridService.getName());
            } catch (UnsupportedOperationException e) {
                // If the service only supports the boolean overload, the job is submitted with the
                // operation's importer and the method returns at once, with no id to poll, resume
                // or download through here.
                gridService.submitJob(
                        operation.getProgramName(),
                        gridServiceOptions,
                        input.getFiles(),
                        input.getArguments(),
                        input.getStdin(),
                        operation.getImporter(),
                        compositeProgress
                );
                return;
            }

            // A status is asked for right after submission; a null answer is treated as a failed
            // submission, not as a cancel.
            jobStatus = gridService.getJobStatus(jobId);

            if (jobStatus == null) {
                throw new DocumentOperationException("The " + gridService.getName() +
                        " service returned a null job status.  The job may have not submitted correctly.");
            }
        }

        // From here on the job can be resumed using its id
        compositeProgress.beginNextSubtask();
        // The job id is saved as the text of a GridJob element, so a later call can read it back
        // from the resumable state instead of submitting again.
        Element e = new Element("GridJob");
        e.setText(jobId);
        callback.setResumableState(e);

        compositeProgress.setIndeterminateProgress();

        while (jobStatus != null && !jobStatus.isFinal()) {

            // When the service is not connected, the job status keeps its last value and only the
            // message changes, so polling carries on until the connection returns.
            GeneiousGridService.GridStatus serviceStatus = gridService.getStatus();
            if (serviceStatus == GeneiousGridService.GridStatus.CONNECTED) {
                jobStatus = gridService.getJobStatus(jobId);
                // A null status during polling ends the operation as cancelled.
                if (jobStatus == null) {
                    throw new DocumentOperationException.Canceled();
                }
                compositeProgress.setMessage("Your " + operation.getActionOptions().getToolbarName() +
                        " job is " + jobStatus);
            } else {
                compositeProgress.setMessage("Cannot get job status - the " + gridService.getName() +
                            " service is " + serviceStatus);
            }
            // Polls run about every 10 seconds, and no sleep follows a poll that returned a final
            // status.
            if(!jobStatus.isFinal()){
                ThreadUtilities.sleep(10000);
            }
            // Cancelling in the progress listener asks the service to cancel the job; a service
            // that can't cancel only logs this, and the method returns without error either way.
            if (compositeProgress.isCanceled()) {
                try {
                    gridService.cancelJob(jobId);
                } catch (UnsupportedOperationException e1) {
                    e1.printStackTrace();
                }
                return;
            }
        }

        // Past this check the job is known to be DONE: CANCELLED becomes a cancel, and any other
        // final status becomes an error that names it.
        if (jobStatus == null || jobStatus == GeneiousRemoteService.JobStatus.CANCELLED) {
            throw new DocumentOperationException.Canceled();
        } else if (jobStatus != GeneiousRemoteService.JobStatus.DONE) {
            throw new DocumentOperationException("Your " + operation.getActionOptions().getName() +
                    " job finished with the following status: " + jobStatus);
        }

        compositeProgress.beginNextSubtask("Downloading results");
        GeneiousGridService.GridStatus serviceStatus;
        // Results are only fetched once the service is connected, trying again every 60 seconds
        // until it is.
        while((serviceStatus = gridService.getStatus()) != GeneiousGridService.GridStatus.CONNECTED) {
            compositeProgress.setMessage("Cannot download job results - the " + gridService.getName() + " service is " + serviceStatus);
            ThreadUtilities.sleep(60000);
        }
        File jobResults;
        try {
            jobResults = gridService.getJobResults(jobId, compositeProgress);
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new DocumentOperationException("Could not download job results: " + e1.getMessage());
        }
        
        // A null result file is explained by checking the service status again: if it is not
        // connected, that is reported; if it is, the job is reported as missing.
        if(jobResults == null) {
            if((serviceStatus = gridService.getStatus()) != GeneiousGridService.GridStatus.CONNECTED) {
                throw new DocumentOperationException("Cannot download job results - the " + gridService.getName() + " service is " + serviceStatus);
            }
            throw new DocumentOperationException("Could not import the results of job " + jobId + " - " + gridService.getName() + " reports that the job does not exist!");
        }

        // The anonymous callback can't assign a local variable, so import failures are kept here.
        // Cancel exceptions are not kept, and a failed document gives null, so the import goes on
        // with the next document.
        final AtomicReference<DocumentOperationException> exception = new AtomicReference<DocumentOperationException>();
        try {
            operation.getImporter()._importDocuments(jobResults, new DocumentFileImporter.ImportCallback() {
                public AnnotatedPluginDocument addDocument(PluginDocument document) {
                    try {
                        return callback.addDocument(document, false, ProgressListener.EMPTY);
                    } catch (DocumentOperationException e1) {
                        e1.printStackTrace();
                        if(!(e1 instanceof DocumentOperationException.Canceled)) {
                            exception.set(e1);
                        }
                        return null;
                    }
                }

                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument) {
                    try {
                        return callback.addDocument(annotatedDocument, false, ProgressListener.EMPTY);
                    } catch (DocumentOperationException e1) {
                        e1.printStackTrace();
                        if(!(e1 instanceof DocumentOperationException.Canceled)) {
                            exception.set(e1);
                        }
                        return null;
                    }
                }
            }, compositeProgress);
        } catch (IOException e1) {
            e1.printStackTrace();
            // Both import failure types are wrapped with the cause kept; only the IOException is
            // also logged.
            throw new DocumentOperationException("Could not import the job results: " + e1.getMessage(), e1);
        } catch (DocumentImportException e1) {
            throw new DocumentOperationException("Could not import the job results: " + e1.getMessage(), e1);
        }

        // A failure kept during import is thrown only after the importer returns; if several
        // documents failed, the last one kept is the one thrown.
        if(exception.get() != null) {
            throw exception.get();
        }
    }

}
