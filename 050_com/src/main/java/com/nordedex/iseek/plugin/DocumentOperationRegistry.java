/*
 * Keeps the static registry of document operations and document actions, tracks the current
 * document and sequence selection, and drives an operation from options dialog to completion.
 * Registering an operation stores it by unique id and adds a variant for each Geneious Server
 * service. It then either folds the operation into a category or wraps it in an OperationAction
 * that is published to AnnotationGeneratorListenerHub; document actions are wrapped in
 * DocumentActionWrapper the same way. Each selection change re-evaluates which wrapped actions are
 * semi-disabled and then notifies status listeners. A run goes through OperationRunner:
 * createOperationOptions, dialog, resolveRemoteOperation, an XML round-trip check, then
 * runOperation; at shutdown resumable callbacks are saved to hidden elements and resumeOperations
 * reads them back later.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.RunningOperations;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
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
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.AnnotationGeneratorListenerHub;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.SelectionStatusListener;
import com.nordedex.iseek.gui.SelectionMatcher;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;
import unnamed.UsageLogging;

/**
 * Responsible for registering document operations and document actions and for performing operations.
 */
public class DocumentOperationRegistry {

   /**
    * Receives the XML usage lines written by logCallbackEvent and logSelectedDocuments.
    */
   private static final Logger logger = UsageLogging.getLogger();

   /**
    * Map of all the operations available from the apps main menubar.
    * This is a LinkedHashMap so that iteration happens in insert order
    * Keys are DocumentOperation.getUniqueId()
    */
   private static final Map<String, DocumentOperation> operationsById = new LinkedHashMap<String, DocumentOperation>();
   /**
    * Maps each operation shown as a menu item to its action. An operation folded into a category
    * has no entry of its own; only its category operation does. Server variants appear only in
    * operationsById. Every access to the map synchronizes on the map itself.
    */
   private static final Map<DocumentOperation, NordedexAction> operationActions = new LinkedHashMap<DocumentOperation, NordedexAction>();
   /**
    * Same role as operationActions but for document actions, also guarded by synchronizing on the
    * map.
    */
   private static final Map<DocumentAction, NordedexAction> documentActionActions = new LinkedHashMap<DocumentAction, NordedexAction>();

   /**
    * Current document selection. The registry only ever reassigns it, under selectionLock, so
    * readers copy it while holding that lock.
    */
   static List<AnnotatedPluginDocument> selectedDocuments = Collections.emptyList();

   /**
    * Weak, so the registry does not keep the last current action reachable; getCurrentAction may
    * therefore return null.
    */
   private static WeakReference<GeneiousAction> currentActionRef = new WeakReference<GeneiousAction>(null);
   /**
    * Sequence selection inside selectedDocuments. It is reset to empty whenever the document set
    * changes, and OperationAction uses it only when its documents still match.
    */
   static SequenceSelection currentSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
   /**
    * Guards both selectedDocuments and currentSelection.
    */
   static final Object selectionLock = new Object();

   /**
    * Set by resumeOperations while holding the pendingResumeServices lock. Until then
    * WritableServicesListener queues new services instead of resuming from them.
    */
   static boolean resumingStarted = false;

   /**
    * Placeholder action that is added when there are no Genome Alignment plugins available.
    * It tells the user how to install plugins.
    */
   private static GeneiousAction noPluginsAction = new GeneiousAction(OperationCategoryManager.getPlaceholderActionOptions()) {
           @Override
           public void actionPerformed(ActionEvent e) {
                // This placeholder stays in the hub until a GenomeVsGenomeAlignment operation
                // joins its category; addOperation removes it, and unregisterOperation adds it
                // back.
                Dialogs.showMessageDialog("<html><b>There are no Genome Alignment Plugins installed</b><br><br>To install plugins go to Plugins in the Tools menu.</html>", "No Genome Alignment Plugins Installed");
           }
       };

   static {
       // At class load the placeholder is published before any operation, service additions start
       // being tracked for resumption, and server variants start being built in the background.
       AnnotationGeneratorListenerHub.addAction(noPluginsAction);
       ISeekServices.addWritableDatabaseServicesListener(new WritableServicesListener());
       initServerOperations();
   }
   /**
    * Services added before resuming started. Its monitor also orders queueing against
    * resumingStarted, so a service is either queued before the drain or resumed directly.
    */
   static final List<WritableDatabaseService> pendingResumeServices = new ArrayList<WritableDatabaseService>();

   /**
    * Listeners told after each applied selection change; always iterated from a copy.
    */
   private static final List<SelectionStatusListener> statusListeners = new ArrayList<SelectionStatusListener>();

   // increment this count whenever there is a focus change to something that is likely to involve document
   // selection.
   private static AtomicInteger selectionChangeCount = new AtomicInteger(0);
   static { // static constructor
       // Counts focus arriving from a visible JFrame. runOperation compares the count before and
       // after a run to decide whether to select the results.
       java.awt.event.WindowFocusListener focusListener = new java.awt.event.WindowFocusListener(){
           public void windowGainedFocus(WindowEvent e) {
               Window opposite = e.getOppositeWindow();
               // getOppositeWindow is the window that lost focus; null, which means focus came
               // from outside the application, fails instanceof and is not counted.
               if (opposite instanceof JFrame && opposite.isVisible()) {
                   selectionChangeCount.incrementAndGet();
               }
           }
           public void windowLostFocus(WindowEvent e) {}
       };
       // If the main frame does not exist at class load, no listener is installed, and only
       // applySelectionForDocuments advances the count.
       AbstractFrame frame = GuiUtilities.getMainFrame();
       if (frame != null ) {
           frame.addWindowFocusListener(focusListener);
       }
   }

