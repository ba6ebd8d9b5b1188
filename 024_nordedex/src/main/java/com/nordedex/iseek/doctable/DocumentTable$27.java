/*
 * Listener that keeps the table in step with document events. An added or changed document only
 * schedules a new copy, filter and sort. A removal hands its work to DocumentTable$30 through
 * ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.DocumentListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class DocumentTable$27 implements DocumentListener {
  final DocumentTable this$0;

  DocumentTable$27(DocumentTable table) {
    this.this$0 = table;
  }

  public void documentChanged(AnnotatedPluginDocument document, boolean repopulateDocumentViewers) {
    this.this$0.startCopyFilterAndSortSoon();
  }

  @Override
  public void documentRemoved(AnnotatedPluginDocument document) {
    // Removal needs more than a re-sort, because the viewers may be showing the removed document.
    ThreadUtilities.invokeNowOrLater(new DocumentTable$30(this, document));
  }

  @Override
  public void documentAdded(AnnotatedPluginDocument document) {
    this.this$0.startCopyFilterAndSortSoon();
  }
}
