/*
 * Runs document operations, BLAST searches or retrievals, and database additions without a GUI,
 * from two argument styles. main parses JCommander flags for a licensed console user, while
 * runFromArgs scans name=value arguments and writes results and failures to named files. Both
 * operation paths meet in runDocumentOperation, which imports input files into the local writable
 * database and builds options from an XML file plus overrides. It then runs the operation under
 * the operation tracker and exports results in native format or through an exporter picked by file
 * extension. A default uncaught-exception handler is installed before any work starts, and the
 * remaining helpers print operation lists and option trees as fixed-width text tables.
 */
package unnamed;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.GeneiousFormatFiles;
import com.nordedex.iseek.application.ImportResult;
import com.nordedex.iseek.plugin.OperationManagerCallbackImplementation;
import com.nordedex.utilities.ConsoleProgressListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.jdom.JDOMException;

/**
 * Functionality for running commands from the command line
 */
public class CommandLineRunner {
    /**
     * Argument prefixes for the name=value style read by runFromArgs; getArgValue takes everything
     * after the prefix as the value, which is why each one ends with '='.
     */
    public static final String UNIQUE_ID_ARG = "operationUniqueId=";
    public static final String INPUT_FILE_ARG = "operationInputFile=";
    public static final String SEQUENCE_SELECTION_ARG = "sequenceSelectionFile=";
    public static final String OPTIONS_FILE_ARG = "operationOptionsFile=";
    public static final String OUTPUT_FILE_ARG = "operationOutputFile=";
    public static final String EXCEPTION_FILE_ARG = "operationExceptionFile=";
    public static final String BLAST_PROGRAM_ARG = "blastProgram=";
    public static final String ADD_DATABASE_ARG = "addDatabase=";
    /**
     * Printed to standard output by logException when the exception file can't be written,
     * followed by the IO error's message.
     */
    public static final String FATAL_ERROR_PREFIX = "FATAL Exception Occurred:";
    public static final String DATABASE_TYPE_ARG = "databaseType=";
    public static final String SERVICE_ID_ARG = "serviceId=";
    /**
     * Matched by hasFlag against a whole argument, not as a prefix.
     */
    public static final String RETRIEVE_FULL_FLAG = "-retrieveFullDocumentsForSummarys";
    public static final String URNS_TO_NOT_RETRIEVE_ARG = "urnsToNotRetrieve=";
    public static final String URNS_REFERENCED_ARG = "urnsReferencedByOptions=";
    /**
     * Width of the description column in printOperationList; longer descriptions are wrapped by
     * wrapCells.
     */
    private static final int MAX_WIDTH = 80;

    /**
     * Not instantiable; every method here is static.
     */
    private CommandLineRunner() {
    }

    /**
     * Prefixes that make hasKnownArg true and that parseExtraOptions skips. DATABASE_TYPE_ARG,
     * SERVICE_ID_ARG, URNS_TO_NOT_RETRIEVE_ARG and RETRIEVE_FULL_FLAG are not listed, so on their
     * own they don't make runFromArgs run, and parseExtraOptions keeps the first three as extra
     * options.
     */
    private static final String[] KNOWN_ARGS = new String[]{
            UNIQUE_ID_ARG,
            INPUT_FILE_ARG,
            SEQUENCE_SELECTION_ARG,
            URNS_REFERENCED_ARG,
            OPTIONS_FILE_ARG,
            OUTPUT_FILE_ARG,
            EXCEPTION_FILE_ARG,
            BLAST_PROGRAM_ARG,
            ADD_DATABASE_ARG
    };

    /**
     * True when any argument starts with one of KNOWN_ARGS; e.g. {"operationUniqueId=x"} gives
     * true, while {"-help"} and an empty array give false.
     */
    public static boolean hasKnownArg(String[] args) {
        for (String knownArg : KNOWN_ARGS) {
            for (String arg : args) {
                if (arg.startsWith(knownArg)) {
                    return true;
                }
            }
        }
        return false;
    }
    public static void main(String[] args) {
        // Installed first with no exception file, so an uncaught failure in any thread prints its
        // message to stderr and may exit with status 1.
        Thread.setDefaultUncaughtExceptionHandler(createExceptionHandler(null));
        CommandLineArguments cliOptions = new CommandLineArguments();
        // JCommander fills cliOptions from args here, before any of its fields are read below.
        JCommander cli = new JCommander(cliOptions, args);
        cli.setProgramName("Geneious cli");
        // Every branch below needs a pro license; otherwise the IllegalStateException goes to the
        // default handler installed above.
        if(License.isProVersion()) {
            printBetaNotice();
            // Help, operation listing and option display are checked in this order and only one
            // runs; exitWithoutRunning skips them all and leaves only the beta notice.
            if(cliOptions.help) {
                cli.usage();
            } else if(!cliOptions.exitWithoutRunning) {
                if(cliOptions.listOperations) {
                    printOperationList();
                } else if(cliOptions.showOptionsFor != null) {
                    printOperationOptions(cliOptions.showOptionsFor);
                } else {
                    // Looked up before the option pairs are parsed; a null result is reported only
                    // after every pair has been validated.
                    DocumentOperation operation = com.nordedex.iseek.plugin.OperationLookup.getOperationById(cliOptions.operationId);
                    final Map<String, String> specifiedOptions = new HashMap<String, String>();
                    if(cliOptions.optionPairs != null) {
                        for(String option : cliOptions.optionPairs) {
                            // Splits on every colon, so "minLength:5" gives {minLength, 5}, but a
                            // value that itself contains a colon gives more than two parts and is
                            // rejected.
                            String[] pair = option.split(":");
                            if(pair.length != 2) {
                                throw new ParameterException("Invalid option pair syntax, expected \"<name>:<value>\": "+option);
                            }
                            // A name given twice keeps the last value.
                            specifiedOptions.put(pair[0], pair[1]);
                        }
                    }
                    if(operation == null) {
                        throw new ParameterException("No operation found for " + cliOptions.operationId);
                    } else {
                        List<File> inputFiles = new ArrayList<File>();
                        // Each path becomes a File with no existence check; runDocumentOperation
                        // decides how to import them.
                        for(String inputFile : cliOptions.inputFiles) {
                            inputFiles.add(new File(inputFile));
                        }
                        // No exporter is passed, so the output format is inferred later from this
                        // file's extension.
                        final File outputFile = new File(cliOptions.outputFile);
                        File optionsFile = null;
                        if(cliOptions.optionsFile != null) {
                            optionsFile = new File(cliOptions.optionsFile);
                        }
                        // No selection file, referenced URNs, exception file or exporter in this
                        // mode, so a failure inside prints its message and exits with status 1.
                        runDocumentOperation(
                                operation, inputFiles, null, null,
                                optionsFile, outputFile, null, null, specifiedOptions
                        );
                    }
                }
            }
        } else {
            throw new IllegalStateException("An active license is required for command line use.");
        }
        // Exits with status 0 once the chosen branch returns, including after a cancelled
        // operation.
        System.exit(0);
    }
    
