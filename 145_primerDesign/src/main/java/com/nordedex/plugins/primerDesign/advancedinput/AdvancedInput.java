package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

/**
 * Common functionality for advanced primer and probe input options.
 */
abstract class AdvancedInput extends Options {

    /**
     * Word used in labels, tooltips and descriptions, for example "primer".
     */
    protected final String type;
    /**
     * Default disabled bounds for double triplets: -1000000 for the min and 1000000 for the max.
     */
    protected static final int MAX_VALUE = 1000000;
    /**
     * Every option given a disabled value, in the order set; exposed through getValidWhenDisabled.
     */
    private final List<Option> validWhenDisabled = new ArrayList<Option>();
    /**
     * Each array is {min, default, max}. verifyOptionsAreValid checks them in that order.
     */
    private final List<Option[]> minMaxOptions = new ArrayList<Option[]>();

    //these options are common between primers and probes
    private Options.IntegerOption maxSize;
    OptionAdder rangeAdder;
    private Options.DoubleOption maxSelfCompOption, maxEndSelfCompOption;
    private Options.IntegerOption maxPolyXOption;
    private List<AbstractButton> buttons;

    private JLabel warningLabel;

    /**
     * Order matters here. rangeAdder must exist before addRangeOptions uses it. commonStart,
     * selfAnyDefault and selfEndDefault are abstract and run during this constructor, so subclass
     * overrides must not read subclass fields, which are not yet assigned.
     */
    AdvancedInput(String type, List<AbstractButton> buttons, boolean disabled) {
        this.type = type;
        this.buttons = buttons;
        rangeAdder = new OptionAdder(this, "", disabled);
        addRangeOptions();
        maxSelfCompOption = addSelfCompOption("ANY", selfAnyDefault(), disabled);
        maxEndSelfCompOption = addSelfCompOption("END", selfEndDefault(), disabled);
        setDisabledValue(maxEndSelfCompOption, 150.0);
        // The default is 5 within 1..150, and the disabled value is the upper bound, 150.
        maxPolyXOption = addIntegerOption(commonStart() + "MAX_POLY_X", "", 5, 1, 150, disabled);
        setDisabledValue(maxPolyXOption, 150);
    }

    void addButtonPanel(OptionsPanel p) {
        JPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        for (AbstractButton button : buttons) {
            buttonPanel.add(button);
        }
        p.addSpanningComponent(buttonPanel);
    }

    /**
     * Reduce code repetition by allowing you to group together common adding/enabling/setting disabled values
     *
     * You must supply your own min and max values (to fit the GUI) and code and name (as specified in #OptionSpec object)
     * Most are already routinely handled (like description and defaultValue)
     *
     * @param adder the adder to use to add the option
     * @param name the name of the option
     * @param code the code of the option
     * @param description the description of the option
     * @param fieldDescriptor the field descriptor of the option
     * @param displayMin the minimum value the user should see
     * @param defaultValue the default value for the option
     * @param displayMax the maximum range a user should be allowed to enter
     * @return the options that were added
     */
    protected Option[] addDoubleOptions(OptionAdder adder, String name, String code, String description, ParameterDescriptor fieldDescriptor, double displayMin, double defaultValue, double displayMax) {
        // Uses ±MAX_VALUE as the disabled values for the min and max options.
        return addDoubleOptions(adder, name, code, description, fieldDescriptor, displayMin, defaultValue, displayMax, -1.0 * MAX_VALUE, 1.0 * MAX_VALUE);
    }

    /**
     * Index 0 is the min option and index 2 the max option; the default option never gets a
     * disabled value. A null bound leaves that end without a disabled value.
     */
    protected Option[] addDoubleOptions(OptionAdder adder, String name, String code, String description, ParameterDescriptor fieldDescriptor, double displayMin, double defaultValue, double displayMax, Double minDisabledValue, Double maxDisabledValue) {
        Option[] options = adder.addOptions(name, code, description, fieldDescriptor, displayMin, defaultValue, displayMax);
        if(minDisabledValue != null) {
            setDisabledValue(options[0], minDisabledValue);
        }
        if(maxDisabledValue != null) {
            setDisabledValue(options[2], maxDisabledValue);
        }
        minMaxOptions.add(options);
        return options;
    }

