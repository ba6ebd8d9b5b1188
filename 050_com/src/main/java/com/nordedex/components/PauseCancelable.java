/*
 * Reports the external which/locate commands as canceled once the search button stops running,
 * whether paused or stopped.
 */
package com.nordedex.components;

import jebl.util.Cancelable;

class PauseCancelable implements Cancelable {
    final SearchTask task;

    PauseCancelable(SearchTask task) {
        this.task = task;
    }

    public boolean isCanceled() {
        return !task.panel.actionButton.isRunning();
    }
}
