package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.logs.Logs;

import org.virion.jam.panels.StatusProvider;

import unnamed.TaskStatusListener;

public abstract class TaskStatusProvider implements TaskStatusListener {

    StatusProvider provider;
    StatusProvider helper;
    /**
     * Once set, further close calls do nothing, so onClose and removing the override run at most
     * once.
     */
    boolean closed = false;

    public TaskStatusProvider(StatusProvider provider) {
        // helper is registered as an override provider. Its status button cancels the task.
        helper = new StatusProvider.Helper() {
            public void statusButtonPressed() {
                Logs.fine("statusbuttonpressed");
                cancel();
            }
        };
        // provider may be null. Status changes then still go to helper but are shown nowhere.
        if (provider != null)
            provider.addOverrideProvider(helper);
        this.provider = provider;
    }

    public void close(boolean maybePlaySound) {
        if (closed)
            return;

        closed = true;

        if (provider != null)
            provider.removeOverrideProvider(helper);
        onClose(maybePlaySound);
    }

    public abstract void onClose(boolean maybePlaySound);


    // TaskStatusListener interface

    public void showBusy() {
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
        // Only successful completion passes true, so a sound may play here but never on cancel or
        // endWithMessage.
        close(true);
    }

    public void showBusyMessage(String message) {
        helper.fireStatusChanged(1, message);

    }
}
