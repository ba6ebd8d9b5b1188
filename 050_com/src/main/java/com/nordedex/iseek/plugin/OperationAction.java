/*
 * Menu action for one registered document operation. When it fires, it snapshots the selection,
 * optionally asks the user to save unsaved changes, and lets the user reorder documents when the
 * operation depends on order. It then checks the selection signatures again and continues on a new
 * priority-3 thread. There, performAction loads documents if the operation requires it and picks a
 * results location for document generators. It takes the registry's sequence selection only if the
 * documents still match, and hands the run to DocumentOperationRegistry.OperationRunner.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.DocumentOrderDialog;
import com.nordedex.core.documents.DocumentLoader;
import com.nordedex.core.documents.DocumentOrdering;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.iseek.gui.SelectionMatcher;
import com.nordedex.iseek.gui.UnsavedChangesPrompt;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.DebugLog;

final class OperationAction extends NordedexAction {
    final DocumentOperation operation;
    final boolean promptForSavingChangesFirst;
    /**
     * The registry passes the same options object here and to the superclass; its name becomes the
     * dialog title and appears in the debug log.
     */
    final GeneiousActionOptions actionOptions;

    OperationAction(GeneiousActionOptions actionOptions, DocumentOperation documentOperation, final boolean promptForSavingChangesFirst, final GeneiousActionOptions _actionOptions) {
        super(actionOptions);
        this.operation = documentOperation;
        this.promptForSavingChangesFirst = promptForSavingChangesFirst;
        this.actionOptions = _actionOptions;
    }

    public void actionDone(ActionEvent e) {

        List<AnnotatedPluginDocument> localSelectedDocuments;
        synchronized (DocumentOperationRegistry.selectionLock) {
            localSelectedDocuments = new ArrayList(DocumentOperationRegistry.selectedDocuments);
        }
        // An operation with no selection signatures runs with no documents, whatever is selected.
        if (operation.getSelectionSignatures().length == 0) {
            localSelectedDocuments = Collections.emptyList();
        }

        GeneiousAction currentAction = DocumentOperationRegistry.getCurrentAction();
        // The prompt applies only when documents feed the operation; if saveOrContinue returns
        // false, the action stops.
        if (currentAction != null && promptForSavingChangesFirst && operation.getSelectionSignatures().length > 0) {
            if (!UnsavedChangesPrompt.saveOrContinue(currentAction, "To have these changes apply to the operation they must be saved.", "Changes could not be saved. Do you want to continue and perform the operation without the changes?", null)) {
                return;
            }
        }

        String orderDependentOperationMessage = operation.getOrderDependentOperationMessage();

        // Only order-dependent operations show the order dialog. Cancelling it stops the action,
        // and the reordered list replaces the snapshot.
        if(orderDependentOperationMessage != null) {
            List orderableDocs = DocumentOrdering.toOrderable(localSelectedDocuments);
            if(!DocumentOrderDialog.confirmOrder(orderDependentOperationMessage, orderableDocs)) {
                return;
            }
            localSelectedDocuments = DocumentOrdering.fromOrderable(orderableDocs);
        }
        
        final List<AnnotatedPluginDocument> localList = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument doc : localSelectedDocuments) {
            localList.add(doc);
        }

        // A document set that does not match at this point throws IllegalStateException instead of
        // starting the operation.
        if (DocumentSelectionSignature.matches(operation.getSelectionSignatures(), localList)) {
            Runnable r = new Runnable() {
                final List<AnnotatedPluginDocument> documents = localList;
                public void run() {
                    performAction(actionOptions.getName(), documents);
                }
            };

            Thread performRunnableAction = new Thread(r,".perform an operation on selected documents: " + operation.getActionOptions().getName());
            performRunnableAction.setPriority(3);
            performRunnableAction.start();
        } else {
            throw new IllegalStateException("Operation "+actionOptions.getName()+"/"+operation.getUniqueId()+" somehow got invoked with a non-matching document set of " + localList.size() + " documents");
        }
    }


    private void performAction(String actionName, List<AnnotatedPluginDocument> localSelectedDocuments){
        DocumentLoader documentLoader = new DocumentLoader();
        // Loading for options uses a true second argument. Loading for the run happens only if the
        // documents were not already loaded, so they are never loaded twice.
        if(operation.loadDocumentsBeforeShowingOptions()) {
            if(!documentLoader.load(localSelectedDocuments, true, null, null)) {
                // user canceled loading docs
                return;
            }
        }

        // Runs on the worker thread started by actionDone.
        com.nordedex.utilities.Environment.assertNotEventThread();
        DebugLog.debug("doing operation " + actionOptions.getName());

        if( operation.loadDocumentsBeforeRunningOperation() && !operation.loadDocumentsBeforeShowingOptions() ) {
            if(!documentLoader.load(localSelectedDocuments, false, null, null)) {
                // user canceled loading docs
                return;
            }
        }

        // document generators need a location to save their results
        WritableDatabaseService saveAlignmentTarget = null;
        if(operation.isDocumentGenerator()) {
            saveAlignmentTarget = ImportTargetChooser.chooseTarget(false, null, null, null);
            if(saveAlignmentTarget == null) {
                return;
            }
        }

        // Defaults to an empty selection; the registry's sequence selection is used only when it
        // belongs to these same documents.
        SequenceSelection selectionCopy = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
        synchronized (DocumentOperationRegistry.selectionLock) {
            if (SelectionMatcher.sameDocuments(localSelectedDocuments, DocumentOperationRegistry.selectedDocuments)) {
                selectionCopy = DocumentOperationRegistry.currentSelection;
            }
        }

        DocumentOperationRegistry.OperationRunner runner = new DocumentOperationRegistry.OperationRunner(
                operation,
                localSelectedDocuments,
                selectionCopy,
                saveAlignmentTarget,
                actionOptions.getName());
        runner.execute();

        // execute runs the whole operation synchronously, so the documents stay loaded until the
        // run finishes.
        documentLoader.release();
    }
}
