/*
 * Takes the type field editor's current text and normalises it with
 * correctCapitalisationOfAnnotationTypeAndStripNiceName. It then passes that text, with the
 * panel's current direction, to the colour editor, so type and direction are both refreshed on
 * each keystroke.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

class SequenceViewerAnnotationEditingPanel$4 implements Runnable {

    final SequenceViewerAnnotationEditingPanel$3 owner;

    SequenceViewerAnnotationEditingPanel$4(final SequenceViewerAnnotationEditingPanel$3 sequenceViewerAnnotationEditingPanel){
        owner = sequenceViewerAnnotationEditingPanel;
    }

    public void run() {
        owner.sequenceViewerAnnotationEditingNameAndIntervalsPanel.colorEditor.setAnnotationTypeAndDirection(owner.sequenceViewerAnnotationEditingNameAndIntervalsPanel.correctCapitalisationOfAnnotationTypeAndStripNiceName(owner.sequenceViewerAnnotationEditingNameAndIntervalsPanel.typeField.getEditor().getItem().toString()), owner.sequenceViewerAnnotationEditingNameAndIntervalsPanel.getDirection());
    }
}
