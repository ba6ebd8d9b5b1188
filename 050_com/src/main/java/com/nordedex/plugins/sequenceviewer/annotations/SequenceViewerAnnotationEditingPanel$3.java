/*
 * Keeps the colour editor in step with the type field's text while the user types, by scheduling
 * $4 after each typed key.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

// Updates the colour editor as the annotation type is typed
class SequenceViewerAnnotationEditingPanel$3 extends KeyAdapter {
    final SequenceViewerAnnotationEditingPanel sequenceViewerAnnotationEditingNameAndIntervalsPanel;

    SequenceViewerAnnotationEditingPanel$3(SequenceViewerAnnotationEditingPanel sequenceViewerAnnotationEditingPanel) {
        super();
        this.sequenceViewerAnnotationEditingNameAndIntervalsPanel = sequenceViewerAnnotationEditingPanel;
    }

    public void keyTyped(KeyEvent env) {
        // Deferring with invokeLater lets $4 read the editor text only after the current key event
        // has been processed.
        SwingUtilities.invokeLater(new SequenceViewerAnnotationEditingPanel$4(this));
    }
}
