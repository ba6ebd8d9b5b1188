/*
 * Runnable that re-runs the table's checkMenuActions each time DocumentTable$40 fires.
 */
package com.nordedex.iseek.doctable;

class DocumentTable$44 implements Runnable {
  final DocumentTable$40 this$1;

  DocumentTable$44(DocumentTable$40 outer) {
    this.this$1 = outer;
  }

  public void run() {
    this.this$1.this$0.checkMenuActions();
  }
}
