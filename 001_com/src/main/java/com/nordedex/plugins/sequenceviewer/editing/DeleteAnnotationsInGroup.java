/*
 * Deletes every annotation type of a named group by running DeleteAnnotationsOfType for each type
 * the group lists, with the same model and refreshView. An unknown group name does nothing.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

import java.util.List;

/**
 * Delete all annotations in a group
 *
 */
public class DeleteAnnotationsInGroup extends EditCommand {
    public final String groupName;

    public DeleteAnnotationsInGroup(String groupName) {
        this.groupName = groupName;
    }

    public String toString() {
        return "delete annotations in group " + groupName;
    }

    @Override
    public EditCommand execute(SequenceViewerModel model, boolean refreshView) {
        String groupName = this.groupName;
        SequenceAnnotationGroup group = model.annotationSet.getGroup(groupName);
        if (group != null) {
            // Each type command runs immediately, in the group's type order, and its return value
            // is discarded.
            for (String type : (List<String>) (List) group.getAnnotationTypes()) {
                new DeleteAnnotationsOfType(type).execute(model, refreshView);
            }
        }
        return null;
    }
}
