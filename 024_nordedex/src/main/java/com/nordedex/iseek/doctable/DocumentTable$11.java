package com.nordedex.iseek.doctable;

import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;

import java.util.List;

/**
 * Shown only if its table has more than a single LoadDocumentsViewer; otherwise the frame is
 * disposed unseen.
 */
class DocumentTable$11 implements Runnable {
  final DocumentTable$6 this$1;

  DocumentTable$11(DocumentTable$6 outer) {
    this.this$1 = outer;
  }

  public void run() {
    List viewerWrappers = this.this$1.val$table.getViewerWrappersWithSelectedFirst();
    if ((viewerWrappers.size() == 1) && ((((DocumentViewerWrapper) viewerWrappers.get(0)).getDocumentViewer() instanceof LoadDocumentsViewerFactory.LoadDocumentsViewer))) {
      this.this$1.val$frame.dispose();
    } else {
      // Menu bar and title are set before setVisible so the frame first appears complete.
      this.this$1.val$menuHelper.assignDocumentFrameMenuBar(this.this$1.val$frame);

      this.this$1.val$frame.setTitle(this.this$1.val$table.getNameForDocuments());
      this.this$1.val$frame.setVisible(true);
    }
  }
}
