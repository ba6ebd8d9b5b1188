/*
 * Removes the selected annotation and marks its sequence changed, then marks as changed every
 * sequence index that findAnnotationIndices returns for the annotation's group name and index.
 * With nothing selected it only reports a warning.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.annotations.Annotation;

/**
 * Delete the grouped annotations corresponding to the selected annotation.
 *
 */
public class DeleteSelectedGroupAnnotations extends EditCommand {

    public String toString() {
        return "delete annotations of selected group";
    }

    @Override
    public EditCommand execute(SequenceViewerModel model, boolean refreshView) {
        Annotation theAnnotation = model.undoManager.getSelectedAnnotation();
        if (theAnnotation == null) {
            model.editState.reportWarning("No selected annotation");
            return null;
        }
        // The group name is read before removal, and the removed annotation's index is still used
        // afterwards.
        String groupName = theAnnotation.getGroupName();

        model.annotationSet.removeAnnotation(theAnnotation);
        model.editState.markChanged(theAnnotation.getIndex());

        for (Integer sequenceNumber : model.annotationSet.findAnnotationIndices(groupName, theAnnotation.getIndex())) {
            model.editState.markChanged(sequenceNumber);
        }
        return null;
    }
}
