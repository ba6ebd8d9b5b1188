/*
 * Adds a second event-queue hop in the chain that ends with MaximizeFrame maximizing the frame
 * held by a DocumentTable$13.
 */
package com.nordedex.iseek.doctable;

import javax.swing.SwingUtilities;

class DeferMaximizeFrame implements Runnable {
    final DocumentTable$13 frameRunnable;

    DeferMaximizeFrame(DocumentTable$13 runnable) {
        frameRunnable = runnable;
    }

    @Override
    public void run() {
        SwingUtilities.invokeLater(new MaximizeFrame(this));
    }
}
