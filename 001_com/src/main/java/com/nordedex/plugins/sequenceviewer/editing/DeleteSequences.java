/*
 * Removes one sequence row by index, or, for a negative index, every selected row range; it then
 * commits the edit in alignment mode or for an editable list document.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

public class DeleteSequences extends EditCommand {
    public int index;

    public DeleteSequences(int index) {
        this.index = index;
    }

    public String toString() {
        return "DeleteSequences "+index;
    }

    public EditCommand execute(SequenceViewerModel model, boolean refreshView) {
        if(index >= 0) {
            model.removeSequences(index,index);
        } else {
            // The first selected region is re-read on each pass, so this loop ends only once
            // removeSequences has emptied the selection.
            while(!model.undoManager.getSelectedRegions().isEmpty()) {
                Interval interval = model.undoManager.getSelectedRegions().get(0).getInterval();
                model.removeSequences(interval.getMin(), interval.getMaxInclusive());
            }
        }
        if(model.isAlignmentMode() || model.isEditableListDocument()) {
            model.editState.commitEdit();
        }
        return null;
    }
}
