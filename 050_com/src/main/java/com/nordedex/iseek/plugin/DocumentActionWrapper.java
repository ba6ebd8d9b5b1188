/*
 * Menu action that runs a plugin DocumentAction on the registry's current document selection. Each
 * activation copies the shared selection under the registry's selection lock and converts it to an
 * array. It then calls the wrapped action on a new priority-3 thread, so the thread that fired the
 * event does not wait for the action.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.DocumentSupport;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

final class DocumentActionWrapper extends NordedexAction {
    final DocumentAction documentAction;

    DocumentActionWrapper(GeneiousActionOptions actionOptions, DocumentAction documentAction) {
        super(actionOptions);
        this.documentAction = documentAction;
    }

    public void actionDone(ActionEvent e) {
        List<AnnotatedPluginDocument> localSelectedDocuments;
        // applySelectedDocuments swaps selectedDocuments under this same lock, so the copy never
        // mixes two selections.
        synchronized (DocumentOperationRegistry.selectionLock) {
            localSelectedDocuments = new ArrayList<AnnotatedPluginDocument>(DocumentOperationRegistry.selectedDocuments);
        }
        final AnnotatedPluginDocument[] documents = DocumentSupport.Conversion.toDocumentArray(localSelectedDocuments);
        Runnable r = new Runnable() {
            // Captured as a final field so the worker thread sees the snapshot taken above, not
            // any later selection.
            final AnnotatedPluginDocument[] documentArray = documents;        
            public void run() {
                documentAction.actionPerformed(documentArray);
            }
        };

        Thread thread = new Thread(r, "Perform a document action");
        // Priority 3 is below Thread.NORM_PRIORITY (5).
        thread.setPriority(3);
        thread.start();
    }
}
