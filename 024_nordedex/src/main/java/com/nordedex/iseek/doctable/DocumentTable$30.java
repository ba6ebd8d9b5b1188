/*
 * Work done after a document is removed. It clears the viewers panel if that panel shows the
 * document, schedules a new copy, filter and sort, then calls DocumentUpdates.refresh.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.iseek.application.DocumentUpdates;

class DocumentTable$30 implements Runnable {
  final DocumentTable$27 this$1;
  final AnnotatedPluginDocument val$document;

  DocumentTable$30(DocumentTable$27 outer, AnnotatedPluginDocument document) {
    this.this$1 = outer;
    this.val$document = document;
  }

  public void run() {
    // The panel is cleared only when it shows the removed document, so a view of any other
    // document stays open.
    if (this.this$1.this$0.viewersPanel.isViewingDocument(this.val$document)) {
      this.this$1.this$0.viewersPanel.clear();
    }

    this.this$1.this$0.startCopyFilterAndSortSoon();

    DocumentUpdates.refresh();
  }
}