    /**
     * Unlike the double version, both disabled values are always set and are also passed to the
     * adder.
     */
    protected Option[] addIntegerOptions(OptionAdder adder, String name, String code, String description, ParameterDescriptor fieldDescriptor, int displayMin, int defaultValue, int displayMax, int minDisabledValue, int maxDisabledValue) {
        Option[] options = adder.addOptions(name, code, description, fieldDescriptor, displayMin, defaultValue, displayMax, minDisabledValue, maxDisabledValue);
        setDisabledValue(options[0], minDisabledValue);
        setDisabledValue(options[2], maxDisabledValue);
        minMaxOptions.add(options);
        return options;
    }

    /**
     * Parses through toString so integer and double options compare as doubles.
     */
    private double asDouble(Option option) {
        return Double.parseDouble(option.getValue().toString());
    }

    /**
     *
     * @return null if the options are valid, or an String describing why the options are invalid
     * Assumes that all integers and doubles are represented in the primer generation pane as 3 options side by side (min, default, max)
     */
    public String verifyOptionsAreValid() {
        // Each neighbour must satisfy min <= default <= max. Only the first violation is reported;
        // for example, a min of 60 with a default of 57 gives "<min label> is greater than
        // <default label>".
        for (Option[] minMaxOption : minMaxOptions) {
            for (int i = 0; i < minMaxOption.length-1; i++) {
                double fieldOne = asDouble(minMaxOption[i]);
                double fieldTwo = asDouble(minMaxOption[i + 1]);
                if(fieldOne > fieldTwo) {
                    return minMaxOption[i].getLabel() + " is greater than " + minMaxOption[i + 1].getLabel();
                }
            }
        }
        return null;
    }

    /**
     * Adds the common size, TM, and GC options
     */
    protected void addRangeOptions() {
        // Shown as 18/20/27, with disabled values 1 and 150.
        Option[] adderSizeOptions = addIntegerOptions(rangeAdder, "Size", "SIZE", type+" size", new ParameterDescriptor("size (bp)", true, type), 18, 20, 27, 1, 150);
        maxSize = (IntegerOption)adderSizeOptions[2];// make the max size easily accessible, since it must be checked for Tm calculation warning

        addDoubleOptions(rangeAdder, "Tm", "TM", type+" Tm", new ParameterDescriptor("melting point (deg. celcius)", true, type), 57, 60, 63);

        // The GC% disabled bounds are -1 and 100 instead of ±MAX_VALUE.
        addDoubleOptions(rangeAdder, "%GC", "GC", "GC% base content in " + type, new ParameterDescriptor("GC base content (%)", true, type), 20, 50, 80, -1.0, 100.0);
    }

