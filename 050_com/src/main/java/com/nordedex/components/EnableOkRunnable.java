/*
 * Enables the dialog's OK action exactly when the dialog currently yields a path, and disables it
 * otherwise.
 */
package com.nordedex.components;

class EnableOkRunnable implements Runnable {
    final OkEnabler listener;

    EnableOkRunnable(OkEnabler listener) {
        this.listener = listener;
    }

    public void run() {
        listener.okAction.setEnabled(listener.dialog.currentSelection() != null);
    }
}
