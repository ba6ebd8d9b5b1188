/*
 * Computes a distance matrix on its own thread for the options held by the listener, then stores
 * the matrix and its largest and smallest distances on the owner. The matrix viewer gets the new
 * matrix and limits only if the selector still shows the expected value.
 */
package com.nordedex.plugins.TreeViewer;

import java.util.concurrent.atomic.AtomicReference;

class MatrixCalculationThread extends Thread {
    final MatrixRecalculationListener listener;

    MatrixCalculationThread(MatrixRecalculationListener listener, String threadName) {
        super(threadName);
        this.listener = listener;
    }

    public void run() {
        // These references act as out-parameters that getCalculatedDistanceMatrix fills with the
        // largest and smallest distance.
        final AtomicReference<Double> maxDist = new AtomicReference<Double>();
        final AtomicReference<Double> minDist = new AtomicReference<Double>();
        this.listener.options.owner.calculatedMatrix = this.listener.options.owner.getCalculatedDistanceMatrix(this.listener.options.documents[0], maxDist, minDist);
        // A null matrix only switches the viewer's empty-matrix message; the distance limits below
        // are still copied to the owner.
        if(this.listener.options.owner.calculatedMatrix == null) {                   // unable to calculate matrix
            this.listener.options.matrixViewer.setNullMatrixMessage("Not enough free memory to calculate matrix");
        }
        this.listener.options.owner.calculatedMaxDistance = maxDist.get();
        this.listener.options.owner.calculatedMinDistance = minDist.get();
        // If the selector has moved on, the result stays stored on the owner but is not displayed.
        if(this.listener.options.selector.getValue() == this.listener.options.expectedValue) {
            this.listener.options.matrixViewer.setMatrix(this.listener.options.owner.calculatedMatrix);
            this.listener.options.matrixViewer.setDistanceLimits(this.listener.options.owner.calculatedMaxDistance, this.listener.options.owner.calculatedMinDistance);
        }
    }
}
