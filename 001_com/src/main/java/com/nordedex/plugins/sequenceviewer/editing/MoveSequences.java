/*
 * Moves the single selected row range by shift positions through model.moveSequences, then commits
 * when refreshView is set and the edit state has a sequence list.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

import java.util.List;

import unnamed.IntervalMapping;

public class MoveSequences extends EditCommand {
    int shift;
    public MoveSequences(int shift) {
        this.shift = shift;
    }

    public String toString() {
        return "MoveSequences "+shift;
    }

    public EditCommand execute(SequenceViewerModel model, boolean refreshView) {
        List<IntervalMapping> selectedSequences = model.undoManager.getSelectedRegions();
        // Zero or several selected regions raise IllegalStateException before anything is changed.
        if(selectedSequences.size() != 1) {
            throw new IllegalStateException("Can only move sequences when a single region is selected");
        }
        Interval interval = selectedSequences.get(0).getInterval();
        // Rows min..maxInclusive of the region move together.
        model.moveSequences(interval.getMin(), interval.getMaxInclusive(), shift);
        if(refreshView && model.editState.hasSequenceList()) {
            model.editState.commitEdit();
        }
        return null;
    }
}
