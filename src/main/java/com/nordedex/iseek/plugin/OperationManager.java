/*
 * Turns document operations and document actions into application actions, keeps their
 * semi-disabled state in step with the current document and sequence selection, and runs a chosen
 * operation on a background thread. A click goes from actionDone through performAction, which
 * loads documents, picks a results location and shows the options dialog on the dispatch thread,
 * to runOperation, which drives the progress frame and selects the results. Operations that can
 * run on server services also get one wrapper entry per server in operationsByUniqueId, added as
 * operations and servers appear. At shutdown, operations in progress can be saved as XML in a
 * hidden folder of their database and are run again when that database service is seen after
 * resumeOperations. All state is static and shared between threads, guarded by selectionLock and
 * by locks on the maps and the pending list.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.ObjectOrderingDialog;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentNameWrapper;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.OperationsUtilities;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ActionsManager;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.ServiceInitialiser;
import com.nordedex.iseek.gui.DocumentListUtilities;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * The OperationManager manages the document operations, and the selection, when it changes.
 * When the selection changes, document operations that cannot run on the selection are semi-disabled and the others are enabled.
 * @see AnnotatedPluginDocument
 */
public class OperationManager {

    /**
     * Holds every operation added under its own id, including members of a category, the category
     * operations themselves and the server wrappers keyed by
     * GeneiousServerDocumentOperation.uniqueIdFor; resolveOperation and getOperationById look
     * things up here, and the server add and remove methods lock on this map.
     */
    private static final Map<String, DocumentOperation> operationsByUniqueId = new HashMap<String, DocumentOperation>();

    /**
     * Only operations that got their own action are keys here: category operations and operations
     * with no category, but not the members of a category; selection updates and getOperations
     * walk this map's entries.
     */
    private static final Map<DocumentOperation, NordedexAction> actionsByOperation = new HashMap<DocumentOperation, NordedexAction>();
    /**
     * Maps each added DocumentAction to the action built for it, so removeDocumentAction and
     * selection updates can find it.
     */
    private static final Map<DocumentAction, NordedexAction> actionsByDocumentAction = new HashMap<DocumentAction, NordedexAction>();
    /**
     * The action that caused the latest document selection change, or null; a non-null value makes
     * an operation's actionDone offer to save unsaved changes first.
     */
    static GeneiousAction currentAction = null;

    /**
     * Sequence selection inside selectedDocuments; it is reset to an empty selection on each
     * document selection change and replaced only when applySequenceSelection gets matching
     * documents.
     */
    static SequenceSelection currentSelection = new SequenceSelection();
    /**
     * Guards selectedDocuments and currentSelection together, so a reader always sees a sequence
     * selection that belongs to the document list next to it.
     */
    static final Object selectionLock = new Object();
    /**
     * May be null before the first selection; applyDocumentSelection swaps a null list for an
     * empty one.
     */
    static DocumentList selectedDocuments;

    /**
     * False until resumeOperations has run; it is read and written only while holding the
     * pendingResumeServices lock.
     */
    static boolean resumeReady = false;

    static {
        // A local database that appears before resumeOperations is queued, and one that appears
        // afterwards has its saved operations resumed on its own thread.
        ISeekServices.addLocalDatabaseSevicesListener(new PluginUtilities.WritableDatabaseServicesListener() {
            @Override public void serviceAdded(WritableDatabaseService databaseService) {
                // Nothing is resumed or queued during performance testing.
                if (Utils.isPerformanceTesting()) return;

                // Holding this lock makes the check of resumeReady and the queueing one step
                // against the flip and drain in resumeOperations, so a service is either queued
                // before the drain or resumed here, and not skipped.
                synchronized (pendingResumeServices) {
                    if (resumeReady) {
                        (new ResumeOperationsThread(this, "resuming operations from " + databaseService.getName(), databaseService)).start();
                    } else {
                        // resumeOperations later drains this list and resumes each entry on its
                        // own calling thread.
                        pendingResumeServices.add(databaseService);
                    }
                }
            }

            @Override public void serviceRemoved(WritableDatabaseService databaseService) {
                // Operations saved in a removed service are resumed when it is added again.
            }
        });

        // Starts the thread that builds server wrappers; this returns at once and
        // servicesInitialised turns true later.
        initialiseServerOperations();
    }

    /**
     * Databases seen before resumeReady turned true; the list is also the lock for resumeReady.
     */
    static List<WritableDatabaseService> pendingResumeServices = new ArrayList<WritableDatabaseService>();

    /**
     * One flag shared by every run: runOperation sets it true at the start, and its focus listener
     * clears it when the main frame regains focus from another visible frame, which stops the
     * results from being selected afterwards.
     */
    static boolean selectDocumentsAfterOperation = true;


    /**
     * Remove a document operation
     * @param docOp the operation to remove
     * @param threaded True if an operation in a category should be removed from its category operation rather than as a separate action.
     */
    public static void removeOperation(final DocumentOperation docOp, boolean threaded) {
        // don't mind if we remove a document operation which isn't there...
        if (docOp != operationsByUniqueId.get(docOp.getUniqueId()) ) {
            // Returns silently when the id is absent or maps to a different instance, so an
            // operation that was never added, or was rejected as a duplicate id, leaves the maps
            // untouched.
            return;
        }

        operationsByUniqueId.remove( docOp.getUniqueId());

        // Drops the wrapper ids for the servers known now, using the same uniqueIdFor scheme that
        // registerOnServers used.
        unregisterOnServers(docOp);

        GeneiousActionOptions.Category category = docOp.getActionOptions().getCategory();
        // With threaded set, a categorised operation leaves its category operation and never had
        // an action of its own, so the method returns after that step.
        if (category != GeneiousActionOptions.Category.None && threaded) {
            OperationCategoryManager.CategoryOperation categoryOperation = OperationCategoryManager.getCategoryOperation(category);
            if (categoryOperation.removeFromCategory(docOp)) {
                // When removeFromCategory returns true, the category operation is removed in turn,
                // with false so it goes through the plain action removal below; this mirrors how
                // addOperation adds it.
                OperationManager.removeOperation(categoryOperation, false);
            }
            return;
        }

        GeneiousAction geneiousAction;
        // The lookup and removal happen under the map lock so that copies taken by selection
        // updates and getOperations see either both or neither.
        synchronized(actionsByOperation) {
            geneiousAction = actionsByOperation.get(docOp);
            actionsByOperation.remove(docOp);
        }

        if (geneiousAction != null) {
            // Removing the action from ActionsManager happens outside the map lock.
            ActionsManager.removeAction(geneiousAction);
        }

    }

