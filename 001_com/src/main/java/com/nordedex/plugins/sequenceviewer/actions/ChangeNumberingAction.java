/*
 * Opens a modal options dialog that renumbers the residues of the model's first document and, when
 * confirmed, passes the result to the model's edit state. actionPerformed picks the rotation
 * dialog when isEditable(0) is true and the linear start/reverse dialog otherwise. Cancelling
 * either dialog changes nothing.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

import java.awt.event.ActionEvent;

/**
 * Allows adjusting the residue numbering of selected sequences.
 * <p/>
 * Cut points in circular DNA/RNA can be shifted.
 *
 */
public class ChangeNumberingAction extends GeneiousAction {
    private SequenceViewerModel manager;

    public ChangeNumberingAction(SequenceViewerModel manager) {
        super(getActionOptions());
        this.manager = manager;
    }

    /**
     * Both branches work on document 0 only, and the choice between them depends solely on
     * isEditable(0).
     */
    public void actionPerformed(ActionEvent event) {
        if (manager.isEditable(0)) {
            circularChangeNumbering();
        } else {
            linearChangeNumbering();
        }
    }

    /**
     * Shift the positions of the current circular sequence.
     */
    private void circularChangeNumbering() {
        CircularChangeNumberingOptions options = new CircularChangeNumberingOptions(manager);
        if (Dialogs.showOptionsDialog(options, "Change Numbering", true)) {
            manager.editState.setOriginOffset(options.getOffset());
        }
    }

    /**
     * Allow changing the numbering of linear sequences.
     */
    private void linearChangeNumbering() {
        LinearChangeNumberingOptions options = new LinearChangeNumberingOptions(manager.getEditableDocument(0));
        if (Dialogs.showOptionsDialog(options, "Change Numbering", true)) {
            // getStartIndex already accounts for reversal: with start 10, length 5 and reverse
            // ticked it returns 14, the number of the first residue.
            int startIndex = options.getStartIndex();
            boolean reverse = options.isReverse();
            manager.editState.setNumbering(0, startIndex, reverse);
        }
    }

    /**
     * Shared by the constructor; the item sits in the Sequence menu at position 0.32 and is marked
     * pro-only.
     */
    public static GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Change Residue Numbering...", "Change the original residue numbering of the selected sequence document").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.32).setProOnly(true);
    }
}
