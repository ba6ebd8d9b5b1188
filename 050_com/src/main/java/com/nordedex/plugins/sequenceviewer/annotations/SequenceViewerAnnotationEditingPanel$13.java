/*
 * Acts as the delete action of the dialog built by $12. It reads the list's selection only when
 * the action runs, and reaches the editing panel, text and button through that listener.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;

// Deletes the custom annotation types selected in the list
class SequenceViewerAnnotationEditingPanel$13 extends Dialogs.DialogAction {
    final JList typeList;
    final SequenceViewerAnnotationEditingPanel$12 creator;
    SequenceViewerAnnotationEditingPanel$13(final SequenceViewerAnnotationEditingPanel$12 creator, String actionLabel, JList selections) {
        super(actionLabel);
        this.creator = creator;
        this.typeList = selections;
    }
    public boolean performed(GDialog dialog) {
        Object[] customSelectedTypes = typeList.getSelectedValues();
        List<String> listOfCustomSelectedTypes = new ArrayList<String>();
        // The list was built from a List<String> of custom types, so each selected value casts to
        // String.
        for(Object obj : customSelectedTypes){
            listOfCustomSelectedTypes.add((String)obj);
        }

        creator.editingPanel.annotationTypesInEditingDialog.removeCustomTypes(listOfCustomSelectedTypes);
        // Builds a temporary combo box from the updated types and takes only its model, so the
        // existing type field stays in place without the deleted types.
        creator.editingPanel.typeField.setModel(creator.editingPanel.annotationTypesInEditingDialog.createTypeComboBox(creator.text).getModel());
        // Disabling the button once the list is empty stops the delete dialog from opening with
        // nothing to choose.
        if (creator.editingPanel.annotationTypesInEditingDialog.getCustomTypes().isEmpty()) {
            creator.button.setEnabled(false);
        }
        return true;
    }
}
