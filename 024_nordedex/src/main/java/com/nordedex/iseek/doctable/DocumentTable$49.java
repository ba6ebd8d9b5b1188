/*
 * Background task that removes documents held in an AtomicReference. It first cancels any cell
 * edit by running DocumentTable$50 and waiting for it. When deleteDocuments is true, it deletes
 * through the partially writable service if one exists and then drops the documents from the
 * table's list. Otherwise it passes them to DocumentRemover. Busy state begins before this work
 * and ends after it.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.tasks.BackgroundTask;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DocumentRemover;
import com.nordedex.utilities.GuiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class DocumentTable$49 extends BackgroundTask {
  final AtomicReference val$documents;
  final boolean val$deleteDocuments;
  final DocumentTable this$0;

  DocumentTable$49(DocumentTable table, String name, String description, BackgroundTask.Options options, boolean deleteDocuments, AtomicReference documents)
  {
    super(name, description, options);
    this.this$0 = table;
    this.val$deleteDocuments = deleteDocuments;
    this.val$documents = documents;
  }

  @Override
  protected BackgroundTask.Result execute() {
    GuiUtils.beginBusy();
    // invokeNowOrWait blocks until the edit is canceled, so removal starts only after that.
    ThreadUtilities.invokeNowOrWait(new DocumentTable$50(this));
    if (this.val$deleteDocuments) {
      // Without a partially writable service, the documents are only removed from the table's own
      // list.
      if (this.this$0.partiallyWritableService != null)
        try {
          // A new ArrayList of the documents is passed to the service.
          this.this$0.partiallyWritableService.deleteDocuments(new ArrayList((Collection)this.val$documents.get()));
          // This runs only if the service call returned normally. On DatabaseServiceException the
          // documents stay listed and a warning dialog shows the message.
          this.this$0.getDocuments().removeAll((Collection)this.val$documents.get());
        }
        catch (DatabaseServiceException e) {
          Dialogs.showMessageDialog(e.getMessage(), "Could not delete documents", this.this$0, Dialogs.DialogIcon.WARNING);
        }
      else {
        this.this$0.getDocuments().removeAll((Collection)this.val$documents.get());
      }
    }
    else DocumentRemover.removeDocuments((List)this.val$documents.get());
    GuiUtils.endBusy();
    // COMPLETED is returned here even when the delete failed and a warning was shown.
    return BackgroundTask.COMPLETED;
  }
}
