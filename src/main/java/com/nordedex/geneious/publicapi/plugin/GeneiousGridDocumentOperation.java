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
 * Use this operation when writing a wrapper around an executable. The user will be able to select
 * whether they want to run this operation using a resource on Grid, or on the local host.
 */
public abstract class GeneiousGridDocumentOperation extends DocumentOperation {

    /**
     * Override this to specify that the operation can be run on the local Geneious. This executable will be used by
     * default for the local runs.
     *
     * @return if you want to allow your operation to run on the local Geneious, return the name of the executable to run.
     * Else return null.
     */
    public abstract String getExecutableName();

    /**
     * @return You must specify a name for your program
     */
    public abstract String getProgramName();

    /**
     * @return (optional) help text for users who are trying to find your program. Will be displayed in a dialog.
     */
    public String getHelpForFindingProgram() {
        return null;
    }

    /**
     * Progress is split between running and saving. For example, a save fraction of 0.2 gives
     * weights of 0.8 and 0.2.
     */
    public void runLocally(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options programOptions, Options fullOptions, String executableLocation, final OperationCallback callback) throws DocumentOperationException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[]{1-getFractionOfTimeToSaveResults(), getFractionOfTimeToSaveResults()});
        // The two runLocally overloads call each other, so a subclass must override at least one.
        // If it overrides neither, the list version throws instead of recursing forever.
        List<AnnotatedPluginDocument> results = runLocally(documents,compositeProgress,programOptions, fullOptions, executableLocation);
        // Moves into the saving part even when there are no results.
        compositeProgress.beginNextSubtask();
        if(results != null && !results.isEmpty()) {
            // Each result gets an equal share of the saving progress. Passing false leaves the
            // documents selected when the run completes.
            CompositeProgressListener composite = new CompositeProgressListener(compositeProgress, results.size());
            for(AnnotatedPluginDocument doc : results) {
                composite.beginSubtask();
                callback.addDocument(doc, false, composite);
            }
        }
    }

    public List<AnnotatedPluginDocument> runLocally(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options programOptions, Options fullOptions, String executableLocation) throws DocumentOperationException {
        // Only delegates if the subclass overrides the callback overload. Otherwise the two
        // overloads would call each other endlessly.
        if(doesSubClassHaveMethod("runLocally", apdArrayClass, ProgressListener.class, Options.class, Options.class, String.class,  OperationCallback.class)) {
            final List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
            OperationCallback callback = new OperationCallback() {
                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, boolean dontSelectDocumentWhenComplete, ProgressListener progress) throws DocumentOperationException {
                    // This collecting callback ignores the selection flag and the progress
                    // listener.
                    results.add(doc);
                    return doc;
                }
            };
            runLocally(documents, progressListener, programOptions, fullOptions, executableLocation, callback);
            return results;
        } else {
            throw new RuntimeException(getClass() + " must implement one of the runLocally methods.");
        }
    }

    /**
     * @param documents The documents to run the operation on.
     * @param progressListener A progress listener than can be used to display the progress of the operation
     * @param programOptions The options specified by the user from the program specific options that appear on the main
     * dialog of the operation. Your GeneiousGridDocumentOperation implementation must override the getProgramOptions
     * method to supply these options.
     * @param fullOptions The options specified by the user and the root of the Operation's full set of options.
     * Includes programOptions, along with options for the Grid service that is to be used and other Grid related options.
     * @param executableLocation The location of the executable on the local disk.
     * @return A list of {@link AnnotatedPluginDocument}s.
     * @throws DocumentOperationException If the operation failed in some way.
     * @see #runLocally(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[],
     * jebl.util.ProgressListener, com.nordedex.geneious.publicapi.plugin.Options,
     * com.nordedex.geneious.publicapi.plugin.Options, String, OperationCallback)
     */
    public final List<AnnotatedPluginDocument> runLocally(List<AnnotatedPluginDocument> documents, ProgressListener progressListener, Options programOptions, Options fullOptions, String executableLocation) throws DocumentOperationException {
        // Final, so subclasses customise only the array-based overload.
        return runLocally(documents.toArray(new AnnotatedPluginDocument[0]), progressListener, programOptions, fullOptions, executableLocation);
    }

    private boolean doesSubClassHaveMethod(String methodName, Class ... parameters) {
        return doesSubClassHaveMethod(GeneiousGridDocumentOperation.class, methodName, parameters);
    }

    /**
     * Returns the inputs and arguments to pass to the grid operation.
     * @param documents - the input documents
     * @param programOptions the options returned from {@link #getProgramOptions(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[])}
     * @param fullOptions The root of the Operation's full set of options.
     * Includes programOptions, along with options for the Grid service that is to be used and other Grid related options.
     * @return Returns the GridInput to be used for a Service on Grid.
     * @throws DocumentOperationException - A human readable exception.
     */
    public abstract GridInput getGridInput(AnnotatedPluginDocument[] documents, Options programOptions, Options fullOptions) throws DocumentOperationException;

    /**
     * @return an importer to import the result of a run, or null
     */
    public GeneiousGridImporter getImporter(){
        return null;
    }

    /**
     * Provides the text to present to the user as a summary of the run, after the run is complete.
     *
     * @param options The User specified options
     * @return an HTML summary of the run
     */
    public String getHTMLSummary(Options options) {
        return "<b>" + getProgramName() + "</b> run.";
    }

    /**
     * Throws IllegalArgumentException for options that did not come from getOptions().
     */
    public static boolean isRemoteRun(Options options) {
        return (convertToGridOptions(options).isRemoteRun());
    }

    private static GeneiousGridOperationOptions convertToGridOptions(Options options) {
        if(options instanceof GeneiousGridOperationOptions) {
            return ((GeneiousGridOperationOptions)options);
        }
        throw new IllegalArgumentException("The options passed did not come from getOptions()");
    }

    @Override
    public final void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progress, Options _options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        // Final. Every run, local or remote, is passed to PluginUtilities. Any other options type
        // is rejected.
        if(_options instanceof GeneiousGridOperationOptions) {
            PluginUtilities.runJobForGeneiousGridOperation(this, documents, progress, _options, sequenceSelection, callback);
        }
        else {
            throw new IllegalArgumentException("The options passed did not come from getOptions()");
        }
    }

    /**
     * @param documents   The documents to extract options from. Generally these are used to populate default values in
     *                    options.
     * @return The operation specific options that will appear on the first page of the dialog.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          If an exception occurs creating the Options.
     */
    public abstract Options getProgramOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException;


    /**
     * Returns true if Geneious can run this operation locally.
     *
     * @return true if Geneious can run this operation locally.
     */
    @Override
    public boolean canRunOnLocalGeneious() {
        // Local runs are offered only when an executable name is given.
        return getExecutableName() != null;
    }

    @Override
    public final Options getOptions(final DocumentOperationInput operationInput) throws DocumentOperationException {
        // Always returns GeneiousGridOperationOptions, the only type that the static option
        // helpers and performOperation accept.
        return new GeneiousGridOperationOptions(this, operationInput.getLocationOptions(), operationInput.getInputDocumentsArray());
    }

    void showHelpForFindingProgram() {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, getProgramName() + " Help", null, Dialogs.DialogIcon.NO_ICON);
        dialogOptions.setMaxWidth(650);
        Dialogs.showDialog(dialogOptions, getHelpForFindingProgram());
    }

    /**
     * @param options The options passed into {@link #performOperation(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[],
     * jebl.util.ProgressListener, Options, SequenceSelection, OperationCallback)}
     * @return The options object for the Grid Service selected to run this operation, or null if there was not a selected service
     */
    public static Options getSelectedServiceOptions(Options options) {
        return convertToGridOptions(options).getLocationConfiguration();
    }

    /**
     * Gets the options for the operation's parameters, rather than for the location to use etc.
     * <p/>
     * This is simply the programOptions passed to {@link #runLocally(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[],
     * jebl.util.ProgressListener, com.nordedex.geneious.publicapi.plugin.Options, com.nordedex.geneious.publicapi.plugin.Options, String, OperationCallback)}
     *
     * @param options The options passed into {@link #performOperation(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[],
     * jebl.util.ProgressListener, Options, SequenceSelection, OperationCallback)}
     * @return The options for the operation's parameters, rather than for the location to use etc.
     */
    public static Options getProgramOptions(Options options) {
        return convertToGridOptions(options).getProgramOptions();
    }

    public static OperationLocationOptions getLocationOptions(Options options) {
        return convertToGridOptions(options).getLocationOptions();
    }

    /**
     * Shows an empty transparent panel and no advanced panel.
     */
    @Deprecated
    private static class HiddenChildOptions extends Options {

        public HiddenChildOptions(Element e) throws XMLSerializationException {
            super(e);
        }

        public HiddenChildOptions(Class cl) {
            super(cl);
        }

        @Override
        public JPanel createPanel() {
            JPanel panel = new JPanel();
            panel.setOpaque(false);
            return panel;
        }

        @Override
        public JPanel createAdvancedPanel() {
            return null;
        }

        private String activeOptions;

        public String getActiveOptions() {
            return activeOptions;
        }

        public void setActiveOptions(String activeOptions) {
            this.activeOptions = activeOptions;
        }

        /**
         * Validates only the child named by activeOptions. An unknown name counts as valid. With
         * no active name, the default validation is used.
         */
        @Override
        public String verifyOptionsAreValid() {
            if (activeOptions != null) {
                Options op = getChildOptions().get(activeOptions);
                if(op != null) {
                    return op.verifyOptionsAreValid();
                }
                return null;
            }
            return super.verifyOptionsAreValid();
        }
    }

    /**
     * Gets a list of supported services for this operation
     * @return the supported services
     */
    List<GeneiousService> getSupportedServices(){
        // Services mapped to null options cannot run this operation and are left out.
        List<GeneiousService> supportedServices = new ArrayList<GeneiousService>();
        Map<GeneiousService, Options> services = PluginUtilities.getGeneiousRemoteServicesThatCanRunOperation(this);
        for(Map.Entry<GeneiousService, Options> entry : services.entrySet()){
            GeneiousService service = entry.getKey();
            Options options = entry.getValue();
            if(options != null){
                supportedServices.add(service);
            }
        }
        return supportedServices;
    }

    /**
     * @return the name of the executable to run on the Geneious Server. Defaults to {@link #getExecutableName()}.
     */
    public String getGeneiousServerExecutableName() {
        // Override this when the server executable name differs from the local one.
        return getExecutableName();
    }

    /**
     * The lists are stored as given, without copying.
     */
    public static class GridInput {
        private final List<File> files;
        private final List<String> arguments;
        private final String stdin;

        public GridInput(List<File> files, List<String> arguments, String stdin) {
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
}
