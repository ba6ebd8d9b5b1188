package com.nordedex.iseek.doctable;

import javax.swing.SwingUtilities;

/**
 * Second hop; DocumentTable$23 runs after one more event-queue pass.
 */
class DocumentTable$16 implements Runnable {
  final DocumentTable$12 this$0;

  DocumentTable$16(DocumentTable$12 outer) {
    this.this$0 = outer;
  }

  public void run() {
    SwingUtilities.invokeLater(new DocumentTable$23(this));
  }
}
