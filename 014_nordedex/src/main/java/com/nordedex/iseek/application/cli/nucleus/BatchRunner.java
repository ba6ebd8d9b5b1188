/*
 * Runs a batch of command-line tasks, read from a JSON file, one after another. runBatchFile
 * deserializes the file into TaskRequests and hands it to TaskRunner. For each task, TaskRunner
 * imports the input files through CliDocumentLoader, converts the task with TaskConverter together
 * with a resolved exporter, applies the JSON options onto the task's Options and runs it.
 * applyOptions works recursively: it handles plain values, tag options, document lists, child
 * options and multiple-option instances, or it deserializes a whole settings block through a
 * reflective fromJson call. A single static Jackson mapper both reads the batch and re-serializes
 * settings.
 */
package com.nordedex.iseek.application.cli.nucleus;

import com.nordedex.geneious.cli.jto.v2.options.incoming.IncomingChildOptions;
import com.nordedex.geneious.cli.jto.v2.options.incoming.IncomingMultiOptions;
import com.nordedex.geneious.cli.jto.v2.options.incoming.IncomingOption;
import com.nordedex.geneious.cli.jto.v2.options.incoming.IncomingOptions;
import com.nordedex.geneious.cli.jto.v2.options.incoming.IncomingSettingsOptions;
import com.nordedex.geneious.cli.jto.v2.options.incoming.IncomingStandardOptions;
import com.nordedex.geneious.cli.jto.v2.tasks.AddDatabaseTask;
import com.nordedex.geneious.cli.jto.v2.tasks.Task;
import com.nordedex.geneious.cli.jto.v2.tasks.TaskRequests;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.JsonOptionsSchemaCreator;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.iseek.application.cli.ExceptionLogger;
import com.nordedex.iseek.application.cli.CliTask;
import com.nordedex.iseek.application.cli.OptionedTask;
import com.nordedex.iseek.application.cli.DirectTask;
import com.nordedex.iseek.application.cli.CliDocumentLoader;
import com.nordedex.iseek.application.cli.ExporterChoice;
import com.nordedex.options.TagOption;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class BatchRunner {
    /**
     * Throws IOException if the file cannot be read or does not map onto TaskRequests. A fresh
     * runner is created for each batch, and TaskRunner has no fields that carry state between
     * calls.
     */
    public static void runBatchFile(File inputFile) throws IOException {
        TaskRequests taskRequests = MAPPER.readValue(inputFile, TaskRequests.class);
        new TaskRunner().runRequests(taskRequests);

    }
    public static final String STRING_VALUE_KEY = "stringValue";
    public static final String DOCUMENTS_KEY = "documents";
    /**
     * Shared Jackson mapper. It reads the batch file here, and applySettingsOptions uses it to
     * turn incoming settings back into a JSON string.
     */
    private static final ObjectMapper MAPPER;
    static {
        MAPPER = new ObjectMapper();
    }
    public static class TaskRunner {
        /**
         * Runs every task in order inside try/finally, so the progress file writer is closed even
         * when a task aborts the batch. When no progress file is given, progress goes to
         * ProgressListener.EMPTY.
         */
        private void runRequests(TaskRequests taskRequests) throws IOException {
            FileWriter fileWriter = null;
            try {
                boolean failBatchOnUncaughtException = taskRequests.getFailBatchOnUncaughtException();
                List<Task> tasks = taskRequests.getTasks();
                ProgressListener progressListener = ProgressListener.EMPTY;
                // The parent directories are created first so that FileWriter can open the
                // progress file. The writer is kept separately so the finally block can close it.
                if (taskRequests.getProgressFile() != null) {
                    File f = new File(taskRequests.getProgressFile());
                    if (f.getParentFile() != null) {
                        f.getParentFile().mkdirs();
                    }
                    f.createNewFile();
                    ProgressFileWriter fileListener = new ProgressFileWriter(f);
                    fileWriter = fileListener.getWriter();
                    progressListener = fileListener;
                }

                // Splits overall progress into one equal subtask per task. With four tasks, for
                // example, each task covers 25% of the range, so the written percentages rise by
                // up to 25 per task.
                CompositeProgressListener composite = new CompositeProgressListener(progressListener, taskRequests.getTasks().size());
                for(Task task : tasks) {
                    composite.beginSubtask();
                    // When failBatchOnUncaughtException is set, runTask rethrows and the remaining
                    // tasks are skipped. Otherwise a task's error is only logged to its exception
                    // file and the loop continues.
                    runTask(task, failBatchOnUncaughtException, composite);
                }
            } finally {
                if(fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }
        private void runTask(Task task, boolean failBatchOnUncaughtException, ProgressListener progress) throws IOException {
            // Gives the first 10% of this task's share to importing input data and the remaining
            // 90% to running the task.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, .1, .9);
            compositeProgress.beginSubtask("Importing input data");
            // The exception file is created up front, so it exists, possibly empty, for every task
            // that gets this far, including tasks that succeed.
            File exceptionFile = new File(task.getExceptionFile());
            exceptionFile.createNewFile();
            // toCliTask runs before the try block. Failures while importing inputs or resolving
            // the exporter are therefore not written to the exception file, and they propagate
            // whatever the fail flag says.
            CliTask cliTask = toCliTask(task);
            try {
                compositeProgress.beginSubtask();
                // Optioned tasks get the incoming JSON options applied onto their own Options
                // before running. If the task's Options is null, the JSON options are ignored. Any
                // other CliTask is cast to DirectTask.
                if(cliTask instanceof OptionedTask) {
                    OptionedTask optionedTask = (OptionedTask)cliTask;
                    Options options = optionedTask.getOptions();
                    if(options != null) {
                        applyOptions(options, task.getOptions());
                    }
                    optionedTask.run(options, compositeProgress);
                } else {
                    ((DirectTask)cliTask).run(compositeProgress);
                }
            } catch(Exception e) {
                // Records any failure here, including invalid options rejected by applyOptions,
                // before deciding whether to abort the batch.
                ExceptionLogger.log(exceptionFile, e);
                if(failBatchOnUncaughtException) {
                    // fail entire batch immediately
                    throw new RuntimeException(e);
                }
            }
        }
        /**
         * Converts the request into a runnable task. Inputs are imported into the database and
         * flattened across files in input order. TaskConverter receives these documents, the raw
         * file list and the resolved exporter.
         */
        private CliTask toCliTask(Task task) {
            List<File> inputFiles = task.getInputFiles().stream()
                    .map(File::new)
                    .collect(Collectors.toList());


            List<AnnotatedPluginDocument> documents;
            // An AddDatabaseTask flagged to add directly to BLAST skips the import entirely and
            // gets null documents, so only the file list reaches TaskConverter.
            if(task instanceof AddDatabaseTask && ((AddDatabaseTask)task).getAddDirectlyToBlast()) {
                documents = null;
            } else {
                documents = CliDocumentLoader.importFiles(inputFiles).documents.stream()
                        .flatMap(List::stream)
                        .collect(Collectors.toList());
            }
            return TaskConverter.toTask(task, documents, inputFiles, createExporter(task.getExporterID(), task.getExporterOptions()));
        }
        /**
         * Resolves the exporter by ID, using "geneious" when no ID is given, and throws
         * IllegalArgumentException when no exporter matches. Incoming options are applied only
         * when the exporter has Options and the request also supplies options; otherwise the
         * exporter keeps its defaults.
         */
        private ExporterChoice createExporter(@Nullable String exporterID, @Nullable IncomingOptions exporterOptions) {
            if(exporterID == null) {
                exporterID = "geneious";
            }

            DocumentFileExporter exporter = PluginUtilities.getDocumentFileExporter(exporterID);
            if(exporter == null) {
                throw new IllegalArgumentException("Could not locate any exporter with the ID " + exporterID);
            }
            Options exporterOptions1 = exporter.getOptions();
            if(exporterOptions1 != null && exporterOptions != null) {
                applyOptions(exporterOptions1, exporterOptions);
            }
            return new ExporterChoice(exporter, exporterOptions1);
        }
        /**
         * Dispatches on the kind of incoming options, then validates the result. Either a non-null
         * error message or areValuesGoodEnoughToContinue returning false makes it throw. For
         * example, a null message with invalid values gives "Options were not valid (no further
         * information).". Because child and multiple options call back in here, each nested level
         * is validated too.
         */
        void applyOptions(Options newOptions, IncomingOptions jsonOptions) {
            if(jsonOptions instanceof IncomingStandardOptions) {
                applyStandardOptions(newOptions, (IncomingStandardOptions)jsonOptions);
            } else if(jsonOptions instanceof IncomingSettingsOptions) {
                applySettingsOptions(newOptions, (IncomingSettingsOptions)jsonOptions);
            } else {
                throw new IllegalStateException("Unrecognized options type:" + jsonOptions.getClass());
            }

            boolean valuesValid = newOptions.areValuesGoodEnoughToContinue();
            String errorMessage = newOptions.verifyOptionsAreValid();
            if(errorMessage != null || !valuesValid) {
                throw new RuntimeDocumentOperationException(new DocumentOperationException("Options were not valid" + (errorMessage == null ? " (no further information)." : ". " + errorMessage)));
            }
        }

        /**
         * Listener firing is deferred until all values, child options and multiple options have
         * been set. Cascading listener changes then see the final combination instead of reacting
         * to each intermediate value.
         */
        private void applyStandardOptions(Options newOptions, IncomingStandardOptions jsonOptions) {
            newOptions.initializeListenersToFireAfterChangingAllValues();
            // do all json options
            for(IncomingOption jsonOption : jsonOptions.getOptions()) {
                String name = jsonOption.getName();
                // A name that this Options does not define is an error, not a skipped entry.
                Options.Option<?, ?> option = newOptions.getOption(name);
                if(option == null) {
                    throw new RuntimeDocumentOperationException(new DocumentOperationException("Tried to set option name " + name + " but it didn't exist"));
                }
                Object value = jsonOption.getValue();
                if(option instanceof TagOption) {
                    applyTagOption((TagOption)option, value);
                } else {
                    // The option's class decides how the JSON value is read. Document options take
                    // a list of file paths, which are imported. Enumerated options are set from
                    // their string form. All other options are set directly to the deserialized
                    // value.
                    JsonOptionsSchemaCreator.OptionValueType valueType = JsonOptionsSchemaCreator.OptionValueType.findByValueType(JsonOptionsSchemaCreator.getValueType(option.getClass()));
                    if(valueType == null) {
                        throw new RuntimeException("No type found for option: " + jsonOption.getName());
                    }
                    if(valueType == JsonOptionsSchemaCreator.OptionValueType.Documents) {
                        @SuppressWarnings("unchecked")
                        List<String> documents = (List<String>)value;
                        //noinspection unchecked
                        ((Options.Option<DocumentSelectionOption.FolderOrDocuments, ?>)option).setValue(new DocumentSelectionOption.FolderOrDocuments(loadDocuments(documents)));
                    } else if(valueType == JsonOptionsSchemaCreator.OptionValueType.Enumerated) {
                        //noinspection unchecked
                        ((Options.Option<String, ?>)option).setValueFromString((String)value);
                    } else {
                        //noinspection unchecked
                        ((Options.Option)option).setValue(value);
                    }
                }

            }
            // do all child options
            for(IncomingChildOptions childOptions : jsonOptions.getChildOptions()) {
                String name = childOptions.getName();
                // Child options are matched by name and then applied recursively through
                // applyOptions.
                Options childOption = newOptions.getChildOptions().get(name);
                if(childOption == null) {
                    throw new IllegalArgumentException("There was no childOptions by" +
                            " the name of " + name
                            + ". This can happen if the options JSON was generated" +
                            " for a different type of document or documents than the operation is now being run on.");
                }
                applyOptions(childOption, childOptions.getOptions());
            }
            for(IncomingMultiOptions multiOptions : jsonOptions.getMultiOptions()) {
                String name = multiOptions.getName();
                Options.MultipleOptions options = newOptions.getMultipleOptionsMap().get(name);
                if(options == null) {
                    throw new IllegalArgumentException("There was no multiOptions by" +
                            " the name of " + name
                            + ". This can happen if the options JSON was generated" +
                            " for a different type of document or documents than the operation is now being run on.");
                }
                // Existing instances are removed first, so the result holds exactly the instances
                // listed in the JSON. Each new instance is created with addValue(true) and then
                // filled recursively.
                clearMultipleOptions(options);

                for(IncomingOptions incomingOptions : multiOptions.getInstances()) {
                    Options newChildOption = options.addValue(true);
                    applyOptions(newChildOption, incomingOptions);
                }
            }
            // enable listeners to ensure any cascading option changes are made
            newOptions.fireListenersToFireAfterChangingAllValues();
        }
        /**
         * Looks up a public fromJson(String) method on the runtime Options class. It re-serializes
         * the incoming settings to a JSON string with the shared mapper and invokes that method.
         * Any reflective or serialization failure becomes a RuntimeException.
         */
        private void applySettingsOptions(Options newOptions, IncomingSettingsOptions incomingOptions) {
            Method fromJson;
            try {
                fromJson = newOptions.getClass().getMethod("fromJson", String.class);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("The options of" +
                        " type \"" + newOptions.getClass() + "\" do not have a fromJson(String)" +
                        " method and so it is not possible to deserialize them from a setting," +
                        " as was attempted.");
            }
            fromJson.setAccessible(true);

            try {
                fromJson.invoke(newOptions, MAPPER.writeValueAsString(incomingOptions.getSettings()));
            } catch (IOException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }

        }
        /**
         * Iterates over a copy of the values, so removing each one does not change the list being
         * walked.
         */
        public static void clearMultipleOptions(Options.MultipleOptions options) {
            for(Options test : new ArrayList<Options>(options.getValues())) {
                options.removeValue(test);
            }
        }
        /**
         * Imports each path as a file through CliDocumentLoader and flattens the per-file lists,
         * keeping the order of the input files.
         */
        private List<AnnotatedPluginDocument> loadDocuments(List<String> documents) {
            return CliDocumentLoader.importFiles(documents.stream()
                    .map(File::new)
                    .collect(Collectors.toList())).documents.stream()
                    .flatMap(List::stream)
                    .collect(Collectors.toList());
        }
        /**
         * A tag option value arrives as a JSON object with a "stringValue" entry holding the text
         * and a "documents" list of file paths. The files are imported first, then the string is
         * set, and then the URNs of the imported documents are attached. A checked
         * DocumentOperationException from attaching URNs is rethrown unchecked.
         */
        private void applyTagOption(TagOption option, Object value) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>)value;
            String stringValue = (String)map.get(STRING_VALUE_KEY);
            @SuppressWarnings("unchecked")
            List<String> documents = (List<String>)map.get(DOCUMENTS_KEY);
            List<AnnotatedPluginDocument> docs = loadDocuments(documents);

            option.setValueFromString(stringValue);
            try {
                option.setDocumentUrns(docs.stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toList()));
            } catch (DocumentOperationException e) {
                throw new RuntimeDocumentOperationException(e);
            }
        }
    }
}
