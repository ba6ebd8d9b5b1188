/*
 * A titled task built on com.nordedex.core.f.a that first cancels any cell edit in the document
 * table on the event thread, then acts on the documents held in the AtomicReference. When isDelete
 * is true, the documents are deleted through the partially writable service if the table has one,
 * and removed from the table's document list. Otherwise they are passed to B.a_3. GuiUtils.a and
 * GuiUtils.c are called before and after the work.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.B;
import com.nordedex.utilities.GuiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class DocumentTable$35 extends com.nordedex.core.f.a {
    final boolean isDelete;
    final AtomicReference documents;
    final DocumentTable table;

    DocumentTable$35(DocumentTable iseekdocumenttable, String title, String message, com.nordedex.core.f.a.a_2 options, boolean bool, AtomicReference atomicreference) {
        super(title, message, options);
        table = iseekdocumenttable;
        isDelete = bool;
        documents = atomicreference;
    }

    @Override
    protected com.nordedex.core.f.a.b b_3() {
        GuiUtils.a();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                table.editingCanceled(null);
            }
        });
        if (isDelete) {
            if (table.partiallyWritableService != null) {
                try {
                    // The service gets a copy of the collection, and the table's list is changed
                    // only after the call returns; on a DatabaseServiceException the rows stay in
                    // place and a warning is shown.
                    table.partiallyWritableService.deleteDocuments(new ArrayList(((Collection) documents.get())));
                    table.getDocuments().removeAll((Collection) documents.get());
                } catch (DatabaseServiceException e) {
                    Dialogs.showMessageDialog(e.getMessage(), "Could not delete documents", table, Dialogs.DialogIcon.WARNING);
                }
            } else {
                // Without a service, the documents are only removed from the table's document
                // list.
                table.getDocuments().removeAll((Collection) documents.get());
            }
        }
        else {
            B.a_3((List) documents.get());
        }
        GuiUtils.c();
        return com.nordedex.core.f.a.c;
    }
}