    /**
     * Returns at once unless a KNOWN_ARGS prefix is present, reads every argument, installs the
     * handler, then runs exactly one task chosen by which arguments are set.
     */
    public static void runFromArgs(String[] args) {
        if(!hasKnownArg(args)) {
            return;
        }
        DocumentOperation operation = null;
        String operationId = getArgValue(UNIQUE_ID_ARG, args);
        if (operationId != null) {
            operation = com.nordedex.iseek.plugin.OperationLookup.getOperationById(operationId);
            // An unknown id only prints a message; operation stays null, so the BLAST or database
            // branch may still run.
            if (operation == null) {
                System.err.println("Operation for " + operationId + " does not exist");
            }
        }

        String blastProgram = getArgValue(BLAST_PROGRAM_ARG, args);
        boolean retrieveFullDocuments = hasFlag(RETRIEVE_FULL_FLAG, args);
        String urnsReferencedByOptionsString = getArgValue(URNS_REFERENCED_ARG, args);
        // Absent or blank arguments give empty arrays, not null.
        URN[] urnsReferencedByOptions = parseUrns(urnsReferencedByOptionsString);
        String urnsToNotRetrieveString = getArgValue(URNS_TO_NOT_RETRIEVE_ARG, args);
        URN[] urnsToNotRetrieve = parseUrns(urnsToNotRetrieveString);

        File inputFile = getFileArgument(INPUT_FILE_ARG, args, false);
        File sequenceSelectionFile = getFileArgument(SEQUENCE_SELECTION_ARG, args, false);
        File optionsFile = getFileArgument(OPTIONS_FILE_ARG, args, false);
        // Output and exception files are created empty when missing, so they exist even if the
        // task yields nothing; inputs must already exist or come back null.
        File outputFile = getFileArgument(OUTPUT_FILE_ARG, args, true);
        File exceptionFile = getFileArgument(EXCEPTION_FILE_ARG, args, true);

        String databaseToAdd = getArgValue(ADD_DATABASE_ARG, args);
        String databaseType = getArgValue(DATABASE_TYPE_ARG, args);
        String serviceId = getArgValue(SERVICE_ID_ARG, args);

        //set the default uncaughtExceptionHandler to be this.  That way, if an exception occurs in any thread,
        //we can try to write it to the exception file.  Note this only works if it is set before the exception occurs
        Thread.setDefaultUncaughtExceptionHandler(createExceptionHandler(exceptionFile));

        // Both result files are required; without either nothing runs, though the handler above is
        // already in place.
        if (outputFile == null || exceptionFile == null) {
            return;
        }

        if (operation != null) { //we are running an operation
            // Extra name=value arguments become option overrides; the exporter is null, so the
            // format is inferred from the output file name.
            runDocumentOperation(operation, Collections.singletonList(inputFile), sequenceSelectionFile, urnsReferencedByOptions, optionsFile, outputFile, exceptionFile, null, parseExtraOptions(args));
        } else if (blastProgram != null && inputFile != null) {
            // BLAST runs only if full retrieval was requested or an options file was given;
            // runSequenceSearch depends on the options file being present whenever retrieval is
            // off.
            if(retrieveFullDocuments || optionsFile != null) {
                runBlast(blastProgram, inputFile, sequenceSelectionFile, optionsFile, outputFile, exceptionFile, retrieveFullDocuments, urnsToNotRetrieve);
            }
        } else if (serviceId != null && databaseToAdd != null && inputFile != null) {
            // Runs only when service id, database name and input file are all present.
            runAddDatabase(serviceId, databaseToAdd, inputFile, optionsFile, databaseType, outputFile, exceptionFile);
        }

    }

