/*
 * Adapts task progress events to a status bar: construction registers an override helper with the
 * given StatusProvider, whose status button cancels the task, and each event is forwarded to that
 * helper as a status change. endWithMessage, cancel and completeWithMessage all end through close,
 * which runs at most once, unregisters the helper and reports the outcome to taskFinished.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.logs.Logs;

import org.virion.jam.panels.StatusProvider;

import unnamed.TaskStatusListener;

public abstract class TaskStatusProvider implements TaskStatusListener {

    StatusProvider provider;
    StatusProvider helper;
    /**
     * Set by the first close, so later ends neither unregister again nor call taskFinished a
     * second time.
     */
    boolean closed = false;

    public TaskStatusProvider(StatusProvider provider) {
        helper = new StatusProvider.Helper() {
            public void statusButtonPressed() {
                Logs.fine("statusbuttonpressed");
                cancel();
            }
        };
        // A null provider is accepted; events still go to the helper, but nothing displays it.
        if (provider != null)
            provider.addOverrideProvider(helper);
        this.provider = provider;
    }

    public void close(boolean completedSuccessfully) {
        if (closed)
            return;

        closed = true;

        if (provider != null)
            provider.removeOverrideProvider(helper);
        taskFinished(completedSuccessfully);
    }

    /**
     * Called once when the task ends; completedSuccessfully is false after a cancel or an end
     * with a message.
     */
    public abstract void taskFinished(boolean completedSuccessfully);


    // TaskStatusListener interface

    public void taskStarted() {
        helper.fireStatusChanged(1, "");
    }

    public void endWithMessage(String message) {
        helper.fireStatusChanged(0, message);
        close(false);
    }

    public void cancel() {
        helper.fireStatusChanged(128, "");
        close(false);
    }

    public void completeWithMessage(String message) {
        helper.fireStatusChanged(0, message);
        // Only successful completion passes true.
        close(true);
    }

    public void setTaskMessage(String message) {
        helper.fireStatusChanged(1, message);
    }

    public void setStatus(String message) {
        setTaskMessage(message);
    }

    public void complete(String message) {
        completeWithMessage(message);
    }
}
