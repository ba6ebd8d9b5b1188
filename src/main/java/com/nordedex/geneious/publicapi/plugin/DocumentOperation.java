package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An operation the user runs on selected documents from a menu, the toolbar or a popup menu. An
 * operation describes where it appears ({@link #getActionOptions()}), which selections it accepts
 * ({@link #getSelectionSignatures()}), the options it shows the user and what it does. A subclass
 * overrides one of the getOptions methods if it has options and one of the performOperation
 * methods.
 */
public abstract class DocumentOperation {

    /**
     * The class of AnnotatedPluginDocument[], for looking up methods that take the input documents.
     */
    protected static final Class<?> apdArrayClass = AnnotatedPluginDocument[].class;

    /**
     * @return the name, icons and menu and toolbar placement of this operation.
     */
    public abstract GeneiousActionOptions getActionOptions();

    /**
     * @return help text (may be HTML) shown in the options dialog.
     */
    public abstract String getHelp();

    /**
     * @return the selections this operation can run on. An empty array means it runs with no
     * selection at all.
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * @return an id that stays the same between sessions, used to find the operation again
     * (for example to resume it). Defaults to the class name.
     */
    public String getUniqueId() {
        return getClass().getName();
    }

    /**
     * @return the options shown to the user before the operation runs, or null if it has none.
     * Defaults to {@link #getOptions(SequenceSelection, AnnotatedPluginDocument...)}.
     */
    public Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        return getOptions(operationInput.getSequenceSelection(), operationInput.getInputDocumentsArray());
    }

    /**
     * Defaults to {@link #getOptions(AnnotatedPluginDocument...)}.
     */
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return getOptions(documents);
    }

    /**
     * @return the options for these documents, or null (the default) if the operation has none.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return null;
    }

    /**
     * Defaults to {@link #getOptions(AnnotatedPluginDocument...)}.
     */
    public Options getOptions(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        return getOptions(documents.toArray(new AnnotatedPluginDocument[documents.size()]));
    }

    /**
     * @return options that don't depend on the selected documents, or null if there are none.
     */
    public Options getGeneralOptions() {
        return null;
    }

    /**
     * @return the options for choosing where this operation runs, or null if no remote service can
     * run it.
     */
    public OperationLocationOptions getLocationOptions(AnnotatedPluginDocument... documents) {
        return OperationLocationOptions.getLocationOptionsForOperation(this, documents);
    }

    /**
     * Runs the operation and hands each resulting document to the callback. Defaults to
     * {@link #performOperation(AnnotatedPluginDocument[], ProgressListener, Options, SequenceSelection)}
     * and adds what that returns.
     */
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options,
                                 SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = performOperation(documents, progressListener, options, sequenceSelection);
        if (results == null) {
            return;
        }
        for (AnnotatedPluginDocument result : results) {
            callback.addDocument(result, false, ProgressListener.EMPTY);
        }
    }

    /**
     * Defaults to {@link #performOperation(AnnotatedPluginDocument[], ProgressListener, Options)}.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener,
                                                          Options options, SequenceSelection sequenceSelection) throws DocumentOperationException {
        return performOperation(documents, progressListener, options);
    }

    /**
     * @return the new documents made by the operation; an operation that makes none returns an
     * empty list. Defaults to whichever of the other performOperation methods the subclass
     * overrides.
     * @throws RuntimeException if the subclass overrides none of the performOperation methods.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener,
                                                          Options options) throws DocumentOperationException {
        // Only delegates to an overload the subclass overrides, otherwise the overloads would call
        // each other endlessly.
        if (doesSubClassHaveMethod(DocumentOperation.class, "performOperation", apdArrayClass, ProgressListener.class, Options.class,
                SequenceSelection.class)) {
            return performOperation(documents, progressListener, options, null);
        }
        if (doesSubClassHaveMethod(DocumentOperation.class, "performOperation", apdArrayClass, ProgressListener.class, Options.class,
                SequenceSelection.class, OperationCallback.class)) {
            final List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
            performOperation(documents, progressListener, options, null, new OperationCallback() {
                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean dontSelectDocumentWhenComplete, ProgressListener progress) {
                    results.add(document);
                    return document;
                }
            });
            return results;
        }
        throw new RuntimeException(getClass() + " must implement one of the performOperation methods.");
    }

    /**
     * @return true if some class between this object's class and baseClass (not including
     * baseClass) declares the method.
     */
    protected boolean doesSubClassHaveMethod(Class<?> baseClass, String methodName, Class<?>... parameterTypes) {
        for (Class<?> c = getClass(); c != null && c != baseClass; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(methodName, parameterTypes);
                if (method != null) {
                    return true;
                }
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        return false;
    }

    /**
     * @return true if the operation makes new documents (results go to a folder).
     */
    public boolean isDocumentGenerator() {
        return true;
    }

    /**
     * @return true if the selected documents must be loaded before the options are created.
     */
    public boolean loadDocumentsBeforeShowingOptions() {
        return false;
    }

    /**
     * @return true if the selected documents must be loaded before the operation runs.
     */
    public boolean loadDocumentsBeforeRunningOperation() {
        return true;
    }

    public boolean canRunOnLocalGeneious() {
        return true;
    }

    public boolean canRunOnGeneiousServer() {
        return false;
    }

    /**
     * @return the part (0 to 1) of the progress bar given to saving the results.
     */
    public double getFractionOfTimeToSaveResults() {
        return 0.1;
    }

    /**
     * @return a message shown when the result depends on the order the documents were selected in,
     * or null if the order doesn't matter.
     */
    public String getOrderDependentOperationMessage() {
        return null;
    }

    @Override
    public String toString() {
        return getActionOptions().getName();
    }

    /**
     * Receives the documents an operation makes, as it makes them.
     */
    public static abstract class OperationCallback {
        private Element resumableState;

        /**
         * Saves a resulting document.
         *
         * @param document                       the new document.
         * @param dontSelectDocumentWhenComplete true if it should not be selected when the operation finishes.
         * @param progressListener               reports the progress of saving it.
         * @return the document as saved.
         */
        public abstract AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean dontSelectDocumentWhenComplete,
                                                            ProgressListener progressListener) throws DocumentOperationException;

        /**
         * Saves a resulting document that has not been wrapped in an AnnotatedPluginDocument yet.
         */
        public AnnotatedPluginDocument addDocument(PluginDocument document, boolean dontSelectDocumentWhenComplete,
                                                   ProgressListener progressListener) throws DocumentOperationException {
            return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document), dontSelectDocumentWhenComplete, progressListener);
        }

        /**
         * Stores what an operation needs to carry on from where it is, if the program is closed
         * while it runs.
         */
        public void setResumableState(Element resumableState) {
            this.resumableState = resumableState;
        }

        /**
         * @return the state stored with {@link #setResumableState(Element)}, or null if the
         * operation starts from the beginning.
         */
        public Element getResumableState() {
            return resumableState;
        }

        /**
         * Records the job the operation runs as on a remote service. Callbacks that can't resume
         * remote jobs ignore it.
         */
        public void setRemoteJobId(GeneiousService remoteService, String remoteJobId) {
        }

        /**
         * Saves the documents added from now on in a sub folder (made if needed) of the results
         * folder. Callbacks that don't save into folders ignore it.
         */
        public void setSubFolder(String folderName) throws DatabaseServiceException {
        }
    }
}