   /**
    * Becomes true once ServerOperationsInitThread has built variants for every known server;
    * awaitServicesReady waits on it.
    */
   static AtomicBoolean servicesInitialized = new AtomicBoolean(false);
   static{ // static constructor
       // Handles operations requested through RunningOperations rather than through a menu action.
       // Document generators first need a location to save results, and a cancelled chooser drops
       // the request without a message.
       RunningOperations.OperationRequestListener callbackListener = new RunningOperations.OperationRequestListener() {
           public void operationRequested(final DocumentOperation operation, final List<AnnotatedPluginDocument> documents, SequenceSelection selection, String menuName) {
               WritableDatabaseService saveAlignmentTarget = null;
               if (operation.isDocumentGenerator()) {
                   saveAlignmentTarget = ImportTargetChooser.chooseTarget(false, null, null, null);
                   if (saveAlignmentTarget == null) {
                       return;
                   }
               }
               // menuName becomes the title of the options dialog shown by OperationRunner.
               OperationRunner runner = new OperationRunner(
                       operation,
                       documents,
                       selection,
                       saveAlignmentTarget,
                       menuName);
               runner.execute();
           }
       };
       RunningOperations.setOperationRequestListener(callbackListener);
   }
   /**
    * Remove the DocumentOperation so that it can no longer be run. If there is a NordedexAction that was added for this
    * DocumentOperation then that Action will be removed as well.
    *
    * @param documentOperation The operation to be removed.
    * @param removeCategory if false then do not try to remove category operations once all applicable operations have been removed
    */
    public static void unregisterOperation(DocumentOperation documentOperation, boolean removeCategory){
        // Logged only under test runs.
        if (TestGeneious.isRunningTest()) {
            DebugLog.log("removeOperation " + documentOperation.getUniqueId());
        }
        // Identity check. If this id is unregistered, or is held by a different instance (for
        // example a duplicate that addOperation refused), nothing is removed.
        if (documentOperation != operationsById.get(documentOperation.getUniqueId())) {
            DebugLog.info("Not removing operation " + documentOperation.getUniqueId());
            return;
        }

        synchronized (operationsById) {
            operationsById.remove(documentOperation.getUniqueId());
        }

        // Removes the variant ids that addServerVariants or addServerOperations stored for each
        // server listed now.
        removeServerVariants(documentOperation);

        GeneiousActionOptions.Category category = documentOperation.getActionOptions().getCategory();
        // A categorized operation is removed from its category. When removeOperation returns true,
        // the category operation itself is unregistered with removeCategory false, which sends it
        // through the else branch that takes its menu action out of the hub.
        if (category != GeneiousActionOptions.Category.None && removeCategory) {
            OperationCategoryManager.CategoryOperation operation = OperationCategoryManager.getCategoryOperation(category);
            if(operation.removeOperation(documentOperation)) {
                unregisterOperation(operation, false);
                if(category == GeneiousActionOptions.Category.GenomeVsGenomeAlignment) {
                    // add placeholder action if no GVG operations are currently installed
                    AnnotationGeneratorListenerHub.addAction(noPluginsAction);
                }
            }
        } else {
            // The action is taken out of the map under the map's lock and removed from the hub
            // afterwards, outside the lock.
            GeneiousAction action;
            synchronized (operationActions) {
                action = operationActions.get(documentOperation);
                operationActions.remove(documentOperation);
            }
            if(action != null) {
                AnnotationGeneratorListenerHub.removeAction(action);
            }
        }

    }

    /** Register a document operation to add it to the generated GUI. */
    public static void addOperation(DocumentOperation documentOperation) {
        // Plain registration, with no category folding and no unsaved-changes prompt.
        addOperation(documentOperation, false, false);
    }
    /**
     * @param documentOperation The operation to add
     * @param includeCategory if true then try to change this operation to a category operation before adding
     * @param promptForSavingChanges if true then prompt the user to save changes before doing this operation.
     */
    private static void addOperation(DocumentOperation documentOperation, boolean includeCategory, boolean promptForSavingChanges){
        GeneiousActionOptions actionOptions = documentOperation.getActionOptions();
        String operationId = documentOperation.getUniqueId();
        // A duplicate id is refused with a warning and a dialog; the first registration stays in
        // place.
        if(operationsById.containsKey(operationId)) {
            String message = "There are multiple document operations with ID="+operationId;
            DebugLog.warn(message);
            Dialogs.showMessageDialog(message);
            return;
        }
        
        // Extra logging only for plugin-manager test operations.
        if(TestGeneious.isRunningTest() && operationId != null && operationId.startsWith("PluginManagerTest")) {
            DebugLog.info("Add operation "+operationId);
        }

        synchronized (operationsById) {
            operationsById.put(operationId, documentOperation);
        }

        // Server variants are added as soon as the id is stored, so resolveRemoteOperation can
        // find them.
        addServerVariants(documentOperation);
        if (actionOptions == null) {
            throw new NullPointerException("DocumentOperation.getActionOptions cannot return null for operation " + documentOperation.getUniqueId());
        }

        GeneiousActionOptions.Category category = documentOperation.getActionOptions().getCategory();
        // With includeCategory, the operation is handed to its category. Only when addToCategory
        // returns true is the category operation registered, recursively and with includeCategory
        // false, so it gets an OperationAction of its own. When it returns false, no menu action
        // is added for this operation.
        if (includeCategory && category != GeneiousActionOptions.Category.None) {
            if (OperationCategoryManager.addToCategory(documentOperation)) {
                if(category == GeneiousActionOptions.Category.GenomeVsGenomeAlignment) {
                    // remove placeholder action as we now have GVG operations available
                    AnnotationGeneratorListenerHub.removeAction(noPluginsAction);
                }
                addOperation(OperationCategoryManager.getCategoryOperation(category), false, promptForSavingChanges);
            }
        } else {
            // actionOptions is passed twice: once to the NordedexAction superclass and once to
            // be kept as the action's own field.
            OperationAction operationAction = new OperationAction(actionOptions, documentOperation, promptForSavingChanges, actionOptions);
            operationAction.setHelp(documentOperation.getHelp());
            synchronized (operationActions) {
                operationActions.put(documentOperation, operationAction);
            }
            // Published to the hub only after the map holds the action, so selection updates can
            // already find it.
            AnnotationGeneratorListenerHub.addAction(operationAction);
        }
    }

    /**
     * Writes one usage-log line made of the prefix (for example "operationStarted=") and an XML
     * element with the operation id and the callback's hashCode. Because the same callback object
     * is logged at start and at finish, the two lines carry the same callbackHashCode.
     */
    private static void logCallbackEvent(String messagePrefix, OperationManagerCallbackImplementation callbackImplementation) {
        Element xmlElement = new Element("OperationManagerCallbackXml");
        xmlElement.setAttribute("operationUniqueId", callbackImplementation.getOperation().getUniqueId());
        xmlElement.setAttribute("callbackHashCode", "" + callbackImplementation.hashCode());
        logger.info(messagePrefix + StringUtilities.formatElement(xmlElement));
    }

    /**
     * Fewer than 10 documents are logged one by one. With 10 or more, only a count per document
     * class is logged: for example, 12 documents made of 9 of one class and 3 of another give two
     * documentClass elements, counted 9 and 3.
     */
    private static void logSelectedDocuments(List<AnnotatedPluginDocument> selectedDocuments) {
        Element xmlElement = new Element("selectedDocumentsXml");
        // A null list is logged as a selection of zero documents.
        if (selectedDocuments == null) {
            xmlElement.setAttribute("count", "0");
        } else {
            // %,d adds grouping separators, so 1234 is written as "1,234" in an English default
            // locale.
            xmlElement.setAttribute("count", String.format("%,d", selectedDocuments.size()));

            if (selectedDocuments.size() < 10) {
                for (AnnotatedPluginDocument apd : selectedDocuments) {
                    appendDocumentXml(apd, xmlElement);
                }
            } else {
                // Tallies documents per class name, starting each new class at 1.
                final Map<String, Integer> classNameToCount = new HashMap<String, Integer>();
                for (AnnotatedPluginDocument apd : selectedDocuments) {
                    String clsName = apd.getDocumentClass().getName();
                    if (classNameToCount.containsKey(clsName)) {
                        classNameToCount.put(clsName, classNameToCount.get(clsName) + 1);
                    } else {
                        classNameToCount.put(clsName, 1);
                    }
                }
                for (Map.Entry<String, Integer> entry : classNameToCount.entrySet()) {
                    Element elementClass = new Element("documentClass");
                    elementClass.setText(entry.getKey());
                    elementClass.setAttribute("count", String.format("%,d", entry.getValue()));
                    xmlElement.addContent(elementClass);
                }
            }
        }
        logger.info("documentsSelectedXml=" + StringUtilities.formatElement(xmlElement));
    }

