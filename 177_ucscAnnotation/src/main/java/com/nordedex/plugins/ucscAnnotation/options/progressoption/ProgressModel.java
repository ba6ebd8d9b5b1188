/*
 * Holds a task's progress fraction, message and cancel flag, and tells registered listeners
 * whenever the progress or message changes. A negative progress marks the indeterminate case.
 */
package com.nordedex.plugins.ucscAnnotation.options.progressoption;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class ProgressModel extends ProgressListener {

    private boolean canceled = false;
    /**
     * -1 is the sentinel that isIndeterminate tests for, so a new model reads as indeterminate
     * until a fraction is set.
     */
    private double progress = -1.0;
    private String message = "";
    private List<SimpleListener> listeners = new ArrayList<SimpleListener>();

    public ProgressModel() {
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        // Only sets the flag and notifies no listener, so the running work learns of it by polling
        // isCanceled.
        this.canceled = true;
    }

    protected void _setProgress(double progress) {
        this.progress = progress;
        fireChanged();
    }

    protected void _setIndeterminateProgress() {
        this.progress = -1;
        fireChanged();
    }

    protected void _setMessage(String message) {
        this.message = message;
        fireChanged();
    }

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners run on whichever thread changed the value, which may be a worker thread rather
     * than the Swing thread.
     */
    private void fireChanged() {
        for (SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }

    public double getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }

    public boolean isIndeterminate() {
        return progress < 0;
    }
}
