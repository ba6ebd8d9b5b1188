/*
 * Runs one DocumentOperation as a command-line task on documents already imported, then writes its
 * results. The constructor resolves the operation's plugin and builds a DocumentOperationInput
 * aimed at the local database, which createOptions uses to get the operation's options.
 * restoreOptions can then fill those options from an XML file before execute is called. execute
 * registers a callback that collects results without saving them, runs the operation, hands the
 * results to CliOutput, and reports any failure on standard error or in an error file.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.common.privateapi.DatabaseServices;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.iseek.application.LocalImportResult;
import com.nordedex.iseek.plugin.operations.OperationManagerCallbackImplementation;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.JDOMException;

/**
 * A {@link CliTask} that runs a {@link com.nordedex.geneious.publicapi.plugin.DocumentOperation}
 */
public class OperationRunner implements CliTask {

    private final DocumentOperation operation;
    @Nullable
    private final GeneiousPlugin plugin;
    @Nullable
    private final LocalImportResult importResult;

    private final List<AnnotatedPluginDocument> documents;
    @Nullable
    private final SequenceSelection selection;
    private final OutputSettings settings;
    private final DocumentOperationInput input;
    private final CliArguments arguments;

    public OperationRunner(DocumentOperation operation, List<AnnotatedPluginDocument> documents, @Nullable LocalImportResult importResult, @Nullable SequenceSelection selection, OutputSettings settings, CliArguments arguments) {
        this.operation = operation;
        // May be null, in which case restoreOptions passes a null plugin version.
        this.plugin = PluginUtilities.getPluginForDocumentOperation(operation);
        this.documents = documents;
        this.importResult = importResult;
        this.selection = selection;
        this.settings = settings;

        WritableDatabaseService db = DatabaseServices.getLocalDatabase();
        // Results go to the local database, and the sequence selection is added only when one was
        // given.
        this.input = new DocumentOperationInput(documents).setResultsLocation(db);
        if(this.selection != null) {
            this.input.setSequenceSelection(selection);
        }
        this.arguments = arguments;
    }

    @Override
    @Nullable
    public Options createOptions() throws DocumentOperationException {
        return operation.getOptions(input);
    }

    @Override
    public void restoreOptions(Options options, File optionsFile) throws DocumentOperationException, JDOMException, IOException {
        System.out.println("Restoring options from XML file...");

        // Values are looked up under the operation's action name and, when known, the plugin
        // version.
        GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(
                optionsFile, options, operation.getActionOptions().getName(),
                plugin != null ? plugin.getVersion() : null);
    }

    @Override
    public void execute(Options options, ProgressListener progressListener) {
        try {
            // Weights 0.8 and 0.1 split progress between running the operation and writing
            // results, matching the two beginSubtask calls below.
            final CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener,
                    0.8, 0.1);

            OperationManagerCallbackImplementation callback = new OperationManagerCallbackImplementation(
                    DatabaseServices.getLocalDatabase(),
                    operation,
                    documents,
                    options,
                    selection == null ? new SequenceSelection(new SequenceSelection.SelectionInterval[0]) : selection, null);
            // With saving off, results are taken from callback.getResults() and written by
            // CliOutput.
            callback.setSaveResults(false);
            boolean operationCompleted = false;
            try {
                com.nordedex.geneious.common.operations.RunningOperations.register(callback);
                compositeProgress.beginSubtask();
                operation.performOperation(documents.toArray(new AnnotatedPluginDocument[documents.size()]), compositeProgress, options, selection, callback);
                // Set only after performOperation returns, so the finally block can tell a thrown
                // failure from completion.
                operationCompleted = true;
                callback.finish(compositeProgress.isCanceled());
                compositeProgress.beginSubtask();
                CliOutput.writeResults(callback.getResults(), arguments, importResult, settings, compositeProgress);
                compositeProgress.setProgress(1);
            }
            finally {
                // If the operation threw, the callback is finished as canceled. Unregistering
                // happens in every case.
                if(!operationCompleted) {
                    callback.finish(true);
                }
                com.nordedex.geneious.common.operations.RunningOperations.unregister(callback);
            }
        } catch(DocumentOperationException.Canceled e) {
            //they cancelled
        } catch(Exception e) {
            // Cancellation ends quietly in the catch above. Any other failure prints to stderr and
            // exits with status 1, or is written to the error file when one was given.
            File errorFile = arguments.errorFile;
            if(errorFile == null) {
                System.err.println(e.getMessage());
                e.printStackTrace();
                System.exit(1);
            }
            else {
                CliOutput.writeError(errorFile, e);
            }
        }
    }
}
