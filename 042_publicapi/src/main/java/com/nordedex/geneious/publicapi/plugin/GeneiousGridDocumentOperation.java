package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * This is a DocumentOperation specifically for wrapping programs that can be run on local computers, Geneious servers, or
 * Grid servers. You must implement methods for specifying what program is actually running (how to get its options, how
 * to parse its output), but all of the logic for running the program will be handled by Geneious. This class should be
 * used instead of DocumentOperation to wrap programs that can potentially be run on Geneious servers or Grid Services.
 *
 * Additionally, subclasses must override {@link #getProgramOptions(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument...)} in
 * order to specify the command line options to be passed to the external program.
 */
@SuppressWarnings({"deprecation", "SameParameterValue", "UnusedDeclaration"})
public abstract class GeneiousGridDocumentOperation extends DocumentOperation {

    public static class GridInput {
        private final List<File> files;
        private final List<String> arguments;
        private final String stdin;

        /**
         * A <code>GridInput</code> contains the information needed to run a program on a Geneious server or local
         * Geneious.
         *
         * @param files     The program's input files. They will be provided to the program in the order specified here.
         * @param arguments The command line arguments that will be passed to the program
         * @param stdin     This text will be piped to standard in when running the program
         */
        public GridInput(List<File> files, List<String> arguments, String stdin) {
            // Keeps the caller's lists themselves, so later changes to them show through the
            // getters. The files list order is the order the program receives them.
            this.files = files;
            this.arguments = arguments;
            this.stdin = stdin;
        }

        public List<File> getFiles() {
            return files;
        }

        public List<String> getArguments() {
            return arguments;
        }

        public String getStdin() {
            return stdin;
        }
    }

    /**
     * This method must be overridden so Geneious knows where to find the executable if you want to be able to run it
     * locally. If you don't want Geneious to be able to run this operation locally it can just return null.
     *
     * @return the name of the executable
     */
    public abstract String getExecutableName();

    public abstract String getProgramName();

    public String getProgramVersion() {
        return null;
    }

    /**
     * @return help text shown to the user for finding the program, or null if there is none
     */
    public String getHelpForFindingProgram() {
        return null;
    }

    /**
     * Runs the program locally and adds the results to Geneious through the callback.
     *
     * @param documents        same as for {@link DocumentOperation#performOperation(AnnotatedPluginDocument[], ProgressListener,
     *                         Options, SequenceSelection, DocumentOperation.OperationCallback)}
     * @param progressListener same as for {@link DocumentOperation#performOperation(AnnotatedPluginDocument[], ProgressListener,
     *                         Options, SequenceSelection, DocumentOperation.OperationCallback)}
     * @param programOptions the plugin's options returned by {@link #getProgramOptions(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument...)}
     * @param operationOptions the <code>GeneiousGridOperationOptions</code> built for this operation
     * @param executablePath location for running the executable.
     * @param callback callback to be used to add results to Geneious as they are generated.
     * @throws DocumentOperationException
     */
    public void runLocally(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options programOptions, Options operationOptions, String executablePath, OperationCallback callback) throws DocumentOperationException {
        // The run gets the first share of progress and saving results gets the rest. The two
        // weights always add to 1, so a fraction of 0.2 gives the run 0.8 and saving 0.2.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 1-getFractionOfTimeToSaveResults(), getFractionOfTimeToSaveResults());
        // Calls the list-returning overload. That overload falls back to this one only when this
        // one is overridden, so a subclass that overrides neither gets an exception instead of
        // endless mutual calls.
        List<AnnotatedPluginDocument> resultDocuments = runLocally(documents, progress, programOptions, operationOptions, executablePath);

        // Moves on to the saving share even when there are no results, so progress still reaches
        // the end.
        progress.beginNextSubtask();
        // A null or empty result list adds nothing to Geneious.
        if(resultDocuments != null && !resultDocuments.isEmpty()) {
            // Each result gets an equal part of the saving share. For example, 4 results get 0.05
            // each when the saving share is 0.2.
            CompositeProgressListener addProgress = new CompositeProgressListener(progress, resultDocuments.size());
            for (AnnotatedPluginDocument resultDocument : resultDocuments) {
                addProgress.beginSubtask();
                // Results are added one at a time in list order, each with
                // dontSelectDocumentWhenComplete set to false.
                callback.addDocument(resultDocument, false, addProgress);
            }
        }
    }

    /**
     * Runs the program locally and returns its results. Subclasses must override either this method or the
     * callback version of runLocally.
     *
     * @param documents        same as for {@link #performOperation(AnnotatedPluginDocument[], ProgressListener, Options, SequenceSelection, OperationCallback)}
     * @param progressListener same as for
     *                         {@link #performOperation(AnnotatedPluginDocument[], ProgressListener, Options, SequenceSelection, OperationCallback)}
     * @param programOptions   the plugin's options returned by {@link #getProgramOptions(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument...)}
     * @param operationOptions the <code>GeneiousGridOperationOptions</code> built for this operation
     * @param executablePath   location for running the executable.
     * @return list of AnnotatedPluginDocuments that are the results of the run
     * @throws DocumentOperationException if anything goes wrong
     */
    public List<AnnotatedPluginDocument> runLocally(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options programOptions, Options operationOptions, String executablePath) throws DocumentOperationException {
        // Delegates only when the callback overload has been overridden. Without this check the
        // two runLocally overloads would keep calling each other.
        if (isOverridden("runLocally", b, ProgressListener.class, Options.class, Options.class, String.class, OperationCallback.class)) {
            // Results are collected in the order the callback receives them. The progress and
            // selection arguments passed to the callback are ignored.
            final List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
            runLocally(documents, progressListener, programOptions, operationOptions, executablePath, new OperationCallback() {
                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean dontSelectDocumentWhenComplete, ProgressListener progress) throws DocumentOperationException {
                    results.add(document);
                    return document;
                }
            });
            return results;
        }
        // Reaching this point means the subclass overrode neither runLocally method.
        throw new RuntimeException(getClass() + " must implement one of the runLocally methods.");
    }

    /**
     *
     * @param documents        same as for {@link #performOperation(AnnotatedPluginDocument[], ProgressListener, Options, SequenceSelection, OperationCallback)}
     * @param progressListener same as for
     *                         {@link #performOperation(AnnotatedPluginDocument[], ProgressListener, Options, SequenceSelection, OperationCallback)}
     * @param programOptions   the plugin's options returned by {@link #getProgramOptions(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument...)}
     * @param operationOptions the <code>GeneiousGridOperationOptions</code> built for this operation
     * @param executablePath   location for running the executable.
     * @return list of AnnotatedPluginDocuments that are the results of the run
     * @throws DocumentOperationException if anything goes wrong
     */
    public final List<AnnotatedPluginDocument> runLocally(List<AnnotatedPluginDocument> documents, ProgressListener progressListener, Options programOptions, Options operationOptions, String executablePath) throws DocumentOperationException {
        // The list must not be null. Documents keep their list order in the array.
        return runLocally(documents.toArray(new AnnotatedPluginDocument[documents.size()]), progressListener, programOptions, operationOptions, executablePath);
    }

    private boolean isOverridden(String methodName, Class... paramterTypes) {
        return a(GeneiousGridDocumentOperation.class, methodName, paramterTypes);
    }

    /**
     * Subclasses must override this method in order to specify the command line options to be passed to
     * the external program.
     *
     * @param documents  same as for {@link #performOperation(AnnotatedPluginDocument[], ProgressListener, Options, SequenceSelection, OperationCallback)}
     * @param options    the plugin's program options
     * @param fullOptions the <code>GeneiousGridOperationOptions</code> built for this operation
     * @return a GridInput containing all of the information needed to run the program
     * @throws DocumentOperationException
     */
    public abstract GridInput getGridInput(AnnotatedPluginDocument[] documents, Options options, Options fullOptions) throws DocumentOperationException;

    public GeneiousGridImporter getImporter() {
        return null;
    }

    /**
     * Subclasses should override this method to provide a summary of the operation
     *
     * @param options the options the operation was run with
     * @return an HTML summary of the run
     */
    public String getHTMLSummary(Options options) {
        // A null program name is concatenated as the text "null".
        return "<b>" + getProgramName() + "</b> run.";
    }

    /**
     * @param options GeneiousGridOperationOptions get by calling getOptions(...)
     * @return true if the run was remote
     */
    public static boolean isRemoteRun(Options options) {
        // Throws IllegalArgumentException unless the options came from getOptions().
        return toGridOptions(options).isRemoteRun();
    }

    private static GeneiousGridOperationOptions toGridOptions(Options options) {
        // A null argument fails this instanceof test, so null is rejected with the same exception
        // as a foreign Options object.
        if (options instanceof GeneiousGridOperationOptions) {
            return (GeneiousGridOperationOptions)options;
        } else {
            throw new IllegalArgumentException("The options passed did not come from getOptions()");
        }
    }

    @Override
    public final void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        // Rejects options not built by getOptions(), including null, before anything is run.
        if(!(options instanceof GeneiousGridOperationOptions)) {
            throw new IllegalArgumentException("The options passed did not come from getOptions()");
        }
        PluginUtilities.a(this, annotatedDocuments, progressListener, options, selection, callback);
    }

    /**
     * This must be overridden in order to specify the command line options to be passed to
     * the external program.
     *
     * @param annotatedDocuments the input documents
     * @return The command line options
     * @throws DocumentOperationException if anything goes wrong whilst trying to retrieve the options.
     */
    public abstract Options getProgramOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException;

    /**
     * @return true if this plugin can be run on the local computer, false if it cannot be run on the local computer (typically
     * because no executable is provided).
     */
    @Override
    public boolean canRunOnLocalGeneious() {
        // Local runs are offered exactly when getExecutableName() is non-null.
        return getExecutableName()!=null;
    }

    /**
     * This is not the method you should call to get the options for running this operation. The options you need must
     * be built from the ones returned by this method using  {@link #getLocationOptions(Options)} and {@link #getProgramOptions(Options)}
     */
    @Override
    public final Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        // Always returns a new GeneiousGridOperationOptions. The static accessors and
        // performOperation depend on this type.
        return new GeneiousGridOperationOptions(this, operationInput.getLocationOptions(), isSupportsCustomExecutable(), operationInput.getInputDocumentsArray());
    }

    /**
     * This is not the method you should call to get the options for running this operation. The options you need must
     * be built from the ones returned by this method using  {@link #getLocationOptions(Options)} and {@link #getProgramOptions(Options)}
     */
    @Override
    public final Options getGeneralOptions() throws DocumentOperationException {
        // General options are built from an empty operation input rather than from selected
        // documents.
        return getOptions(new DocumentOperationInput());
    }

    /**
     * @return true if you want Geneious to provided a "custom executable" option in the case of a local run
     */
    public boolean isSupportsCustomExecutable() {
        return true;
    }

    public interface LocationChangedListenerProvider {
        List<OperationLocationOptions.LocationChangedListener> getLocationChangedListeners();
    }

    // The help text may be null, since the default getHelpForFindingProgram() returns null.
    void showHelpForFindingProgram() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, getProgramName() + " Help", null, Dialogs.DialogIcon.NO_ICON);
        // Caps the dialog at 650 pixels wide so long help text wraps.
        options.setMaxWidth(650);
        Dialogs.showDialog(
                options,
                getHelpForFindingProgram()
        );
    }

    /**
     * @param options GeneiousGridOperationOptions get by calling getOptions(...)
     * @return the Options for the service this operation is being run on
     */
    public static Options getSelectedServiceOptions(Options options) {
        return toGridOptions(options).b();
    }

    /**
     * @param options GeneiousGridOperationOptions get by calling getOptions(...)
     * @return the Options for the program that is wrapped by this plugin
     */
    public static Options getProgramOptions(Options options) {
        return toGridOptions(options).a();
    }

    /**
     *
     * @param options GeneiousGridOperationOptions get by calling getOptions(...)
     * @return the location options for running this operation
     */
    public static OperationLocationOptions getLocationOptions(Options options) {
        return toGridOptions(options).c();
    }

    // Keeps only the services whose options entry is non-null. The result follows the map's
    // iteration order.
    List<GeneiousService> getSelectedServices(){
        List<GeneiousService> services = new ArrayList<GeneiousService>();
        Map<GeneiousService, Options> selectedServiceOptionsMap = PluginUtilities.a(this);
        for (Map.Entry<GeneiousService, Options> geneiousServiceOptionsEntry : selectedServiceOptionsMap.entrySet()) {
            GeneiousService service = geneiousServiceOptionsEntry.getKey();
            Options servicOptions = geneiousServiceOptionsEntry.getValue();
            // A null options value leaves that service out of the list.
            if(servicOptions != null) {
                services.add(service);
            }
        }

        return services;
    }

    /**
     * Options with an empty panel that only validate the currently active child options.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Deprecated
    private static class HiddenChildOptions extends Options {
        private String activeOptions;

        public HiddenChildOptions(Element e) throws XMLSerializationException {
            super(e);
        }

        public HiddenChildOptions(Class cl) {
            super(cl);
        }

        @Override
        public JPanel createPanel() {
            // Returns an empty, transparent panel, so the child options are never shown.
            JPanel toReturn = new JPanel();
            toReturn.setOpaque(false);
            return toReturn;
        }

        @Override
        public JPanel createAdvancedPanel() {
            return null;
        }

        public String getActiveOptions() {
            return activeOptions;
        }

        public void setActiveOptions(String activeOptions) {
            this.activeOptions = activeOptions;
        }

        @Override
        public String verifyOptionsAreValid() {
            // With an active child name set, only that child is validated. A name with no matching
            // child counts as valid.
            if (activeOptions != null) {
                Options o = getChildOptions().get(activeOptions);
                if (o != null) {
                    return o.verifyOptionsAreValid();
                }
                return null;
            } else {
                // With no active child, all options are validated the normal way.
                return super.verifyOptionsAreValid();
            }
        }
    }

    /**
     * Get the name of the executable that will be run on Geneious servers (but not locally).
     * @return The executable that Geneious should run on the servers
     */
    public String getGeneiousServerExecutableName() {
        // Defaults to the local executable name. Override this when the server uses a different
        // executable.
        return getExecutableName();
    }
}