    /**
     * With combine true a categorised operation joins its category operation instead of getting
     * its own action; showConfirmForDepedentOperations controls the unsaved-changes prompt in
     * actionDone. A second operation with an id already present gets a message and is not
     * registered, so the first one stays.
     */
    private static void addOperation(final DocumentOperation docOp, boolean combine, final boolean showConfirmForDepedentOperations) {
        final GeneiousActionOptions gao = docOp.getActionOptions();
        final String uniqueId = docOp.getUniqueId();

        if (operationsByUniqueId.containsKey(uniqueId)) {
            Dialogs.showMessageDialog("There are multiple document operations with ID=" + uniqueId);
            return;
        }
        // The operation is in the id map, along with its server wrappers, before its action
        // exists, so lookups by id can find it first.
        operationsByUniqueId.put(uniqueId, docOp);
        registerOnServers(docOp);

        if (gao == null) {
            throw new NullPointerException("DocumentOperation.getActionOptions cannot return null for operation " + docOp.getUniqueId());
        }
        GeneiousActionOptions.Category category = docOp.getActionOptions().getCategory();
        // When addToCategory returns true, the category operation is itself added as a plain
        // action (combine false), so a category shows one action while its members stay reachable
        // only by id.
        if (combine && category != GeneiousActionOptions.Category.None) {
            if (OperationCategoryManager.addToCategory(docOp)) {
                OperationManager.addOperation(OperationCategoryManager.getCategoryOperation(category), false, showConfirmForDepedentOperations);
            }
            return;
        }

        // actionDone runs on the click: it copies the selection, prompts, lets the user order the
        // documents and checks the signatures, then hands the slow work to performAction on a new
        // thread.
        NordedexAction action = new NordedexAction(gao) {

            public void actionDone(ActionEvent e) {

                List<AnnotatedDocument> selectedDocsCopy;
                // The copy is taken under the lock so later selection changes do not alter the
                // documents this run uses.
                synchronized(selectionLock) {
                    selectedDocsCopy = DocumentList.Utilities.asList(selectedDocuments);
                }
                // An operation with no selection signatures always runs on an empty document list,
                // whatever is selected.
                if ((docOp.getSelectionSignatures().length == 0)) {
                    selectedDocsCopy = Collections.emptyList();
                }

                // The prompt appears only when a viewer action caused the selection and the
                // operation takes documents; when confirmDiscardChanges returns false, the
                // operation does not run.
                if (currentAction != null && showConfirmForDepedentOperations && docOp.getSelectionSignatures().length > 0) {
                    String message = "There are currently unsaved changes to "+(selectedDocsCopy.size() > 1 ? "these documents" : "this document")+". Do you want to save those changes so that they apply to this operation?";
                    if (!ViewersPanelUtilities.confirmDiscardChanges(currentAction, message, "Changes could not be saved. Do you want to perform the operation anyway without the changes?", null)) return;
                }


                final String orderDependentOperationMessage = docOp.getOrderDependentOperationMessage();
                final List<AnnotatedDocument> orderedSelectedDocs;
                // A non-null message means the document order matters: the documents are wrapped
                // with their names, shown for reordering, and unwrapped in the user's order;
                // cancelling the dialog stops the run.
                if (orderDependentOperationMessage != null) {
                    List<Object> annotatedNameDocsCopy = AnnotatedDocumentNameWrapper.convertFrom(selectedDocsCopy);
                    boolean orderedOk = ObjectOrderingDialog.orderObjects(orderDependentOperationMessage, annotatedNameDocsCopy);
                    if (!orderedOk) return;
                    orderedSelectedDocs = AnnotatedDocumentNameWrapper.convertTo(annotatedNameDocsCopy);
                } else {
                    orderedSelectedDocs = selectedDocsCopy;
                }

                // The selection list holds AnnotatedDocument values, while signatures and
                // operations take AnnotatedPluginDocument, so each one is cast.
                final List<AnnotatedPluginDocument> selectedPluginDocsCopy = new ArrayList<AnnotatedPluginDocument>();
                for (AnnotatedDocument doc : orderedSelectedDocs) {
                    selectedPluginDocsCopy.add((AnnotatedPluginDocument) doc);
                }

                // The signature is checked again on the copied, ordered list, since the action is
                // semi-disabled rather than disabled when the selection does not match.
                if (!DocumentSelectionSignature.matches(docOp.getSelectionSignatures(), selectedPluginDocsCopy)) {
                    // can only occur if something is broken elsewhere.
                    throw new IllegalStateException("Operation " + gao.getName() + "/" + docOp.getUniqueId() + " somehow got invoked with a non-matching document set of " + selectedPluginDocsCopy.size() + " documents");
                }

                Runnable performOp = new Runnable() {
                    public void run() {
                        performAction(gao.getName(), selectedPluginDocsCopy);
                    }
                };
                // Priority 3 is below Thread.NORM_PRIORITY, which is 5, so the run yields to the
                // interface threads.
                Thread t = new Thread(performOp, ".perform an operation on selected documents: " + docOp.getActionOptions().getName());
                t.setPriority(3);
                t.start();
            }

            // Runs off the dispatch thread; each early return ends the run with no message from
            // this method, and database or operation exceptions are shown through ErrorUtilities.
            private void performAction(String name, List<AnnotatedPluginDocument> docs) {
                DocumentCache cache = new DocumentCache();
                if (docOp.loadDocumentsBeforeShowingOptions()) {
                    // If loading fails, the run stops before any options dialog is shown.
                    if (!cache.loadInternalDocuments(docs, null)) {
                        return;
                    }
                }
                Utils.assertIsNotDispatchThread();

                Logs.fine("doing operation " + gao.getName());
                final AnnotatedPluginDocument[] annotatedDocs = docs.toArray(new AnnotatedPluginDocument[docs.size()]);
                if (docOp.loadDocumentsBeforeRunningOperation()) {
                    if (!docOp.loadDocumentsBeforeShowingOptions()) {   // so only load them if we didn't already load them
                        if (!cache.loadInternalDocuments(docs, null)) {
                            return;
                        }
                    }
                }

                WritableDatabaseService dbService = null;
                // Operations that generate documents need a results database; a null from
                // chooseResultsLocation means the user backed out, so the run stops.
                if (docOp.isDocumentGenerator()) {
                    dbService = ResultsManager.chooseResultsLocation(false, null, null);
                    if (dbService == null) {
                        return;
                    }
                }

                SequenceSelection usedSelection = new SequenceSelection();
                // The sequence selection is passed on only if the documents being run still equal
                // the current selection; for example, if the user selected other documents while
                // these loaded, the run gets an empty selection.
                synchronized(selectionLock) {
                    if (DocumentListUtilities.containsSameDocuments(docs, selectedDocuments)) {
                        usedSelection = currentSelection;
                    }
                }

                final SequenceSelection selection = usedSelection;
                final WritableDatabaseService foldersDbService = dbService;


                // The dispatch-thread runnable hands back the options and the user's answer
                // through these holders, and invokeNowOrWait blocks this thread until it finishes.
                final AtomicReference<Options> optionsRef = new AtomicReference<Options>(null);
                final AtomicBoolean confirmed = new AtomicBoolean(false);
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        try {
                            // A DocumentOperationException while building the options shows an
                            // information dialog and counts as not confirmed, so the run stops.
                            optionsRef.set(createOperationOptions(docOp, annotatedDocs, selection, foldersDbService));

                            confirmed.set(Dialogs.showOptionsDialog(optionsRef.get(), gao.getName(), true));
                        } catch (DocumentOperationException e) {
                            Dialogs.showMessageDialog(e.getMessage(), "Operation failed", null, Dialogs.DialogIcon.INFORMATION);
                            confirmed.set(false);
                        }
                    }
                });