    /**
     * The element gets the document class and one child per field code in
     * UsageLogging.loggedFieldCodes that has a non-null value. The field code is used as the
     * element name, and Integer values get grouping separators.
     */
    private static void appendDocumentXml(AnnotatedPluginDocument apd, Element xmlElement) {
        Element xmlElementDocument = new Element("document");
        xmlElementDocument.setAttribute("class", apd.getDocumentClass().getName());
        for (String fieldId : UsageLogging.loggedFieldCodes) {
            Object fieldValue = apd.getFieldValue(fieldId);
            if (fieldValue == null) {
                continue;
            }
            String valueString = fieldValue.toString();
            if (fieldValue instanceof Integer) {
                valueString = String.format("%,d", (Integer)fieldValue);
            }
            Element elementField = new Element(fieldId);
            elementField.setText(valueString);
            xmlElementDocument.addContent(elementField);
        }
        xmlElement.addContent(xmlElementDocument);
    }

    /**
     * Builds the options for a single run. The plugin's getOptions is run through a
     * RunningOperations.ResultTask. When remote locations exist, the result is wrapped together
     * with them and the results target in RemoteServiceOperationOptions; otherwise the plugin's
     * options are returned as they are.
     */
    static Options createOperationOptions(final DocumentOperation operation, AnnotatedPluginDocument[] documentArray, SequenceSelection selection, WritableDatabaseService saveAlignmentTarget) throws DocumentOperationException {
        // get the list of locations where the operation may run
        OperationLocationOptions locationOptions = operation.getLocationOptions(documentArray);
        // Null location options mean no remote service applies, which is only allowed for
        // operations that can run locally. The error text depends on whether the operation could
        // run on a server and on whether any server service is installed.
        if (locationOptions == null && !operation.canRunOnLocalGeneious()) {
            String errorMessage;
            if (operation.canRunOnGeneiousServer()) {
                String errorMessageLeader = "<b>Geneious Server\u2122 is required to run " + operation.getActionOptions().getName() + ".</b><br><br>";

                if (GeneiousServerService.getGeneiousServerServices().isEmpty()) {
                    // no servers installed
                    errorMessage = errorMessageLeader + "The Geneious Server plugin is not installed, contact your system administrator to install it.";
                } else {
                    // we have one or more servers installed but we are not logged into any of them
                    errorMessage = errorMessageLeader + "However you are not logged into any Geneious Servers that support running it.  <br><br>If you have recently installed or updated the server then you may need to log in to Geneious Server from the Sources panel to the left.";
                }
            } else {
                errorMessage = "You have no computing service installed that are capable of running " + operation.getActionOptions().getName();
            }
            throw new DocumentOperationException(errorMessage);
        }

        // The input bundles the documents, the location options (possibly null), the sequence
        // selection and the results location. The shown callers pass a null results location
        // unless the operation is a document generator.
        final DocumentOperationInput input = new DocumentOperationInput(documentArray)
                .setLocationOptions(locationOptions)
                .setSequenceSelection(selection)
                .setResultsLocation(saveAlignmentTarget);

        RunningOperations.ResultTask<Options> callable = new RunningOperations.ResultTask<Options>() {
            @Override
            protected Options compute() throws DocumentOperationException {
                return operation.getOptions(input);
            }
        };
        Options options = callable.execute();
        // Wrapped so that the location choice made in the dialog travels with the plugin's
        // options.
        if (locationOptions != null) {
            return new RemoteServiceOperationOptions(locationOptions, options, saveAlignmentTarget);
        }
        return options;
    }

    /**
     * take the users selection of operation options and convert them into a DocumentOperation
     * that is which we will actually perform.  This operation is either the operation passed in
     * or a GeneiousServerDocumentOperation that represents the combination of the DocumentOperation and
     * the selected GeneiousServerService.
     * @param options the users selection of options
     * @param actionPerformedOn the operation originally selected
     * @return the operation to actually run
     * @throws DocumentOperationException if there is an errors trying to resolve the operation
     */
    static DocumentOperation resolveRemoteOperation(Options options, DocumentOperation actionPerformedOn) throws DocumentOperationException {
        // The operation changes only when the options are a RemoteServiceOperationOptions whose
        // selected location is a GeneiousServerService. In every other case, including null
        // options, actionPerformedOn is returned unchanged.
        if(options != null) {
            OperationLocationOptions locationOptions = getLocationOptions(options);
            if(locationOptions != null) {
                GeneiousRemoteService selected = (GeneiousRemoteService) locationOptions.getSelectedLocation();
                if(selected instanceof GeneiousServerService) {
                    // Server variants are only built for operations that report
                    // canRunOnGeneiousServer, so without it there is no variant to look up.
                    if(!actionPerformedOn.canRunOnGeneiousServer()) {
                        GeneiousPlugin plugin = PluginUtilities.getPluginForDocumentOperation(actionPerformedOn);
                        throw new DocumentOperationException("This version of the "+plugin.getName()+" does not support " +
                                "being run on Geneious Server.  Please use the version available for download from your " +
                                "Geneious Server.");
                    }
                    // Polls once a second until ServerOperationsInitThread has built the variants,
                    // so a lookup made right after startup does not fail only because they are not
                    // yet there.
                    awaitServicesReady();
                    // Looks up the id built by createUniqueId(server, operation), which is the
                    // same key that addServerVariants and addServerOperations store under.
                    DocumentOperation resolvedOperation = operationsById.get(GeneiousServerDocumentOperation.createUniqueId((GeneiousServerService) selected, actionPerformedOn));
                    if(resolvedOperation != null) {
                        return resolvedOperation;
                    }
                    // No variant is registered for this server and operation, so the user is asked
                    // to try again.
                    throw new DocumentOperationException("Operation not yet initialized for "+ selected.getName()+", please try again shortly.");
                }
            }
        }
        return actionPerformedOn;
    }

    /**
     * Get the options that were chosen by the user, unwrapped from the remote service options
     * unless a Geneious Server location was selected.
     * @param options options to unwrap
     * @return the unwrapped options
     */
    static Options unwrapRemoteOptions(Options options) {
        // Server runs keep the wrapper, so the location and the results target stay with the
        // options. Local runs, other remote locations, and a wrapper with null location options
        // get the plugin's own options back.
        if(options instanceof RemoteServiceOperationOptions) {
            OperationLocationOptions locationOptions = ((RemoteServiceOperationOptions)options).getLocationOptions();
            if(locationOptions == null || !(locationOptions.getSelectedLocation() instanceof GeneiousServerService)) {
                return ((RemoteServiceOperationOptions)options).getWrappedOptions();
            }
        }
        return options;
    }

