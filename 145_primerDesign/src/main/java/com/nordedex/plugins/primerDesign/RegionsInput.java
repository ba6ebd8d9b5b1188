/*
 * Builds the region section of the primer options dialog from existing Options components found by
 * key in optionsMap. It lays out rows that pair enable checkboxes with spinners: included region,
 * target, product size range, optimal product size, and, unless the options are for gateway, the
 * number of pairs. Change listeners on every option in the map keep each mapped label's enabled
 * state in step with its option. taskChanged locks three of the checkboxes while a task runs and
 * clears them.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

class RegionsInput extends OptionsPanel {

    private Options.BooleanOption targetEnable;
    private Options.BooleanOption productSizeEnable;
    private Options.BooleanOption optimalProductEnable;
    /**
     * Maps an option to the labels that follow it: a boolean option's checked value, or any other
     * option's enabled flag.
     */
    private HashMap<Options.Option, ArrayList<JLabel>> labelMapping;

    /**
     * In the GridBag row the blank label takes all spare width through weightx 100, so the
     * component keeps its preferred size at the left.
     */
    private JPanel wrapInPanel(JComponent component) {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        panel.add(component, constraints);
        constraints.weightx = 100;
        panel.add(new JLabel(" "), constraints);
        return panel;
    }

    public RegionsInput(Primer3Options options, HashMap<String, Options.Option> optionsMap){
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        OptionsPanel primerRegionInput = new OptionsPanel();
        // The heading is dropped for gateway use, as is the pair-count row below.
        if(!options.isForGateway()) {
            addDividerWithLabel("Region Input Options");
        }
        add(primerRegionInput);
        primerRegionInput.setLayout(new BoxLayout(primerRegionInput, BoxLayout.Y_AXIS));

        labelMapping = new HashMap<Options.Option, ArrayList<JLabel>>();
        
        // Each key must be present and hold the type it is cast to. A missing spinner option fails
        // with a NullPointerException when its component is fetched; a wrong type fails with a
        // ClassCastException.
        Options.BooleanOption regionEnable = (Options.BooleanOption)optionsMap.get("INCLUDED_REGION_ENABLE");
        this.targetEnable = (Options.BooleanOption)optionsMap.get("TARGET_ENABLE");
        productSizeEnable = (Options.BooleanOption)optionsMap.get("PRIMER_PRODUCT_SIZE_RANGE_ENABLE");
        optimalProductEnable = (Options.BooleanOption)optionsMap.get("PRIMER_PRODUCT_OPT_SIZE_ENABLE");

        Options.IntegerOption primerNumReturnOption = ((Options.IntegerOption)optionsMap.get("PRIMER_NUM_RETURN"));
        JSpinner primerNumReturnSpinner = (JSpinner)primerNumReturnOption.getComponent();
        JSpinner productOptSizeSpinner = (JSpinner)((Options.IntegerOption)optionsMap.get("PRIMER_PRODUCT_OPT_SIZE")).getComponent();

        // All three components clamp their stored from/to values to getMaxAllowedToIndex; the size
        // range uses "And" as its middle word.
        RegionInputComponent targetRegion = new RegionInputComponent(options.getMaxAllowedToIndex(), (Options.IntegerOption)optionsMap.get("TARGET_FROM"), (Options.IntegerOption)optionsMap.get("TARGET_TO"), "To");
        RegionInputComponent regionInputComponent = new RegionInputComponent(options.getMaxAllowedToIndex(), (Options.IntegerOption)optionsMap.get("INCLUDED_REGION_FROM"), (Options.IntegerOption)optionsMap.get("INCLUDED_REGION_TO"), "To");
        RegionInputComponent productRangeComponent = new RegionInputComponent(options.getMaxAllowedToIndex(), (Options.IntegerOption)optionsMap.get("PRIMER_PRODUCT_SIZE_RANGE_FROM"), (Options.IntegerOption)optionsMap.get("PRIMER_PRODUCT_SIZE_RANGE_TO"), "And");

        // Every spinner here gets the size of a 6-column text field, so the fields line up.
        GTextField textField = new GTextField(6);//only used for its size hints
        Dimension fieldSizeHint = textField.getPreferredSize();
        primerNumReturnSpinner.setPreferredSize(fieldSizeHint);
        primerNumReturnSpinner.setMinimumSize(fieldSizeHint);
        productOptSizeSpinner.setPreferredSize(fieldSizeHint);
        productOptSizeSpinner.setMinimumSize(fieldSizeHint);
        JLabel numReturnLabel = new JLabel("Number of Pairs to Generate:");
        numReturnLabel.setToolTipText(primerNumReturnOption.getDescription());
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and the
        // pair-count row may be added below.
        List<PrimerOptionsPanel.OptionRow> rows = new ArrayList<PrimerOptionsPanel.OptionRow>(Arrays.asList(
                new PrimerOptionsPanel.OptionRow("includedRegion16.png",regionEnable,regionInputComponent),
                new PrimerOptionsPanel.OptionRow("target16.png", this.targetEnable, targetRegion),
                new PrimerOptionsPanel.OptionRow(null, productSizeEnable, productRangeComponent),
                new PrimerOptionsPanel.OptionRow(null, optimalProductEnable, wrapInPanel(productOptSizeSpinner))));
        
        if(!options.isForGateway()) {
            rows.add(new PrimerOptionsPanel.OptionRow(numReturnLabel, wrapInPanel(primerNumReturnSpinner)));
        }

        primerRegionInput.add(new PrimerOptionsPanel(rows).createPanel());

        // Each list holds one label: for the three region rows it is the middle word between the
        // two spinners.
        ArrayList<JLabel> includedRegionsLabels = new ArrayList<JLabel>();
        includedRegionsLabels.add((regionInputComponent.getLabel()));
        labelMapping.put(regionEnable, includedRegionsLabels);

        ArrayList<JLabel> targetSpanRegionsLabels = new ArrayList<JLabel>();
        targetSpanRegionsLabels.add((targetRegion.getLabel()));
        labelMapping.put(targetEnable, targetSpanRegionsLabels);

        ArrayList<JLabel> productSizeRegionsLabel = new ArrayList<JLabel>();
        productSizeRegionsLabel.add((productRangeComponent.getLabel()));
        labelMapping.put(productSizeEnable, productSizeRegionsLabel);

        // This list holds the pair-count label, keyed by the non-boolean pair-count option, so
        // that label follows isEnabled rather than a checked value.
        ArrayList<JLabel> optimalSizeRegionsLabel = new ArrayList<JLabel>();
        optimalSizeRegionsLabel.add(numReturnLabel);
        labelMapping.put(primerNumReturnOption, optimalSizeRegionsLabel);

        // A listener goes on every option in the map. For options with no label list the lookup
        // returns null and nothing happens; value is final so the anonymous listener can capture
        // it.
        for (final Options.Option value : optionsMap.values()) {
            value.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if (labelMapping.get(value) != null) {
                        for (JLabel label : labelMapping.get(value)) {
                            if (value instanceof Options.BooleanOption) {
                                // The value is unboxed from Boolean, so a null value would throw
                                // here.
                                label.setEnabled((Boolean)((Options.BooleanOption)value).getValue());
                            } else {
                                label.setEnabled(value.isEnabled());
                            }
                        }
                    }
                }
            });
        }
        
        // Listeners react only to later changes, so the labels are synced once here with the
        // options' current state.
        for (Options.Option option : labelMapping.keySet()) {
            for (JLabel label : labelMapping.get(option)) {
                if (option instanceof Options.BooleanOption) {
                    label.setEnabled((Boolean)((Options.BooleanOption)option).getValue());
                } else {
                    label.setEnabled(option.isEnabled());
                }
            }
        }
        
    }
    /**
     * While running (true), each of the three checkboxes is disabled and then, being disabled, set
     * to false. When running ends (false), they are re-enabled and keep their values. The
     * included-region checkbox is not touched.
     */
    public void taskChanged(boolean running){
        for(Options.BooleanOption option : new Options.BooleanOption[]{targetEnable, productSizeEnable, optimalProductEnable}) {
            option.setEnabled(!running);
            if(!option.isEnabled()) {
               option.setValue(!running);
            }
        }
    }
    
    /**
     * A three-column grid: start spinner, centred middle label, end spinner.
     */
    private static class RegionInputComponent extends GPanel {

        private JLabel toLabel;
        public RegionInputComponent(int numBases, Options.IntegerOption regionStart, Options.IntegerOption regionEnd, String labelText) {
            GTextField textField = new GTextField(6);//only used for its size hints
            Dimension fieldSizeHint = textField.getPreferredSize();
            JSpinner start = (JSpinner)regionStart.getComponent();
            start.setPreferredSize(fieldSizeHint);
            start.setMinimumSize(fieldSizeHint);
            final JSpinner end = (JSpinner)regionEnd.getComponent();
            end.setPreferredSize(fieldSizeHint);
            end.setMinimumSize(fieldSizeHint);

            this.setLayout(new GridLayout(0,3));

            add(start);

            // Any property change on the end spinner, including enabled, copies its enabled state
            // to the middle label. toLabel is read only when an event fires, and it is assigned
            // just below.
            end.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    toLabel.setEnabled(end.isEnabled());
                }
            });

            toLabel = new GLabel(labelText, SwingConstants.CENTER);
            add(toLabel);
            add(end);

            // Worked case: numBases 500 and a stored end of 800 gives an end of 500. The start is
            // clamped on its own, so a start of 600 also becomes 500 and is never forced below the
            // end.
            if(((Integer)regionEnd.getValue()) > numBases) {
                regionEnd.setValue(numBases);
            }
            if(((Integer)regionStart.getValue()) > numBases) {
                regionStart.setValue(numBases);
            }
        }

        /**
         * Returns the middle label so RegionsInput can enable and disable it.
         */
        protected JLabel getLabel() {
            return toLabel;
        }
    }

}
