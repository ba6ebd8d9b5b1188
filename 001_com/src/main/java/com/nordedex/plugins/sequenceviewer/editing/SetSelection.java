/*
 * Replaces the editing selection with the range given at construction, passing it to the undo
 * manager's setSelection with both boolean arguments false.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

import unnamed.SelectionRange;

/**
 * Set the editing selection range
 *
 */
public class SetSelection extends EditCommand {
    SelectionRange selection;
    public SetSelection(SelectionRange selection) {
        this.selection = new SelectionRange(selection);
    }

    public String toString() {
        return "SetSelection:"+selection;
    }


    public EditCommand execute(SequenceViewerModel model, boolean refreshView) {
        model.undoManager.setSelection(selection, false, false);
        return null;
    }
}
