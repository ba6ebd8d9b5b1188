/*
 * Runs inside the delay dialog started by $18 and blocks until the primer intervals panel has
 * finished calculating characteristics. When the editing panel has no primer panel, it returns at
 * once.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

class SequenceViewerAnnotationEditingPanel$19 implements Runnable {

    final SequenceViewerAnnotationEditingPanel$18 owner;

    SequenceViewerAnnotationEditingPanel$19(final SequenceViewerAnnotationEditingPanel$18 sequenceViewerAnnotationEditingNameAndIntervalsPanel){
        owner = sequenceViewerAnnotationEditingNameAndIntervalsPanel;
    }

    public void run() {
        if(owner.editingPanel.primerIntervalsPanel != null) {
            owner.editingPanel.primerIntervalsPanel.blockUntilCharacteristicsCalculated();
        }
    }
}
