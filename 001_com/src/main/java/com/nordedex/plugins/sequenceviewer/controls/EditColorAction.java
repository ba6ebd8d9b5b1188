/*
 * Menu action that opens a colour chooser for one annotation type, showing a live preview. If a
 * colour is chosen, it is stored on the type, the owner's annotation panel is repainted and the
 * viewer is refreshed.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationManager;
import com.nordedex.utilities.GuiUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class EditColorAction extends GeneiousAction {
    final SequenceAnnotationManager.AnnotationType type;
    final AnnotationControls owner;
    EditColorAction(AnnotationControls owner, String name, SequenceAnnotationManager.AnnotationType type) {
        super(name);
        this.owner = owner;
        this.type = type;
    }

    public void actionPerformed(ActionEvent actionEvent) {
        // The dialog opens on a later event-queue turn instead of from inside the menu's action
        // handler.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showEditColorDialog();
            }
        });
    }

    private void showEditColorDialog() {
        JPanel preview = new ColorPreviewPanel(this);
        preview.setSize(AnnotationControls.SWATCH_SIZE);
        preview.setBorder(BorderFactory.createLineBorder(Color.gray));

        Color chosen = GuiUtils.getUserSelectedColor(type.color, preview, "Annotation Color for " + type.name);
        // A null result means no colour was chosen, so the type keeps its colour.
        if (chosen != null) {
            type.setColor(chosen);
            owner.annotationsPanel.repaint();
            owner.updateViewer();
        }
    }
}
