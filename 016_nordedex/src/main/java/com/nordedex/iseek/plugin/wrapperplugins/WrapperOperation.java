/*
 * Runs an external program as a document operation described by WrapperPluginData.
 * performOperation exports the selected documents into a new temporary directory and builds a
 * command from the plugin's template, the chosen executable and the nested options. It runs that
 * command with the directory as its working directory, then imports each declared output file and
 * names it after the input. Progress is split into three subtasks weighted 0.1, 0.8 and 0.1, with
 * a cancellation check after each. Failures while running or importing are rethrown with the
 * process's collected error output appended.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class WrapperOperation extends DocumentOperation {
    /**
     * Supplies the name, category, signatures, options, exporter, command template and output
     * specs.
     */
    final WrapperPluginData pluginData;

    public WrapperOperation(WrapperPluginData pluginData) {
        this.pluginData = pluginData;
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(pluginData.getName(), null, null, pluginData.getCategory());
    }

    public String getHelp() {
        return null;
    }

    public String getUniqueId() {
        // Example: name Foo and authors Bar give the id Foo_Bar.
        return pluginData.getName() + "_" + pluginData.getAuthors();
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        List<DocumentSelectionSignature> selectionSignatures = pluginData.getSelectionSignatures();
        return selectionSignatures.toArray(new DocumentSelectionSignature[selectionSignatures.size()]);
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // The documents are ignored, and every selection gets the result of copyPluginOptions.
        return pluginData.copyPluginOptions();
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        File tempDir = createTempDirectory();
        // Weights for export, running and import, in the order the subtasks begin.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] {0.1, 0.8, 0.1});
        compositeProgress.beginSubtask();
        // Only the file name comes back. It is resolved against the temporary directory because
        // runExecution makes that the working directory.
        String exportedInputPath = exportInput(tempDir, compositeProgress, annotatedDocuments);
        if(compositeProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        compositeProgress.beginSubtask();
        compositeProgress.setIndeterminateProgress();
        CommandTemplate commandTemplate = pluginData.getCommandLine();
        // The executable is passed to the command as an absolute path.
        final WrapperPluginData.WrapperPluginOptions options1 = (WrapperPluginData.WrapperPluginOptions)options;
        final String executablePath = options1.getExecutableFile().getAbsolutePath();

        // Gathers the process output so a failure message can include it.
        ProcessOutputCollector errorCollector = new ProcessOutputCollector();

        String[] command = commandTemplate.buildCommand(executablePath, exportedInputPath, options1.getNestedOptions());

        Execution runExecution = new Execution(
            command, compositeProgress, errorCollector, (String)null, false);
        try {
            // The Canceled thrown inside this block is itself caught below. Because the progress
            // is then cancelled, it is rethrown as Canceled.
            runExecution(tempDir, runExecution);
            if(compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            compositeProgress.beginSubtask();
            List<AnnotatedPluginDocument> results = collectOutputs(annotatedDocuments, tempDir);

            if(compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            compositeProgress.setProgress(1.0);
            return results;
        } catch (DocumentOperationException e) {
            // A failure that happens while cancelled is reported as a cancellation, not as an
            // error.
            if(compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // The message joins the exception text with the collector's description of errors for
            // the named executable.
            String failureMessage = "Operation failed.  The error was:\n\n" + e.getMessage() + "\n\n" + errorCollector.describeErrors(options1.getExecutableFile().getName());
            throw new DocumentOperationException(failureMessage, e);
        }
    }

    private void runExecution(File tempDirectory, Execution runExecution) throws DocumentOperationException {
        // Sets the working directory so relative paths in the command, such as the exported input
        // name, resolve inside the temporary directory.
        runExecution.setWorkingDirectory(tempDirectory.getAbsolutePath());
        try {
            runExecution.execute();
        } catch (InterruptedException e) {
            throw new DocumentOperationException(e);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Imports one result per output spec, in spec order. When an import yields exactly one
     * document, it is renamed to the prefix plus the spec's suffix. Example: input reads with
     * suffix tree gives reads tree, and with two inputs it gives just tree.
     */
    private List<AnnotatedPluginDocument> collectOutputs(AnnotatedPluginDocument[] inputDocuments, File tempDir) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        for(WrapperPluginData.OutputSpec outputSpec : pluginData.getOutputs()) {
            List<AnnotatedPluginDocument> resultDocument = importOutput(tempDir, outputSpec);
            assert resultDocument.size() == 1 : "This assumption made sense when we were just implementing a tree builder.";
            // Imports yielding zero or several documents keep their own names.
            if(resultDocument.size() == 1) {
                resultDocument.get(0).setName(getNamePrefix(inputDocuments) + outputSpec.nameSuffix);
            }
            results.addAll(resultDocument);

        }
        return results;
    }

    private String getNamePrefix(AnnotatedPluginDocument[] inputDocuments) {
        if(inputDocuments.length == 1) {
            return inputDocuments[0].getName() + " ";
        }
        return "";
    }

    /**
     * Throws if the expected file is absent. The format autoDetect lets PluginUtilities choose an
     * importer; any other format names the importer directly, and invalid bases are replaced.
     */
    private static List<AnnotatedPluginDocument> importOutput(File tempDir, WrapperPluginData.OutputSpec selectedOutput) throws DocumentOperationException {
        File treeFile = new File(tempDir, selectedOutput.fileName);
        if(!treeFile.exists()) {
            throw new DocumentOperationException("Output file " + treeFile.getAbsolutePath() + " did not exist.  Maybe the operation failed.");
        }

        try {
            if("autoDetect".equals(selectedOutput.format)) {
                return PluginUtilities.importDocuments(treeFile, ProgressListener.EMPTY);
            } else {
                return ImportUtilities.importDocuments(treeFile, PluginUtilities.getDocumentFileImporter(selectedOutput.format), ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases, ProgressListener.EMPTY);
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e);
        }
    }

    private File createTempDirectory() throws DocumentOperationException {
        try {
            // A fresh directory for each run holds the input and all outputs.
            return FileUtilities.createTempDir(true);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    private static final String inputFileName = "input";
    private String exportInput(File destDir, ProgressListener progress, AnnotatedPluginDocument[] inputDocuments) throws DocumentOperationException {
        DocumentFileExporter exporter = pluginData.getExporter();
        // The name is input followed directly by the exporter's default extension, with nothing
        // added between them.
        File inputFile = new File(destDir, inputFileName + exporter.getDefaultExtension());
        try {
            exporter.export(inputFile, inputDocuments, progress, pluginData.createExportOptions());
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        // Only the name is returned, not the absolute path.
        return inputFile.getName();
    }
}
