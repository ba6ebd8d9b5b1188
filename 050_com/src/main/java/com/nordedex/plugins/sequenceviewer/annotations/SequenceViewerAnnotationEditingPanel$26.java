/*
 * Supplies a characteristics task for the owner's current sequence and hands the caller's progress
 * listener to the task's constructor. run only delegates to createTask, so each call to either one
 * builds a new task and nothing is cached.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.RunnableWithProgress;

import jebl.util.ProgressListener;

class SequenceViewerAnnotationEditingPanel$26 implements RunnableWithProgress<SequenceViewerAnnotationEditingPanel.CharacteristicsTask>{
    final SequenceViewerAnnotationEditingPanel$9 owner;

    SequenceViewerAnnotationEditingPanel$26(final SequenceViewerAnnotationEditingPanel$9 sequenceViewerAnnotationEditingNameAndIntervalsPanel){
        owner = sequenceViewerAnnotationEditingNameAndIntervalsPanel;
    }

    public SequenceViewerAnnotationEditingPanel.CharacteristicsTask createTask(ProgressListener progressListener) {
        // Reads owner.currentSequence at call time, so a later change to it affects the next task
        // created.
        return new SequenceViewerAnnotationEditingPanel.CharacteristicsTask(owner.currentSequence.sequence, progressListener);
    }

    @Override
    public SequenceViewerAnnotationEditingPanel.CharacteristicsTask run(ProgressListener progressListener) {
        return createTask(progressListener);
    }
}
