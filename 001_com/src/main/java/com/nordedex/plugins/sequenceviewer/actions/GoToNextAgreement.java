/*
 * Action that moves the row selection to the next or previous column matching the criterion chosen
 * in the consensus options, leaving the search itself to rowSelection.selectAgreement. Three flags
 * fix each instance at construction. The same flags decide its name, description, menu placement
 * and shortcut, so callers create one instance per variant.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Moves the current selection in a sequence view to the next or previous column that meets a certain criteria.
 */
public class GoToNextAgreement extends GeneiousAction {
    private SequenceViewerModel manager;
    private final boolean isGoToPrevious;
    private final boolean ignoreReads;
    private final boolean ignoreReferenceAndConsensus;
    /**
     * Extra modifier for the ignore-reads variant: Alt plus Ctrl on Mac, Alt alone elsewhere.
     */
    private static final int IGNORE_READ_MASK = SystemUtilities.isMac() ? InputEvent.ALT_MASK | InputEvent.CTRL_MASK : InputEvent.ALT_MASK;

    public GoToNextAgreement(SequenceViewerModel manager, boolean isGoToPrevious, boolean ignoreReads, boolean ignoreReferenceAndConsensus) {
        super(getActionOptions(isGoToPrevious, ignoreReads, ignoreReferenceAndConsensus));
        this.manager = manager;
        this.isGoToPrevious = isGoToPrevious;
        this.ignoreReads = ignoreReads;
        this.ignoreReferenceAndConsensus = ignoreReferenceAndConsensus;
    }

    public static GeneiousActionOptions getActionOptions(boolean isPrevious, boolean ignoreReads, boolean ignoreReferenceAndConsensus) {
        String nextOrPrevious = isPrevious ? "Previous" : "Next";
        String namePostfix = "";
        String descriptionPostfix = "";
        // If both flags are true the ignore-reads wording wins, because the else branch is
        // skipped.
        if(ignoreReads) {
            namePostfix += " in Consensus/Reference";
            descriptionPostfix += " Only results in the consensus or reference sequence are selected";
        }else if(ignoreReferenceAndConsensus) {
            namePostfix += " excluding Consensus/Reference";
            descriptionPostfix += " Only results not in the consensus or reference sequence are selected";
        }
        // Only the plain Next variant gets a place in the Edit menu; the previous and filtered
        // variants are NotPresent.
        GeneiousActionOptions options = new GeneiousActionOptions(
                "Go to " + nextOrPrevious + " Disagreement" + namePostfix,
                "Go to " + nextOrPrevious + " agreement, disagreement, ambiguity, gap, transition or transversion depending on the option type selected in the consensus options." + descriptionPostfix
        ).setMainMenuLocation(isPrevious || ignoreReads || ignoreReferenceAndConsensus ? GeneiousActionOptions.MainMenu.NotPresent : GeneiousActionOptions.MainMenu.Edit).setProOnly(true);
        // The variant that excludes consensus and reference gets no shortcut. Otherwise the key is
        // D with the menu modifier, plus Shift for previous and IGNORE_READ_MASK for ignore-reads;
        // for example, previous ignore-reads on Windows is Ctrl+Shift+Alt+D.
        if(!ignoreReferenceAndConsensus) {
        options.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | (isPrevious ? InputEvent.SHIFT_MASK : 0) | (ignoreReads ? IGNORE_READ_MASK : 0)));
        }
        return options;
    }

    public void actionPerformed(ActionEvent event) {
        // selectAgreement takes a forward flag, hence the negation.
        manager.rowSelection.selectAgreement(!isGoToPrevious, ignoreReads, ignoreReferenceAndConsensus);
    }

}
