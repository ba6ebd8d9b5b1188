/*
 * Installs an override status provider on a parent status bar while a viewer task runs, and
 * removes it on close. Subclasses implement onClose; pressing the status button records an event,
 * fires a status change and closes as incomplete, while finishWithMessage fires the message and
 * closes as complete.
 */
package com.nordedex.iseek.gui;

import org.virion.jam.panels.StatusProvider;

import unnamed.EventRecorder;
import unnamed.StatusCallback;

public abstract class ViewerStatusController implements StatusCallback {
    StatusProvider parentStatus;
    StatusProvider statusOverride;
    boolean closed = false;

    /**
     * A null parent is allowed; status changes then fire only on the override provider.
     */
    public ViewerStatusController(StatusProvider parentStatus) {
        statusOverride = new StatusProvider.Helper() {
            public void statusButtonPressed() {
                EventRecorder.record("statusbuttonpressed");
                onStatusButtonPressed();
            }
        };
        if(parentStatus != null) {
            parentStatus.addOverrideProvider(statusOverride);
        }
        this.parentStatus = parentStatus;
    }

    /**
     * The closed flag makes repeat calls return early, so the override is removed and onClose runs
     * at most once even if both a button press and a finish arrive.
     */
    public void close(boolean complete) {
        if(closed) {
            return;
        }
        closed = true;
        if(parentStatus != null) {
            parentStatus.removeOverrideProvider(statusOverride);
        }
        onClose(complete);
    }

    public abstract void onClose(boolean complete);

    public void showBusy() {
        statusOverride.fireStatusChanged(1, "");
    }

    public void onStatusButtonPressed() {
        statusOverride.fireStatusChanged(128, "");
        close(false);
    }

    public void finishWithMessage(String message) {
        statusOverride.fireStatusChanged(0, message);
        close(true);
    }

    public void showProgressMessage(String message) {
        statusOverride.fireStatusChanged(1, message);
    }
}
