/*
 * Base for schemes whose colors depend on the surrounding sequences. The per-character methods are
 * sealed to return null, so subclasses must color through the position-based methods.
 * prepareSequences hands them the sequences, their type and a progress listener.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.awt.Color;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * A color scheme that is usually a function of the sequence being rendered.
 *
 */
public abstract class SequenceColorScheme extends ColorScheme {

    /**
     * AnnotationColorScheme forwards this call to its secondary scheme whenever that scheme
     * extends this class.
     */
    public abstract void prepareSequences(boolean allowCleanup, List<SequenceCharSequence> sequences, SequenceType sequenceType, ProgressListener progressListener);

    @Override
    public final boolean isSequenceDependent() {
        return true;
    }

    @Override
    public final Color foregroundColor(char c) {
        return null;
    }

    @Override
    public final Color backgroundColor(char c) {
        return null;
    }

}
