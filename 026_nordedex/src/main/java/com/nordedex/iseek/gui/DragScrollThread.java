/*
 * Scrolls the service tree toward the mouse pointer while a drag is held near its top or bottom
 * edge, polling every 100 ms until the tree clears its dragScrolling flag; each scroll step runs
 * on the event thread.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

class DragScrollThread extends Thread {
    final ServiceTree tree;

    DragScrollThread(ServiceTree tree, String threadName) {
        super(threadName);
        this.tree = tree;
    }

    public void run() {
        while(tree.dragScrolling) {
            ThreadUtilities.sleep(100);
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    PointerInfo mouse = MouseInfo.getPointerInfo();
                    if (mouse == null) {
                        return;
                    }
                    Point mousePoint = mouse.getLocation();
                    SwingUtilities.convertPointFromScreen(mousePoint, tree);
                    Rectangle visRect = tree.getVisibleRect();

                    int scrollAmount;
                    // Below the view the step is twice the overshoot: with the view spanning y 100
                    // to 300 and the pointer at 320, scrollAmount is 40 and 320..360 is made
                    // visible.
                    if (mousePoint.getY() > visRect.getY()+visRect.getHeight()) {
                        scrollAmount = (int)(mousePoint.getY() - (visRect.getY()+visRect.getHeight()))*2;
                    } else {
                        // Otherwise the step is the distance above the top: a pointer at 80 gives
                        // 20, which makes 80..100 visible.
                        scrollAmount = (int)(visRect.getY() - mousePoint.getY());
                    }
                    tree.scrollRectToVisible(new Rectangle((int)visRect.getX(), (int)mousePoint.getY(), (int)visRect.getWidth(), scrollAmount));
                }
            });
        }
    }
}
