/*
 * Adds per-sequence lists of annotations to the model and can tag each row's annotations with a
 * group name. Rows with a non-empty list are marked changed. When a group name is given, each row
 * is also grouped, the group is selected in the annotation editor and controls, and the row is
 * marked changed. annotationSet.finish runs once after every row.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

import java.util.List;

public class MultipleAnnotate extends EditCommand {
    /**
     * Indexed by sequence row; it needs an entry for every row up to getAlignmentCount, or get(i)
     * throws IndexOutOfBoundsException.
     */
    List<List<SequenceAnnotation>> annotationsPerSequence;
    private final String groupName;

    public MultipleAnnotate(List<List<SequenceAnnotation>> annotationsPerSequence) {
        this(annotationsPerSequence, null);
    }

    public MultipleAnnotate(List<List<SequenceAnnotation>> annotationsPerSequence, String groupName) {
        this.annotationsPerSequence = annotationsPerSequence;
        this.groupName = groupName;
    }

    public List<List<SequenceAnnotation>> getAnnotationsPerSequence() {
        return annotationsPerSequence;
    }

    public String toString() {
        return "MultipleAnnotate "+annotationsPerSequence.size();
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public EditCommand execute(SequenceViewerModel model, boolean refreshView) {
        List<List<SequenceAnnotation>> annotationsPerSequence = getAnnotationsPerSequence();
        String groupName = getGroupName();

        for(int i=0; i<model.getAlignmentCount(); i++) {
            List<SequenceAnnotation> annotations = annotationsPerSequence.get(i);
            if(!annotations.isEmpty()) {
                model.annotationSet.addAnnotations(i, annotations, true);
                model.editState.markChanged(i);
            }

            // This block runs for every row, including rows whose list was empty.
            if (groupName != null) {
                // group some of these annotations if applicable
                model.annotationSet.setGroup(i, groupName);
                model.annotationEditor.select(groupName, false);
                model.controls.annotationControls.setState(groupName, false);
                model.editState.markChanged(i);
            }
        }
        model.annotationSet.finish();
        return null;
    }
}