    /**
     * Returns null for null options and for any options that are not a
     * RemoteServiceOperationOptions, such as plain plugin options or CategoryOptions.
     */
    static OperationLocationOptions getLocationOptions(Options options) {
        if(options == null) {
            return null;
        }
        if(options instanceof RemoteServiceOperationOptions) {
            return ((RemoteServiceOperationOptions)options).getLocationOptions();
        }
        return null;
    }

    /**
     * Runs a prepared callback to completion on the calling thread. Once the inner try is entered,
     * operationCompleted is called once: with the frame's cancel state on the normal path, and
     * with true if that point is never reached. The finally block then flushes the callback,
     * removes it from RunningOperations and disposes it.
     */
    static void runOperation(final OperationManagerCallbackImplementation callback) {
        ProgressFrame progressFrame = null;
        final DocumentOperation operation = callback.getOperation();
        final List<AnnotatedPluginDocument> docs = callback.getDocuments();
        
        try {
            // Recorded before the run and compared after completion to decide whether the user
            // moved on.
            int initialSelectionChangeCount = getSelectionChangeCount();
            GeneiousActionOptions actionOptions = operation.getActionOptions();
            progressFrame = new ProgressFrame(actionOptions.getName(), "Performing " + actionOptions.getName());
            // The Hide action reaches the frame through this reference; it only hides the window,
            // and the operation keeps running.
            final AtomicReference<ProgressFrame> progressFrameAtomicReference = new AtomicReference<ProgressFrame>(progressFrame);
            progressFrame.addFeedbackAction("Hide", new SimpleListener() {
                public void objectChanged() {
                    ProgressFrame targetFrame = progressFrameAtomicReference.get();
                    if (targetFrame != null) {
                        targetFrame.getWindow().setVisible(false);
                    }
                }
            });
            callback.setProgressFrame(progressFrame);
            final double fractionOfTimeToSaveResults = operation.getFractionOfTimeToSaveResults();
            // Splits the frame's progress between running and saving results. For example, a save
            // fraction of 0.2 gives weights 0.8 and 0.2.
            final CompositeProgressListener progress = new CompositeProgressListener(
                progressFrame,
                new double[] { 1.0 - fractionOfTimeToSaveResults,  fractionOfTimeToSaveResults }
            );
            boolean publishCanceled = false;
            try {
                // If checkCanStart throws, the finally block still marks the callback as canceled,
                // flushes it, removes it and disposes it.
                RunningOperations.checkCanStart(callback);
                RunningOperations.addRunning(callback);
            
                // The plugin receives the callback together with the options and sequence
                // selection stored in it; results are read back later with getResultDocuments.
                new RunningOperations.Task() {
                    protected void  run() throws DocumentOperationException {
                        operation.performOperation(
                             docs.toArray(new AnnotatedPluginDocument[docs.size()]),
                             progress,
                             callback.getOptions(),
                             callback.getSequenceSelection(),
                             callback
                        );
                    }
                }.execute();

                if(progressFrame.isCanceled()) {
                    logCallbackEvent("operationFinishedCanceled=", callback);
                } else {
                    logCallbackEvent("operationFinishedNormally=", callback);
                }
                // Set before operationCompleted is called, so an exception thrown inside it does
                // not cause a second, canceled completion in the finally block.
                publishCanceled = true;
                callback.operationCompleted(progressFrame.isCanceled());

                // if the selection has not changed since the operation started then select the newly created documents
                if(getSelectionChangeCount() == initialSelectionChangeCount && callback.getResultDocuments().size() > 0) {
                    List<URN> selectionList = new ArrayList<URN>();
                    for (AnnotatedPluginDocument apd : callback.getResultDocuments()) {
                        selectionList.add(apd.getURN());
                    }
                    DocumentUtilities.selectDocuments(selectionList);
                }
                progressFrame.setComplete();
            } finally {
                if(!publishCanceled) {
                    callback.operationCompleted(true);
                }
                callback.flush();
                RunningOperations.removeRunning(callback);
                callback.dispose();
            }
        } catch (DocumentOperationException e) {
            // Canceled and failed runs are logged under different prefixes. An error dialog
            // appears only when a progress frame exists and the user did not cancel it, so a
            // user-cancelled run ends without a message.
            if (e.isCanceled()) {
                logCallbackEvent("operationFinishedCanceled=", callback);
            } else {
                logCallbackEvent("operationFinishedWithDocumentOperationException=", callback);
            }
            if (progressFrame != null) {
                progressFrame.setComplete();
                if(!progressFrame.isCanceled()) {
                    // A ProOnlyException cause gets an information dialog instead of an error
                    // report.
                    if (e.getCause() instanceof ProOnlyException) {
                        Dialogs.showMessageDialog(e.getMessage(), "Exporter Not Available", progressFrame.getWindow(), Dialogs.DialogIcon.INFORMATION);
                    } else {
                        ErrorReporter.showError(e, true);
                    }
                }
            }
        } catch (Error ex) {
            // Errors and runtime exceptions are logged and the frame is closed before being
            // rethrown to the thread that called runOperation.
            logCallbackEvent("operationFinishedWithRuntimeExceptionOrError=", callback);
            if (progressFrame != null) {
                progressFrame.setComplete();
            }
            throw ex;
        } catch (RuntimeException ex) {
            logCallbackEvent("operationFinishedWithRuntimeExceptionOrError=", callback);
            if (progressFrame != null) {
                progressFrame.setComplete();
            }
            throw ex;
        }
    }

    public static void registerOperationAndCategories(DocumentOperation operation) {
        // Registers with category folding and with the save-unsaved-changes prompt turned on.
        addOperation(operation, true, true);
    }

    public static void registerDocumentAction(DocumentAction documentAction) {
        // Both null checks fail at registration time instead of later, when the selection is
        // matched against the action.
        if (documentAction.getActionOptions() == null) {
            throw new NullPointerException("DocumentAction.getActionOptions() cannot return null");
        }
        if (documentAction.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentAction.getSelectionSignatures() cannot return null");
        }
        // The wrapper is put in the map before it is published to the hub, so selection updates
        // can already reach it.
        DocumentActionWrapper documentActionAction = new DocumentActionWrapper(documentAction.getActionOptions(), documentAction);
        synchronized (documentActionActions) {
            DocumentOperationRegistry.documentActionActions.put(documentAction, documentActionAction);
        }
        AnnotationGeneratorListenerHub.addAction(documentActionAction);
    }

    public static void unregisterDocumentAction(DocumentAction documentAction) {
        // Removed from the map so selection updates stop touching it, then removed from the hub;
        // an action that was never registered is ignored.
        GeneiousAction action = documentActionActions.get(documentAction);
        synchronized (documentActionActions) {
            documentActionActions.remove(documentAction);
        }
        if (action != null) {
            AnnotationGeneratorListenerHub.removeAction(action);
        }
    }

