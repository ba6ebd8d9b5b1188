/*
 * Holds the options for a dialog with a Go button: a position text field filled from the current
 * selection, a "Select Region" check box, and a pane of typed examples. The constructor may remap
 * the selection through the lookup before storing it. The stored region is then both shown in the
 * field and passed with the typed text to ResidueFormat.a when a() is called.
 */
package com.nordedex.plugins.sequenceviewer.actions.gotoresidue;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import javax.swing.border.EmptyBorder;

class GoToResidueOptions extends Options {

    private final StringOption positionOption;
    private final BooleanOption selectRegionOption;

    /**
     * Used by the constructor, by formatRegion to decide whether a prefix is shown, and by a() for
     * parsing.
     */
    private c lookup;
    private SelectedRegion region;

    GoToResidueOptions(c lookup, SelectedRegion region) {
        this.lookup = lookup;
        if (region.a().getLength() == 1) {
            // A single-column selection at the lookup's position gets its interval mapped through the lookup
            int alignmentPosition = region.a().getMin();
            // A min of -1 skips the remap, and so does a position other than the one lookup.a_5()
            // returns.
            if (alignmentPosition != -1) {
                int consensusPosition = lookup.a_5();
                if (alignmentPosition == consensusPosition) {
                    Interval alignmentRange = region.b();
                    // The end given to lookup.a is the last included index, maxExclusive - 1, and
                    // 1 is added to the result to make it exclusive again. For an interval from 10
                    // to 20 exclusive, 10 is looked up with true and 19 with false.
                    Interval consensusRange = new Interval(lookup.a(consensusPosition, alignmentRange.getMin(), true), 1 + lookup.a(consensusPosition, alignmentRange.getMaxExclusive() - 1, false));
                    region = new SelectedRegion(region.a(), consensusRange);
                }
            }
        }
        // Stored after any remap, so the field text and later parsing both use the remapped
        // interval.
        this.region = region;

        beginAlignHorizontally("", false);
        positionOption = addStringOption("position", "Position:", "");
        positionOption.setValue(formatRegion(region));
        selectRegionOption = addBooleanOption("selectRegion", "Select Region", true);
        selectRegionOption.setDisabledValue(true);
        endAlignHorizontally();

        addCustomComponent(createExamplesPane());
    }
    private String formatRegion(SelectedRegion region) {
        // A null region yields null rather than an empty string.
        if(region == null) {
            return null;
        }
        String position = "";
        //we only show the sequence name if we have multiple sequences
        if(lookup.a(false) != 1) {
            position += ResidueFormat.a(region.a()) + ": ";
        }
        position += ResidueFormat.a(region.b());
        return position;
    }

    public Dialogs.DialogOptions getDialogOptions() {
        // Buttons are "Go" and "Cancel"; the title is the name in GoToResidueAction's action
        // options.
        return new Dialogs.DialogOptions(new String[]{"Go", "Cancel"}, GoToResidueAction.getActionOptions().getName());
    }

    SelectedRegion a() throws DocumentOperationException {
        // Parses the field's current text against the stored region; any
        // DocumentOperationException from ResidueFormat.a reaches the caller.
        return ResidueFormat.a((String)positionOption.getValue(), lookup, region);
    }

    String a_3() {
        // Returns the field text exactly as typed, without parsing it.
        return (String)positionOption.getValue();
    }

    boolean a_4() {
        return (Boolean)selectRegionOption.getValue();
    }

    private GTextPane createExamplesPane() {
        GTextPane examplesPane = GTextPane.createHtmlPane("<font size=-1><b>Examples:</b>" +
                "<br>&nbsp;&nbsp;600 <font color=\"gray\">- go to base 600 in current sequence</font>" +
                "<br>&nbsp;&nbsp;chr x <font color=\"gray\">- go to sequence 'chr x'</font>" +
                "<br>&nbsp;&nbsp;5: <font color=\"gray\">- go to sequence number 5</font>" +
                "<br>&nbsp;&nbsp;chr x: 500-700 <font color=\"gray\">- go to region 500 to 700 in sequence 'chr x'</font>" +
                "<br>&nbsp;&nbsp;5-7: 1,700-1,800 <font color=\"gray\">- go to region 1700 to 1800 in sequences 5 through 7</font>" +
                "</font>");
        // Pads the pane by 10 pixels above and below and 20 on the left.
        examplesPane.setBorder(new EmptyBorder(10,20,10,0));
        return examplesPane;
    }
}
