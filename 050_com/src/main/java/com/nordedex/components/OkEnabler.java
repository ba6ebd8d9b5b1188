/*
 * Reacts to filename or hit-list changes in FindFileDialog by queuing an EnableOkRunnable through
 * ThreadUtilities.invokeNowOrLater, instead of changing the action directly from the caller's
 * thread.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import org.virion.jam.util.SimpleListener;

class OkEnabler implements SimpleListener {
    final Dialogs.DialogAction okAction;
    final FindFileDialog dialog;

    OkEnabler(FindFileDialog dialog, Dialogs.DialogAction okAction) {
        this.dialog = dialog;
        this.okAction = okAction;
    }

    public void objectChanged() {
        ThreadUtilities.invokeNowOrLater(new EnableOkRunnable(this));
    }
}
