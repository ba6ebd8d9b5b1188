package com.nordedex.iseek.doctable;

class DocumentTable$26 implements Runnable {
  final DocumentTable$23 this$2;

  DocumentTable$26(DocumentTable$23 outer) {
    this.this$2 = outer;
  }

  public void run() {
    // Last hop of the chain begun by DocumentTable$12; sets the frame's extended state.
    this.this$2.this$1.this$0.val$frame.setExtendedState(6);
  }
}
