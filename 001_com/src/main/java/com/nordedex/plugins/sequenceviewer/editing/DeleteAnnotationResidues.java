/*
 * Deletes the residues under the selected annotation, removing the columns of each interval in the
 * annotation's own row until the annotation is gone; with no selection it only reports a warning.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.annotations.Annotation;

/**
 * Delete annotation residues.
 *
 */

public class DeleteAnnotationResidues extends EditCommand {
    public String toString() {
        return "delete annotation residues";
    }

    @Override
    public EditCommand execute(SequenceViewerModel model, boolean refreshView) {
        Annotation theAnnotation = model.undoManager.getSelectedAnnotation();
        if(theAnnotation == null) {
            model.editState.reportWarning("No selected annotation");
            return null;
        }
        int index = theAnnotation.getIndex();
        SequenceAnnotationInterval lastInterval = null;
        // Each pass takes the first interval left. A between-bases interval, or one that survived
        // its own column removal, is dropped from the annotation directly, and dropping the last
        // one removes the annotation.
        while(!theAnnotation.isRemoved() && !theAnnotation.getIntervals().isEmpty()) {
            SequenceAnnotationInterval interval = theAnnotation.getIntervals().get(0);
            if(interval.isBetweenBases() || interval.equals(lastInterval)) {
                theAnnotation.removeInterval(interval);
                if(theAnnotation.getIntervals().isEmpty()) {
                    model.annotationSet.removeAnnotation(theAnnotation);
                }
                continue;
            }

            lastInterval = interval;
            boolean allowRemoveColumns = model.sequenceStore.countResiduesAt(index, interval.getMinimumIndex(), null) <= 1;

            // Intervals are 1-based and columns 0-based: interval 5..8 deletes columns 4..7 of
            // this row only.
            model.editState.replaceColumns(index, index, interval.getMinimumIndex() - 1, interval.getMaximumIndex() - 1, model.consensusCount, allowRemoveColumns);

        }

        if(!theAnnotation.isRemoved()) {
            // Reached when the intervals ran out without the annotation being removed.
            throw new IllegalStateException("Annotation didn't get removed!");
        }

        model.editState.markChanged(index);
        return null;
    }

}
