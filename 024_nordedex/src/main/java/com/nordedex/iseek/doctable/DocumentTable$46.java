package com.nordedex.iseek.doctable;

class DocumentTable$46 implements Runnable {
  final DocumentTable$45 this$1;

  DocumentTable$46(DocumentTable$45 outer) {
    this.this$1 = outer;
  }

  public void run() {
    // Flag cleared before selectionChanged, so changes raised during it schedule a new pass.
    this.this$1.this$0.pendingSelectionChanged = false;
    this.this$1.this$0.selectionChanged();
  }
}
