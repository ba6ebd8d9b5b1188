/*
 * Handles a click on the delete-types button by showing a dialog that lists only the editing
 * panel's custom annotation types, in a list that allows several selections. The dialog's delete
 * action is $13, which receives this listener so it can reach the editing panel, the text and the
 * button. A selection listener keeps that action enabled only while at least one type is selected.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//Delete annotation types button
class SequenceViewerAnnotationEditingPanel$12 implements ActionListener {

    /**
     * Passed on to $13, which uses it to rebuild the type field's model after the deletion.
     */
    final String text;
    /**
     * Disabled by $13 once no custom types remain.
     */
    final JButton button;
    final SequenceViewerAnnotationEditingPanel editingPanel;

    SequenceViewerAnnotationEditingPanel$12(SequenceViewerAnnotationEditingPanel editingPanel, String s, JButton editingIcon) {
        this.editingPanel = editingPanel;
        text = s;
        button = editingIcon;
    }

    public void actionPerformed(ActionEvent e) {
        OptionsPanel deleteAnnotationTypesPanel = new OptionsPanel();
        deleteAnnotationTypesPanel.addComponent(new JLabel("Select custom annotation types to delete from dropdown."), true);
        deleteAnnotationTypesPanel.addComponent(new JLabel("Standard annotation types can't be deleted."), true);
        deleteAnnotationTypesPanel.addComponent(new JLabel("No existing annotations will be changed or removed."), true);
        // Only custom types are listed, so standard types never appear as choices.
        List<String> annotationTypes = editingPanel.annotationTypesInEditingDialog.getCustomTypes();
        final JList<Object> annotationTypesComboBox = new JList<Object>(annotationTypes.toArray(new Object[annotationTypes.size()]));
        annotationTypesComboBox.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane scrollPane = new JScrollPane(annotationTypesComboBox);
        // Matches the list's width to the preferred width of the label panel and fixes its height
        // at 200 pixels.
        scrollPane.setPreferredSize(new Dimension(deleteAnnotationTypesPanel.getPreferredSize().width, 200));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(deleteAnnotationTypesPanel, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        // Passing this listener lets the action reach the editing panel, text and button when it
        // runs.
        final Dialogs.DialogAction deleteAnnotationsAction = new SequenceViewerAnnotationEditingPanel$13(this, "Delete Types", annotationTypesComboBox);
        ListSelectionListener listSelectionListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                deleteAnnotationsAction.setEnabled(annotationTypesComboBox.getSelectedValues().length != 0);
            }
        };
        // Runs the listener once before registering it, so the action starts disabled while
        // nothing is selected. The event argument is never read, so null is accepted.
        listSelectionListener.valueChanged(null);
        annotationTypesComboBox.addListSelectionListener(listSelectionListener);
        Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{
                deleteAnnotationsAction, Dialogs.CANCEL
        }, "Delete Annotation Types"), panel);
    }
}
