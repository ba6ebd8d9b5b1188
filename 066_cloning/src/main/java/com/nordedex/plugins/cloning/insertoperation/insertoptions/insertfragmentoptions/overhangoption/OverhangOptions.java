/*
 * Builds the treatment choices for one end of a sequence from that end's overhang interval, which
 * may be null. When the overhang is longer than zero, it offers leave, fill in or blunt as radio
 * choices, and fill in and blunt each have a base-count field tied to them. Otherwise it shows
 * only a label. BothOverhangOptions reads the results through the treatment and length getters and
 * through getDirection, and describe feeds the summary text.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Overhang options for one end. The panel notes how long the overhang is and offers
 * the treatments for it.
 */
class OverhangOptions extends Options {

    private final OptionValue leaveOption;
    private final OptionValue fillInOption;
    private final OptionValue bluntOption;

    private final IntegerOption fillInLength;
    private final IntegerOption bluntLength;

    /**
     * Null exactly when the overhang length is 0, and the other option fields are then null too;
     * createPanel uses this as its no-overhang test.
     */
    private final RadioOption<OptionValue> treatment;

    private final SequenceAnnotationInterval interval;

    OverhangOptions(SequenceAnnotationInterval interval) {
        super(OverhangOptions.class);
        this.interval = interval;

        // A null interval counts as no overhang.
        int length = interval == null ? 0 : interval.getLength();

        addLabel("Overhang of length " + length + ".");

        leaveOption = new OptionValue("leave", "Leave overhang as is");

        if (length > 0) {
            fillInOption = new OptionValue("fillIn", "Fill in");
            bluntOption = new OptionValue("blunt", "Blunt");

            treatment = addRadioOption("treatment", "", Arrays.asList(leaveOption, fillInOption, bluntOption),
                    leaveOption, Alignment.VERTICAL_ALIGN);

            // Each field defaults to the full length and is limited to 1..length, so a 4 bp
            // overhang allows 1 to 4 bases to be treated.
            fillInLength = addLengthOption("fillIn", treatment, fillInOption, length);
            bluntLength = addLengthOption("blunt", treatment, bluntOption, length);
        } else {
            fillInOption = bluntOption = null;
            treatment = null;
            fillInLength = bluntLength = null;
        }
    }

    private IntegerOption addLengthOption(String name, RadioOption<OptionValue> treatment, OptionValue option, int length) {
        IntegerOption lengthOption = addIntegerOption(name, " bp", length, 1, length);
        // The field is made dependent on its radio value, and the getters below read isEnabled()
        // on the field as the sign that its treatment is chosen.
        treatment.addDependent(option, lengthOption, true);
        return lengthOption;
    }

    protected JPanel createPanel() {
        if (treatment == null) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(new JLabel("There is no overhang at this end"), BorderLayout.NORTH);
            return panel;
        }

        OptionsPanel optionsPanel = new OptionsPanel(false, false);
        // Building the panel resets the choice to leave, and addButtonWithLength resets both
        // fields to the full overhang length.
        treatment.setValue(leaveOption);
        optionsPanel.setLayout(new GridBagLayout());
        List<AbstractButton> radioButtons = treatment.getRadioButtons();
        // Indices 0, 1 and 2 follow the order leave, fill in, blunt that was given to
        // addRadioOption.
        addButton(optionsPanel, radioButtons.get(0));
        addButtonWithLength(optionsPanel, radioButtons.get(1), fillInLength);
        addButtonWithLength(optionsPanel, radioButtons.get(2), bluntLength);
        return optionsPanel;
    }

    private void addButton(OptionsPanel optionsPanel, AbstractButton button) {
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        optionsPanel.add(button, c);
    }

    /**
     * Puts the radio button, its length field and the field's label in one grid row, with the
     * label closing the row.
     */
    private void addButtonWithLength(OptionsPanel optionsPanel, AbstractButton button, IntegerOption optionWithLength) {
        optionWithLength.setValue(interval.getLength());
        GridBagConstraints c = new GridBagConstraints();
        optionsPanel.add(button, c);
        c.gridwidth = GridBagConstraints.RELATIVE;
        optionsPanel.add(optionWithLength.getComponent(), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        optionsPanel.add(new JLabel(optionWithLength.getLabel()), c);
    }

    String describe() {
        int length = interval == null ? 0 : interval.getLength();
        // An end with no overhang is described as blunt.
        if (length == 0) {
            return "Blunt.";
        }
        String toReturn = "" + length + " bases.";

        toReturn += describeOption(fillInLength, "Filled in");
        toReturn += describeOption(bluntLength, "Blunted");
        return toReturn;
    }

    private String describeOption(IntegerOption optionWithLength, String verb) {
        int length = interval.getLength();
        if (optionWithLength.isEnabled()) {
            Integer fillInLength2 = optionWithLength.getValue();
            // Compares by unboxing the Integer. Example: a 4 bp overhang filled in by 3 gives "4
            // bases. Partially filled in.\n\t1 base overhang remains.".
            if (fillInLength2 == length) {
                return " " + verb + ".";
            } else {
                return " Partially " + verb.toLowerCase() + ".\n\t" + (length - fillInLength2) + " base overhang remains.";
            }
        }

        return "";
    }

    boolean hasTreatment() {
        return isBluntEnabled() || isFillInEnabled();
    }

    boolean isBluntEnabled() {
        return bluntLength != null && bluntLength.isEnabled();
    }

    /**
     * Valid only when an overhang exists, because bluntLength is null otherwise; the callers shown
     * check isBluntEnabled first.
     */
    int getBluntLength() {
        return bluntLength.getValue();
    }

    boolean isFillInEnabled() {
        return fillInLength != null && fillInLength.isEnabled();
    }

    /**
     * Example: a 4 bp overhang blunted by 3 leaves 1, and with leave chosen all 4 remain.
     */
    int getRemainingLength() {
        return interval == null ? 0 : interval.getLength() - getTreatedLength();
    }

    private int getTreatedLength() {
        // Blunt is checked before fill-in, so if both fields were enabled the blunt length would
        // be the one counted.
        if (isBluntEnabled()) {
            return getBluntLength();
        }

        if (isFillInEnabled()) {
            return fillInLength.getValue();
        }

        return 0;
    }

    /**
     * Needs a non-null interval; BothOverhangOptions calls this only when the remaining length is
     * above 0, which implies there is one.
     */
    SequenceAnnotationInterval.Direction getDirection() {
        return interval.getDirection();
    }
}
