/*
 * Cancels the document table's current cell edit, run by DocumentTable$49 before it removes
 * documents.
 */
package com.nordedex.iseek.doctable;

class DocumentTable$50 implements Runnable {
  final DocumentTable$49 this$1;

  DocumentTable$50(DocumentTable$49 outer) {
    this.this$1 = outer;
  }

  public void run() {
    this.this$1.this$0.editingCanceled(null);
  }
}
