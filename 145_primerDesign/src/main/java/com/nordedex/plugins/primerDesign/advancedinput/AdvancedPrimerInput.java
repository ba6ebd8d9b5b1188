/*
 * Builds the primer-specific advanced options panel on top of AdvancedInput, with option codes
 * prefixed by PRIMER_. The constructor first lets the base class add the size, Tm, GC,
 * self-complementarity and poly-X options. It then adds a product Tm range, GC clamp, maximum Tm
 * difference, 3' end stability, and an allow-inside checkbox with its penalty, recording a
 * disabled value for each. createPanel later lays these out row by row, and the base class's
 * poly-X row calls back into addExtraComponent to place end stability beside it.
 */
package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

public class AdvancedPrimerInput extends AdvancedInput {

    //primer specific options
    private final Options.BooleanOption allowInsideOption;
    /**
     * Added to the outer Options passed to the constructor rather than to this instance, as is the
     * allow-inside checkbox.
     */
    private final Options.DoubleOption insideTargetPenOption;
    private Options.IntegerOption gcClampOption;
    private Options.DoubleOption tmMaxDiffOption;
    private Options.DoubleOption endStabilityOption;
    /**
     * A separate adder with a PRODUCT_ prefix, so the product Tm row is added to the panel apart
     * from the size, Tm and GC ranges.
     */
    private OptionAdder productTmAdder;

    @SuppressWarnings("unchecked")
    public AdvancedPrimerInput(final Options options, final List<AbstractButton> buttons, boolean disabled) {
        // The base constructor already calls commonStart, selfAnyDefault and selfEndDefault; these
        // overrides return constants, so they work before this class's own fields are set.
        super("primer", buttons, disabled);
        productTmAdder = new OptionAdder(this, "PRODUCT_", disabled);
        // All three display values are 0, which the descriptor text treats as "do not specify";
        // this overload sets disabled min and max to minus and plus MAX_VALUE.
        addDoubleOptions(productTmAdder, "Product Tm", "TM", "product Tm", new ParameterDescriptor("melting point (deg. celcius) the product can have; 0 indicates do not specify", false, type), 0.0, 0.0, 0.0);

        addGcClampAndMaxTmDiffOptions(disabled);
        endStabilityOption = addDoubleOption(commonStart() + "MAX_END_STABILITY", "", 9.0, 0.0, Double.MAX_VALUE);
        // Registering through setDisabledValue also puts the option in getValidWhenDisabled.
        setDisabledValue(endStabilityOption, 1000000.0);
        endStabilityOption.setEnabled(!disabled);

        allowInsideOption = options.addBooleanOption("ALLOW_INSIDE", "Allow primers inside target with penalty:", false);
        insideTargetPenOption = options.addDoubleOption(commonStart() + "INSIDE_PENALTY", "", 1d, 0d, Double.MAX_VALUE);
        // Both disabled values are recorded in this instance's list even though the options live
        // in the outer Options.
        setDisabledValue(allowInsideOption, false);
        setDisabledValue(insideTargetPenOption, 0.0);
        // Makes the penalty option a dependent of the checkbox, keyed to the value true.
        allowInsideOption.addDependent(insideTargetPenOption, true);
        allowInsideOption.setDescription("Allow primers to overlap the target region");
    }

    private void addAllowInsidePanel(OptionsPanel optionsPanel) {
        JCheckBox checkBox = (JCheckBox)allowInsideOption.getComponent();
        JPanel allowInsidePanel = new GPanel(new FlowLayout(FlowLayout.RIGHT));
        allowInsidePanel.add(checkBox);
        allowInsidePanel.add(getSpinnerSetSizeAndAddDescription(insideTargetPenOption, "Penalty given to a primer which overlaps the target based on the extent of the overlap"));
        optionsPanel.addSpanningComponent(allowInsidePanel);
    }

