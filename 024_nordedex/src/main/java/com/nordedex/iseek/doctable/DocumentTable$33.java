/*
 * Thread that repeats while headerDragScrolling is true: it sleeps 100 ms, then queues one scroll
 * step (DocumentTable$34), which gives about ten steps a second.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class DocumentTable$33 extends Thread {
  final DocumentTable$32 this$1;

  DocumentTable$33(DocumentTable$32 outer, String name) {
    super(name);
    this.this$1 = outer;
  }

  public void run() {
    while (this.this$1.this$0.headerDragScrolling) {
      ThreadUtilities.sleep(100L);

      ThreadUtilities.invokeNowOrLater(new DocumentTable$34(this));
    }
  }
}
