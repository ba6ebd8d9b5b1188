/*
 * Queued after each SearchTask.run pass. It refreshes the count labels and lets the button's run
 * end via waitForTermination(1000). It then either reports completion and drops the saved queue,
 * so the next run starts over, or shows the paused message and keeps the state for resuming.
 */
package com.nordedex.components;

class SearchEndRunnable implements Runnable {
    final SearchTask task;

    SearchEndRunnable(SearchTask task) {
        this.task = task;
    }

    public void run() {
        task.panel.updateResultsAndInfoLabels();
        task.panel.actionButton.waitForTermination(1000);
        if (task.panel.actionButton.completed()) {
            task.panel.statusLabel.setText("Search complete.");
            task.pending = null;
            task.currentFile = null;
        } else {
            task.panel.statusLabel.setText(FindFileDialog.AutomatedSearchPanel.searchPausedMessage);
        }
    }
}
