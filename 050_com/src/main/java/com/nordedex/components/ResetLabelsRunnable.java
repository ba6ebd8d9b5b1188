/*
 * Blanks the status, results and info labels; SearchTask queues it when a fresh search clears the
 * previous hits.
 */
package com.nordedex.components;

class ResetLabelsRunnable implements Runnable {
    final SearchTask task;

    ResetLabelsRunnable(SearchTask task) {
        this.task = task;
    }

    public void run() {
        task.panel.statusLabel.setText("");
        task.panel.infoLabel.setText("");
        task.panel.resultsLabel.setText("");
    }
}
