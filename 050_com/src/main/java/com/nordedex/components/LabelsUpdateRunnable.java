/*
 * Refreshes the search panel's match-count and hint labels; SearchTask queues it after each new
 * result.
 */
package com.nordedex.components;

class LabelsUpdateRunnable implements Runnable {
    final SearchTask task;

    LabelsUpdateRunnable(SearchTask task) {
        this.task = task;
    }

    public void run() {
        task.panel.updateResultsAndInfoLabels();
    }
}