    private void addGcClampAndMaxTmDiffOptions(boolean disabled) {
        // Default 0 with range 0 to 150; with the prefix, the code becomes PRIMER_GC_CLAMP.
        gcClampOption = addIntegerOption(commonStart() + "GC_CLAMP", "", 0, 0, 150);
        setDisabledValue(gcClampOption, 0);
        gcClampOption.setEnabled(!disabled);
        tmMaxDiffOption = addDoubleOption(commonStart() + "MAX_DIFF_TM", "", 100d, 0d, Double.MAX_VALUE);
        setDisabledValue(tmMaxDiffOption, 1000000.0);
        tmMaxDiffOption.setEnabled(!disabled);
    }

    /**
     * Puts the max Tm difference and GC clamp spinners in one row
     * @param optionsPanel the panel to add the row to
     */
    private void addGcClampAndMaxTmDiffPanel(OptionsPanel optionsPanel) {
        // One row: the Tm difference spinner on the left, the GC clamp label in the middle and the
        // GC clamp spinner on the right; the panel-level label names the whole row.
        JPanel gcClampAndMaxTm = new GPanel(new BorderLayout(3, 0));

        JSpinner gcCamp = getSpinnerSetSizeAndAddDescription(gcClampOption, "Primers must have this number of consecutive Gs and Cs at the 3' end");

        JSpinner maxTmDiff = getSpinnerSetSizeAndAddDescription(tmMaxDiffOption, "<html>Maximum difference (deg. celcius) between<br>the forward and reverse primer melting points</html>");
        gcClampAndMaxTm.add(maxTmDiff, BorderLayout.WEST);

        JLabel gcClampLabel = new GLabel("GC Clamp:", SwingConstants.RIGHT);
        // Keeps the label greyed out whenever the GC clamp spinner is disabled.
        addListenerToSyncEnableStateWithComponent(gcCamp, gcClampLabel);
        gcClampLabel.setToolTipText(gcCamp.getToolTipText());
        gcClampAndMaxTm.add(gcClampLabel, BorderLayout.CENTER);

        gcClampAndMaxTm.add(gcCamp, BorderLayout.EAST);

        JLabel maxTmLabel = optionsPanel.addComponentWithLabel("Max Tm Difference:", gcClampAndMaxTm, true);
        addListenerToSyncEnableStateWithComponent(maxTmDiff, maxTmLabel);
        maxTmLabel.setToolTipText(maxTmDiff.getToolTipText());
    }

    @Override
    protected String commonStart() {
        return "PRIMER_";
    }

    @Override
    protected double selfAnyDefault() {
        return 8;
    }

    @Override
    protected double selfEndDefault() {
        return 3;
    }

    @Override
    protected void addExtraComponent(JPanel polyXPanel) {
        // Sized like the other spinners but given no description here, unlike those fetched
        // through getSpinnerSetSizeAndAddDescription.
        JSpinner endStabilitySpinner = (JSpinner)endStabilityOption.getComponent();
        setPreferredSize(endStabilitySpinner);

        JLabel endStabilityLabel = new GLabel("Max 3' Stability:", SwingConstants.RIGHT);
        endStabilityLabel.setToolTipText(endStabilitySpinner.getToolTipText());

        polyXPanel.add(endStabilityLabel, BorderLayout.CENTER);
        polyXPanel.add(endStabilitySpinner, BorderLayout.EAST);
        addListenerToSyncEnableStateWithComponent(endStabilitySpinner, endStabilityLabel);
    }

    public Options.BooleanOption getAllowInsideOption() {
        return allowInsideOption;
    }

    @Override
    protected JPanel createPanel() {
        final OptionsPanel optionsPanel = new OptionsPanel();

        // Rows appear in call order; the warning comes first and is visible only while the max
        // size exceeds 36.
        addTmCalculationWarning(optionsPanel);
        rangeAdder.addToPanel(optionsPanel);
        productTmAdder.addToPanel(optionsPanel);
        optionsPanel.addGap();

        addGcClampAndMaxTmDiffPanel(optionsPanel);
        addPrimerDimerHairpinComponents(optionsPanel);
        addPolyXPanel(optionsPanel);
        addAllowInsidePanel(optionsPanel);

        // The buttons passed to the constructor go last, at the bottom of the panel.
        addButtonPanel(optionsPanel);

        return optionsPanel;
    }
}
