/*
 * Shows a Go to Position dialog and turns its answer into a new selection in the sequence view.
 * Each call builds a fresh Options set: a row chooser when there are several rows, then a radio
 * choice between a single position and a range, all prefilled from the current selection. On OK
 * the 1-based inputs become 0-based row and column bounds in an IntervalMapping, which is passed
 * to undoManager.setSelection. Cancelling, or hitting a zero-length sequence, leaves the selection
 * as it was.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.Alignment;
import com.nordedex.geneious.publicapi.plugin.Options.BooleanOption;
import com.nordedex.geneious.publicapi.plugin.Options.ComboBoxOption;
import com.nordedex.geneious.publicapi.plugin.Options.IntegerOption;
import com.nordedex.geneious.publicapi.plugin.Options.Option;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;
import com.nordedex.geneious.publicapi.plugin.Options.RadioOption;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.KeyStroke;

import org.virion.jam.util.SimpleListener;

import unnamed.IntervalMapping;
import unnamed.SelectionRange;

/**
 * Brings up a dialog box and selects the entered residue or range in the sequence view.
 *
 */
public class GoToResidueAction extends GeneiousAction {
    private SequenceViewerModel manager;

    public GoToResidueAction(SequenceViewerModel manager) {
        super(getActionOptions());
        this.manager = manager;
    }

