/*
 * Runs on its own named thread to place a given scroll pane into the viewer's component, in the
 * center slot, in place of the viewer's old pane.
 */
package com.nordedex.plugins.documentHistory;

import java.awt.BorderLayout;
import javax.swing.JScrollPane;

class ReplacePaneThread extends Thread {
    final JScrollPane pane;
    final DocumentHistoryViewerComponent$1 viewer;
    ReplacePaneThread(DocumentHistoryViewerComponent$1 o, String s, JScrollPane pane) {
        super(s);
        this.viewer = o;
        this.pane = pane;
    }

    // Swaps the viewer's old pane for the new scroll pane.
    @Override
    public void run() {
        viewer.component.remove(viewer.oldPane);
        viewer.component.add(pane, BorderLayout.CENTER);
        // Recomputes the component's layout after the remove and add, so the new pane is given its
        // size and position.
        viewer.component.validate();
    }
}
