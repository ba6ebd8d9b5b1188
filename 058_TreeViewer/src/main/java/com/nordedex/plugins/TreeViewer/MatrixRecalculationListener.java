/*
 * Starts one background distance-matrix calculation when the observed object changes, ignoring
 * change events while the flag is set.
 */
package com.nordedex.plugins.TreeViewer;

import org.virion.jam.util.SimpleListener;

class MatrixRecalculationListener implements SimpleListener {
    final DistanceMatrixViewerOptions$1 options;
    private boolean calculating;

    MatrixRecalculationListener(DistanceMatrixViewerOptions$1 options) {
        this.options = options;
        this.calculating = false;
    }

    public void objectChanged() {
        // The flag is private and only ever set to true, so at most one calculation thread starts
        // per listener.
        if(this.calculating) {
            return;
        }
        this.calculating = true;
        new MatrixCalculationThread(this, "Calculate distance matrix").start();
    }
}