    public static GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Go to Position in Sequence", "Allows you to enter a base or residue number to jump to that site in the Sequence View.",
                IconUtilities.getIcons("goto16.png")
        ).setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.7).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
    }

    public void actionPerformed(ActionEvent event) {
        manager.requestFocus();
        String residue = manager.isNucleotide() ? "bases" : "residues";
        String residueSingle = manager.isNucleotide() ? "base" : "residue";

        Options options = new Options(ZoomShortcuts.class, "GoToResidue");


        // Labels are 1-based, like "1 - name", with the value equal to the label; list order
        // matches row order, so indexOf later recovers the row index.
        List<OptionValue> sequenceOptionValues = new ArrayList<OptionValue>();
        for(int i = 0; i < manager.getAlignmentCount(); i++) {
            String sequenceDescription = (i+1) + " - " + manager.nameProvider.getName(i);
            sequenceOptionValues.add(new OptionValue(sequenceDescription, sequenceDescription));
        }

        SelectionRange selection = manager.undoManager.getSelection();
        // Upper bound for every position field: the first visible index, doubled when
        // isEditable(0) is true so positions past one length can be entered; for example, 500
        // gives 1000.
        int maxBp = manager.isEditable(0) ? manager.getFirstVisibleIndex()*2 : manager.getFirstVisibleIndex();

        // A zero bound means there are no positions to go to, so an error is shown and the dialog
        // never opens. The wording covers one, two ("Both") or more ("All") sequences.
        if(maxBp == 0) {
            int sequenceCount = manager.getAlignmentCount();

            String msg = sequenceCount == 1 ? "This sequence is of zero length" : (((sequenceCount == 2 ? "Both" : "All") + " sequences are of zero length"));
            String title = sequenceCount == 1 ? "Sequence of Zero Length" : "Sequences of Zero Length";
            Dialogs.showMessageDialog(msg, title, null, Dialogs.DialogIcon.ERROR);
            return;
        }

        ComboBoxOption selectedSequenceOption;
        IntegerOption selectFromSequenceOption;
        IntegerOption selectToSequenceOption;
        BooleanOption multipleSequenceOption;

        if(manager.getAlignmentCount() > 1) {
            Interval sequenceSelectionInterval = selection.getSelectionInterval();

            // Clamps the selected rows into 0..count-1, so a selection with no valid row still
            // preselects a real sequence.
            int selectedSequence = Math.min(Math.max(0, sequenceSelectionInterval.getMin()), manager.getAlignmentCount() - 1);
            int lastSelectedSequence = Math.min(Math.max(0, sequenceSelectionInterval.getMaxInclusive()), manager.getAlignmentCount() - 1);

            selectedSequenceOption = options.addComboBoxOption("sequenceName", "Sequence:", sequenceOptionValues, sequenceOptionValues.get(0));


            // The checkbox and the from/to row fields sit on one line and are advanced options.
            options.beginAlignHorizontally("", false);
            multipleSequenceOption = options.addBooleanOption("selectMultipleSequences", "Select multiple sequences:", false);
            selectFromSequenceOption = options.addIntegerOption("selectFromSequence", "", selectedSequence + 1, 1, manager.getAlignmentCount());
            selectToSequenceOption = options.addIntegerOption("selectToSequence", "to", lastSelectedSequence + 1, 1, manager.getAlignmentCount());
            multipleSequenceOption.setAdvanced(true);
            selectFromSequenceOption.setAdvanced(true);
            selectToSequenceOption.setAdvanced(true);
            selectedSequenceOption.setValue(sequenceOptionValues.get(selectedSequence));
            selectFromSequenceOption.setValue(selectedSequence + 1);
            selectToSequenceOption.setValue(lastSelectedSequence + 1);

            // A current selection spanning several rows opens the dialog in multi-row mode.
            if(selectedSequence != lastSelectedSequence) {
                multipleSequenceOption.setValue(true);
            }

            // The two listeners keep from <= to. Lowering "to" below "from" drags "from" down with
            // it (from 5, to set to 3, gives from 3), and raising "from" above "to" pushes "to"
            // up.
            selectToSequenceOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if (selectFromSequenceOption.getValue().intValue() > selectToSequenceOption.getValue().intValue()) {
                        selectFromSequenceOption.setValue(selectToSequenceOption.getValue());
                    }
                }
            });

            selectFromSequenceOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if (selectFromSequenceOption.getValue().intValue() > selectToSequenceOption.getValue().intValue()) {
                        selectToSequenceOption.setValue(selectFromSequenceOption.getValue());
                    }
                }
            });

            // The combo is registered with false and the range fields with true, so the checkbox
            // switches between the single-row chooser and the row range.
            multipleSequenceOption.addDependent(selectedSequenceOption, false);
            multipleSequenceOption.addDependent(selectFromSequenceOption, true);
            multipleSequenceOption.addDependent(selectToSequenceOption, true);
            options.endAlignHorizontally();
        }else {
            // Single-row views get no row options; the null from-option later signals that row 0
            // is used.
            selectFromSequenceOption = null;
            selectToSequenceOption = null;
            selectedSequenceOption = null;
            multipleSequenceOption = null;
        }


        final OptionValue goToOption = new OptionValue("goto", "Go to " + residueSingle, "Goes to the position immediately prior to the specified " + residueSingle);
        final OptionValue selectOption = new OptionValue("select", "Select " + residue, "Selects a range of " + residue);
        RadioOption<OptionValue> gotoOptions = options.addRadioOption("single", "",
                Arrays.asList(goToOption, selectOption), goToOption, Alignment.VERTICAL_ALIGN);
        // Position fields are 1-based and limited to 1..maxBp.
        IntegerOption goToOption1 = options.addIntegerOption("gotoSite", "", 1, 1, maxBp);
        IntegerOption selectFromOption = options.addIntegerOption("selectFrom", "", 1, 1, maxBp);
        Option toLabel = options.addLabel("to");
        IntegerOption selectToOption = options.addIntegerOption("selectTo", "", 1, 1, maxBp);

        // Each field is tied to its radio value and laid out to the right of it.
        gotoOptions.addDependent(goToOption, goToOption1, true);
        gotoOptions.addDependent(selectOption, selectFromOption, true);
        gotoOptions.addDependent(selectOption, toLabel, true);
        gotoOptions.addDependent(selectOption, selectToOption, true);
        gotoOptions.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        // Cycle through both values before the real default is set below
        gotoOptions.setValue(selectOption);
        gotoOptions.setValue(goToOption);

        // The selection's visible interval is shifted by one so the fields show 1-based values. A
        // non-empty selection opens in range mode with its ends. Otherwise go-to mode opens at the
        // caret, and the range fields start there too.
        Interval visibleSelection = selection.getVisibleInterval();
        Interval visibleInterval = visibleSelection.offsetBy(1);
        if(visibleSelection.getLength() > 0) {
            gotoOptions.setValue(selectOption);
            goToOption1.setValue(visibleInterval.getFrom());
            selectFromOption.setValue(visibleInterval.getFrom());
            selectToOption.setValue(visibleInterval.getToInclusive());
        }else {
            gotoOptions.setValue(goToOption);
            int defaultValue = visibleInterval.getFrom();
            goToOption1.setValue(defaultValue);
            selectFromOption.setValue(defaultValue);
            selectToOption.setValue(defaultValue);
        }

        if (!Dialogs.showOptionsDialog(options, "Go to Position in Sequence", false)) {
            return;
        }

        int sequenceStartIndex = 0;
        int sequenceEndIndex = 0;

        // Converts the 1-based row inputs to 0-based; in single-row mode the list index of the
        // combo value is the row.
        if(selectFromSequenceOption != null) {
            if(multipleSequenceOption.getValue()) {
                sequenceStartIndex = selectFromSequenceOption.getValue() - 1;
                sequenceEndIndex = selectToSequenceOption.getValue() - 1;
            }else { //only one sequence selected
                sequenceStartIndex = sequenceEndIndex = sequenceOptionValues.indexOf(selectedSequenceOption.getValue());
            }
        }

        int startBaseIndex;
        int endBaseIndex;
        // Go-to mode gives equal start and end, an empty column span that places the cursor just
        // before the entered position.
        if (gotoOptions.getValue().equals(goToOption)) {
            startBaseIndex = goToOption1.getValue() - 1;
            endBaseIndex = startBaseIndex;
        } else {
            startBaseIndex = selectFromOption.getValue() - 1;
            endBaseIndex = selectToOption.getValue() - 1;

            // When isEditable(0) is true and both ends lie inside one length, ends more than half
            // a length apart are moved so the range takes the shorter way round. With length 100,
            // from 95 to 5 gives indices 94 and 4; since 94 > 4 + 50, the end becomes 104.
            if(manager.isEditable(0)) {
                int alignmentLength = manager.getFirstVisibleIndex();

                if(startBaseIndex >= 0 && endBaseIndex >= 0 && startBaseIndex < alignmentLength && endBaseIndex < alignmentLength) {
                    if(endBaseIndex > startBaseIndex + (alignmentLength / 2)) {
                        startBaseIndex += alignmentLength;
                    }else if(startBaseIndex > endBaseIndex + (alignmentLength / 2)) {
                        endBaseIndex += alignmentLength;
                    }
                }
            }

            // Turns the inclusive end into an exclusive bound in the direction of travel: from 3
            // to 7 gives 2 and 7, while from 7 to 3 gives 6 and 1.
            if(startBaseIndex <= endBaseIndex) {
                endBaseIndex = endBaseIndex + 1;
            }else {
                endBaseIndex = endBaseIndex - 1;
            }
        }

        // The row end is exclusive, hence the +1.
        IntervalMapping scrollTo = new IntervalMapping(sequenceStartIndex, sequenceEndIndex + 1, startBaseIndex, endBaseIndex);
        this.manager.undoManager.setSelection(new SelectionRange(scrollTo), true, true);
    }
}
