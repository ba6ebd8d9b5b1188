/*
 * A Swing action that selects a table row's result documents when fired, working off the calling
 * thread and telling the user when selection fails.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SelectDocumentsAction extends AbstractAction {
    final CallbackOperationTableRow row;

    SelectDocumentsAction(CallbackOperationTableRow row) {
        this.row = row;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The lookup runs on its own named thread, so the thread that fired the action is not held
        // up while documents are found.
        new Thread("SelectDocuments") {
            @Override
            public void run() {
                // A false result for the row's i field leads to the warning dialog; a true result
                // ends the thread without any message.
                if (!DocumentUtilities.selectDocuments(row.i)) {
                    Dialogs.showMessageDialog("<html><b>The result documents could not be found</b><br><br>They have probably been deleted.", "Unable to select Results");
                }
            }
        }.start();
    }
}
