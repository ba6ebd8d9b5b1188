/*
 * Drag listener that starts an auto-scroll thread when a drag leaves the table's visible area.
 * When the drag returns, it clears the shared headerDragScrolling flag, which ends that thread.
 */
package com.nordedex.iseek.doctable;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class DocumentTable$32 extends MouseMotionAdapter {
  final DocumentTable this$0;

  DocumentTable$32(DocumentTable table) {
    this.this$0 = table;
  }

  public void mouseDragged(MouseEvent e) {
    Rectangle visibleRect = this.this$0.getVisibleRect();
    // The y is fixed at 5, so only the drag's x position is tested against the visible area.
    if (!visibleRect.contains(e.getX(), 5)) {
      // The flag stops a second thread from starting while one is already running.
      if (!this.this$0.headerDragScrolling) {
        this.this$0.headerDragScrolling = true;

        new DocumentTable$33(this, "Respond to document table mouse drag").start();
      }
    }
    else this.this$0.headerDragScrolling = false;
  }
}
