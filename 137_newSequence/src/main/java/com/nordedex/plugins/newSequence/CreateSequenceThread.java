/*
 * Carries the dialog's chosen sequence type, accepted residues, form fields and progress frame
 * onto a separate named thread, then runs the dialog's createNewSequence with them. Everything is
 * captured in final fields at construction, so the dialog can close as soon as start is called.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.geneious.publicapi.components.ProgressFrame;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

class CreateSequenceThread extends Thread {
    final NewSequencePlugin.NewSequenceDialog dialog;
    final boolean isNucleotide;
    final boolean isPrimer;
    final boolean isProbe;
    final StringBuilder seqString;
    final JTextField nameField;
    final JTextField descriptionField;
    final JCheckBox circularBox;
    final JTextField organismField;
    final ProgressFrame progressFrame;

    CreateSequenceThread(NewSequencePlugin.NewSequenceDialog dialog, String name, boolean isNucleotide, boolean isPrimer, boolean isProbe, StringBuilder seqString, JTextField nameField, JTextField descriptionField, JCheckBox circularBox,
                                JTextField organismField, ProgressFrame progressFrame) {
        super(name);
        this.dialog = dialog;
        this.isNucleotide = isNucleotide;
        this.isPrimer = isPrimer;
        this.isProbe = isProbe;
        this.seqString = seqString;
        this.nameField = nameField;
        this.descriptionField = descriptionField;
        this.circularBox = circularBox;
        this.organismField = organismField;
        this.progressFrame = progressFrame;
    }

    @Override
    public void run() {
        // The progress frame is passed where a ProgressListener is expected, which is what lets
        // createNewSequence add its Skip action.
        dialog.createNewSequence(isNucleotide, isPrimer, isProbe, seqString, nameField, descriptionField, circularBox, organismField, progressFrame);
    }
}