    /**
     * Builds the handler used as the default for all threads: with an exception file it writes the
     * full stack trace there, otherwise only the message goes to stderr.
     */
    public static Thread.UncaughtExceptionHandler createExceptionHandler(final File exceptionFile) {
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (exceptionFile != null) {
                    logException(exceptionFile, e);
                } else {
                    System.err.println("Error occurred: " + e.getMessage());
                }
                // Exits with status 1 only outside tests and when ISeekMain reports no running
                // application, so a failure inside a running application does not end that
                // process.
                if(!TestGeneious.isRunningTest() && !ISeekMain.isApplicationRunning()) {
                    System.exit(1);
                }
            }
        };
    }

    /**
     * presetOptions override values restored from optionsFile, and referencedDocumentsURNs only
     * take effect when the inputs are native files. Any exception except cancellation is logged to
     * exceptionFile, or printed with an exit of status 1 when that file is null.
     */
    private static void runDocumentOperation(DocumentOperation operation, List<File> inputFiles, File sequenceSelectionFile,
                                             URN[] referencedDocumentsURNs, File optionsFile,
                                             File outputFile, File exceptionFile,
                                             DocumentFileExporter exporter, Map<String, String> presetOptions) {
        String automaticallyDetectedOutputFormat = "";
        try {
            // A given exporter, or an output name ending in .geneious, skips detection.
            if(exporter == null && !outputFile.getName().endsWith(".geneious")) {
                String extension = FileUtilities.getFileNameExtension(outputFile);
                // A name without an extension leaves exporter null, so results are written in
                // native format.
                if(extension.length() > 0) {
                    extension = "." + extension;
                    // All exporters are checked without breaking, so if several share an extension
                    // the last one returned wins; e.g. "out.fasta" yields ".fasta" and matches an
                    // exporter whose default extension is ".fasta".
                    for(DocumentFileExporter documentExporter : PluginUtilities.getDocumentFileExporters()) {
                        if(extension.equals(documentExporter.getDefaultExtension())) {
                            exporter = documentExporter;
                        }
                    }
                    if(exporter != null) {
                        String description = exporter.getFileTypeDescription();
                        automaticallyDetectedOutputFormat = exporter.getDefaultExtension() +
                                (description == null ? "" : ": " + description);
                        System.out.println("Auto-detected output format to be "+automaticallyDetectedOutputFormat);
                    }
                }
            }
            // set up the progress monitor
            ConsoleProgressListener console = new ConsoleProgressListener(System.out, System.in);
            // Weights give import 10%, the operation 80% and export 10%; each beginSubtask below
            // moves to the next part in that order.
            CompositeProgressListener progressListener = new CompositeProgressListener(console, new double[] {0.1, 0.8, 0.1});
            // work on the selected documents
            progressListener.beginSubtask("Importing input data");
            List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
            // Imported inputs and the operation's results both go into this local writable
            // database.
            WritableDatabaseService writeService = com.nordedex.geneious.common.privateapi.LocalDatabaseAccess.getWritableDatabase();
            if(inputFiles != null) {
                // Throws when a .geneious file appears at any index above zero while the first
                // file is not .geneious.
                Boolean inputsAreGeneious = false;
                for(int i = 0; i < inputFiles.size(); i++) {
                    if(inputFiles.get(i).getName().endsWith(".geneious")) {
                        if(inputsAreGeneious || i==0) {
                            inputsAreGeneious = true;
                            continue;
                        }
                        throw new IllegalArgumentException("Mixture of geneious and non-geneious format input files is not supported, exiting");
                    }
                }
            }
            ImportResult inputImportResult = null;
            // Import is skipped for an empty list or a single file of zero bytes, so such input
            // runs the operation on no documents.
            if(inputFiles != null && inputFiles.size() != 0 && (inputFiles.size() != 1 || inputFiles.get(0).length() != 0)) {
                // The first file decides the format: native files are imported together and yield
                // an ImportResult for URN mapping and export, while others go one by one through
                // the generic importer and leave inputImportResult null.
                if(inputFiles.get(0).getName().endsWith(".geneious")) {
                    inputImportResult = GeneiousFormatFiles.importFiles(
                            inputFiles,
                            writeService,
                            null,
                            documents,
                            false,
                            ProgressListener.EMPTY
                    );
                } else {
                    for(File inputFile : inputFiles) {
                        System.out.println("Importing " + inputFile.getName());
                        documents.addAll(PluginUtilities.importDocumentsToDatabase(
                            inputFile,
                            writeService,
                            ProgressListener.EMPTY
                        ));
                    }
                }
            }
            if(inputImportResult != null) {
                Map<URN, URN> filesToDocsMap = inputImportResult.getUrnMap();
                // Inverts the import map as strings: its keys are the map's values and its values
                // the map's keys.
                Map<String, String> newUrnsToOldURNStringsMap = new HashMap<String, String>(filesToDocsMap.size());
                for(Map.Entry<URN, URN> entry : filesToDocsMap.entrySet()) {
                    newUrnsToOldURNStringsMap.put(entry.getValue().toString(), entry.getKey().toString());
                }
                // Has to come before the options are restored below, because that step reads the
                // same file.
                GeneiousServerOperationUtilities.replaceStringsInTextFile(optionsFile, newUrnsToOldURNStringsMap);
                removeRetrievedDocuments(referencedDocumentsURNs, newUrnsToOldURNStringsMap, documents);
            } else if(referencedDocumentsURNs != null && referencedDocumentsURNs.length > 0) {
                // Referenced URNs can only be mapped through a native import, so non-native inputs
                // combined with such URNs are rejected.
                throw new IllegalArgumentException("Documents are referenced by URN in options but there are no URNs from geneious format input files, exiting");
            }
            // Results are directed to the same writable database the inputs went into.
            DocumentOperationInput documentOperationInput = new DocumentOperationInput(documents).setResultsLocation(writeService);
            GeneiousPlugin plugin = PluginUtilities.getPluginForDocumentOperation(operation);
            // Defaults come from the operation for these inputs; the file overrides them, and
            // presetOptions override both because they are applied last.
            Options options = operation.getOptions(documentOperationInput);
            if (optionsFile != null) {
                System.out.println("Restoring options from XML file...");
                // A null plugin version is passed when no plugin owns the operation.
                GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(optionsFile,
                        options, operation.getActionOptions().getName(),
                        plugin != null ? plugin.getVersion() : null);
            } else {
                System.out.println("Creating default options...");
            }
            if (presetOptions != null) {
                System.out.println("\tSetting command line specified options.");
                for (Map.Entry<String, String> entry : presetOptions.entrySet()) {
                    // Values are the raw strings taken from the command line.
                    options.setValue(entry.getKey(), entry.getValue());
                }
            }
            SequenceSelection sequenceSelection = loadSequenceSelection(sequenceSelectionFile);
            // The callback always gets a selection, an empty one when none was loaded, while
            // performOperation still receives the possibly null sequenceSelection.
            OperationManagerCallbackImplementation callback = new OperationManagerCallbackImplementation(com.nordedex.geneious.common.privateapi.LocalDatabaseAccess.getWritableDatabase(), operation, documents, options,
                    sequenceSelection == null ? new SequenceSelection(new SequenceSelection.SelectionInterval[0]) : sequenceSelection, null);
            // Marked non-interactive for console use.
            callback.setInteractive(false);
            // Lets the finally block tell whether performOperation returned; if it threw, the
            // callback is finished as cancelled there instead.
            boolean operationRan = false;
            try {
                // Registered and started with the tracker before running; the finally block
                // removes it whatever happens.
                com.nordedex.geneious.common.operations.OperationTracker.addOperation(callback);
                com.nordedex.geneious.common.operations.OperationTracker.operationStarted(callback);
                progressListener.beginSubtask();
                operation.performOperation(documents.toArray(new AnnotatedPluginDocument[documents.size()]), progressListener, options, sequenceSelection, callback);
                operationRan = true;
                // Finishes the callback, passing whether progress was cancelled.
                callback.operationFinished(progressListener.isCanceled());
                progressListener.beginSubtask();
                // With no result documents nothing is exported and the output file stays as it
                // was, such as the empty file runFromArgs created.
                if(!callback.getResultDocuments().isEmpty()) {
                    if(exporter == null) {
                        // Native export receives inputImportResult, which is null when the inputs
                        // were not native files.
                        GeneiousFormatFiles.exportDocuments(
                                outputFile,
                                callback.getResultDocuments(),
                                progressListener,
                                inputImportResult
                        );
                    } else {
                        // Uses the exporter's own current options; no export options are read from
                        // the command line.
                        exporter.export(
                                outputFile,
                                callback.getResultDocuments().toArray(new AnnotatedPluginDocument[callback.getResultDocuments().size()]),
                                progressListener,
                                exporter.getOptions()
                        );
                    }
                }
                progressListener.setProgress(1);
            } finally {
                if(!operationRan) {
                    callback.operationFinished(true);
                }
                com.nordedex.geneious.common.operations.OperationTracker.removeOperation(callback);
            }
        } catch(DocumentOperationException.Canceled cancelled) {
            // cancellation is not reported as an error
        } catch (Exception e) {
            // Without an exception file (the main path) the message is printed and the process
            // exits with status 1; with one, the stack trace goes to that file and the method
            // returns normally.
            if (exceptionFile == null) {
                System.err.println(e.getMessage());
                System.exit(1);
            } else {
                logException(exceptionFile, e);
            }
        }
    }


    /**
     * Looks up each referenced URN among the map's keys and removes from documents every entry
     * whose URN string equals a value found; remaining documents keep their order. E.g. referenced
     * {u1} with map {u1→u9} removes the document whose URN is u9. Nothing happens if any of the
     * three inputs is null or empty.
     */
    private static void removeRetrievedDocuments(URN[] referencedDocumentsURNs, Map<String, String> newUrnsToOldURNStringMap, List<AnnotatedPluginDocument> documents) {
        if(referencedDocumentsURNs != null && referencedDocumentsURNs.length != 0 && newUrnsToOldURNStringMap != null && newUrnsToOldURNStringMap.size() != 0 && documents != null && documents.size() != 0) {
            Set<String> retrievedDocuments = new HashSet<String>();
            for(URN oldUrn : referencedDocumentsURNs) {
                String newUrn = newUrnsToOldURNStringMap.get(oldUrn.toString());
                if(newUrn != null) {
                    retrievedDocuments.add(newUrn);
                }
            }
            Iterator<AnnotatedPluginDocument> documentIterator = documents.iterator();
            while(documentIterator.hasNext()) {
                if(retrievedDocuments.contains(documentIterator.next().getURN().toString())) {
                    documentIterator.remove();
                }
            }
        }
    }

    /**
     * Finds the operation through PluginUtilities and prints its general options, or a message
     * when it is missing or its options can't be built.
     */
    private static void printOperationOptions(String cliOption) {
        DocumentOperation operation = PluginUtilities.getDocumentOperation(cliOption);
        if(operation != null) {
            try {
                Options options = operation.getGeneralOptions();
                System.out.println("Options for " + cliOption);
                printOptions(options, "");
            } catch (DocumentOperationException e) {
                System.out.println("Unable to display available options for "+cliOption);
            }
        } else {
            System.out.println("No operation found for " + cliOption);
        }
    }

    /**
     * Prints each option's name and description, then recurses into child options with the child's
     * key and a dot added to the prefix; e.g. child "trim" holding option "min" prints as
     * "trim.min".
     */
    private static void printOptions(Options options, String prefix) {
        for(Options.Option option : options.getOptions()) {
            String description = option.getDescription();
            System.out.println("\t"+prefix + option.getName() + ": " + (description == null ? "no description available" : description));
        }
        for(Map.Entry<String, Options> entry : options.getChildOptions().entrySet()) {
            printOptions(entry.getValue(), prefix + entry.getKey() + ".");
        }
    }

    private static void printBetaNotice() {
        System.out.println("\n########################################################################");
        System.out.println("##                                                                    ##");
        System.out.println("##  The Geneious command line interface is in Beta, please take care  ##");
        System.out.println("##                                                                    ##");
        System.out.println("########################################################################\n");
    }

    /**
     * Gathers every operation's id and description, sizes the first column to the longest id so no
     * id needs wrapping, then prints an '='-bordered header followed by the rows in HashMap order.
     */
    private static void printOperationList() {
        Map<String, String> operations = new HashMap<String, String>();
        int maxIdLength = 0;
        String idHeader = "Unique ID";
        String descriptionHeader = "Description";
        operations.put(idHeader, descriptionHeader);
        for(DocumentOperation op : PluginUtilities.getDocumentOperations()) {
            String id = op.getUniqueId();
            String description = op.getActionOptions().getDescription();
            // Missing or empty descriptions are replaced with a fixed message.
            if(description == null || description.isEmpty()) description = "No description available.";
            if (maxIdLength < id.length()) {
                maxIdLength = id.length();
            }
            operations.put(id, description);
        }
        // First column fits the longest id; the description column is MAX_WIDTH wide and wraps.
        int[] lengths = new int[]{maxIdLength, MAX_WIDTH};
        System.out.println("OPERATIONS\n");
        System.out.print(formatTable(new String[]{idHeader.toUpperCase(), descriptionHeader.toUpperCase()}, lengths, '=', '|', '+', true, true));
        System.out.println(buildTable(operations, lengths));
    }

    /**
     * Each entry becomes one wrapped row followed by a '-' separator line, which divides it from
     * the next row.
     */
    private static String buildTable(Map<String, String> data, int[] lengths) {
        StringBuilder builder = new StringBuilder();
        for(Map.Entry<String, String> row : data.entrySet()) {
            builder.append(formatTable(new String[]{row.getKey(), row.getValue()}, lengths, '-', '|', '+', false, true));
        }
        return builder.toString();
    }

    /**
     * Renders one logical row, which may span several text lines after wrapping, with optional
     * separator lines above and below. Cell count and width count must match, and a wrapped line
     * still longer than its column, such as one unbreakable word, makes formatLine throw.
     */
    private static String formatTable(String[] text, int[] columnWidths, char rowDelimiter, char columnDelimiter, char junction, boolean printHeader, boolean printFooter) throws IllegalArgumentException {
        if (text.length != columnWidths.length) {
            throw new IllegalArgumentException("Couldn't print row:\nNumber of cell values is not equal to number to cell widths.\nNumber of cell values: " + text.length + ", number of cell widths: " + columnWidths.length + ".");
        }
        StringBuilder builder = new StringBuilder();
        List<String[]> rows = wrapCells(text, columnWidths);
        // The junction is used for both corners and column joins; e.g. widths {3,2} with '=' and
        // '+' give "+=====+====+".
        String separator = formatSeparator(columnWidths, rowDelimiter, junction, junction);
        if (printHeader) {
            builder.append(separator).append('\n');
        }
        for (String[] row : rows) {
            // Content lines use the column delimiter at both ends as well as between cells.
            builder.append(formatLine(row, columnWidths, columnDelimiter, columnDelimiter)).append('\n');
        }
        if (printFooter) {
            builder.append(separator).append("\n");
        }
        return builder.toString();
    }

    /**
     * Wraps each cell to its column width and spreads the lines across rows: row j holds line j of
     * every cell, with "" where a cell has fewer lines. E.g. {"alpha beta", "x"} at widths {5, 3}
     * gives rows {"alpha","x"} and {"beta",""}.
     */
    private static List<String[]> wrapCells(String[] text, int[] columnWidths) throws IllegalArgumentException {
        if (text.length != columnWidths.length) {
            throw new IllegalArgumentException("Couldn't wrap cell values:\nNumber of cell values is not equal to number to cell widths.\nNumber of cell values: " + text.length + ", number of cell widths: " + columnWidths.length + ".");
        }
        List<String[]> rows = new ArrayList<String[]>();
        for (int i = 0; i < text.length; i++) {
            String[] wrappedCellText = WordUtils.wrap(text[i], columnWidths[i]).split("\n");
            for (int j = 0; j < wrappedCellText.length; j++) {
                // Rows are added on demand, so their count equals the most lines any single cell
                // wrapped to.
                if (rows.size() < j+1) {
                    String[] emptyStringArray = new String[text.length];
                    Arrays.fill(emptyStringArray, "");
                    rows.add(emptyStringArray);
                }
                String[] row = rows.get(j);
                row[i] = wrappedCellText[j];
            }
        }
        return rows;
    }

    /**
     * Builds each column from rowDelimiter characters, then replaces formatLine's padding spaces
     * too, so a column of width w becomes w+2 delimiter characters between junctions.
     */
    private static String formatSeparator(int[] columnWidths, char rowDelimiter, char columnDelimiter, char junction) {
        String[] text = new String[columnWidths.length];
        for (int i = 0; i < text.length; i++) {
            text[i] = StringUtils.repeat(rowDelimiter, columnWidths[i]);
        }
        return formatLine(text, columnWidths, columnDelimiter, junction).replace(' ', rowDelimiter);
    }

    /**
     * Lays out one text line as the junction, then for each cell a space, the value right-padded
     * to its width and a space, with columnDelimiter between cells and the junction at the end.
     * E.g. {"ab","c"} at widths {3,2} with '|' gives "| ab  | c  |".
     */
    private static String formatLine(String[] text, int[] columnWidths, char columnDelimiter, char junction) throws IllegalArgumentException {
        if (text.length != columnWidths.length) {
            throw new IllegalArgumentException("Couldn't print line:\nNumber of cell values isn't equal to number to cell widths.\nNumber of cell values: " + text.length + ", number of cell widths: " + columnWidths.length + ".");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(junction);
        for (int i = 0; i < text.length; i++) {
            String s = text[i];
            int width = columnWidths[i];
            // A value wider than its column is rejected rather than cut; the message names the
            // column by ordinal, e.g. "2nd".
            if (s.length() > columnWidths[i]) {
                String ordinal = ordinalSuffix(i+1);
                throw new IllegalArgumentException("Couldn't print line:\nLength of "+ordinal+" cell's value is greater than "+ordinal+" cell's width." +
                        "Length of " + ordinal +" cell's value: "+text[i].length()+", "+ordinal + " cell's width: "+columnWidths[i]);
            }
            builder.append(' ')
                    .append(StringUtils.rightPad(s, width))
                    .append(' ');
            if (i != text.length -1) {
                builder.append(columnDelimiter);
            }
        }
        builder.append(junction);
        return builder.toString();
    }


    /**
     * Chooses the English suffix from the last digit, using "th" whenever the tens digit is 1; the
     * sign stays in the output but plays no part in the choice. E.g. 2 gives "2nd", 11 "11th", 23
     * "23rd", -1 "-1st".
     */
    static String ordinalSuffix(int number) {
        String n = Integer.toString(number);
        String d = String.valueOf(Math.abs(number));
        int dLen = d.length();
        // hms is 0 when the tens digit is 1 (11 to 19, 111, ...) and otherwise the last digit, so
        // only 1, 2 and 3 get special suffixes.
        int hms = dLen > 1 && Character.digit(d.charAt(dLen - 2), 10) == 1 ? 0 : Integer.valueOf(d.substring(dLen-1,dLen));
        switch(hms) {
            case 1: return n + "st";
            case 2: return n + "nd";
            case 3: return n + "rd";
            default: return n+"th";
        }
    }




    /**
     * Turns leftover name=value arguments into overrides for runDocumentOperation. An argument is
     * skipped if it equals a KNOWN_ARGS entry or its key plus '=' is one; others must split on '='
     * into exactly two parts, so "a=b=c" and a bare flag are reported and ignored. Returns null
     * rather than an empty map, which makes runDocumentOperation skip the override step.
     */
    private static Map<String, String> parseExtraOptions(String[] args) {
        Map<String, String> extraOptions = new HashMap<String, String>();
        List<String> knownArgsList = Arrays.asList(KNOWN_ARGS);
        for(String arg : args) {
            if(!knownArgsList.contains(arg)) {
                String[] tokens = arg.split("=");
                if(tokens.length != 2) {
                    System.out.println("Ignoring incompatible option (Must be of the form key=value): "+arg);
                } else if(!knownArgsList.contains(tokens[0]+"=")) { //skip the arguments that are handled separately
                    extraOptions.put(tokens[0], tokens[1]);
                }
            }
        }
        if(extraOptions.isEmpty()) {
            return null;
        }
        return extraOptions;
    }

    /**
     * Without databaseType the input is imported as native documents and the type is detected from
     * them; with it the type is taken by enum name and the raw file goes to the service. Any
     * failure, an unknown type name included, is logged to exceptionFile.
     */
    private static void runAddDatabase(String serviceId, String databaseToAdd, File inputFile, File optionsFile,
                                      String databaseType, File outputFile, File exceptionFile) {
        // set up the progress monitor
        ConsoleProgressListener console = new ConsoleProgressListener(System.out, System.in);
        // Weights: 10% preparing the input, 90% adding the database.
        CompositeProgressListener progressListener = new CompositeProgressListener(console, new double[] {0.1, 0.9});

        try {
            // find the service
            GeneiousService service = PluginUtilities.getGeneiousService(serviceId);
            if (service == null) {
                throw new DatabaseServiceException("Service for " + serviceId + " does not exist", false);
            }
            // Adding databases needs a SequenceDatabaseSuperService, and the cast below relies on
            // this check.
            if (!(service instanceof SequenceDatabaseSuperService)) {
                throw new DatabaseServiceException("Service for " + serviceId + " does not support adding of databases", false);
            }

            progressListener.beginSubtask("Preparing database file");

            List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

            SequenceSearchQueryType type;
            if (databaseType == null) {
                WritableDatabaseService writeService = com.nordedex.geneious.common.privateapi.LocalDatabaseAccess.getWritableDatabase();

                GeneiousFormatFiles.importFiles(Collections.singletonList(inputFile), writeService, null, documents, false, ProgressListener.EMPTY);

                if (documents.isEmpty()) {
                    throw new DatabaseServiceException("Input file contained no documents", false);
                }

                // The type comes from the first imported document only.
                type = detectQueryType(documents);

                if (type == null) {
                    throw new DatabaseServiceException("Unsupported document types contained in input file", false);
                }
            } else {
                // Must match a SequenceSearchQueryType constant name exactly, e.g. "NUCLEOTIDE";
                // otherwise valueOf throws and the catch below logs it.
                type = SequenceSearchQueryType.valueOf(databaseType);
            }

            // Create the options for constructing the database and initialise from file if given
            SequenceDatabaseSuperService databaseService = (SequenceDatabaseSuperService)service;
            // The options depend on the query type, so the type has to be settled before they are
            // built and restored.
            Options addDatabaseOptions = databaseService.getAddDatabaseOptions(type);
            if (optionsFile != null) {
                GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(optionsFile, addDatabaseOptions,
                        "adding database to " + databaseService.getName(), com.nordedex.geneious.common.VersionInfo.getVersion());
            }

            progressListener.beginSubtask("Adding database");
            // The same null test picks the overload: imported documents when the type was
            // detected, the raw file plus type when it was given.
            if(databaseType == null) {
                databaseService.addDatabase(documents.toArray(new AnnotatedPluginDocument[documents.size()]),
                    databaseToAdd, addDatabaseOptions, progressListener);
            } else {
                databaseService.addDatabase(inputFile, databaseToAdd, addDatabaseOptions, progressListener, type);
            }

            progressListener.setProgress(1.0);
        } catch (Exception e) {
            logException(exceptionFile, e);
        }
    }

    /**
     * Only the first document is examined, so the list must not be empty, which runAddDatabase
     * checks. A sequence maps by its alphabet, a list is NUCLEOTIDE if it holds any nucleotide
     * sequences, an alignment follows its first sequence's alphabet, and any other document gives
     * null.
     */
    private static SequenceSearchQueryType detectQueryType(List<AnnotatedPluginDocument> documents) throws DatabaseServiceException {
        // A load failure surfaces as DatabaseServiceException, matching the throws clause.
        PluginDocument document = documents.get(0).getDocumentOrThrow(DatabaseServiceException.class);

        if(document instanceof SequenceDocument) {
            return SequenceUtilities.getAlphabet((SequenceDocument) document) ==
                    SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceSearchQueryType.NUCLEOTIDE : SequenceSearchQueryType.PROTEIN;
        } else if(document instanceof SequenceListDocument) {
            return ((SequenceListDocument)document).getNucleotideSequences().isEmpty() ?
                SequenceSearchQueryType.PROTEIN : SequenceSearchQueryType.NUCLEOTIDE;
        } else if(document instanceof SequenceAlignmentDocument) {
            return SequenceUtilities.getAlphabet(((SequenceAlignmentDocument)document).getSequence(0)) ==
                    SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT :
                    SequenceSearchQueryType.PROTEIN_ALIGNMENT;
        }
        return null;
    }

    /**
     * Splits a comma-separated URN list: null or blank gives an empty array, tokens reach the URN
     * constructor untrimmed, and the first malformed one aborts the parse with an
     * IllegalArgumentException wrapping the MalformedURNException.
     */
    private static URN[] parseUrns(String urnsReferencedByOptionsString) throws IllegalArgumentException {
        try {
            if(urnsReferencedByOptionsString == null || urnsReferencedByOptionsString.trim().length() <= 0) {
                return new URN[0];
            }
            String[] tokens = urnsReferencedByOptionsString.split(",");
            URN[] urns = new URN[tokens.length];
            for(int i = 0; i < tokens.length; i++) {
                urns[i] = new URN(tokens[i]);
            }
            return urns;
        } catch (MalformedURNException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Absent argument gives null; a missing file gives null with a message unless createIfNeeded,
     * in which case an empty file is created; if creation fails, the stack trace is printed and
     * null returned.
     */
    private static File getFileArgument(String argName, String[] args, boolean createIfNeeded) {
        String name = getArgValue(argName, args);
        if (name == null) {
            return null;
        }
        File value = new File(name);
        if (!value.exists() && !createIfNeeded) {
            System.err.println("File does not exist: " + name);
            return null;
        } else if(!value.exists()) {
            try {
                value.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return value;
    }

    /**
     * Prefix match, so the value is everything after the prefix, e.g.
     * "operationOutputFile=/tmp/r.geneious" gives "/tmp/r.geneious"; when several arguments match
     * the last wins, and no match gives null.
     */
    private static String getArgValue(String argName, String[] args) {
        String argValue = null;
        for (String arg : args) {
            if (arg.startsWith(argName)) {
                argValue = arg.substring(argName.length());
            }
        }
        return argValue;
    }

    /**
     * Exact, case-sensitive comparison with whole arguments.
     */
    private static boolean hasFlag(String argName, String[] args) {
        return Arrays.asList(args).contains(argName);
    }

    /**
     * Reads a SequenceSelection serialised as XML from the given file; a null or missing file
     * gives null, meaning no selection, and a deserialisation failure becomes a
     * DocumentOperationException naming the file's absolute path.
     */
    private static SequenceSelection loadSequenceSelection(File optionsFile) throws JDOMException, IOException, DocumentOperationException {
        if(optionsFile == null || !optionsFile.exists()) return null;
        SequenceSelection selection;
        try {
            selection = (SequenceSelection)XMLSerializer.classFromXML(new FastSaxBuilder().build(new FileReader(optionsFile)).getRootElement(), SequenceSelection.class);
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException("Could not restore SequenceSelection from "+optionsFile.getAbsolutePath(), e);
        }
        return selection;
    }

    /**
     * Writes the stack trace to exceptionFile, replacing earlier contents because FileWriter
     * truncates. checkError flushes the writer and reports any write error; on such an error, or
     * if the file can't be opened, FATAL_ERROR_PREFIX with the IO message and the stack traces go
     * to standard output instead.
     */
    private static void logException(File exceptionFile, Throwable exception) {
        boolean failure = false;
        IOException ioe = null;
        try {
            PrintWriter exceptionWriter = new PrintWriter(new BufferedWriter(new FileWriter(exceptionFile)));
            exception.printStackTrace(exceptionWriter);
            if(exceptionWriter.checkError()) {
                failure = true;
            }
        } catch (IOException e) {
            ioe = e;
            failure = true;
        }
        if(failure) {
            System.out.println(FATAL_ERROR_PREFIX + (ioe != null ? ioe.getMessage() : ""));
            if(ioe != null) {
                ioe.printStackTrace();
            }
            exception.printStackTrace(System.out);
        }
    }

    /**
     * Imports the input as native files, then runs either a full-document retrieval or a BLAST
     * search through the service with the fixed headless BLAST id, and writes the collected
     * documents to outputFile in native format. Failures are logged to exceptionFile and also
     * printed during tests.
     */
    private static void runBlast(final String blastProgram, File inputFile, File blastSequenceSelectionFile, File blastOptionsFile, File outputFile, File exceptionFile, boolean retrieveFullDocuments, URN[] urnsToNotRetrieve) {
        try {
            // set up the progress monitor
            ConsoleProgressListener console = new ConsoleProgressListener(System.out, System.in);
            // Same 10/80/10 split as runDocumentOperation: import, then search or retrieval, then
            // export.
            CompositeProgressListener progressListener = new CompositeProgressListener(console, new double[]{0.1, 0.8, 0.1});

            GeneiousService service = PluginUtilities.getGeneiousService("HeadlessGeneiousBlastService");
            if (service == null || !(service instanceof SequenceSearchDatabaseService))
                throw new IllegalArgumentException("BLAST service not available.  Check the NCBI plugin is enabled");

            // work on the selected documents
            progressListener.beginSubtask("Importing input data");

            WritableDatabaseService importDb = com.nordedex.geneious.common.privateapi.LocalDatabaseAccess.getWritableDatabase();

            List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
            // The ImportResult is kept for the export step at the end.
            ImportResult inputImportResult = GeneiousFormatFiles.importFiles(Collections.singletonList(inputFile), importDb, null, documents, false, ProgressListener.EMPTY);
            SequenceSearchDatabaseService blastService = (SequenceSearchDatabaseService) service;

            // Collects results from either branch, copying each into the local database;
            // getDocuments hands them back.
            RetrieveCallbackImpl callbackImpl = new RetrieveCallbackImpl(progressListener);

            // Retrieval ignores blastProgram, the selection file and the options file.
            if (retrieveFullDocuments) {
                progressListener.beginSubtask("Performing retrieval");
                runRetrieval(documents, urnsToNotRetrieve, blastService, callbackImpl);
            } else {
                progressListener.beginSubtask("Running BLAST");
                runSequenceSearch(blastProgram, documents, blastSequenceSelectionFile, blastOptionsFile, blastService, callbackImpl);
            }

            progressListener.beginSubtask();
            // getDocuments rethrows an error remembered while adding, so a failed copy fails the
            // run here; with no documents nothing is exported.
            if(!callbackImpl.getDocuments().isEmpty()) {
                GeneiousFormatFiles.exportDocuments(
                        outputFile,
                        callbackImpl.getDocuments(),
                        progressListener,
                        inputImportResult
                );
            }
            progressListener.setComplete();
        } catch (Exception e) {
            if(TestGeneious.isRunningTest()) {
                e.printStackTrace();
            }
            logException(exceptionFile, e);
        }
    }


    /**
     * Builds search options for the program and fills them from optionsFile, which runFromArgs
     * ensures is non-null on this path because retrieval is off. Without a selection file the
     * whole documents are searched; otherwise the loaded selection is applied to them.
     */
    private static void runSequenceSearch(String blastProgram, List<AnnotatedPluginDocument> documents, File sequenceSelectionFile, File optionsFile, SequenceSearchDatabaseService blastService, RetrieveCallbackImpl callback) throws JDOMException, IOException, DocumentOperationException, DatabaseServiceException {
        Options blastOptions = blastService.getSequenceSearchOptions(blastProgram);

        GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(optionsFile, blastOptions, blastProgram, com.nordedex.geneious.common.VersionInfo.getVersion());

        SequenceSelectionWithDocuments selectionWithDocs;
        SequenceSelection selection = loadSequenceSelection(sequenceSelectionFile);
        if(selection == null) {
            selectionWithDocs = new SequenceSelectionWithDocuments(documents);
        } else {
            selectionWithDocs = new SequenceSelectionWithDocuments(documents, selection);
        }
        // Results arrive through the callback, which also carries the progress listener.
        blastService.sequenceSearch(new SequenceSearchDatabaseService.SequenceSearchInput(selectionWithDocs, blastProgram, blastOptions, callback));
    }

    private static void runRetrieval(List<AnnotatedPluginDocument> queryDocuments, URN[] urnsToNotRetrieve, SequenceSearchDatabaseService retrieveService, RetrieveCallbackImpl callback) throws JDOMException, IOException, DocumentOperationException, DatabaseServiceException {
        // urnsToNotRetrieve is passed on as parsed, possibly an empty array.
        retrieveService.retrieve(queryDocuments.toArray(new AnnotatedPluginDocument[queryDocuments.size()]), callback, urnsToNotRetrieve);
    }

    /**
     * Copies each delivered document into the local writable database with its property map and
     * keeps the stored copies in arrival order. A copy failure is printed and remembered instead
     * of thrown; later failures overwrite earlier ones, and getDocuments rethrows the last.
     */
    private static class RetrieveCallbackImpl extends RetrieveCallback {

        /**
         * Resolved once for each callback instance, when it is constructed.
         */
        private WritableDatabaseService documentImportDatabase = com.nordedex.geneious.common.privateapi.LocalDatabaseAccess.getWritableDatabase();
        private List<AnnotatedPluginDocument> documents;
        private DatabaseServiceException error;

        private RetrieveCallbackImpl(ProgressListener progressListener) {
            super(progressListener);
            documents = new ArrayList<AnnotatedPluginDocument>();
        }

        @Override
        protected void _add(PluginDocument pluginDocument, Map<String, Object> map) {
            // Wraps the raw document and delegates, so both overloads store through the same path.
            _add(DocumentUtilities.createAnnotatedPluginDocument(pluginDocument), map);
        }

        @Override
        protected void _add(AnnotatedPluginDocument annotatedPluginDocument, Map<String, Object> map) {
            try {
                documents.add(documentImportDatabase.addDocumentCopyWithProperties(annotatedPluginDocument, ProgressListener.EMPTY, map));
            } catch (DatabaseServiceException e) {
                // remembered and rethrown from getDocuments()
                error = e;
                e.printStackTrace();
            }
        }

        List<AnnotatedPluginDocument> getDocuments() throws DatabaseServiceException {
            // Rethrows the remembered error rather than returning a partial list.
            if(error != null) throw error;
            return documents;
        }
    }
}