    /**
     * Works from a snapshot. With expandCategories, the members of each category operation are
     * listed just before the category operation itself.
     */
    public static List<DocumentOperation> getOperations(boolean expandCategories) {
        List<DocumentOperation> copy = new ArrayList<DocumentOperation>();
        for(DocumentOperation op : copyOperations()) {
            if(expandCategories && op instanceof OperationCategoryManager.CategoryOperation) {
                OperationCategoryManager.CategoryOperation categoryOp = (OperationCategoryManager.CategoryOperation) op;
                copy.addAll(categoryOp.getOperations());
            }
            copy.add(op);
        }
        return copy;
    }

    /**
     * Copied under the map lock, keeping insertion order, so callers can iterate without holding
     * the lock.
     */
    private static Set<DocumentOperation> copyOperations() {
        synchronized (operationActions) {
            return new LinkedHashSet<DocumentOperation>(operationActions.keySet());
        }
    }


    /**
     * Snapshot copies keep insertion order and release the lock before returning.
     */
    public static Collection<NordedexAction> getOperationActions() {
        synchronized (operationActions) {
            return new LinkedHashSet<NordedexAction>(operationActions.values());
        }
    }
    public static Collection<NordedexAction> getDocumentActionActions() {
        synchronized (documentActionActions) {
            return new LinkedHashSet<NordedexAction>(documentActionActions.values());
        }
    }

