/*
 * Starts one Q thread when a drag leaves the table's visible area, and clears the shared
 * headerDragScrolling flag when the drag comes back.
 */
package com.nordedex.iseek.doctable;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class DocumentTable$27 extends MouseMotionAdapter {
    final DocumentTable table;

    DocumentTable$27(DocumentTable iseekdocumenttable) {
        table = iseekdocumenttable;
    }

    @Override
    public void mouseDragged(MouseEvent mouseevent) {
        Rectangle rectangle = table.getVisibleRect();
        // The drag's y is replaced by 5, so the visible rectangle is tested against the drag's
        // horizontal position at a fixed height.
        if (!rectangle.contains(mouseevent.getX(), 5)) {
            // The flag stops a new Q from starting on every drag event while the drag stays
            // outside.
            if (!table.headerDragScrolling) {
                table.headerDragScrolling = true;
                new Q(this, "Respond to document table mouse drag").start();
            }
        }
        else {
            table.headerDragScrolling = false;
        }
    }
}
