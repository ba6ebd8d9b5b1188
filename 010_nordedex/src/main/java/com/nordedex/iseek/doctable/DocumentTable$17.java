/*
 * Keeps a DocumentTable current by asking it to recopy, filter and sort its rows soon whenever a
 * watched document changes or one of the events a and b arrives.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.C;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class DocumentTable$17 implements C {
    final DocumentTable table;

    DocumentTable$17(DocumentTable iseekdocumenttable) {
        table = iseekdocumenttable;
    }

    @Override
    public void documentChanged(AnnotatedPluginDocument annotatedplugindocument, boolean bool) {
        table.startCopyFilterAndSortSoon();
    }

    @Override
    public void a(final AnnotatedPluginDocument document) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                // For event a, the viewers are cleared only when they show that very document; the
                // refresh is started after that.
                if (table.viewersPanel.isViewingDocument(document)) {
                    table.viewersPanel.clear();
                }
                table.startCopyFilterAndSortSoon();
                com.nordedex.iseek.application.N.a_6();
            }
        });
    }

    @Override
    public void b(AnnotatedPluginDocument annotatedplugindocument) {
        table.startCopyFilterAndSortSoon();
    }
}
