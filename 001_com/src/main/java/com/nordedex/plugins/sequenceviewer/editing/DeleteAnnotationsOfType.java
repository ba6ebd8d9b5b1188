/*
 * Handles one annotation type: it first deselects the selected annotation if that annotation has
 * this type, then marks as changed each sequence index that findAnnotationIndices returns for the
 * type.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.annotations.Annotation;

/**
 * Delete annotations of a certain type
 *
 */

public class DeleteAnnotationsOfType extends EditCommand {
    public final String annotationType;

    public DeleteAnnotationsOfType(String annotationType) {
        this.annotationType = annotationType;
    }

    public String toString() {
        return "delete annotations of type " + annotationType;
    }

    @Override
    public EditCommand execute(SequenceViewerModel model, boolean refreshView) {
        Annotation theAnnotation = model.undoManager.getSelectedAnnotation();
        // A selected annotation of another type, or no selection at all, is left alone.
        if(theAnnotation != null && theAnnotation.getType().equals(annotationType)) {
            model.undoManager.deselectAnnotation(theAnnotation);
        }
        for(Integer sequenceNumber : model.annotationSet.findAnnotationIndices(annotationType, null, -2)) {
            model.editState.markChanged(sequenceNumber);
        }
        return null;
    }

}
