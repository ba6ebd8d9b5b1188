/*
 * Validates the annotation editing dialog when its OK action is pressed. It first waits in a delay
 * dialog for primer characteristics ($19), then runs its checks in order. Each check that fails,
 * or that the user declines, returns false. True comes only from passing every check or from the
 * multiple-annotation return. The masked-type check sits before that return, so it can apply in
 * the multiple-annotation case, while the interval checks after it never do.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

class SequenceViewerAnnotationEditingPanel$18 extends Dialogs.DialogAction {

    final SequenceViewerAnnotationEditingPanel editingPanel;

    SequenceViewerAnnotationEditingPanel$18(final SequenceViewerAnnotationEditingPanel sequenceViewerAnnotationEditingNameAndIntervalsPanel, String okText){
        super(okText);
        editingPanel = sequenceViewerAnnotationEditingNameAndIntervalsPanel;
    }

    public boolean performed(GDialog dialog) {
        // Runs before any check so the primer interval data is complete when the later checks read
        // it.
        DelayDialog.executeTask(editingPanel, "Calculating characteristics", new SequenceViewerAnnotationEditingPanel$19(this));

        // Applies only to a new annotation of masked type whose selected non-consensus range has a
        // maximum of 0 or more.
        if (editingPanel.annotation == null && editingPanel.isMaskedType() && editingPanel.selectionState.getSelectedNonConsensusRange().getMaxInclusive() >= 0) {
            String message = com.nordedex.geneious.common.ProductInfo.getProductName() + " only considers Masked annotations on the consensus sequence when running operations. Are you sure you want to annotate non-consensus sequence(s)?";

            Object response = Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "Masked Annotations Not on Consensus", editingPanel, Dialogs.DialogIcon.WARNING),
                    message, "addMaskedToNonConsensusSequence", "Don't show again");

            // Any response other than CONTINUE rejects the OK.
            if(response != Dialogs.CONTINUE) {
                return false;
            }
        }
        if(editingPanel.multipleAnnotations != null) {
            return true;
        }
        // Asks only for a new annotation with more than 1000 intervals, and only when the
        // separate-annotation checkbox exists and is unchecked. For example, 1001 intervals
        // prompts and 1000 does not.
        if (editingPanel.annotation == null && editingPanel.getIntervals().size() > 1000 && editingPanel.createSeparateAnnotationForEachInterval != null && !editingPanel.createSeparateAnnotationForEachInterval.isSelected()){
            boolean reallyCreate = Dialogs.showOkCancelDialog("Are you sure you want to create a single annotation with " + StringUtilities.commaFormat(editingPanel.getIntervals().size()) + " intervals? This may cause performance issues. Performance should be better if you turn on 'Create separate annotation for each interval'.",
                    "Single Annotation?",
                    editingPanel,
                    Dialogs.DialogIcon.WARNING);
            if(!reallyCreate){
                return false;
            }
        }
        // Reached for new and existing single annotations alike, so an edit can never leave zero
        // intervals.
        if (editingPanel.getIntervals().isEmpty()) {
            Dialogs.showMessageDialog("Annotations must have at least one interval. " +
                    "To delete this annotation, click on it in the Sequence View and press the Delete key.", "Invalid Annotation", dialog, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        if (editingPanel.isPrimerType()) {
            String error = null;
            // More than one interval is allowed only when each interval becomes its own
            // annotation.
            if (editingPanel.getIntervals().size() > 1 && (!editingPanel.createSeparateAnnotationForEachInterval())) {
                error = "Primer annotations can have only one interval.";
            } else if (editingPanel.annotationOverhangsSequence()) {
                error = "Primer annotations cannot overhang the end of sequence.";
            }
            if (error != null) {
                Dialogs.showMessageDialog(error, "Invalid Annotation", dialog, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
        }

        // Applies only to an existing annotation whose intervals were edited and that has a
        // translation frame. The user's choice becomes the result, and the don't-show-again key
        // includes the annotation type, so it differs per type.
        if (editingPanel.annotation != null && editingPanel.intervalsEdited && editingPanel.annotation.hasTranslationFrame()) {
            boolean ok = Dialogs.showContinueCancelDialogWithDontShowAgain("<html><b>Translation frame will not be updated automatically.</b>" +
                            "<br><br>You can set the translation frame in the <i>Properties</i> section by editing or adding a 'codon_start' annotation property to have a value of 1, 2 or 3.</html>",
                    editingPanel.annotation.getType() + " Translation Frame", editingPanel, Dialogs.DialogIcon.INFORMATION, "Edit"+editingPanel.annotation.getType()+"CodonStart");
            return ok;
        }

        return true;

    }


}