                if (!confirmed.get()) {
                    return;
                }


                Options nextOptions = optionsRef.get();
                try {
                    // May swap in the server wrapper for the chosen server, or throw if that
                    // wrapper is not registered yet.
                    DocumentOperation toRun = resolveOperation(nextOptions, docOp);

                    OperationLocationOptions locationOptions = locationOptionsOf(nextOptions);
                    GeneiousRemoteService locationOption = null;
                    if (locationOptions != null) {
                        // The selected location is cast to GeneiousRemoteService and handed to the
                        // callback as the place the run goes.
                        locationOption = (GeneiousRemoteService) locationOptions.getSelectedLocation();
                    }
                    // unwrapOptions keeps the location wrapper only for server runs; other runs
                    // get the operation's own options.
                    OperationManagerCallbackImplementation operationManagerCallback = new OperationManagerCallbackImplementation(foldersDbService, toRun, docs, unwrapOptions(nextOptions), selection, locationOption);
                    Element operationManagerCallbackAsXml = operationManagerCallback.toXML();
                    // test conversion back so we discover problems when doing save/resume
                    try {
                        //noinspection UnusedDeclaration
                        OperationManagerCallbackImplementation converted = new OperationManagerCallbackImplementation(operationManagerCallbackAsXml);
                    } catch (XMLSerializationException e) {
                        // A callback that cannot be rebuilt from its XML could not be saved and
                        // resumed at shutdown, so the run is not started.
                        Dialogs.showMessageDialog(e.getMessage());
                        return;
                    }
                    runOperation(operationManagerCallback);

                } catch (DatabaseServiceException e) {
                    // Covers database failures from building the callback or from runOperation,
                    // with a message naming the database.
                    ErrorUtilities.displayExceptionMessage("Geneious could not write to your database: "+e.getMessage(), e);
                } catch (DocumentOperationException e) {
                    ErrorUtilities.displayExceptionMessage(e.getMessage(), e);
                }
            }
        };
        action.putValue(Action.LONG_DESCRIPTION, docOp.getHelp());

        synchronized(actionsByOperation) {
            actionsByOperation.put(docOp, action);
        }
        ActionsManager.addAction(action);
    }

    /**
     * Asks the operation for location options first, then for its options with the documents,
     * location, sequence selection and results database in one input; when location options exist,
     * both sets are wrapped together with the results database so the dialog shows them side by
     * side.
     */
    static Options createOperationOptions(DocumentOperation docOp, AnnotatedPluginDocument[] annotatedDocs, SequenceSelection selection, WritableDatabaseService foldersDbService) throws DocumentOperationException {
        OperationLocationOptions locationOptions = docOp.getLocationOptions(annotatedDocs);
        Options generatedOptions = docOp.getOptions(new DocumentOperationInput(annotatedDocs).setLocationOptions(locationOptions).setSequenceSelection(selection).setResultsLocation(foldersDbService));
        if (locationOptions != null) {
            return new RemoteServiceOperationOptions(locationOptions, generatedOptions, foldersDbService);
        } else {
            return generatedOptions;
        }
    }

    /**
     * Returns docOp unless the options carry a location that is a GeneiousServerService; then it
     * returns the wrapper registered for that server and operation, or throws a
     * DocumentOperationException naming the server. Other remote locations keep the original
     * operation.
     */
    static DocumentOperation resolveOperation(Options options, DocumentOperation docOp) throws DocumentOperationException {
        if (options != null) {
            OperationLocationOptions locationOptions = locationOptionsOf(options);
            if (locationOptions != null) {
                GeneiousRemoteService selectedService = (GeneiousRemoteService) locationOptions.getSelectedLocation();
                if (selectedService instanceof GeneiousServerService) {
                    // Blocks until the startup thread has built wrappers for the servers known at
                    // start, so a missing wrapper then means the server really lacks one.
                    waitForServicesInitialised();

                    GeneiousServerService serverService = (GeneiousServerService) selectedService;
                    DocumentOperation inOperations = operationsByUniqueId.get(GeneiousServerDocumentOperation.uniqueIdFor(serverService, docOp));
                    if (inOperations != null) {
                        return inOperations;
                    }
                    throw new DocumentOperationException("Operation not yet available for " + selectedService.getName());
                }
            }
        }

        return docOp;
    }

    /**
     * For example, a RemoteServiceOperationOptions whose selected location is not a server gives
     * back its inner operation options, one whose location is a server is returned whole, and any
     * other options pass through unchanged.
     */
    static Options unwrapOptions(Options generatedOptions) {
        if (generatedOptions instanceof RemoteServiceOperationOptions) {
            OperationLocationOptions locationOptions = ((RemoteServiceOperationOptions) generatedOptions).getLocationOptions();
            if (locationOptions != null && locationOptions.getSelectedLocation() instanceof GeneiousServerService) {
                return generatedOptions;
            }
            return ((RemoteServiceOperationOptions) generatedOptions).getOperationOptions();
        } else {
            return generatedOptions;
        }
    }

    /**
     * Only the RemoteServiceOperationOptions wrapper carries location options; null options or any
     * other options give null.
     */
    static OperationLocationOptions locationOptionsOf(Options options) {
        if (options == null) return null;
        if (options instanceof RemoteServiceOperationOptions) {
            return ((RemoteServiceOperationOptions) options).getLocationOptions();
        }
        return null;
    }

    /**
     * Used both for fresh runs and for resumed ones: it shows a progress frame, marks the callback
     * as in progress, runs the operation and selects its results. Cleanup in the finally block
     * runs on every outcome; operation exceptions end in a dialog, while errors and runtime
     * exceptions complete the frame and are rethrown.
     */
    private static void runOperation(final OperationManagerCallbackImplementation operationManagerCallback) {
        ProgressFrame progressFrame = null;
        DocumentOperation op = operationManagerCallback.getOperation();
        List<AnnotatedPluginDocument> docs = operationManagerCallback.getSelectedDocuments();
        try {
            // Reset for this run, since the previous run may have cleared it.
            selectDocumentsAfterOperation = true;
            WindowFocusListener windowFocusListener = new WindowFocusListener() {
                public void windowGainedFocus(WindowEvent e) {
                    // getOppositeWindow is the window that lost focus as the main frame gained it.
                    Window otherWindow = e.getOppositeWindow();
                    if (otherWindow instanceof JFrame && otherWindow.isVisible()) {
                        selectDocumentsAfterOperation = false;
                    }
                }

                public void windowLostFocus(WindowEvent e) {
                }
            };
            GeneiousActionOptions gao = op.getActionOptions();
            GuiUtilities.getMainFrame().addWindowFocusListener(windowFocusListener);
            progressFrame = new ProgressFrame(gao.getName(), "Performing " + gao.getName(), 1000, false);

            // progressFrame is reassigned from null, so it cannot be captured by the listener
            // directly; this final holder carries it in.
            final AtomicReference<ProgressFrame> progressFrameRef = new AtomicReference<ProgressFrame>(progressFrame);
            // Hide only hides the progress window; the operation keeps running.
            progressFrame.addFeedbackAction("Hide", new SimpleListener() {
                public void objectChanged() {
                    ProgressFrame proxyFrame = progressFrameRef.get();
                    if ( proxyFrame != null ) {
                        proxyFrame.getWindow().setVisible(false);
                    }
                }
            });


            // The callback keeps the frame, which confirmShutdown later uses to cancel a run that
            // cannot be resumed.
            operationManagerCallback.setProgressListener(progressFrame);

            double reportingFraction = op.getFractionOfTimeToSaveResults();

            // Splits the bar between running and saving; for example, a fraction of 0.2 gives the
            // operation's own work 0.8 of the bar and saving the results 0.2.
            CompositeProgressListener progress = new CompositeProgressListener(progressFrame, 1-reportingFraction, reportingFraction);
            try {
                // Registered before the run is announced so confirmShutdown can see it; the
                // finally block below removes it again.
                OperationsUtilities.addOperationInProgress(operationManagerCallback);
                OperationsUtilities.fireOperationRun(operationManagerCallback);
                op.performOperation(docs.toArray(new AnnotatedPluginDocument[docs.size()]), progress, operationManagerCallback.getOptions(), operationManagerCallback.getSequenceSelection(), operationManagerCallback);

                // Removed once performOperation returns normally, before deciding whether to
                // select the results.
                GuiUtilities.getMainFrame().removeWindowFocusListener(windowFocusListener);
                // Results are selected only if the focus flag is still set and the callback
                // collected at least one document to select.
                if (selectDocumentsAfterOperation && operationManagerCallback.getDocumentsToSelect().size() > 0) {
                    List<URN> selected = new ArrayList<URN>();
                    for (AnnotatedPluginDocument toSelect : operationManagerCallback.getDocumentsToSelect()) {
                        selected.add(toSelect.getURN());
                    }
                    DocumentUtilities.selectDocuments(selected);
                }
                progressFrame.setComplete();
            } finally {
                // Runs whether the operation succeeded or threw: empty destination folders are
                // deleted, the run leaves the in-progress list, and the reference document is
                // purged.
                operationManagerCallback.deleteDestinationsIfEmpty();
                OperationsUtilities.removeOperationInProgress(operationManagerCallback);
                operationManagerCallback.purgeReferenceDocument();
            }
        } catch (DocumentOperationException ex) {
            String msg = ex.getMessage();
            // A null exception message is replaced so the dialog always has text.
            if (msg == null) msg = "unknown reason";
            if (progressFrame != null) {
                progressFrame.setComplete();

                // No dialog is shown when the user cancelled through the frame or when the
                // operation threw the Canceled subtype.
                if (!progressFrame.isCanceled()) {
                    if (!(ex instanceof DocumentOperationException.Canceled)) {
                        Dialogs.showMessageDialog(msg, "Operation failed", null, Dialogs.DialogIcon.INFORMATION);
                    }
                }
            }
        } catch (Error error) {
            // The frame is completed so it does not stay open, and then the error is rethrown.
            if (progressFrame != null) {
                progressFrame.setComplete();
            }
            throw error;
        } catch (RuntimeException e) {
            if (progressFrame != null) {
                progressFrame.setComplete();
            }
            throw e;
        }
    }

    /**
     * Add a {@link com.nordedex.geneious.publicapi.plugin.DocumentOperation}
     * @param op The operation.
     */
    public static void addOperation(DocumentOperation op) {
        // Public entry: categorised operations join their category, and the unsaved-changes prompt
        // is on.
        OperationManager.addOperation(op, true, true);
    }


    /**
     * Add a DocumentAction
     * @param docAction the document action to be added.
     */
    public static void addDocumentAction(final DocumentAction docAction) {
        // Both checks fail fast, before any action is built or registered.
        if (docAction.getActionOptions() == null) {
            throw new NullPointerException("DocumentAction.getActionOptions() cannot return null");
        }
        if (docAction.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentAction.getSelectionSignatures() cannot return null");
        }
        // Unlike operations, a document action runs on a snapshot of the selection with no
        // signature check, ordering or unsaved-changes prompt at click time; the semi-disabled
        // state set on selection changes is the only gate.
        NordedexAction geneiousAction = new NordedexAction(docAction.getActionOptions()) {

            public void actionDone(ActionEvent e) {

                MemoryDocumentList documentListCopy;
                synchronized(selectionLock) {
                    // A selection that was never set gives the action an empty array.
                    if (selectedDocuments != null) {
                        documentListCopy = new MemoryDocumentList(selectedDocuments);
                    } else {
                        documentListCopy = new MemoryDocumentList();
                    }
                }
                final AnnotatedPluginDocument[] docs = documentListCopy.toArray(new AnnotatedPluginDocument[documentListCopy.size()]);
                Runnable doAction = new Runnable() {
                    public void run() {
                        docAction.actionPerformed(docs);
                    }
                };

                // The action runs on its own below-normal priority thread, so a slow action does
                // not block the interface.
                Thread t = new Thread(doAction, "Perform a document action");
                t.setPriority(3);
                t.start();
            }
        };

        synchronized(actionsByDocumentAction) {
            actionsByDocumentAction.put(docAction, geneiousAction);
        }
        ActionsManager.addAction(geneiousAction);
    }

    /**
     * remove a DocumentAction which was previously added.
     * @param action A DocumentAction which was previously added with the addDocumentAction method.
     * @see #addDocumentAction(com.nordedex.geneious.publicapi.plugin.DocumentAction)
     */
    public static void removeDocumentAction(DocumentAction action) {
        // An action that was never added gives null here, and nothing is removed from
        // ActionsManager.
        GeneiousAction geneiousAction = actionsByDocumentAction.get(action);
        synchronized(actionsByDocumentAction) {
            actionsByDocumentAction.remove(action);
        }
        if (geneiousAction != null) {
            ActionsManager.removeAction(geneiousAction);
        }
    }

    /**
     *
     * @param expandCategories whether to expand categories, including their components
     * @return a list of all currently added {@link com.nordedex.geneious.publicapi.plugin.DocumentOperation}s
     */
    public static List<DocumentOperation> getOperations(boolean expandCategories) {
        // Only operations with their own action are listed, so server wrappers never appear; with
        // expandCategories each category's members come just before the category operation, and
        // the order across operations follows a HashSet and is unspecified.
        List<DocumentOperation> returnedOps = new ArrayList<DocumentOperation>();
        for (DocumentOperation op : getRegisteredOperations()) {
            if (expandCategories && op instanceof OperationCategoryManager.CategoryOperation) {
                returnedOps.addAll(((OperationCategoryManager.CategoryOperation)op).getOperations());
            }
            returnedOps.add(op);
        }
        return returnedOps;
    }

    /**
     *
     * @return a {@link java.util.Set} of all currently added {@link com.nordedex.geneious.publicapi.plugin.DocumentOperation}s
     */
    private static Set<DocumentOperation> getRegisteredOperations() {
        synchronized(actionsByOperation) {
            // A copy is returned so callers can iterate without holding the map lock.
            return new HashSet<DocumentOperation>(actionsByOperation.keySet());
        }
    }

    /**
     * Indicate that the document selection has changed, and we can re-enable or disable certain geneious command
     * for these documents.
     * @param docs The {@link DocumentList} to determine which Operations can run on.
     * @param causeAction The GeneiousAction that caused the selection to change (usually from the Viewer panel) or null
     */
    public static void setSelectedDocuments(final DocumentList docs, final GeneiousAction causeAction) {
        // Must be called on the dispatch thread; the new selection is applied through
        // invokeNowOrLater.
        assert (SwingUtilities.isEventDispatchThread());
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                applyDocumentSelection(docs, causeAction);
            }
        });
    }

    /**
     * Replaces the selection and clears the sequence selection under the lock, then recomputes the
     * semi-disabled state and message of every operation action and document action against the
     * new documents.
     */
    private static void applyDocumentSelection(DocumentList docs, GeneiousAction causeAction) {
        // Callers pass null for no selection.
        if (docs == null) {
            // Null stands for no selection and becomes an empty list, so later size and signature
            // checks need no null case.
            docs = new MemoryDocumentList();
        }
        synchronized(selectionLock) {
            selectedDocuments = docs;
            currentSelection = new SequenceSelection();
        }
        currentAction = causeAction;

        Set<Entry<DocumentOperation, NordedexAction>> entrySet;

        synchronized(actionsByOperation) {
            // Entries are copied under the lock and checked outside it, so signature matching
            // never holds the map lock.
            entrySet = new HashSet<Entry<DocumentOperation, NordedexAction>>(actionsByOperation.entrySet());
        }
        for (Entry<DocumentOperation, NordedexAction> entry : entrySet) {
            DocumentOperation op = entry.getKey();
            NordedexAction action = entry.getValue();
            // A non-matching action is semi-disabled rather than disabled, and keeps a message
            // that explains why and shows the operation's help.
            boolean enableAction = DocumentSelectionSignature.matches(op.getSelectionSignatures(), new ArrayList<AnnotatedPluginDocument>(docs));
            action.setSemiDisabledMessage(buildDisabledMessage(action.getName(), op.getHelp()));
            action.setSemiDisabled(!enableAction);
        }

        Set<Entry<DocumentAction, NordedexAction>> documentActionEntrySet;
        synchronized(actionsByDocumentAction) {
            documentActionEntrySet = new HashSet<Entry<DocumentAction, NordedexAction>>(actionsByDocumentAction.entrySet());
        }
        for (Entry<DocumentAction, NordedexAction> entry : documentActionEntrySet) {
            // Same check for document actions, using their own signatures and help text.
            boolean enableDocAction = DocumentSelectionSignature.matches(((DocumentAction)entry.getKey()).getSelectionSignatures(), new ArrayList<AnnotatedPluginDocument>(docs));
            NordedexAction action = entry.getValue();

            action.setSemiDisabledMessage(buildDisabledMessage(action.getName(), ((DocumentAction)entry.getKey()).getHelp()));
            action.setSemiDisabled(!enableDocAction);
        }

    }


    /**
     * Indicate that the sequence selection has changed. The selection is kept for operations that run on
     * the currently selected documents.
     * @param docs The documents the sequence selection belongs to.
     * @param selection The sequence selection when the documents and selection changes.
     */
    public static void setSelectedSequences(final List<AnnotatedDocument> docs, final SequenceSelection selection) {
        // Must be called on the dispatch thread, like setSelectedDocuments.
        assert (SwingUtilities.isEventDispatchThread());
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                applySequenceSelection(docs, selection);
            }
        });
    }


    /**
     * The selection is kept only when docs equal the current document selection and is not empty;
     * for example, a selection arriving for {A} while {A, B} is selected resets to an empty
     * selection.
     */
    private static void applySequenceSelection(List<AnnotatedDocument> docs, SequenceSelection selection) {
        synchronized(selectionLock) {
            if (DocumentListUtilities.containsSameDocuments(docs, selectedDocuments)) {
                if (docs.isEmpty()) {
                    currentSelection = new SequenceSelection();
                } else {
                    currentSelection = selection;
                }
            } else {
                currentSelection = new SequenceSelection();
            }
        }
    }


    /**
     * For example, the name "Align..." with null help gives "<html>Align cannot be performed on
     * the selected documents.<br><br><b>Help:</b><br><br>No help available for this
     * operation</html>".
     */
    private static String buildDisabledMessage(String opName, String operationHelp) {
        String disabledMessage;
        if (operationHelp == null) {
            operationHelp = "No help available for this operation";
        }
        if (opName.endsWith("...")) {
            opName = opName.substring(0, opName.length() - 3);
        }

        StringBuilder message = new StringBuilder();
        message.append("<html>");
        message.append(opName).append(" cannot be performed on the selected documents.<br><br>");
        message.append("<b>Help:</b><br><br>");
        message.append(operationHelp);
        message.append("</html>");

        disabledMessage = message.toString();
        return disabledMessage;
    }

    /**
     * Will discover the current selected documents and enable or disable the available Operations.
     */
    public static void refreshSelection() {
        // Goes through setSelectedDocuments, so it must be called on the dispatch thread, and it
        // also clears the current sequence selection.
        setSelectedDocuments(selectedDocuments, currentAction);
    }

    /**
     * Uses Geneious's standard Alignment Options dialog to allow the user to align a list of documents.
     * This method will block until the user confirms the options dialog and the alignment operation completes.
     * @param docs the documents to align
     * @param progressListener the progress listener to use, or null to show a progress frame
     * @return SequenceAlignmentDocument or null if the alignment was cancelled
     * @throws DocumentOperationException if the selected documents are of the incorrect type or Geneious's standard
     * alignment cannot be performed on them.
     */
    public static SequenceAlignmentDocument alignSequences(List<SequenceDocument> docs, ProgressListener progressListener) throws DocumentOperationException {
        // Blocks the calling thread, so it must not run on the dispatch thread; the options dialog
        // alone is shown there through invokeNowOrWait.
        Utils.assertIsNotDispatchThread();
        final OperationCategoryManager.CategoryOperation alignment = OperationCategoryManager.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        final AnnotatedPluginDocument[] annotatedDocs = new AnnotatedPluginDocument[docs.size()];
        // Fewer than two sequences are rejected before any document is wrapped.
        if(docs.size() < 2) {
            throw new DocumentOperationException("An Alignment requires at least 2 sequences!");
        }

        // The first document decides the kind: all must be amino acid sequences or none of them;
        // for example, one amino acid and one nucleotide sequence throws here.
        boolean isAminoAcid = docs.get(0) instanceof AminoAcidSequenceDocument;
        for (int i=0; i < docs.size(); i++) {
            if(isAminoAcid != (docs.get(i) instanceof AminoAcidSequenceDocument)) {
                throw new DocumentOperationException("Documents must all be of the same type!");
            }
            // Each sequence is wrapped in a new annotated document for the alignment operation.
            annotatedDocs[i] = DocumentUtilities.createAnnotatedPluginDocument(docs.get(i));
        }
        
        final AtomicReference<Options> optionsRef = new AtomicReference<Options>(null);
        final AtomicBoolean confirmed = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    optionsRef.set(alignment.getOptions(annotatedDocs));

                    confirmed.set(Dialogs.showOptionsDialog(optionsRef.get(), alignment.getActionOptions().getName(), true));
                } catch (DocumentOperationException e) {
                    Dialogs.showMessageDialog(e.getMessage(), "Operation failed", null, Dialogs.DialogIcon.INFORMATION);
                    confirmed.set(false);
                }
            }
        });
        // Cancelling the dialog, or an error while building the options, returns null with no
        // alignment run.
        if (!confirmed.get()) {
            return null;
        }

        // Without a listener a new progress frame is shown; a listener given by the caller only
        // gets its message changed.
        if(progressListener == null) {
            progressListener = new ProgressFrame("Alignment", "Performing Alignment", 1000, true);
        } else {
            progressListener.setMessage("Performing Alignment");
        }
        
        List<AnnotatedPluginDocument> result = alignment.performOperation(annotatedDocs, progressListener, optionsRef.get());
        // A null result from the alignment is passed on as null.
        if (result == null) {
            return null;
        }

        // For example, two result documents throw "found 2, expected 1".
        if (result.size() != 1) {
            throw new DocumentOperationException("Incorrect Number of Documents Returned (found " + result.size() + ", expected 1)");
        }

        // A failure to load the result document surfaces as a DocumentOperationException.
        PluginDocument doc = result.get(0).getDocumentOrThrow(DocumentOperationException.class);
        if (!DocumentType.isAlignment(doc)) {
            throw new DocumentOperationException("Incorrect Document type returned.");
        }
        return (SequenceAlignmentDocument) doc;
    }

    /**
     * Joins operation names with commas, for example "Align, Translate", for the shutdown prompt
     * and log.
     */
    private static String describeCallbacks(List<OperationManagerCallback> operationsInProgress) {
        StringBuilder result = new StringBuilder();
        for (OperationManagerCallback callback : operationsInProgress) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(callback.getOperation().getActionOptions().getName());
        }
        return result.toString();
    }

    
    /**
     * Opens or creates the hidden resumableOperations folder and, if it holds an element of the
     * same name, turns each child into a callback and then removes the element so the same
     * operations are not loaded twice. A child that fails to deserialize throws before the
     * removal, leaving the element in place.
     */
    private static List<OperationManagerCallbackImplementation> loadResumableOperations(WritableDatabaseService databaseService) throws DatabaseServiceException, XMLSerializationException {
        WritableDatabaseService resumableOperationsFolder = databaseService.getHiddenFolder("resumableOperations", true);
        boolean foundResumableOperations = Arrays.asList(resumableOperationsFolder.getHiddenElementNames()).contains("resumableOperations");
        if (foundResumableOperations) {
            Element resumableOperations = resumableOperationsFolder.getHiddenElement("resumableOperations", ProgressListener.EMPTY);
            List<OperationManagerCallbackImplementation> result = new ArrayList<OperationManagerCallbackImplementation>();
            for (Object child : resumableOperations.getChildren()) {
                
                result.add(XMLSerializer.classFromXML((Element) child, OperationManagerCallbackImplementation.class));
            }
            resumableOperationsFolder.removeHiddenElement("resumableOperations");
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Waits for service initialisation and for server wrappers, so resumed server runs can find
     * their operations, then sets resumeReady and drains the queued databases under one lock.
     * Databases seen after this point are resumed by the listener on their own threads.
     */
    public static void resumeOperations() {
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        waitForServicesInitialised();
        

        List<WritableDatabaseService> localDatabaseServices;
        synchronized(pendingResumeServices) {
            resumeReady = true;
            localDatabaseServices = new ArrayList<WritableDatabaseService>(pendingResumeServices);
            pendingResumeServices.clear();
        }
        // Each database is handled on the calling thread, but only the loading happens here;
        // resumeOperationsFrom starts a separate thread per saved operation.
        for (final WritableDatabaseService databaseService : localDatabaseServices) {
            resumeOperationsFrom(databaseService);
        }
    }

    /**
     * Resumes the saved operations of a database service that appears after startup.
     */
    private static class ResumeOperationsThread extends Thread {
        /**
         * The database whose saved operations this thread resumes.
         */
        private final WritableDatabaseService databaseService;

        /**
         * @param owner the listener that saw the service appear.
         */
        ResumeOperationsThread(Object owner, String name, WritableDatabaseService databaseService) {
            super(name);
            this.databaseService = databaseService;
        }

        @Override
        public void run() {
            // Loads that database's saved operations and starts a thread for each one.
            resumeOperationsFrom(databaseService);
        }
    }

    /**
     * Starts one below-normal priority thread per saved operation, each running runOperation; load
     * failures are printed and shown only while the database is not shutting down.
     */
    private static void resumeOperationsFrom(final WritableDatabaseService databaseService) {
        try {
            List<OperationManagerCallbackImplementation> toResume = loadResumableOperations(databaseService);
            for (final OperationManagerCallbackImplementation info : toResume) {
                Runnable performOp = new Runnable() {
                    public void run() {
                        runOperation(info);
                    }
                };
                Thread t = new Thread(performOp, ".perform an operation on selected documents: " + info.getOperation().getActionOptions().getName());
                t.setPriority(3);
                t.start();
            }
        } catch (DatabaseServiceException e) {
            if (!databaseService.hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Geneious could not resume your operations in progress: " + e.getMessage(), "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        } catch (XMLSerializationException e) {
            if (!databaseService.hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Geneious could not resume your operations in progress: " + e.getMessage(), "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        }
    }

    /**
     * Set true by the startup thread once wrappers exist for the servers known then and the
     * listener for later servers is attached; waitForServicesInitialised polls it.
     */
    private static AtomicBoolean servicesInitialised = new AtomicBoolean(false);

    private static void initialiseServerOperations() {
        if (Utils.isPerformanceTesting()) return;

        // Waits for service initialisation, adds wrappers for existing servers, then listens for
        // servers being added and removed.
        Thread serverOperationsInitializer = new Thread("initializing Geneious Server Document Operations") {
            @Override public void run() {
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();

                // The double cast turns the returned list into a list of GeneiousServerService; it
                // is unchecked.
                List<GeneiousServerService> serverServices = (List<GeneiousServerService>) (List) GeneiousServerService.getGeneiousServerServices();
                for (GeneiousServerService service : serverServices) {
                    addServerOperations(service);
                }
                ISeekServices iSeekServices = ServiceInitialiser.getISeekServices();
                GeneiousServiceListener listener = new GeneiousServiceListener() {
                    public void statusChanged(GeneiousService.ServiceStatus newStatus) {
                    }

                    public void nameChanged() {
                    }

                    public void serviceTreeLabelChanged() {
                    }

                    public void setMessage(String message) {
                    }

                    public void iconsChanged() {
                    }

                    // Only child services that are servers matter; other status and label events
                    // are ignored.
                    public void childServiceAdded(GeneiousService service) {
                        if (service instanceof GeneiousServerService) {
                            addServerOperations((GeneiousServerService) service);
                        }
                    }

                    public void childServiceRemoved(GeneiousService service) {
                        if (service instanceof GeneiousServerService) {
                            removeServerOperations((GeneiousServerService) service);
                        }
                    }
                };
                iSeekServices.addGeneiousServiceListener(listener);
                // Set only after the listener is attached, so a server added after the flag turns
                // true is handled by the listener.
                servicesInitialised.set(true);
            }
        };
        serverOperationsInitializer.start();
    }

    private static void waitForServicesInitialised() {
        // Polls once a second with no timeout.
        while (!servicesInitialised.get()) {
            ThreadUtilities.sleep(1000);
        }
    }

    /**
     * The values are copied first because the loop puts into the same map; wrappers are skipped as
     * sources so a wrapper is never wrapped again. Every eligible operation in the map gets one,
     * including members of categories.
     */
    private static void addServerOperations(GeneiousServerService service) {
        synchronized(operationsByUniqueId) {
            String uniqueId;
            List<DocumentOperation> copyOfOperations = new ArrayList<DocumentOperation>(operationsByUniqueId.values());
            for (DocumentOperation op : copyOfOperations) {
                if (op.canRunOnGeneiousServer() && !(op instanceof GeneiousServerDocumentOperation)) {
                    GeneiousServerDocumentOperation newOperation = new GeneiousServerDocumentOperation(service, op);
                    uniqueId = newOperation.getUniqueId();
                    operationsByUniqueId.put(uniqueId, newOperation);
                }
            }
        }
    }

    /**
     * Removes the ids that uniqueIdFor gives for this server and each eligible operation, matching
     * what addServerOperations put in.
     */
    private static void removeServerOperations(GeneiousServerService service) {
        synchronized(operationsByUniqueId) {
            String uniqueId;
            List<DocumentOperation> copyOfOperations = new ArrayList<DocumentOperation>(operationsByUniqueId.values());
            for (DocumentOperation op : copyOfOperations) {
                if (op.canRunOnGeneiousServer() && !(op instanceof GeneiousServerDocumentOperation)) {
                    uniqueId = GeneiousServerDocumentOperation.uniqueIdFor(service, op);
                    operationsByUniqueId.remove(uniqueId);
                }
            }
        }
    }

    /**
     * Called from addOperation, so a new operation gets wrappers for the servers known now;
     * servers that appear later are covered by addServerOperations.
     */
    private static void registerOnServers(DocumentOperation docOp) {
        if (docOp.canRunOnGeneiousServer() && !(docOp instanceof GeneiousServerDocumentOperation)) {
            synchronized(operationsByUniqueId) {
                List<GeneiousServerService> serverServices = (List<GeneiousServerService>) (List) GeneiousServerService.getGeneiousServerServices();
                for (GeneiousServerService service : serverServices) {
                    GeneiousServerDocumentOperation newOperation = new GeneiousServerDocumentOperation(service, docOp);
                    operationsByUniqueId.put(newOperation.getUniqueId(), newOperation);
                }
            }
        }
    }

    /**
     * Mirrors registerOnServers, using the servers known at removal time.
     */
    private static void unregisterOnServers(DocumentOperation docOp) {
        if (docOp.canRunOnGeneiousServer() && !(docOp instanceof GeneiousServerDocumentOperation)) {
            synchronized(operationsByUniqueId) {
                List<GeneiousServerService> serverServices = (List<GeneiousServerService>) (List) GeneiousServerService.getGeneiousServerServices();
                for (GeneiousServerService service : serverServices) {
                    String uniqueId = GeneiousServerDocumentOperation.uniqueIdFor(service, docOp);
                    operationsByUniqueId.remove(uniqueId);
                }
            }
        }
    }

    /**
     * Returns true when shutdown may go ahead. The list fetched with true is saved as XML so it
     * can resume; the list fetched with false is named in a yes or no prompt and cancelled. Saving
     * happens before the prompt, so a user who answers no still leaves the XML written.
     */
    public static boolean confirmShutdown() {
        List<OperationManagerCallback> operationsInProgress = OperationsUtilities.getOperationsInProgress(true);
        List<OperationManagerCallback> nonResumable = OperationsUtilities.getOperationsInProgress(false);

        if (operationsInProgress.size() > 0) {
            try {
                Map<WritableDatabaseService, Element> toSave = new HashMap<WritableDatabaseService, Element>();
                for (OperationManagerCallback info : operationsInProgress) {
                    // Each saved run goes to the hidden folder of its root local database.
                    WritableDatabaseService rootDb = ((OperationManagerCallbackImplementation) info).getRootLocalDatbaseService();
                    WritableDatabaseService hiddenFolder = rootDb.getHiddenFolder("resumableOperations", true);

                    // The map is keyed by folder so runs in the same database share one element;
                    // for example, two runs in one database and one in another write two elements.
                    Element resumableOperationsXml = toSave.get(hiddenFolder);
                    if (resumableOperationsXml == null) {
                        resumableOperationsXml = new Element("resumableOperations");
                        toSave.put(hiddenFolder, resumableOperationsXml);
                    }
                    
                    resumableOperationsXml.addContent(XMLSerializer.classToXML("resumableOperation", info));
                }
                for (Entry<WritableDatabaseService, Element> entry : toSave.entrySet()) {
                    // Each element is written under the name that loadResumableOperations looks
                    // for.
                    entry.getKey().addHiddenElement("resumableOperations", entry.getValue(), ProgressListener.EMPTY);
                }
            } catch (DatabaseServiceException e) {
                e.printStackTrace();
                // If saving fails, the runs that were to be saved are cancelled too and named in
                // the prompt.
                nonResumable.addAll(operationsInProgress);
                Dialogs.showMessageDialog("Geneious could not save your resumable document operations.  They may not resume when you next start Genieous", "Could not save resumable operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        }
        if (nonResumable.size() > 0) {
            if (!Dialogs.showYesNoDialog("The following operations are still in progress. " +
                    "Shutting down now will cancel them. Do you wish to shutdown?" +
                    "\n\nOperations in progress: " + describeCallbacks(nonResumable), "Operations in progress", null, Dialogs.DialogIcon.INFORMATION)) {
                return false;
            }
        }

        for (OperationManagerCallback callback : nonResumable) {
            // Cancelling goes through each run's progress frame.
            callback.getProgressFrame().cancel();
        }
        // Cancelled runs get up to 5000 ms to stop, checked every 100 ms; any still running are
        // only logged, and shutdown proceeds.
        long fiveSecondsTime = System.currentTimeMillis() + 5000;
        while (fiveSecondsTime > System.currentTimeMillis() && OperationsUtilities.getOperationsInProgress(false).size() > 0) {
            // wait for cancelled operations to finish.
            Logs.info("waiting for operations to finish cancelling: " + OperationsUtilities.getOperationsInProgress(false).size());
            ThreadUtilities.sleep(100);
        }
        if (OperationsUtilities.getOperationsInProgress(false).size() > 0) {
            Logs.warning("some operations did not cancel on shutdown " + describeCallbacks(OperationsUtilities.getOperationsInProgress(false)));
        }
        return true;
    }


    /**
     * Read with no lock; set by applyDocumentSelection.
     */
    public static GeneiousAction getCurrentAction() {
        return currentAction;
    }

    /**
     * Retrieve a {@link com.nordedex.geneious.publicapi.plugin.DocumentOperation} by its unique ID
     * @param id The unique ID of the document operation to fetch
     * @return The document operation, or null
     */
    public static DocumentOperation getOperationById(String id) {
        // Finds plain operations, category members, category operations and server wrappers alike;
        // null when the id is absent.
        return operationsByUniqueId.get(id);
    }        
}