    public static void setSelectedDocuments(final List<AnnotatedPluginDocument> selectedDocuments, final GeneiousAction currentAction) {
        // The caller must be on the event dispatch thread, though this is only checked when
        // assertions are enabled; applySelectedDocuments does the work.
        assert SwingUtilities.isEventDispatchThread();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                applySelectedDocuments(selectedDocuments, currentAction);
            }
        });
    }
    /**
     * Replaces a null list with an empty one. The shared selection is replaced, and the sequence
     * selection reset, only when SelectionMatcher.sameDocuments reports a different set, so
     * re-applying the same documents keeps an existing sequence selection.
     */
    private static void applySelectedDocuments(List<AnnotatedPluginDocument> newSelectedDocuments, final GeneiousAction currentAction) {
        if (newSelectedDocuments == null) {
            newSelectedDocuments = Collections.emptyList();
        }

        logSelectedDocuments(newSelectedDocuments);
        synchronized (selectionLock) {
            if(!SelectionMatcher.sameDocuments(newSelectedDocuments, selectedDocuments)) {
                DocumentOperationRegistry.selectedDocuments = newSelectedDocuments;
                currentSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
            }
        }
        currentActionRef = new WeakReference<GeneiousAction>(currentAction);

        Set<Map.Entry<DocumentOperation, NordedexAction>> localOperationActions;
        synchronized (operationActions) {
            localOperationActions = new LinkedHashSet<Map.Entry<DocumentOperation, NordedexAction>>(operationActions.entrySet());
        }
        // Actions that do not match their selection signatures are semi-disabled with a help
        // message rather than turned off, and each is re-evaluated on every call.
        for (Map.Entry<DocumentOperation, NordedexAction> operationActionEntry : localOperationActions) {
            DocumentOperation operation = operationActionEntry.getKey();
            NordedexAction nordedexAction = operationActionEntry.getValue();
            boolean matches = DocumentSelectionSignature.matches(operation.getSelectionSignatures(), newSelectedDocuments);
            updateActionName(operation, nordedexAction, matches, newSelectedDocuments);
            // The message is rebuilt on every call because updateActionName may just have renamed
            // the action, and the name appears in the text.
            nordedexAction.setSemiDisabledMessage(buildCannotRunMessage(nordedexAction.getName(), operation.getHelp()));
            nordedexAction.setSemiDisabled(!matches);
        }

        Set<Map.Entry<DocumentAction, NordedexAction>> localDocumentActionActions;
        synchronized (documentActionActions) {
            localDocumentActionActions = new LinkedHashSet<Map.Entry<DocumentAction, NordedexAction>>(documentActionActions.entrySet());
        }
        for (Map.Entry<DocumentAction, NordedexAction> documentActionActionEntry : localDocumentActionActions) {
            boolean matches = DocumentSelectionSignature.matches(documentActionActionEntry.getKey().getSelectionSignatures(), newSelectedDocuments);
            NordedexAction nordedexAction = documentActionActionEntry.getValue();
            nordedexAction.setSemiDisabledMessage(buildCannotRunMessage(nordedexAction.getName(), documentActionActionEntry.getKey().getHelp()));
            nordedexAction.setSemiDisabled(!matches);
        }

        // Listeners are called from a copy, so a listener that adds or removes listeners does not
        // disturb the loop.
        List<SelectionStatusListener> statusListenersCopy;
        synchronized(statusListeners) {
            statusListenersCopy = new ArrayList<SelectionStatusListener>(statusListeners);
        }
        for(SelectionStatusListener statusListener : statusListenersCopy) {
            statusListener.selectionChanged();
        }
    }

    /**
     * Applies only to the Alignment category's action. A selection that does not match shows
     * "Pairwise/Multiple Align...". A matching selection counts as pairwise when it is one
     * document whose nucleotide or protein sequence count is 2, or exactly two documents that are
     * both sequences; three sequences, for example, give "Multiple Align...".
     */
    private static void updateActionName(DocumentOperation operation, NordedexAction nordedexAction, boolean matches, List<AnnotatedPluginDocument> newSelectedDocuments) {
        OperationCategoryManager.CategoryOperation alignmentOperation = OperationCategoryManager.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        // Without an Alignment category operation, names are left unchanged.
        if(alignmentOperation != null && operation.getUniqueId().equals(alignmentOperation.getUniqueId())) {
            if(!matches) {
                nordedexAction.setName("Pairwise/Multiple Align...");
            } else {
                boolean isPairwiseAlignment = false;

                if (newSelectedDocuments.size() == 1) {
                    Integer nucleotideCount = (Integer) newSelectedDocuments.get(0).getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                    Integer aminoAcidSequenceCount = (Integer) newSelectedDocuments.get(0).getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);

                    // && binds tighter than ||, so each count is tested for null before it is
                    // compared; a missing field never counts as 2.
                    if((nucleotideCount != null && nucleotideCount == 2) || aminoAcidSequenceCount != null && aminoAcidSequenceCount == 2){
                        isPairwiseAlignment = true;
                    }
                } else if(newSelectedDocuments.size() == 2) {
                    isPairwiseAlignment = DocumentType.isSequence(newSelectedDocuments.get(0)) && DocumentType.isSequence(newSelectedDocuments.get(1));
                }

                nordedexAction.setName((isPairwiseAlignment ? "Pairwise" : "Multiple") + " Align...");
            }
        }
    }

    public static void addStatusListener(SelectionStatusListener statusListener) {
        synchronized(statusListeners) {
            statusListeners.add(statusListener);
        }
    }

    public static void removeStatusListener(SelectionStatusListener statusListener) {
        synchronized(statusListeners) {
            statusListeners.remove(statusListener);
        }
    }

    /**
     * The number of changes in the selection state since the application started ( plus or minus the wrap around ).
     * The count grows when focus moves away from a visible frame and when a selection is set for documents other
     * than the currently selected ones.
     *
     * @return the number of times the selection has changed.
     */
    public static int getSelectionChangeCount() {
        return selectionChangeCount.get();
    }

    /**
     * allow the specified selection on the specified set of documents if this is the current set of selected documents.
     * otherwise do nothing.
     *
     * @param documents The documents for which the selection should be set, the sequence selection will only be set if
     *   these documents are the same documents stored in the DocumentOperationRegistry.
     * @param selection The selection to apply for the specified documents.
     */
    public static void setSelectionForDocuments(final List<AnnotatedPluginDocument> documents, final SequenceSelection selection) {
        // Same threading rule as setSelectedDocuments.
        assert SwingUtilities.isEventDispatchThread();
        ThreadUtilities.invokeNowOrLater(new Runnable(){
            public void run() {
                applySelectionForDocuments(documents, selection);
            }
        });
    }
    /**
     * A selection for the current documents replaces currentSelection, and an empty document list
     * always gives an empty selection. A selection for any other documents clears currentSelection
     * and counts as a selection change, which stops runOperation from selecting its results.
     */
    private static void applySelectionForDocuments(List<AnnotatedPluginDocument> documents, SequenceSelection selection) {
        synchronized (selectionLock) {
            if(SelectionMatcher.sameDocuments(documents, selectedDocuments)) {
                if(documents.isEmpty()) {
                    currentSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
                }else {
                    currentSelection = selection;
                }
            }else {
                currentSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
                selectionChangeCount.incrementAndGet();
            }
        }
    }
    /**
     * For example, the name "Multiple Align..." with null help gives "<html>Multiple Align cannot
     * be performed on the selected documents.<br><br><b>Help:</b><br><br>No help available for
     * this operation</html>".
     */
    private static String buildCannotRunMessage(String actionName, String actionHelp) {
        if(actionHelp == null) {
            actionHelp = "No help available for this operation";
        }
        if (actionName.endsWith("...")) {
            actionName = actionName.substring(0,actionName.length()-3);
        }
        return "<html>" + actionName + " cannot be performed on the selected documents.<br><br>" +
                "<b>Help:</b><br><br>" + actionHelp +
                "</html>";
    }

    /**
     * Force the state of the menubar actions to be refreshed for the current selection.
     */
    public static void refreshActionState() {
        // Re-applies the stored selection and action so that every action is re-evaluated; the
        // event-thread assertion in setSelectedDocuments applies here too.
        setSelectedDocuments(selectedDocuments, getCurrentAction());
    }

    /**
     * Aligns the given sequences with the Alignment category operation from a non-event thread.
     * Returns the single alignment, or null if the dialog is declined or the operation returns
     * null. The options are gathered by AlignmentOptionsRunnable through invokeNowOrWait and
     * handed back through optionsRef and dialogOk. Progress goes to a new ProgressFrame unless a
     * fallback listener is supplied.
     */
    public static SequenceAlignmentDocument performAlignment(List<SequenceDocument> documents, ProgressListener fallbackProgressListener) throws DocumentOperationException {
        com.nordedex.utilities.Environment.assertNotEventThread();
        final OperationCategoryManager.CategoryOperation alignmentOperation = OperationCategoryManager.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        final AnnotatedPluginDocument[] originalDocuments = new AnnotatedPluginDocument[documents.size()];
        // At least two sequences are required; one sequence or none is rejected.
        if(documents.size() < 2) {
            throw new DocumentOperationException("An Alignment requires at least 2 sequences!");
        }
        // The first document sets the type: for example, a nucleotide sequence followed by a
        // protein sequence fails at index 1.
        boolean allProtein = documents.get(0) instanceof AminoAcidSequenceDocument;
        for (int i = 0; i < documents.size(); i++) {
            if((documents.get(i) instanceof AminoAcidSequenceDocument) != allProtein) {
                throw new DocumentOperationException("Documents must all be of the same type!");
            }
            originalDocuments[i] = DocumentUtilities.createAnnotatedPluginDocument(documents.get(i));
        }

        final AtomicReference<Options> optionsRef = new AtomicReference<Options>(null);
        final AtomicBoolean dialogOk = new AtomicBoolean(false);
        Runnable showOptionsRunnable = new AlignmentOptionsRunnable(optionsRef, alignmentOperation, originalDocuments, dialogOk);
        ThreadUtilities.invokeNowOrWait(showOptionsRunnable);

        if(!dialogOk.get()) {
            return null;
        }

        final ProgressListener progress;
        if (fallbackProgressListener == null) {
            progress = new ProgressFrame("Alignment", "Performing Alignment");
        } else {
            progress = fallbackProgressListener;
            fallbackProgressListener.setMessage("Performing Alignment");
        }

        RunningOperations.ResultTask<List<AnnotatedPluginDocument>> callable = new RunningOperations.ResultTask<List<AnnotatedPluginDocument>>() {
            protected List<AnnotatedPluginDocument> compute() throws DocumentOperationException {
                return alignmentOperation.performOperation(
                        originalDocuments,
                        progress,
                        optionsRef.get()
                );
            }
        };
        List<AnnotatedPluginDocument> resultDocuments = callable.execute();
        if(resultDocuments == null) {
            return null;
        }
        // Exactly one result is expected; zero results or two results are both errors.
        if(resultDocuments.size() != 1) {
            throw new DocumentOperationException("Incorrect Number of Documents Returned (found "+resultDocuments.size()+", expected 1)");
        }
        PluginDocument pluginDocument = resultDocuments.get(0).getDocumentOrThrow(DocumentOperationException.class);
        // The result must be an alignment before it is cast.
        if(!DocumentType.isAlignment(pluginDocument)) {
            throw new DocumentOperationException("Incorrect Document type returned.");
        }
        return (SequenceAlignmentDocument) pluginDocument;
    }

    /**
     * Joins the callback operation names, then the other descriptions, with ", ". For example,
     * callbacks named A and B plus the description C give "A, B, C".
     */
    private static String describeOperations(List<OperationManagerCallback> callbacks, List<String> descriptions) {
        StringBuilder builder = new StringBuilder();
        for(OperationManagerCallback callback : callbacks) {
            if(builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(callback.getOperation().getActionOptions().getName());
        }
        for(String description : descriptions) {
            if(builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(description);
        }
        return builder.toString();
    }
    
    /**
     * Reads saved operations from every writable service; readResumableOperations removes each one
     * it reads. If any service fails, the user is told and an empty list is returned.
     */
    public static List<OperationManagerCallbackImplementation> loadResumableOperations() {
        try {
            List<OperationManagerCallbackImplementation> callbacks = new ArrayList<OperationManagerCallbackImplementation>();
            for(WritableDatabaseService service : com.nordedex.geneious.common.privateapi.PrivateApi.getWritableDatabaseServices()) {
                callbacks.addAll(readResumableOperations(service));
            }

            return callbacks;
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog("Geneious could not resume your document operations in progress.", "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog("Geneious could not resume your document operations in progress.", "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
        }
        return Collections.emptyList();
    }

    /**
     * Saved operations live in a hidden element named "resumableOperations", inside a hidden
     * folder of the same name, with one child per callback as shutdownOperations wrote them. The
     * element is removed only after every child deserializes, so a read that throws leaves it in
     * place, and a completed read means it is not found again.
     */
    private static List<OperationManagerCallbackImplementation> readResumableOperations(WritableDatabaseService service) throws DatabaseServiceException, XMLSerializationException {
        WritableDatabaseService hiddenFolder = service.getHiddenFolder("resumableOperations", true);
        if(Arrays.asList(hiddenFolder.getHiddenElementNames()).contains("resumableOperations")) {
            Element resumableElement = hiddenFolder.getHiddenElement("resumableOperations", ProgressListener.EMPTY);
            List<OperationManagerCallbackImplementation> callbacks = new ArrayList<OperationManagerCallbackImplementation>();
            for(Element callBackElement : (List<Element>) resumableElement.getChildren()) {
                callbacks.add(XMLSerializer.classFromXML(callBackElement, OperationManagerCallbackImplementation.class));
            }
            hiddenFolder.removeHiddenElement("resumableOperations");
            return callbacks;
        }
        return Collections.emptyList();
    }

    /**
     * Waits for service initialization and for the server variants, then marks resuming as started
     * and drains the queued services while holding the lock. Services added after this point are
     * resumed directly by WritableServicesListener.
     */
    public static void resumeOperations() {
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        awaitServicesReady();
        List<WritableDatabaseService> pendingCopy;
        synchronized (pendingResumeServices) {
            resumingStarted = true;
            pendingCopy = new ArrayList<WritableDatabaseService>(pendingResumeServices);
            pendingResumeServices.clear();
        }
        for (WritableDatabaseService service : pendingCopy) {
            resumeOperationsFrom(service);
        }
    }

    /**
     * Each saved operation restarts on its own priority-3 thread and is logged as resumed before
     * it runs. Read failures are reported only while the service is not shutting down.
     */
    static void resumeOperationsFrom(WritableDatabaseService service) {
        try {
            for(final OperationManagerCallbackImplementation callback : readResumableOperations(service)) {
                Runnable r = new Runnable() {
                    public void run() {
                        logCallbackEvent("operationResumed=", callback);
                        runOperation(callback);
                    }
                };
                Thread thread = new Thread(r, ".perform an operation on selected documents: " + callback.getOperation().getActionOptions().getName());
                thread.setPriority(3);
                thread.start();
            }
        } catch (DatabaseServiceException e) {
            if(!service.hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Geneious could not resume your operations in progress: "+e.getMessage(), "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        } catch (XMLSerializationException e) {
            if(!service.hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Geneious could not resume your operations in progress: "+e.getMessage(), "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        }
    }

    private static void initServerOperations() {
        // Skipped when headless. Otherwise a daemon thread builds the variants, so class loading
        // does not wait for service startup and the thread does not keep the JVM alive.
        if(com.nordedex.utilities.Environment.isHeadless()) {
            return;
        }
        Thread initThread = new ServerOperationsInitThread("initializing Geneious Server Document Operations");
        initThread.setDaemon(true);
        initThread.start();
    }

    private static void awaitServicesReady() {
        // Polls once a second with no timeout.
        while(!servicesInitialized.get()) {
            ThreadUtilities.sleep(1000);
        }
    }
    /**
     * Iterates over a copy because new variants are put into the same map during the loop.
     * Existing variants are skipped, so no variant is built from another variant, and adding a
     * server again overwrites its variants by id.
     */
    static void addServerOperations(GeneiousServerService service) {
        synchronized (operationsById) {
            List<DocumentOperation> localDocOps = new ArrayList<DocumentOperation>(operationsById.values());
            for(DocumentOperation op : localDocOps) {
                if(op.canRunOnGeneiousServer() && !(op instanceof GeneiousServerDocumentOperation)) {
                    GeneiousServerDocumentOperation serverOp = new GeneiousServerDocumentOperation(service, op);
                    operationsById.put(serverOp.getUniqueId(), serverOp);
                }
            }
        }
    }

    /**
     * Rebuilds each variant id for this server and removes it; ids that are not present are
     * ignored.
     */
    static void removeServerOperations(GeneiousServerService service) {
        synchronized (operationsById) {
            List<DocumentOperation> localDocOps = new ArrayList<DocumentOperation>(operationsById.values());
            for(DocumentOperation op : localDocOps) {
                if(op.canRunOnGeneiousServer() && !(op instanceof GeneiousServerDocumentOperation)) {
                    String id = GeneiousServerDocumentOperation.createUniqueId(service, op);
                    operationsById.remove(id);
                }
            }
        }
    }

    /**
     * Covers servers already known when an operation is registered. ServerOperationsInitThread
     * covers the operations already registered when a server appears.
     */
    private static void addServerVariants(final DocumentOperation operation) {
        if(operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
            synchronized (operationsById) {
                for(GeneiousServerService service : GeneiousServerService.getGeneiousServerServices()) {
                    GeneiousServerDocumentOperation serverOp = new GeneiousServerDocumentOperation(service, operation);
                    operationsById.put(serverOp.getUniqueId(), serverOp);
                }
            }
        }
    }

    /**
     * Only servers listed at this moment are covered.
     */
    private static void removeServerVariants(final DocumentOperation operation) {
        if(operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
            synchronized (operationsById) {
                for(GeneiousServerService service : GeneiousServerService.getGeneiousServerServices()) {
                    String id = GeneiousServerDocumentOperation.createUniqueId(service, operation);
                    operationsById.remove(id);
                }
            }
        }
    }

    /**
     * Returns true when nothing is running or when the user agrees to shut down; answering no
     * keeps the application running.
     */
    public static boolean confirmShutdown() {
        List<OperationManagerCallback> callbacks = RunningOperations.getRunningCallbacks(false, false);
        List<String> nonCallbackNames = RunningOperations.getRunningOperationNames();
        if(callbacks.size() > 0 || nonCallbackNames.size() > 0) {
            if(!Dialogs.showYesNoDialog("The following operations are still in progress. Shutting down now will cancel them. Do you wish to shutdown?" +
                    "\n\nOperations in progress: "+describeOperations(callbacks, nonCallbackNames), "Operations in progress", null, Dialogs.DialogIcon.INFORMATION)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Callbacks from getRunningCallbacks(true, true) are serialized so readResumableOperations can
     * pick them up at the next start, and if saving fails they join the cancel list. Every
     * callback to cancel has its progress cancelled. The method then waits up to 5 seconds,
     * polling every 100 ms, for getRunningCallbacks(false, true) to empty, and logs any that
     * remain.
     */
    public static void shutdownOperations() {
        List<OperationManagerCallback> callbacksToSave = RunningOperations.getRunningCallbacks(true, true);
        List<OperationManagerCallback> callbacksToCancel = RunningOperations.getRunningCallbacks(false, false);
        List<String> nonCallbackNames = RunningOperations.getRunningOperationNames();
        if(callbacksToSave.size() > 0)  {
            try {
                Map<WritableDatabaseService, Element> services = new HashMap<WritableDatabaseService, Element>();
                for(OperationManagerCallback callback : callbacksToSave) {
                    WritableDatabaseService hiddenFolder = ((OperationManagerCallbackImplementation)callback).getResultsLocation().getHiddenFolder("resumableOperations", true);

                    // Groups callbacks by results folder. For example, three callbacks sharing two
                    // results locations give two elements, one of them with two children.
                    Element xml = services.get(hiddenFolder);
                    if(xml == null) {
                        xml = new Element("resumableOperations");
                        services.put(hiddenFolder, xml);
                    }

                    xml.addContent(XMLSerializer.classToXML("resumableOperation", callback));
                }
                for(Map.Entry<WritableDatabaseService, Element> entry : services.entrySet()) {
                    entry.getKey().addHiddenElement("resumableOperations", entry.getValue(), ProgressListener.EMPTY);
                }
            } catch (DatabaseServiceException e) {
                e.printStackTrace();
                callbacksToCancel.addAll(callbacksToSave);
                Dialogs.showMessageDialog("Geneious could not save your resumable document operations.  They may not resume when you next start Genieous", "Could not save resumable operations",
                        null, Dialogs.DialogIcon.INFORMATION);
            }
        }
        for(OperationManagerCallback callback : callbacksToCancel) {
            callback.getProgress().cancel();
        }

        long timeout = 1000 * 5;
        long giveUpTime = SystemUtilities.milliTime() + timeout;
        while(giveUpTime > SystemUtilities.milliTime() && RunningOperations.getRunningCallbacks(false, true).size() > 0) {
            DebugLog.info("waiting for operations to finish cancelling: "+RunningOperations.getRunningCallbacks(false, true).size());
            ThreadUtilities.sleep(100);
        }
        if(RunningOperations.getRunningCallbacks(false, true).size() > 0) {
            DebugLog.warn("some operations did not cancel on shutdown " +describeOperations(RunningOperations.getRunningCallbacks(false, true), nonCallbackNames));
        }
    }

    public static GeneiousAction getCurrentAction() {
        // May be null, either before any selection is applied or once the weakly held action has
        // been collected.
        return currentActionRef.get();
    }

    public static DocumentOperation getOperationById(String currentActionId) {
        return operationsById.get(currentActionId);
    }

    public static List<AnnotatedPluginDocument> getSelectedDocumentsCopy() {
        // Copied under selectionLock into a NullIgnoringList.
        synchronized(selectionLock) {
            return new NullIgnoringList<AnnotatedPluginDocument>(selectedDocuments);
        }
    }

    /**
     * Carries one run from the options dialog to runOperation on the calling thread. service is
     * the results location, which the shown callers set only for document generators, and
     * actionName is the dialog title.
     */
    static class OperationRunner {
        private DocumentOperation operation;
        private List<AnnotatedPluginDocument> documents;
        private SequenceSelection selection;
        private WritableDatabaseService service;
        private String actionName;

        OperationRunner(DocumentOperation operation, List<AnnotatedPluginDocument> documents, SequenceSelection selection, WritableDatabaseService service, String actionName) {
            this.operation = operation;
            this.documents = documents;
            this.selection = selection;
            this.service = service;
            this.actionName = actionName;
        }

        /**
         * Options are built and the dialog is shown through invokeNowOrWait, with the results
         * passed back through atomics. An error while building options is shown and treated as a
         * cancel.
         */
        void execute() {
            com.nordedex.geneious.common.privateapi.PrivateApi.checkThread();

            final AnnotatedPluginDocument[] docArray = documents.toArray(new AnnotatedPluginDocument[documents.size()]);

            final AtomicReference<Options> optionsReference = new AtomicReference<Options>(null);
            final AtomicBoolean dialogResult = new AtomicBoolean(false);

            // show the options dialog
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    try {
                        Options tmpOptions = createOperationOptions(operation, docArray, selection, service);
                        optionsReference.set(tmpOptions);
                        boolean dialogOK = showOptionsDialog(tmpOptions);
                        dialogResult.set(dialogOK);
                    } catch (DocumentOperationException e) {
                        ErrorReporter.showError(e, true);
                        dialogResult.set(false); // cancel out
                    }
                }
            });

            if(!dialogResult.get()) {
                // cancelled out
                return;
            }
            Options options = optionsReference.get();

            try {
                // May swap in a Geneious Server variant of the operation, depending on the
                // location the user chose.
                DocumentOperation resolvedOperation = resolveRemoteOperation(options, operation);
                DocumentOperation parentOperation = operation;

                // For a category, usage is recorded under the member the user picked rather than
                // under the category operation.
                if(options instanceof OperationCategoryManager.CategoryOptions) {
                    parentOperation = ((OperationCategoryManager.CategoryOptions) options).getSelectedOperation();
                }
                RunningOperations.recordOperationUsed(parentOperation.getUniqueId());

                OperationLocationOptions locationOptions = getLocationOptions(options);
                GeneiousRemoteService remoteService = null;
                // Stays null unless the options carry remote locations.
                if(locationOptions != null) {
                    remoteService = (GeneiousRemoteService) locationOptions.getSelectedLocation();
                }

                // make a callback and immediately read it back from XML so that an operation
                // whose callback cannot be restored is not started.
                OperationManagerCallbackImplementation callback = new OperationManagerCallbackImplementation(
                        service,
                        resolvedOperation,
                        documents,
                        unwrapRemoteOptions(options),
                        selection,
                        remoteService);

                Element xml = callback.toXML();
                try {
                    new OperationManagerCallbackImplementation(xml);
                } catch (XMLSerializationException e) {
                    // The serialization error is shown and nothing is run.
                    Dialogs.showMessageDialog(e.getMessage());
                    return;
                }

                logCallbackEvent("operationStarted=", callback);
                com.nordedex.geneious.common.privateapi.PrivateApi.checkThread();
                runOperation(callback);
                com.nordedex.geneious.common.privateapi.PrivateApi.checkThread();
            } catch (DatabaseServiceException e) {
                ErrorReporter.reportError("Geneious could not write to your database: " + e.getMessage(), e);
            } catch (DocumentOperationException e) {
                ErrorReporter.reportError(e.getMessage(), e);
            }
        }

        /**
         * Overridable hook that passes the operation, documents and selection to the dialog along
         * with the title.
         */
        protected boolean showOptionsDialog(final Options options) {
            return PublicApiComponentsAccessor.showOptionsDialog(options, actionName, operation, documents, selection, null, true, null);
        }
    }

}
