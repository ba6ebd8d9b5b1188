/*
 * Bridges task lifecycle callbacks to a status display by forwarding each TaskListener event to a
 * helper StatusProvider, which overrides the parent while the task runs. The end events close it
 * through finish, which calls onFinished only once.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.tasks.TaskListener;
import com.nordedex.geneious.common.logs.Logs;

import org.virion.jam.panels.StatusProvider;

public abstract class TaskStatusProvider implements TaskListener {
    public StatusProvider provider;
    public StatusProvider statusHelper;
    /**
     * Set by the first finish call; later calls return at once, so onFinished runs at most once
     * even if both the button and a task callback end the task.
     */
    public boolean closed = false;

    public TaskStatusProvider(StatusProvider parent) {
        this.statusHelper = new StatusProvider.Helper() {
            // Pressing the status button ends the task as if it had completed normally.
            public final void statusButtonPressed() {
                Logs.logFineSilently("statusbuttonpressed");
                taskFinished();
            }
        };

        if(parent != null)
            parent.addOverrideProvider(statusHelper);
        this.provider = parent;

    }

    public final void finish(boolean error) {
        if(closed)
            return;
        closed = true;
        provider.removeOverrideProvider(statusHelper);
        onFinished(error);
    }

    public abstract void onFinished(boolean error);

    public final void taskStarted() {
        statusHelper.fireStatusChanged(1, "");
    }

    public final void statusChanged(String newStatus) {
        statusHelper.fireStatusChanged(0, newStatus);
        // A status change also ends the task, so later events only refresh the helper's status.
        finish(false);
    }

    public final void taskFinished() {
        statusHelper.fireStatusChanged(128, "");
        finish(false);
    }

    public final void taskFailed(String errorMessage) {
        statusHelper.fireStatusChanged(0, errorMessage);
        finish(true);
    }

    public final void descriptionChanged(String newDescription) {
        statusHelper.fireStatusChanged(1, newDescription);
    }
}