    /**
     * Add a warning to the panel that indicates that the Tm calculation will change for primers/probes longer than 36 bps
     * @param p the panel to add the warning to
     */
    void addTmCalculationWarning(OptionsPanel p) {
        // Needs maxSize, which addRangeOptions sets in the constructor, so this must not run
        // before construction is complete.
        final int highTmThreshold = 36;
        warningLabel = new JLabel("Melting temperature is calculated differently for " + type + "s longer than " + highTmThreshold + " bp");
        warningLabel.setIcon(IconUtilities.getIcons("warning16.png").getOriginalIcon());
        warningLabel.setOpaque(false);
        p.addSpanningComponent(warningLabel);
        maxSize.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                warningLabel.setVisible(maxSize.getValue() > highTmThreshold);
            }
        });
        // The listener only reacts to later changes, so the initial visibility is set here.
        warningLabel.setVisible(maxSize.getValue() > highTmThreshold);
        // The warning also greys out together with the max size spinner.
        addListenerToSyncEnableStateWithComponent(maxSize.getComponent(), warningLabel);
    }

    public int getMaxSize() {
        return maxSize.getValue();
    }

    /**
     * Sets the option's tool-tip description and sizes its spinner
     * @param option the option to get the component and set the tooltip of
     * @param toolTipDescription the tooltip to use
     * @return the JSpinner component, now with tool-tips
     */
    protected JSpinner getSpinnerSetSizeAndAddDescription(Option option, String toolTipDescription) {
        option.setDescription(toolTipDescription);
        JSpinner component = (JSpinner)option.getComponent();
        setPreferredSize(component);
        return component;
    }

    /**
     * A 6-column text field used only to measure width; all spinners share that width and keep
     * their own height.
     */
    private static final GTextField preferredSize = new GTextField(6);
    protected void setPreferredSize(JSpinner component) {
        component.setPreferredSize(new Dimension((int) preferredSize.getPreferredSize().getWidth(), (int)component.getPreferredSize().getHeight()));
        // The maximum size is capped too, so layouts do not stretch the spinner.
        component.setMaximumSize(new Dimension((int) preferredSize.getPreferredSize().getWidth(), (int)component.getPreferredSize().getHeight()));
    }
    protected abstract String commonStart();

    /**
     * Add a self-complementarity option with its disabled value already set
     * @param maxSuffix the option's primer3 label will be '*_SELF_[INSERTED_STRING]'
     * @param defaultValue the default value for the field
     * @return the new option
     * @param disabled whether the option should be disabled
     */
    private Options.DoubleOption addSelfCompOption(String maxSuffix, double defaultValue, boolean disabled) {
        // The code becomes for example "PRIMER_SELF_ANY", with range 0..150 and a disabled value
        // of 150.
        Options.DoubleOption returnOption = addDoubleOption(commonStart() + "SELF_"+maxSuffix, "", defaultValue, 0d, 150d);
        setDisabledValue(returnOption, 150.0);
        returnOption.setEnabled(!disabled);
        return returnOption;
    }

    protected abstract double selfAnyDefault();
    protected abstract double selfEndDefault();
    /**
     * Add GUI elements to deal with primer-dimer and hairpin formation probability
     */
    protected void addPrimerDimerHairpinComponents(OptionsPanel p) {
        // Row layout: hairpin spinner at WEST, "Max Primer-Dimer Score:" label at CENTER,
        // primer-dimer spinner at EAST; the whole row is labeled "Max Hairpin Score:". Each
        // tooltip is copied after the description has been set.
        final GPanel hairpinPanel = new GPanel(new BorderLayout(3, 0));
        JSpinner maxSelfCompSpinner = getSpinnerSetSizeAndAddDescription(maxSelfCompOption, "<html>Maximum allowable local alignment score for a " + type + " to itself<br>A measure of a " + type + "'s tendency to form <b>hairpins</b></html>");
        hairpinPanel.add(maxSelfCompSpinner, BorderLayout.WEST);

        JLabel primerDimerLabel = new GLabel("Max Primer-Dimer Score:", SwingConstants.RIGHT);
        JSpinner maxEndSelfCompSpinner = getSpinnerSetSizeAndAddDescription(maxEndSelfCompOption, "<html>Maximum allowable 3'-anchored global alignment score for a " + type + " to itself<br>A measure of a " + type + "'s tendency to form <b>primer dimers</b></html>");
        addListenerToSyncEnableStateWithComponent(maxEndSelfCompSpinner, primerDimerLabel);
        primerDimerLabel.setToolTipText(maxEndSelfCompSpinner.getToolTipText());
        hairpinPanel.add(primerDimerLabel, BorderLayout.CENTER);

        hairpinPanel.add(maxEndSelfCompSpinner, BorderLayout.EAST);

        JLabel hairpinLabel = p.addComponentWithLabel("Max Hairpin Score:", hairpinPanel, true);
        addListenerToSyncEnableStateWithComponent(maxSelfCompSpinner, hairpinLabel);
        hairpinLabel.setToolTipText(maxSelfCompSpinner.getToolTipText());
    }

    protected void addPolyXPanel(OptionsPanel p) {
        GPanel polyXPanel = new GPanel(new BorderLayout(3, 0));
        JSpinner maxPolyXSpinner = getSpinnerSetSizeAndAddDescription(maxPolyXOption, "Maximum allowable length (bp) of a mononucleotide repeat in " + type + "s");
        polyXPanel.add(maxPolyXSpinner, BorderLayout.WEST);
        addExtraComponent(polyXPanel);
        JLabel maxPolyXLabel = p.addComponentWithLabel("Max Poly-X:", polyXPanel, true);
        maxPolyXLabel.setToolTipText(maxPolyXSpinner.getToolTipText());
        addListenerToSyncEnableStateWithComponent(maxPolyXSpinner, maxPolyXLabel);
    }

    /**
     * Hook for the poly-X row; the poly-X spinner already occupies WEST of polyXPanel.
     */
    @SuppressWarnings("UnusedDeclaration")
    /**
     * Add an extra component to the polyx panel.  This will be placed after the label
     * The default does nothing
     */
    protected void addExtraComponent(JPanel polyXPanel) {
        
    }

    Options.IntegerOption addIntegerOption(final OptionSpec<Integer> option, int minValue, final int maxValue, boolean disabled) {
        return addIntegerOption(option.getName(), option.getDescription(), option.defaultValue, minValue, maxValue, disabled);
    }

    Options.IntegerOption addIntegerOption(String code, String description, int defaultValue, int minValue, final int maxValue, boolean disabled) {
        Options.IntegerOption option = addIntegerOption(code, description, defaultValue, minValue, maxValue);
        enableAppropriately(code, option, disabled);
        return option;
    }

    /**
     * Codes containing "OPT_" keep their enabled state whatever the disabled flag says.
     */
    private void enableAppropriately(String code, Option option, boolean disabled) {
        if(!code.contains("OPT_")) {
            option.setEnabled(!disabled);
        }
    }

    Options.DoubleOption addDoubleOption(final Options options, final OptionSpec<Double> option, boolean disabled) {
        // The range is unbounded in both directions.
        return addDoubleOption(options, option.getName(), option.getDescription(), option.defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE, disabled);
    }

    Options.DoubleOption addDoubleOption(final Options options, String name, String description, double defaultValue, boolean disabled) {
        return addDoubleOption(options, description, name, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE, disabled);
    }

    Options.DoubleOption addDoubleOption(final Options options, String name, String description, double defaultValue, double minValue, double maxValue, boolean disabled) {
        Options.DoubleOption option = options.addDoubleOption(name, description, defaultValue, minValue, maxValue);
        enableAppropriately(name, option, disabled);
        return option;
    }

    /**
     * Set an appropriate value for when this option is disabled
     * @param option the option whose disabled value you want to set
     * @param disabledValue the value to set
     */
    protected void setDisabledValue(Option option, Object disabledValue) {
        option.setDisabledValue(disabledValue);
        validWhenDisabled.add(option);
    }

    /**
     * @return the options that have had a disabled value set
     */
    public List<Option> getValidWhenDisabled() {
        return validWhenDisabled;
    }

    /**
     * Utility method to force 2 components to be enabled or disabled together
     * @param component the component that should be polled
     * @param componentToSetEnabledToSyncWith the component that should be kept in sync
     */
    static void addListenerToSyncEnableStateWithComponent(final JComponent component, final JLabel componentToSetEnabledToSyncWith) {
        // Any property change on the component resyncs the label, including its "enabled" change.
        component.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                componentToSetEnabledToSyncWith.setEnabled(component.isEnabled());
            }
        });
    }
}
