/*
 * The shared progress updater that SearchTask schedules for each scanned directory. It refreshes
 * the match counts and shows the current directory, or blanks the status when none is set.
 */
package com.nordedex.components;

class SearchProgressRunnable implements Runnable {
    final SearchTask task;

    SearchProgressRunnable(SearchTask task) {
        this.task = task;
    }

    public void run() {
        task.panel.updateResultsAndInfoLabels();
        if (task.currentFile != null)
            task.panel.statusLabel.setText("Searching " + task.currentFile.getPath());
        else
            task.panel.statusLabel.setText("");
    }
}
