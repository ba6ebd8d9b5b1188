/*
 * Builds the settings panel for a folding viewer in two groups: view settings (color scheme,
 * bases, selection, flip, end markers and a rotation slider) and compute settings for the folding
 * run. The constructor adds each control in display order. Every compute control forwards its
 * changes to the registered recompute listeners through notifyListeners, while the view controls
 * are not connected to those listeners. Package-private getters read the current values. The
 * isPrimer flag drops the GU-pair control and makes the DNA entry the default energy model.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

public class RNAFoldOptions extends Options {

    private BooleanOption showBasesOption;
    private BooleanOption showSelectionOption;
    private BooleanOption highlightEndsOption;
    private BooleanOption flipHorizontalOption;

    private JPanel rotationOption;
    private JLabel rotationLabel;
    private JSlider rotationAngleSlider;
    /**
     * Option wrapping the rotation panel; its string value copies the slider angle, but
     * getRotationAngle reads the slider itself.
     */
    private Option<String, JPanel> rotation;

    private ComboBoxOption<OptionValue> colorBasesComboOption;
    private JButton restoreDefaultsButton;


    // RNAfold options

    private BooleanOption partitionFunctionOption;
    private BooleanOption noGUOption;
    private BooleanOption avoidIsolatedOption;
    private ComboBoxOption<OptionValue> danglingEndsComboOption;
    private ComboBoxOption<OptionValue> parametersComboOption;
    private BooleanOption isCircularOption;
    private IntegerOption tempOption;

    /**
     * When true, noGUOption is never created and stays null, so getNoGU must test this flag before
     * reading it.
     */
    private boolean isPrimer;
    File pluginDirectory;

    /**
     * Listeners are called in insertion order and duplicates are kept; ArrayList.remove drops only
     * the first matching entry.
     */
    List<SimpleListener> listeners = new ArrayList<SimpleListener>();

    public void addRecomputeListener(SimpleListener listener){
        listeners.add(listener);
    }

    public void removeRecomputeListener(SimpleListener listener){
        listeners.remove(listener);
    }

    /**
     * Runs on the caller's thread, iterating the live list, so a listener must not add or remove
     * listeners from inside objectChanged.
     */
    private void notifyListeners(){
        for(SimpleListener listener : listeners){
            listener.objectChanged();
        }
    }

    public RNAFoldOptions(boolean isPrimer, boolean isCircular, File pluginDirectory) {
        super(RNAFoldOptions.class);
        setInScrollPane(false);

        this.isPrimer = isPrimer;
        this.pluginDirectory = pluginDirectory;

        // The slider spans -180 to 180 degrees, starts at 0, and has a major tick every 45
        // degrees, giving nine ticks.
        int minAngle = -180;
        int maxAngle = 180;
        int initialAngle = 0;

        addDivider("View Options");

        final OptionValue[] colorSchemeValues = {
                new OptionValue("blackOnWhite", "Monochrome", "Default black and white scheme"),
                new OptionValue("color", "By Bases (Foreground)", "Standard Geneious color scheme"),
                new OptionValue("background", "By Bases (Background)", "Inverse Geneious color scheme"),
                new OptionValue("BP", "By Probability", "Base-pair probabilities (red is high)")
        };
        beginAlignHorizontally(null, false);
        // Defaults to the fourth entry, "By Probability", which depends on the partition function;
        // that option also defaults to on.
        colorBasesComboOption = addComboBoxOption("colorSchemes", "Color:", Arrays.asList(colorSchemeValues), colorSchemeValues[3]);
        endAlignHorizontally();

        showBasesOption = addBooleanOption("ShowBases", "Show Bases", true);
        // Makes the color combo depend on Show Bases, with true as the governing value.
        showBasesOption.addDependent(colorBasesComboOption, true);

        showSelectionOption = addBooleanOption("ShowSelection", "Show Sequence Selection", true);

        flipHorizontalOption = addBooleanOption("FlipHorizontal", "Flip View", false);
        flipHorizontalOption.setDescription("Flip the display vertically");

        highlightEndsOption = addBooleanOption("HighlightEnds", "Highlight Ends", true);
        highlightEndsOption.setDescription("Circle the beginning and end of the molecule (blue is beginning, red is end)");

        rotationAngleSlider = new JSlider(JSlider.HORIZONTAL, minAngle, maxAngle, initialAngle);
        rotationAngleSlider.setPaintTicks(true);
        rotationAngleSlider.setMajorTickSpacing(45);

        // Fixes the slider width at 150 pixels and keeps its own preferred height.
        Dimension dimension = new Dimension();
        dimension.width = 150;
        dimension.height = rotationAngleSlider.getPreferredSize().height;
        rotationAngleSlider.setPreferredSize(dimension);

        rotationLabel = new JLabel("Rotate:");
        rotationLabel.setLabelFor(rotationAngleSlider);
        rotationOption = new JPanel();
        rotationOption.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        rotationOption.add(rotationLabel);
        rotationOption.add(rotationAngleSlider);

        rotation = addCustomComponent(rotationOption);
        rotation.setSpanningComponent(true);

        // Mirrors each slider move into the rotation option as a string, for example 45 becomes
        // "45".
        rotationAngleSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                rotation.setValue("" + rotationAngleSlider.getValue());
            }
        });

        // RNAfold options
        addDivider("Compute Options");

        partitionFunctionOption = addBooleanOption("partitionFunction", "Partition Function", true);
        partitionFunctionOption.setDescription("Calculate the partition function and base pairing probability matrix");
        // Notifies listeners first. When turned on, it re-enables the probability entry and
        // selects it. When turned off, it only disables that entry and leaves the current
        // selection unchanged.
        partitionFunctionOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                notifyListeners();
                if((Boolean) partitionFunctionOption.getValue()){
                    colorSchemeValues[3].setEnabled(true);
                    colorBasesComboOption.setValue(colorSchemeValues[3]);
                }else{
                    colorSchemeValues[3].setEnabled(false);
                }
            }
        });

        // Primers get no GU-pair control, and getNoGU then reports false.
        if (!isPrimer){
            noGUOption = addBooleanOption("noGU", "No GU pairs", false);
            noGUOption.setDescription("Apart from AU and GC pairs, RNA frequently forms weaker GU pairs");
            noGUOption.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    notifyListeners();
                }
            });
        }

        avoidIsolatedOption = addBooleanOption("avoidIsolated", "Avoid isolated base pairs", true);
        avoidIsolatedOption.setDescription("Predicted structures can contain isolated base pairs which may be undesirable");
        avoidIsolatedOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                notifyListeners();
            }
        });

        // Starts from the constructor's isCircular argument. It is excluded from preference
        // restoring, so that argument is what decides its value.
        isCircularOption = addBooleanOption("isCircular", "Assume circular molecule", isCircular);
        isCircularOption.setDescription("Molecule is treated as circular");
        isCircularOption.setRestorePreferenceApplies(false);
        isCircularOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                notifyListeners();
            }
        });

        // Each value is a dangling-end flag from -d0 to -d3. The default is the third entry, -d2,
        // "Both sides".
        final OptionValue[] danglingEndValues = {
                new OptionValue("-d0", "No dangling", "No dangling end energies"),
                new OptionValue("-d1", "Unpaired can dangle", "Unpaired bases can participate in at most one dangling end"),
                new OptionValue("-d2", "Both sides", "Dangling energies on both sides of a helix in any case"),
                new OptionValue("-d3", "Coaxial stacking", "Allow coaxial stacking of adjacent helices in multi-loops")
        };
        beginAlignHorizontally(null, false);
        danglingEndsComboOption = addComboBoxOption("danglingEndOptions", "Dangling Ends:", Arrays.asList(danglingEndValues), danglingEndValues[2]);
        endAlignHorizontally();
        danglingEndsComboOption.setDescription("Dangling end energies are stabilizing energies assigned to unpaired bases adjacent to a helix in multi-loops and free ends");
        danglingEndsComboOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                notifyListeners();
            }
        });

        OptionValue[] parameterValues = {
                new OptionValue("", "RNA (Turner)"),
                new OptionValue("CG_parameters_v1.1.par", "RNA (Andronescu)"),
                new OptionValue("dna.par", "DNA")
        };
        beginAlignHorizontally(null, false);
        parametersComboOption = addComboBoxOption("parametersOption", "Energy Model:", Arrays.asList(parameterValues), parameterValues[0]);
        endAlignHorizontally();
        parametersComboOption.setDescription("Change the energy parameters usd to predict secondary structures");
        // For primers, both the default and the current value are set to the DNA entry, so Reset
        // Defaults also returns to DNA. Other molecules keep the first entry, which
        // addComboBoxOption already made the default.
        if (isPrimer){
            parametersComboOption.setDefaultValue(parameterValues[2]);
            parametersComboOption.setValue(parameterValues[2]);
        }else{
            parametersComboOption.setValue(parameterValues[0]);
        }
        parametersComboOption.setRestorePreferenceApplies(false);

        // One listener instance is shared by the energy model and temperature controls.
        SimpleListener recomputeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                notifyListeners();
            }
        };
        parametersComboOption.addChangeListener(recomputeListener);

        beginAlignHorizontally(null, false);
        // Integer option with a default of 37 and bounds of 20 to 72.
        tempOption = addIntegerOption("tm", "Temperature (\u00b0C):", 37, 20, 72);
        endAlignHorizontally();
        tempOption.setDescription("The energy parameters used in the calculation have been measured at 37C. Parameters at other temperatures can be extrapolated, but for temperatures far from 37C results will be increasingly unreliable");
        tempOption.addChangeListener(recomputeListener);

        // Reset default options button
        addDivider("");
        restoreDefaultsButton = new JButton("Reset Defaults");
        addCustomComponent(restoreDefaultsButton);
        // restoreDefaults resets the registered options, and the slider is then set back to 0. Its
        // change listener in turn writes "0" into the rotation option.
        restoreDefaultsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                restoreDefaults();
                rotationAngleSlider.setValue(0);
            }
        });
    }

    /**
     * Each boolean getter casts the option value to Boolean and unboxes it.
     */
    boolean getShowBases() {
        return (Boolean)showBasesOption.getValue();
    }

    boolean getShowSelection() {
        return (Boolean)showSelectionOption.getValue();
    }

    boolean getFlipHorizontal() {
        return (Boolean)flipHorizontalOption.getValue();
    }

    boolean getHighlightEnds() {
        return (Boolean)highlightEndsOption.getValue();
    }

    /**
     * Returns the live slider position, an integer from -180 to 180.
     */
    int getRotationAngle() {
        return rotationAngleSlider.getValue();
    }

    /**
     * Returns the string form of the selected OptionValue rather than the object itself.
     */
    String getColorScheme() {
        return ((OptionValue)colorBasesComboOption.getValue()).toString();
    }

    boolean getPartition() {
        return (Boolean)partitionFunctionOption.getValue();
    }

    /**
     * Falls back to false for primers because noGUOption was never created.
     */
    boolean getNoGU() {
        if(!isPrimer){
            return (Boolean)noGUOption.getValue();
        }else{
            return false;
        }
    }

    boolean getAvoidIsolated() {
        return (Boolean)avoidIsolatedOption.getValue();
    }

    String getDanglingEnds() {
        return ((OptionValue)danglingEndsComboOption.getValue()).toString();
    }

    String getParameters() {
        return ((OptionValue)parametersComboOption.getValue()).toString();
    }

    boolean getIsCircular() {
        return (Boolean)isCircularOption.getValue();
    }

    /**
     * Returns the absolute path of the directory given to the constructor.
     */
    String getPluginDirectory() {
        return pluginDirectory.getAbsolutePath();
    }

    /**
     * Returns an integer in °C, kept within 20 to 72 by the option's bounds.
     */
    int getTemperature() {
        return (Integer) tempOption.getValue();
    }
}
