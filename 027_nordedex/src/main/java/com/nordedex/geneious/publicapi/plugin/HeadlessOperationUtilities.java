/*
 * Runs document operations, BLAST searches or retrievals, and database additions from command-line
 * arguments, with no user interface involved. There are two entry points: one parses arguments
 * with JCommander into a `g` instance, and the other reads `prefix=value` arguments directly. Both
 * import input files into the writable database returned by `a.a()` and build Options. They can
 * restore those Options from an XML file, but only after a recursive comparison confirms its
 * structure matches the current option format. They then run the work and write any result
 * documents to an output file. Failures are written as stack traces to an exception file, or
 * printed; the default uncaught-exception handler installed at the start does the same and may end
 * the JVM.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.nordedex.geneious.common.f;
import com.nordedex.geneious.common.privateapi.a;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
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
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.O;
import com.nordedex.iseek.application.Y;
import com.nordedex.iseek.plugin.J;
import com.nordedex.iseek.plugin.OperationManagerCallbackImplementation;
import com.nordedex.utilities.aw;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

import unnamed.g;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public class HeadlessOperationUtilities {
    /**
     * The value is whatever follows the prefix in the same argument, so
     * `operationInputFile=/tmp/in.fasta` yields `/tmp/in.fasta`.
     */
    public final static String OPERATION_ID = "operationUniqueId=";
    public final static String INPUT_FILE = "operationInputFile=";
    public final static String SELECTION_FILE = "sequenceSelectionFile=";
    public final static String OPTIONS_FILE = "operationOptionsFile=";
    public final static String OUTPUT_FILE = "operationOutputFile=";
    public final static String EXCEPTION_FILE = "operationExceptionFile=";
    public final static String BLAST_PROGRAM = "blastProgram=";
    public final static String ADD_DATABASE = "addDatabase=";
    public final static String DATABASE_TYPE = "databaseType=";
    public final static String SEQ_SEARCH_SERVICE = "serviceId=";
    /**
     * A bare flag with no `=`, matched only as a whole argument by `hasArgument`.
     */
    public final static String RETRIEVE_FULL_DOCS = "-retrieveFullDocumentsForSummarys";
    /**
     * The value is a comma-separated list of URNs, parsed by `parseUrns`.
     */
    public final static String DONT_RETIREVE_URNS = "urnsToNotRetrieve=";

    private HeadlessOperationUtilities() {}

    /**
     * Only these eight prefixes mark a command line as headless on their own. `databaseType=`,
     * `serviceId=` and `urnsToNotRetrieve=` are not in the list, so `extraOptionsFrom` treats them
     * as ordinary key=value options.
     */
    private static final String[] headlessArgumentPrefixes = {OPERATION_ID, INPUT_FILE, SELECTION_FILE, OPTIONS_FILE, OUTPUT_FILE, EXCEPTION_FILE, BLAST_PROGRAM, ADD_DATABASE};
    /**
     * Printed to standard output, ahead of the I/O error message, when `writeFatalException`
     * cannot write the exception file.
     */
    public static final String FATAL_EXCEPTION = "FATAL Exception Occurred:";
    /**
     * An empty argument array leaves the current state untouched. Otherwise the flag passed on is
     * true when any headless prefix is present or `g.a(arguments)` returns true.
     */
    public static void setStateOfHeadlessModeForGeneious(String[] arguments) {
        if(arguments.length > 0) {
            Geneious.a(isHeadlessCommandLine(arguments) || g.a(arguments));
        }
    }

    public static void setHeadless(boolean isHeadless) {
        Geneious.a(isHeadless);
    }

    /**
     * A prefix match anywhere in the argument list is enough. An argument such as
     * `operationOutputFile=` with an empty value still counts as headless.
     */
    private static boolean isHeadlessCommandLine(String[] arguments) {
        for(String headlessArgPrefix:headlessArgumentPrefixes) {
            for(String arg:arguments) {
                if(arg.startsWith(headlessArgPrefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void runHeadlessOperationIfSpecifiedOnCommandLineJCommander(String[] arguments) {
        // Installed before parsing with no exception file, so an uncaught error, including the
        // license failure below, is printed to standard error.
        Thread.setDefaultUncaughtExceptionHandler(getUncaughtExceptionHandler(null));
        final g commandLineArguments = new g();
        // JCommander fills the fields of the `g` instance from the arguments and throws
        // `ParameterException` on arguments it rejects, before the license check runs.
        JCommander commander = new JCommander(commandLineArguments, arguments);
        commander.setProgramName("Geneious cli");


        //check for a pro version
        if(!License.isProVersion()) {
            throw new IllegalStateException("An active license is required for command line use.");
        }

        //print warning about beta status
        System.out.println();
        System.out.println("########################################################################");
        System.out.println("##                                                                    ##");
        System.out.println("##  The Geneious command line interface is in Beta, please take care  ##");
        System.out.println("##                                                                    ##");
        System.out.println("########################################################################");
        System.out.println();
        // The mode is picked by the first match in this order: field `a` prints usage, `c` runs
        // nothing, `b` lists operations, a non-null `a_3` prints that operation's options, and
        // anything else runs an operation.
        if(commandLineArguments.a) {
            commander.usage();
        }
        else if(commandLineArguments.c) {
            //nothing is run in this mode
        }
        else if(commandLineArguments.b) {
            //list operations
            List<DocumentOperation> operations = PluginUtilities.getDocumentOperations();
            for (DocumentOperation operation:operations) {
                String description = operation.getActionOptions().getDescription();
                // A null description is replaced so each line still reads `id: text`.
                if (description == null) {
                    description = "no description available.";
                }
                System.out.println(operation.getUniqueId() + ": " + description);
            }
        }
        else if(commandLineArguments.a_3!=null) {
            //list operation options
            printOperationOptions(commandLineArguments.a_3);
        }
        else {
            DocumentOperation operation = J.a(commandLineArguments.b_3);
            Map<String, String> plainTextOptions = new HashMap<String, String>();
            if(commandLineArguments.a_4 != null) {
                for(String plainTextOptionLine:commandLineArguments.a_4) {
                    String[] optionPair = plainTextOptionLine.split(":");
                    if(optionPair.length != 2) {
                        throw new ParameterException("Invalid option pair syntax, expected \"<name>:<value>\": " + plainTextOptionLine);
                    }
                    plainTextOptions.put(optionPair[0], optionPair[1]);
                }
            }
            // The option pairs are parsed before this check, so a pair syntax error is reported
            // even when the operation is also missing.
            if(operation == null) {
                throw new ParameterException("No operation found for " + commandLineArguments.b_3);
            }

            List<File> inputFiles = new ArrayList<File>();
            // Files are not checked for existence here; `runOperation` treats a single zero-length
            // file as no input.
            for(String filename:commandLineArguments.b_4) {
                inputFiles.add(new File(filename));
            }
            
            File out = new File(commandLineArguments.c_3);
            File opts = null;
            if(commandLineArguments.d!=null) {
                opts = new File(commandLineArguments.d);
            }
            
            // No selection file and no exception file are passed, so failures inside
            // `runOperation` print the message to standard error and exit with status 1.
            runOperation(operation, inputFiles, null, opts, out, null, null, plainTextOptions);               
        }
        // Reached on every mode that does not throw, including usage and listing, so the JVM
        // always ends here.
        System.exit(0);
    }

    public static void runHeadlessOperationIfSpecifiedOnCommandLine(String[] arguments) {
        // Arguments without any headless prefix leave this method with no effect, not even a
        // handler change.
        if(!isHeadlessCommandLine(arguments)) {
            return;
        }


        DocumentOperation operation = null;
        String opId = argumentValue(OPERATION_ID, arguments);
        if(opId != null) {
            // A null result is only reported; the code then falls through to the BLAST and
            // database branches below.
            operation = J.a(opId);
            if(operation == null) {
                //noinspection UseOfSystemOutOrSystemErr
                System.err.println("Operation for " + opId + " does not exist");
            }
        }
        String blastProgram = argumentValue(BLAST_PROGRAM, arguments);
        boolean fullRetrieval = hasArgument(RETRIEVE_FULL_DOCS, arguments);
        // A malformed URN throws `IllegalArgumentException` here, before the handler tied to the
        // exception file is installed.
        URN[] urnsToSkipRetrieval = parseUrns(argumentValue(DONT_RETIREVE_URNS, arguments));

        File input = fileArgument(INPUT_FILE, arguments, false);
        File selectionFile = fileArgument(SELECTION_FILE, arguments, false);
        File optionsFile = fileArgument(OPTIONS_FILE, arguments, false);
        // Output and exception files are created when missing, while input files must already
        // exist or come back null with a message.
        File output = fileArgument(OUTPUT_FILE, arguments, true);
        File exceptionFile = fileArgument(EXCEPTION_FILE, arguments, true);

        String databaseToAdd = argumentValue(ADD_DATABASE, arguments);
        String databaseType = argumentValue(DATABASE_TYPE, arguments);
        String serviceId = argumentValue(SEQ_SEARCH_SERVICE, arguments);

        // Installed only after the files are resolved, so uncaught errors from the work below go
        // into `exceptionFile`; when that file is null, the handler prints to standard error.
        Thread.UncaughtExceptionHandler exceptionHandler = getUncaughtExceptionHandler(exceptionFile);
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        // Both files are required, and without them nothing is run, silently, although the handler
        // is already installed.
        if(output == null || exceptionFile == null) {
            return;
        }

        // Precedence runs from operation, to BLAST program, to database addition, and at most one
        // branch runs.
        if (operation != null) {
            runOperation(operation, Collections.singletonList(input), selectionFile, optionsFile, output, exceptionFile, null, extraOptionsFrom(arguments));
        } else if(blastProgram != null && input != null) {
            // Without full retrieval, the BLAST search path needs an options file because
            // `runBlastSearch` reads it unconditionally; otherwise this branch does nothing.
            if(fullRetrieval || optionsFile != null) {
                runBlast(blastProgram, input, selectionFile, optionsFile, output, exceptionFile, fullRetrieval, urnsToSkipRetrieval);
            }
        } else if(serviceId != null && databaseToAdd != null && input != null) {
            // All three of `serviceId`, the database name and the input file must be present.
            addDatabaseFromCommandLine(serviceId, databaseToAdd, input, optionsFile, databaseType, output, exceptionFile);
        }
    }

    private static void printOperationOptions(String operationId) {
        DocumentOperation operation = PluginUtilities.getDocumentOperation(operationId);
        if(operation == null) {
            //noinspection UseOfSystemOutOrSystemErr
            System.out.println("No operation found for " + operationId);
        }
        else {
            try {
                // Uses the general options, which are built without input documents, so they can
                // differ from what `getOptions(docInput)` gives when an operation runs.
                Options options = operation.getGeneralOptions();
                //noinspection UseOfSystemOutOrSystemErr
                System.out.println("Options for " + operationId);
                printOptions(options, "");
            }
            catch (DocumentOperationException e) {
                //noinspection UseOfSystemOutOrSystemErr
                System.out.println("Unable to display available options for " + operationId);
            }
        }
    }

    /**
     * Prints the direct options, then recurses into child options with the child key and a dot
     * appended. An option `gap` inside child `align` inside child `pairwise` prints as
     * `pairwise.align.gap`.
     */
    private static void printOptions(Options OptionsToPrint, String prefix) {
        List<Options.Option> options = OptionsToPrint.getOptions();
        for(Options.Option option:options) {
            String description = option.getDescription();
            //noinspection UseOfSystemOutOrSystemErr
            System.out.println("\t" + prefix + option.getName() + ": " + (description == null ? "no description available" : description));
        }

        Map<String,Options> children = OptionsToPrint.getChildOptions();
        for(Map.Entry<String,Options> childOptions:children.entrySet()) {
            printOptions(childOptions.getValue(), prefix+childOptions.getKey()+".");
        }
    }

    /**
     * Each argument that is not exactly a headless prefix is split on `=`. It is kept only when it
     * has exactly two parts and its key plus `=` is not a headless prefix: `maxHits=10` is kept,
     * `operationOutputFile=out.fa` is excluded, and `a=b=c` or the bare full-retrieval flag is
     * ignored with a message.
     */
    private static Map<String, String> extraOptionsFrom(final String[] arguments) {
        Map<String, String> extraOptions = new HashMap<String, String>();
        List<String> commandLineParameters = Arrays.asList(headlessArgumentPrefixes);
        for(String arg : arguments) {
            // An argument that equals a prefix with no value, such as `operationInputFile=`, is
            // skipped here without any message.
            if(!commandLineParameters.contains(arg)) {
                String[] element = arg.split("=");

                if(element.length != 2) {
                    //noinspection UseOfSystemOutOrSystemErr
                    System.out.println("Ignoring incompatible option (Must be of the form key=value): " + arg);
                }
                else if(!commandLineParameters.contains(element[0] + "=")) {
                    extraOptions.put(element[0], element[1]);
                }
            }
        }

        // Returns null rather than an empty map, so `runOperation` skips the command-line option
        // step entirely.
        return extraOptions.isEmpty() ? null : extraOptions;
    }

    public static Thread.UncaughtExceptionHandler getUncaughtExceptionHandler(final File exceptionFile) {
        return new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                // With an exception file, the full stack trace is written there; without one, only
                // the message is printed.
                if(exceptionFile != null) {
                    writeFatalException(exceptionFile, e);
                }
                else {
                    //noinspection UseOfSystemOutOrSystemErr
                    System.err.println("Error occurred: " + e.getMessage());
                }
                // The JVM ends with status 1 unless `TestGeneious` reports a running test or
                // `ISeekMain.c()` returns true.
                if(!TestGeneious.isRunningTest() && !ISeekMain.c()) {
                    System.exit(1);
                }
            }
        };
    }

    /**
     * Any `Throwable`, including the `DatabaseServiceException`s raised below and an unknown
     * `databaseType` name rejected by `valueOf`, is written to the exception file rather than
     * propagated.
     */
    private static void addDatabaseFromCommandLine(final String serviceId, final String databaseName, File databaseFile, File optionsFile, String databaseType, File outputFile, File exceptionFile) {
        aw progressListener = new aw(System.out, System.in);
        // The weights give the preparation subtask 10% of the progress and the adding subtask 90%.
        CompositeProgressListener masterProgress = new CompositeProgressListener(progressListener, 0.1, 0.9);
        try {
            GeneiousService service = PluginUtilities.getGeneiousService(serviceId);
            if(service == null) {
                throw new DatabaseServiceException("Service for " + serviceId + " does not exist", false);
            }
            if(!(service instanceof SequenceDatabaseSuperService)) {
                throw new DatabaseServiceException("Service for " + serviceId + " does not support adding of databases", false);
            }
            masterProgress.beginSubtask("Preparing database file");
            List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
            DatabaseService.SequenceSearchQueryType type;
            if(databaseType == null) {
                // Without an explicit type, the file is imported so its documents can reveal the
                // query type. The same documents are then handed to `addDatabase` instead of the
                // file.
                O.a(Collections.singletonList(databaseFile), a.a(), null, documents, false, ProgressListener.EMPTY);
                if(documents.isEmpty()) {
                    throw new DatabaseServiceException("Input file contained no documents", false);
                }
                // Only the first imported document decides the type for the whole file.
                type = sequenceSearchQueryTypeOf(documents);
                if(type == null) {
                    throw new DatabaseServiceException("Unsupported document types contained in input file", false);
                }
            }
            else {
                type = DatabaseService.SequenceSearchQueryType.valueOf(databaseType);
            }
            SequenceDatabaseSuperService da = ((SequenceDatabaseSuperService)service);

            Options addDatabaseOptions = da.getAddDatabaseOptions(type);

            if(optionsFile != null) {
                // A format mismatch or invalid values throw here, end up in the catch below, and
                // no database is added.
                restoreOptionsFromXml(optionsFile, addDatabaseOptions, "adding database to " + da.getName(), f.a());
            }
            
            masterProgress.beginSubtask("Adding database");

            // Chooses the `addDatabase` overload: the imported documents exist only when the type
            // was inferred, and otherwise the raw file and the given type are passed.
            if(databaseType==null) {
                da.addDatabase(documents.toArray(new AnnotatedPluginDocument[documents.size()]), databaseName, addDatabaseOptions, masterProgress);
            }
            else {
                da.addDatabase(databaseFile, databaseName, addDatabaseOptions, masterProgress, type);
            }
            masterProgress.setProgress(1.0);
        }
        catch(Throwable e) {
            writeFatalException(exceptionFile, e);
        }
    }

    /**
     * Only the first document is inspected. A single sequence maps by its alphabet; a sequence
     * list counts as NUCLEOTIDE if it holds any nucleotide sequences, even alongside protein ones;
     * an alignment maps by the alphabet of sequence 0. Any other document type gives null.
     * `getDocumentOrThrow` turns a load failure into a `DatabaseServiceException`.
     */
    private static DatabaseService.SequenceSearchQueryType sequenceSearchQueryTypeOf(List<AnnotatedPluginDocument> annotatedDocuments) throws DatabaseServiceException {
        PluginDocument document = annotatedDocuments.get(0).getDocumentOrThrow(DatabaseServiceException.class);
        if(document instanceof SequenceDocument) {
            return SequenceUtilities.getAlphabet((SequenceDocument)document) == SequenceDocument.Alphabet.NUCLEOTIDE ?
                    DatabaseService.SequenceSearchQueryType.NUCLEOTIDE :
                    DatabaseService.SequenceSearchQueryType.PROTEIN;
        }
        else if(document instanceof SequenceListDocument) {
            return ((SequenceListDocument)document).getNucleotideSequences().isEmpty() ?
                    DatabaseService.SequenceSearchQueryType.PROTEIN :
                    DatabaseService.SequenceSearchQueryType.NUCLEOTIDE;
        }
        else if(document instanceof SequenceAlignmentDocument) {
            return SequenceUtilities.getAlphabet(((SequenceAlignmentDocument)document).getSequence(0)) == SequenceDocument.Alphabet.NUCLEOTIDE ?
                    DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT :
                    DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT;
        }
        return null;
    }

    /**
     * Null or blank input gives an empty array rather than null. Parts are not trimmed, so `a, b`
     * passes ` b` with its leading space to the URN constructor. A `MalformedURNException` is
     * rethrown wrapped as unchecked.
     */
    private static URN[] parseUrns(String urns) throws IllegalArgumentException {
        try {
            if(urns != null && urns.trim().length() > 0) {
                String[] split = urns.split(",");
                URN[] ret = new URN[split.length];
                for(int i = 0; i < split.length; i++) {
                    ret[i] = new URN(split[i]);
                }
                return ret;
            }
            else{
               return new URN[0];
            }
        } catch (MalformedURNException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns null when the argument is absent, when a required existing file is missing, or when
     * creating the file fails. A created file is empty, so a later unused output file stays at
     * zero bytes.
     */
    private static File fileArgument(String argumentName, String[] arguments, boolean createIfNeeded) {
        String arg = argumentValue(argumentName, arguments);
        if(arg == null) {
            return null;
        }
        File file = new File(arg);
        if(!file.exists() && !createIfNeeded) {
            System.err.println("File does not exist: " + arg);
            return null;
        }
        if (!file.exists()) try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Scans every argument, so the last match wins: `operationInputFile=a` followed by
     * `operationInputFile=b` gives `b`.
     */
    private static String argumentValue(String argumentName, String[] arguments) {
        String ret = null;
        for (String argument : arguments) {
            if (argument.startsWith(argumentName)) {
                ret = argument.substring(argumentName.length());
            }
        }
        return ret;
    }
    
    /**
     * Needs an exact, whole-argument match, unlike the prefix matching in `argumentValue`.
     */
    private static boolean hasArgument(String argumentName, String[] arguments) {
        return Arrays.asList(arguments).contains(argumentName);
    }

    private static void runOperation(DocumentOperation operation, List<File> inputDocuments, File selectionFile, File optionsFile, File outputFile, File exceptionFile, DocumentFileExporter exporter, Map<String, String> plainTextOptions) {
        try {
            // The output format is auto-detected only when no exporter was supplied and the name
            // does not end in `.geneious`. For `out.fasta`, the extension becomes `.fasta` and is
            // compared with each exporter's default extension; the last match wins. With no match,
            // the exporter stays null and output goes through `O.a` as for `.geneious`.
            if(exporter == null && !outputFile.getName().endsWith(".geneious")) {
                String outputFileExtension = FileUtilities.getFileNameExtension(outputFile);
                if(outputFileExtension.length() > 0) {
                    outputFileExtension = "." + outputFileExtension;
                    List<DocumentFileExporter> exporters = PluginUtilities.getDocumentFileExporters();
                    for(DocumentFileExporter e:exporters) {
                        if(outputFileExtension.equals(e.getDefaultExtension())) {
                            exporter = e;
                        }
                    }
                    if(exporter != null) {
                        String formatDescription = exporter.getFileTypeDescription();
                        //noinspection UseOfSystemOutOrSystemErr
                        System.out.println("Auto-detected output format to be " + exporter.getDefaultExtension() + (formatDescription == null ? "" : ": " + formatDescription));
                    }
                }
            }
            aw progressListener = new aw(System.out, System.in);
            // Progress is split 10% for import, 80% for the operation and 10% for writing output,
            // matching the three `beginSubtask` calls.
            CompositeProgressListener masterProgress = new CompositeProgressListener(progressListener, 0.1, 0.8, 0.1);
            masterProgress.beginSubtask("Importing input data");

            Y input = null;
            List<AnnotatedPluginDocument> importedDocuments = new ArrayList<AnnotatedPluginDocument>();
            WritableDatabaseService database = a.a();
            //extract the documents from the exported docs files or just import all the others into geneious.
            //A mixture of .geneious and other input files is not allowed.
            if(inputDocuments != null) {
                Boolean geneiousExportExists = false;
                // Throws when the first `.geneious` name appears after index 0. For example,
                // `[a.fasta, b.geneious]` fails at i=1.
                for(int i = 0; i < inputDocuments.size(); i++) {
                    if(inputDocuments.get(i).getName().endsWith(".geneious")) {
                        if(!geneiousExportExists && i > 0) {
                            throw new IllegalArgumentException("Mixture of geneious and non-geneious format input files is not supported, exiting");
                        }
                        geneiousExportExists = true;
                    }
                }
            }
            // No import happens for a null or empty list, or for a single zero-length file, and
            // the operation then runs with no documents.
            if(inputDocuments == null || inputDocuments.isEmpty() || (inputDocuments.size() == 1 && inputDocuments.get(0).length() == 0)) {
                //No imports.
            }
            else if(inputDocuments.get(0).getName().endsWith(".geneious")) {
                // Only this path sets `input`, which is later passed to `O.a` when writing output;
                // after plain imports it stays null.
                input = O.a(inputDocuments, database, null, importedDocuments, false, ProgressListener.EMPTY);
            }
            else {
                for(File importFile:inputDocuments) {
                    //noinspection UseOfSystemOutOrSystemErr
                    System.out.println("Importing " + importFile.getName());
                    importedDocuments.addAll(PluginUtilities.importDocumentsToDatabase(importFile, database, ProgressListener.EMPTY));
                }
            }

            // Results are directed to the same database that received the imported documents.
            DocumentOperationInput docInput = new DocumentOperationInput(importedDocuments).setResultsLocation(database);
            GeneiousPlugin plugin = PluginUtilities.getPluginForDocumentOperation(operation);
            // Options are built from the actual input documents before the XML is restored, so the
            // format check compares against input-dependent defaults.
            Options options = operation.getOptions(docInput);
            if(optionsFile != null) {
                //noinspection UseOfSystemOutOrSystemErr
                System.out.println("Restoring options from XML file...");
                // The plugin version is only used in the incompatibility message shown on a
                // server.
                restoreOptionsFromXml(optionsFile, options, operation.getActionOptions().getName(), plugin != null ? plugin.getVersion() : null);
            }
            else {
                System.out.println("Creating default options...");
            }
            // Applied after the XML restore, so command-line values override values from the
            // options file.
            if(plainTextOptions != null) {
                System.out.println("\tSetting command line specified options.");
                for(Map.Entry<String, String> option:plainTextOptions.entrySet()) {
                    options.setValue(option.getKey(), option.getValue());
                }
            }

            // Null when no selection file was given or it does not exist. The callback then gets
            // an empty selection, while `performOperation` receives the possibly null value.
            SequenceSelection selection = readSelection(selectionFile);

            OperationManagerCallbackImplementation operationManagerCallback = new OperationManagerCallbackImplementation(a.a(), operation, importedDocuments, options, selection == null ? new SequenceSelection(new SequenceSelection.SelectionInterval[0]) : selection, null);
            operationManagerCallback.b(false);

            // Tracks whether `performOperation` returned, so that the finally block can call
            // `a(true)` on the callback when it threw; after success, `a` receives the cancel
            // state instead.
            boolean operationCompleted = false;
            try {
                com.nordedex.geneious.common.operations.a.b(operationManagerCallback);
                com.nordedex.geneious.common.operations.a.a(operationManagerCallback);
                masterProgress.beginSubtask();
                operation.performOperation(importedDocuments.toArray(new AnnotatedPluginDocument[importedDocuments.size()]), masterProgress, options, selection, operationManagerCallback);
                operationCompleted = true;
                operationManagerCallback.a(masterProgress.isCanceled());
                masterProgress.beginSubtask();
                // Documents are written only when the callback collected some. Otherwise the
                // output file is left as it was, possibly as the empty file created earlier. The
                // exporter runs with its own default options.
                if(!operationManagerCallback.c_3().isEmpty()) {
                    if(exporter == null) {
                        O.a(outputFile, operationManagerCallback.c_3(), masterProgress, input);
                    }
                    else {
                        exporter.export(outputFile, operationManagerCallback.c_3().toArray(new AnnotatedPluginDocument[operationManagerCallback.c_3().size()]), masterProgress, exporter.getOptions());
                    }
                }
                masterProgress.setProgress(1.0);
            } finally {
                if(!operationCompleted) {
                    operationManagerCallback.a(true);
                }
                // Runs on every path, after the `b` and `a` calls made before the operation
                // started.
                com.nordedex.geneious.common.operations.a.c(operationManagerCallback);
            }
        }
        catch(DocumentOperationException.Canceled e) {
            //cancellation is not reported
        }
        catch(Throwable t) {
            // The JCommander path always passes a null exception file, so its failures end the JVM
            // here with status 1.
            if(exceptionFile == null) {
                //noinspection UseOfSystemOutOrSystemErr
                System.err.println(t.getMessage());
                System.exit(1);
            }
            else {
                writeFatalException(exceptionFile, t);
            }
        }
    }

    private static void restoreOptionsFromXml(File optionsFile, Options options, String operationName, String pluginVersion) throws JDOMException, IOException, DocumentOperationException {
        // The file's root element is compared with the current options serialized under the same
        // root name, so only structure, not the root name, can differ.
        Element optionsRoot = new FastSaxBuilder().build(new FileReader(optionsFile)).getRootElement();
        if(!optionsElementFormatsAreEqual(optionsRoot, options.valuesToXML(optionsRoot.getName()))) {
            String message = "Incompatible Options format" + (operationName == null ? "" : " for " + operationName) + ". ";
            // The message differs by mode: a server adds plugin compatibility and version details,
            // a headless client gives a likely cause, and other modes get only the base text.
            if(Geneious.isServer()) {
                message += "The client plugin is not compatible with the server plugin.";
                if(pluginVersion != null) {
                    message += "  The server version of the plugin is " + pluginVersion;
                }
            }
            else if(Geneious.isClient() && Geneious.isHeadless()) {
                message += "The most likely cause of this is that the plugin that produced the Options XML is not compatible with the version of the plugin installed";
            }
            throw new DocumentOperationException(message);
        }
        options.valuesFromXML(optionsRoot);
        // A non-null result from `verifyOptionsAreValid` is the error text, and it becomes the
        // exception message.
        String optionsVerified = options.verifyOptionsAreValid();
        if(optionsVerified != null) {
            throw new DocumentOperationException(optionsVerified);
        }
    }

    /**
     * Compares structure only: element names, the `name` attribute of `option` elements, the count
     * and names of attributes (not their values), and children in order, recursively. For example,
     * expected attributes `name,type` against actual `name,label` have equal counts but fail on
     * the missing `type`.
     */
    public static boolean optionsElementFormatsAreEqual(Element formatDescription, Element optionsElement) {
        if(!formatDescription.getName().equals(optionsElement.getName())) {
            return false;
        }
        if("option".equals(formatDescription.getName())) {
            String name = formatDescription.getAttributeValue("name");
            if(name == null || !name.equals(optionsElement.getAttributeValue("name"))) {
                return false;
            }
        }

        if(formatDescription.getAttributes().size() != optionsElement.getAttributes().size()) {
            return false;
        }
        List<Attribute> expectedAttributes = formatDescription.getAttributes();
        for(Attribute attribute:expectedAttributes) {
            if(optionsElement.getAttribute(attribute.getName()) == null) {
                return false;
            }
        }

        // assembly method options are compared only by the child of the selected assembler
        if(isAssemblyMethodOption(formatDescription)) {
            // The assembler id is read from the first element's parent, so only the child for that
            // assembler is compared and the other assemblers' settings are ignored.
            String assemblerTag = assemblerIdOf(formatDescription);
            Element formatDescrption = childWithName(formatDescription, assemblerTag);
            if(formatDescrption == null) {
                throw new IllegalArgumentException("Not a valid Element obtained from AssemblyOptions.valuesToXML()");
            }
            Element optionsValue = childWithName(optionsElement, assemblerTag);
            if(optionsValue == null) {
                return false;
            }
            return optionsElementFormatsAreEqual(formatDescrption, optionsValue);
        }
        boolean multiOption = isMultiOption(formatDescription);
        // Multi-options skip the count check and may hold fewer actual children. With 3 expected
        // and 1 actual, the first pair is compared, then the loop breaks and returns true. Extra
        // actual children beyond the expected ones are never examined.
        if(!multiOption && formatDescription.getChildren().size() != optionsElement.getChildren().size()) {
            return false;
        }
        Iterator<Element> expectedChildren = formatDescription.getChildren().iterator();
        Iterator<Element> actualChildren = optionsElement.getChildren().iterator();
        while(expectedChildren.hasNext()) {
            if(!actualChildren.hasNext()) {
                if(multiOption) {
                    break;   //if it is a multi-option then we might not have a value in the options
                }
                return false;
            }
            if(!optionsElementFormatsAreEqual(expectedChildren.next(), actualChildren.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the text of the child named `assemblerId` under the option's parent element. A missing
     * parent, child or text throws `IllegalArgumentException`.
     */
    private static String assemblerIdOf(Element optionElement) {
        Element methodChild = optionElement.getParentElement();
        if(methodChild == null) {
            throw new IllegalArgumentException("Not a valid Element obtained from AssemblyOptions.valuesToXML()");
        }
        Element assemblerIdChild = childWithName(methodChild, "assemblerId");
        if(assemblerIdChild == null) {
            throw new IllegalArgumentException("Not a valid Element obtained from AssemblyOptions.valuesToXML()");
        }
        String assemblerTag = assemblerIdChild.getText();
        if(assemblerTag == null) {
            throw new IllegalArgumentException("Not a valid Element obtained from AssemblyOptions.valuesToXML()");
        }
        return assemblerTag;
    }

    /**
     * Matches on the `name` attribute, not the element name, and returns the last matching child
     * or null.
     */
    private static Element childWithName(Element expectedAssemblerOptions, String name) {
        Element ret = null;
        for(Element e:(List<Element>)expectedAssemblerOptions.getChildren()) {
            if(name.equals(e.getAttributeValue("name"))) {
                ret = e;
            }
        }
        return ret;
    }

    /**
     * True only for a `childOption` named `method` that has a child whose `name` attribute is
     * `algorithm`.
     */
    private static boolean isAssemblyMethodOption(Element option) {
        if("childOption".equals(option.getName()) &&  "method".equals(option.getAttributeValue("name"))) {
            return childWithName(option, "algorithm") != null; 
        }
        return false;
    }

    private static boolean isMultiOption(Element option) {
        return option.getName().equals("multiOption");
    }

    /**
     * A missing file gives null silently, while an unreadable selection becomes a
     * `DocumentOperationException` naming the file's path.
     */
    private static SequenceSelection readSelection(File selectionFile) throws JDOMException, IOException, DocumentOperationException {
        SequenceSelection selection = null;
        if(selectionFile != null && selectionFile.exists()) {
            try {
                selection = (SequenceSelection)XMLSerializer.classFromXML(new FastSaxBuilder().build(new FileReader(selectionFile)).getRootElement(), SequenceSelection.class);
            } catch (XMLSerializationException e) {
                throw new DocumentOperationException("Could not restore SequenceSelection from " + selectionFile.getAbsolutePath(), e);
            }
        }
        return selection;
    }

    /**
     * When the file cannot be opened or written, a `FATAL_EXCEPTION` line, the I/O error's trace
     * and the original trace all go to standard output instead.
     */
    private static void writeFatalException(File exceptionFile, Throwable t) {
        boolean good = true;
        IOException ex = null;
        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(exceptionFile)));
            t.printStackTrace(pw);
            // `checkError` also flushes the buffered writer, so the trace reaches the file before
            // the error state is read.
            good = !pw.checkError();
        } catch (IOException e) {
            good = false;
            ex = e;
        }
        if(!good) {
            //noinspection UseOfSystemOutOrSystemErr
            System.out.println(FATAL_EXCEPTION + (ex != null ? ex.getMessage() : ""));
            if(ex!=null) {
                ex.printStackTrace();
            }
            t.printStackTrace(System.out);
        }
    }

    private static void runBlast(String blastProgram, File databaseFile, File selectionFile, File optionsFile, File outputFile, File exceptionFile, boolean fullRetrieval, URN[] urnsToSkipRetrieval) {
        try{

            aw progressListener = new aw(System.out, System.in);
            // Progress is split 10% for import, 80% for the search or retrieval and 10% for
            // writing output.
            CompositeProgressListener masterProgress = new CompositeProgressListener(progressListener, 0.1, 0.8, 0.1);

            // The service id is fixed, and a missing service or one of the wrong type stops the
            // run before any import.
            GeneiousService searchService = PluginUtilities.getGeneiousService("HeadlessGeneiousBlastService");   //hardcode service ID 
            if(searchService == null || !(searchService instanceof SequenceSearchDatabaseService)) {
                throw new IllegalArgumentException("BLAST service not available.  Check the NCBI plugin is enabled");
            }
            
            masterProgress.beginSubtask("Importing input data");

            List<AnnotatedPluginDocument> importedDocuments = new ArrayList<AnnotatedPluginDocument>();
            WritableDatabaseService database = a.a();
            Y input = O.a(Collections.singletonList(databaseFile), database, null, importedDocuments, false, ProgressListener.EMPTY);

            SequenceSearchDatabaseService searchDatabaseService = (SequenceSearchDatabaseService)searchService;


            // The callback stores results in the writable database and collects them for writing
            // to the output file.
            HeadlessRetrieveCallback retrieveCallback = new HeadlessRetrieveCallback(masterProgress);


            // With full retrieval, the imported documents are retrieved in full and no BLAST
            // search is run.
            if(fullRetrieval) {
                masterProgress.beginSubtask("Performing retrieval");
                runRetrieval(importedDocuments, urnsToSkipRetrieval, searchDatabaseService, retrieveCallback);
            }
            else {
                masterProgress.beginSubtask("Running BLAST");
                // Reached only with `fullRetrieval` false, which the caller allows only when
                // `optionsFile` is non-null.
                runBlastSearch(blastProgram, importedDocuments, selectionFile, optionsFile, searchDatabaseService, retrieveCallback);
            }

            masterProgress.beginSubtask();
            // `getDocuments` rethrows any failure stored by the callback, which the catch below
            // writes to the exception file.
            if(!retrieveCallback.getDocuments().isEmpty()) {
                O.a(outputFile, retrieveCallback.getDocuments(), masterProgress, input);
            }
            masterProgress.setComplete();
        }
        catch(Throwable t) {
            // While a test is running, the trace is also printed so the failure shows in the test
            // output.
            if(TestGeneious.isRunningTest()) {
                t.printStackTrace();
            }
            writeFatalException(exceptionFile, t);
        }
    }

    private static void runBlastSearch(String blastProgram, List<AnnotatedPluginDocument> documents, File selectionFile, File optionsFile, SequenceSearchDatabaseService searchDatabaseService, HeadlessRetrieveCallback retrieveCallback) throws JDOMException, IOException, DocumentOperationException, DatabaseServiceException {
        // The options depend on the BLAST program and are then overwritten from the required
        // options file, which must match their structure.
        Options searchOptions = searchDatabaseService.getSequenceSearchOptions(blastProgram);

        restoreOptionsFromXml(optionsFile, searchOptions, blastProgram, f.a());
        SequenceSelection selection = readSelection(selectionFile);
        // Without a selection file, the search covers the imported documents with no selection
        // applied.
        SequenceSelectionWithDocuments selectionWithDocuments = selection == null ? new SequenceSelectionWithDocuments(documents) : new SequenceSelectionWithDocuments(documents, selection);
        SequenceSearchDatabaseService.SequenceSearchInput searchInput = new SequenceSearchDatabaseService.SequenceSearchInput(selectionWithDocuments, blastProgram, searchOptions, retrieveCallback);
        searchDatabaseService.sequenceSearch(searchInput);
    }

    private static void runRetrieval(List<AnnotatedPluginDocument> importedDocuments, URN[] urnsToSkipRetrieval, SequenceSearchDatabaseService searchDatabaseService, HeadlessRetrieveCallback retrieveCallback) throws JDOMException, IOException, DocumentOperationException, DatabaseServiceException {
        // URNs listed in `urnsToSkipRetrieval` are passed along so the service can skip them; an
        // empty array skips none.
        searchDatabaseService.retrieve(importedDocuments.toArray(new AnnotatedPluginDocument[importedDocuments.size()]), retrieveCallback, urnsToSkipRetrieval);
    }

    /**
     * Each result is stored as a copy in the writable database along with its search properties,
     * and the stored copy is collected. A storage failure is kept and rethrown by `getDocuments`,
     * while later results are still processed.
     */
    private static class HeadlessRetrieveCallback extends RetrieveCallback {
        /**
         * Evaluated when each callback is created, so results go to the database current at that
         * time.
         */
        private WritableDatabaseService writableDatabaseService = a.a();
        private List<AnnotatedPluginDocument> resultDocuments = new ArrayList<AnnotatedPluginDocument>();
        private DatabaseServiceException exception;

        private HeadlessRetrieveCallback(ProgressListener progressListener) {
            super(progressListener);
        }

        @Override
        protected void _add(PluginDocument result, Map<String, Object> searchResultProperties) {
            // Wraps a plain document as an annotated one and delegates to the overload below.
            _add(DocumentUtilities.createAnnotatedPluginDocument(result), searchResultProperties);
        }

        @Override
        protected void _add(AnnotatedPluginDocument result, Map<String, Object> searchResultProperties) {
            try {
                // The stored copy returned by the database replaces the incoming document in the
                // result list.
                result = writableDatabaseService.addDocumentCopyWithProperties(result, ProgressListener.EMPTY, searchResultProperties);
                resultDocuments.add(result);
            } catch (DatabaseServiceException e) {
                // Only the most recent failure is kept; earlier ones are only printed.
                exception = e;
                e.printStackTrace();
            }
        }

        List<AnnotatedPluginDocument> getDocuments() throws DatabaseServiceException {
            if(exception!=null) {
                // Throws only once all results have been delivered, so the caller sees a storage
                // failure before writing any output.
                throw exception;
            }
            return resultDocuments;
        }
    }
}
