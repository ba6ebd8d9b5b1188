/*
 * Menu action that flips the model between RNA and DNA notation by calling editState.toggleRnaDna;
 * it takes no input and shows no dialog.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

import java.awt.event.ActionEvent;

/**
 * Allows converting between DNA and RNA notation.
 *
 */
public class ConvertBetweenRnaAndDnaAction extends GeneiousAction {
    private SequenceViewerModel manager;

    public ConvertBetweenRnaAndDnaAction(SequenceViewerModel manager) {
        super(getActionOptions());
        this.manager = manager;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        manager.editState.toggleRnaDna();
    }

    /**
     * Placed in the Sequence menu at 0.36, just after Change Residue Numbering at 0.32, and marked
     * pro-only.
     */
    public static GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(
                "Convert between RNA and DNA",
                "Convert an RNA sequence or alignement to DNA or vice versa."
        ).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.36).setProOnly(true);
    }
}
