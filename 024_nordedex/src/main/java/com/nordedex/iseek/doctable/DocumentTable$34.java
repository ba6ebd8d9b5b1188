/*
 * One auto-scroll step: it reads the mouse position on screen, converts it into table coordinates
 * and scrolls the table toward it.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

class DocumentTable$34 implements Runnable {
  final DocumentTable$33 this$2;

  DocumentTable$34(DocumentTable$33 outer) {
    this.this$2 = outer;
  }

  public void run() {
    Point location = GuiUtilities.getAbsoluteMouseLocation();
    // With no known mouse location there is nothing to scroll toward, so the step is skipped.
    if (location == null)
      return;
    SwingUtilities.convertPointFromScreen(location, this.this$2.this$1.this$0);

    Rectangle visibleRect = this.this$2.this$1.this$0.getVisibleRect();
    int width;
    // Past the right edge, the width is twice the overshoot. For example, a mouse 30 px right of
    // the visible edge gives width 60. Otherwise the width is the visible x minus the mouse x.
    if (location.getX() > visibleRect.getX() + visibleRect.getWidth())
      width = (int)(location.getX() - (visibleRect.getX() + visibleRect.getWidth())) * 2;
    else {
      width = (int)(visibleRect.getX() - location.getX());
    }
    // The rectangle starts at the mouse x and keeps the current vertical span, so only horizontal
    // scrolling results.
    this.this$2.this$1.this$0.scrollRectToVisible(new Rectangle((int)location.getX(), (int)visibleRect.getY(), width, (int)visibleRect.getHeight()));
  }
}
