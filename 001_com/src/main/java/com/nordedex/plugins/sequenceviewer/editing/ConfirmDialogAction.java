package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

/**
 * A DialogAction that accepts the dialog without doing anything else.
 *
 */
class ConfirmDialogAction extends Dialogs.DialogAction {
    final Object waiting;

    ConfirmDialogAction(Object waiting, String label) {
        super(label);
        this.waiting = waiting;
    }

    /**
     * Always returns true, so choosing this action completes the dialog with no other effect.
     */
    public boolean performed(GDialog dialog) {
        // we're complete once we have an action
        return true;
    }
}
