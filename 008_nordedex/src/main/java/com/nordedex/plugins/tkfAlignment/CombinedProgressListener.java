/*
 * Splits one parent progress listener into weighted subtasks. setProgress maps the current
 * subtask's own 0 to 1 progress into that subtask's slice of the parent's range, and advance must
 * be called after each subtask finishes.
 */
package com.nordedex.plugins.tkfAlignment;

import jebl.util.ProgressListener;

public final class CombinedProgressListener implements ProgressListener {

    public double completedWeight = 0;
    public double[] weights;
    public int pieceCount;
    public ProgressListener listener;
    public int currentIndex = 0;

    public CombinedProgressListener(ProgressListener theListener, double[] subtaskWeights) {
        pieceCount = subtaskWeights.length;
        if (pieceCount == 0 || theListener == null) {
            throw new IllegalArgumentException();
        }
        listener = theListener;
        weights = (double[]) subtaskWeights.clone();

        double total = 0;
        for (double x: subtaskWeights) {
            total += x;
        }
        for (int i = 0; i < pieceCount; i++) {
            // Weights are normalized to sum to 1, so {1, 3} becomes {0.25, 0.75}.
            weights[i] = subtaskWeights[i] / total;
        }
    }

    public final boolean setMessage(String message) {
        return listener.setMessage(message);
    }

    public final boolean setProgress(double progress) {
        // With weights {0.25, 0.75}, after one advance, progress 0.5 reports 0.25 + 0.5 * 0.75 =
        // 0.625.
        return listener.setProgress(completedWeight + progress * weights[currentIndex]);
    }

    public final void advance() {
        completedWeight += weights[currentIndex];
        currentIndex++;
    }
}
