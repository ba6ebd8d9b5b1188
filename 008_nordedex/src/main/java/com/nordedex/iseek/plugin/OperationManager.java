/*
 * Holds the menu actions for plugin DocumentOperations and DocumentActions, each in a static map
 * keyed by the plugin object, and registers or removes them with ActionsManager.
 * updateEnabledState stores the selection in currentDocuments, which fired actions later read. It
 * then enables each action whose selection signatures match the selected document classes.
 * foregroundOperation is shared with running operations to decide whether their results are shown.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.GeneiousAction;
import com.nordedex.geneious.publicapi.core.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.iseek.application.ActionsManager;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class OperationManager {

    /**
     * Maps each DocumentOperation to its menu action so that removal and enabling can find it.
     */
    public static Map operationActions = new HashMap();
    public static Map documentActions = new HashMap();

    /**
     * Remove operation from operation list.
     *
     * @param operation the operation to remove
     */
    public static void removeOperation(DocumentOperation operation) {
        // For an operation that was never added, action is null and only the log line has an
        // effect.
        GeneiousAction action = (GeneiousAction) operationActions.get(operation);
        operationActions.remove(operation);
        Logs.logFine("remove operation =" + action);
        if (action != null) {
            ActionsManager.removeAction(action);
        }
    }

    /**
     * Add operation to menu
     *
     * @param operation the operation to add
     */
    public static void addOperation(DocumentOperation operation) {
        GeneiousActionOptions def = operation.getActionOptions();
        // The same options serve as the action's own options and as the source of the
        // progress-frame title.
        GeneiousAction action = new OperationManager$1(def, operation, def);
        operationActions.put(operation, action);
        ActionsManager.addAction(action);
    }

    /**
     * Set true when each operation starts and cleared by its focus listener; read when its results
     * are saved to choose whether they are shown.
     */
    public static boolean foregroundOperation = true;


    /**
     * Add DocumentAction to menu
     *
     * @param operation the operation to add
     */
    public static void addDocumentAction(DocumentAction operation) {
        GeneiousActionOptions def = operation.getActionOptions();
        final DocumentAction documentAction = operation;
        GeneiousAction action = new GeneiousAction(def) {
            @Override
            public final void actionPerformed(ActionEvent e) {
                // The selection is read when the menu item fires, and the plugin's action then
                // runs on a priority-3 thread, off the event thread.
                AnnotatedPluginDocument[] docs = DocumentList.Utilities.getInternalAnnotatedDocuments(currentDocuments);
                Runnable runnable = new Runnable() {
                    public void run() {
                        documentAction.actionPerformed(docs);
                    }
                };
                Thread thread = new Thread(runnable);
                thread.setPriority(3);
                thread.start();
            }
        };
        documentActions.put(operation, action);
        ActionsManager.addAction(action);
    }

    /**
     * Remove the document action from menu
     *
     * @param operation the operation to remove
     */
    public static void removeDocumentAction(DocumentAction operation) {
        GeneiousAction action = (GeneiousAction) documentActions.get(operation);
        documentActions.remove(operation);
        if (action != null) {
            ActionsManager.removeAction(action);
        }
    }

    public static Collection getOperationActions() {
        return operationActions.values();
    }

    public static Collection getDocumentActions() {
        return documentActions.values();
    }

    /**
     * The last selection passed to updateEnabledState; it is null until the first call.
     */
    public static DocumentList currentDocuments;

    /**
     * Enable/disable menu items in response to selection change.
     */
    public static void updateEnabledState(DocumentList documents) {
        currentDocuments = documents;
        Class[] classes = DocumentList.Utilities.getInternalDocumentClasses(currentDocuments);
        for (Object o1 : operationActions.keySet()) {
            DocumentOperation operation = (DocumentOperation) o1;
            GeneiousAction action = (GeneiousAction) operationActions.get(operation);
            // A null signature array disables the action, and an empty one enables it for any
            // selection.
            boolean enabled = SelectionSignatureUtilities.matchesSignatures(operation.getSelectionSignatures(), classes);
            action.setEnabled(enabled);
        }
        for (Object o : documentActions.entrySet()) {
            Map.Entry me = (Map.Entry) o;
            DocumentAction action1 = (DocumentAction) me.getKey();
            GeneiousAction action = (GeneiousAction) me.getValue();
            boolean enabled = SelectionSignatureUtilities.matchesSignatures(action1.getSelectionSignatures(), classes);
            action.setEnabled(enabled);
        }
    }

    public static void refreshEnabledState() {
        // Re-checks the enabled states against the stored selection without changing it.
        updateEnabledState(currentDocuments);
    }

}
