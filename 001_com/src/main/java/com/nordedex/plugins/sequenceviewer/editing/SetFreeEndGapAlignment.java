/*
 * Sets the free-end-gaps flag on the edit state and refreshes the view, selection and status. It
 * then commits right away if the edit state allows it, or sets pendingCommit otherwise.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

public class SetFreeEndGapAlignment extends EditCommand {
    public final boolean freeEndGaps;

    public SetFreeEndGapAlignment(boolean freeEndGaps) {
        this.freeEndGaps = freeEndGaps;
    }

    @Override public String toString() {
        return "SetFreeEndGapAlignment:" + freeEndGaps;
    }

    @Override public EditCommand execute(SequenceViewerModel model, boolean refreshView) {
        EditState editState = model.editState;
        editState.freeEndGaps = freeEndGaps;
        model.refreshView();
        model.invalidateSelection();
        model.statusUpdater.update();

        // The view is refreshed whether or not the commit happens now.
        if (editState.canCommit()) {
            editState.commitEdit();
        } else {
            editState.pendingCommit = true;
        }
        return null;
    }
}
