/*
 * Builds the option panel beside the 3-D view from checkboxes and a spinner. Each change calls a
 * JmolPreferences setter, which saves the settings and reapplies them to the shared viewer.
 * Initial control states are read from the preferences object created in the constructor, so that
 * object must exist before addDisplayOptions runs. addCheckBox is the shared helper that wires a
 * checkbox to a BooleanSetter and can keep another component enabled only while the box is ticked.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.components.ExpandableOptions;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jmol.api.JmolViewer;

/**
 * Controls for viewing 3d models in JMol.
 */
public class GeneiousJmolControls extends JPanel {
    public JmolViewer viewer;
    public JmolPreferences preferences;


    public GeneiousJmolControls(final JmolViewer viewer) {
        super(new BorderLayout());
        this.viewer = viewer;
        // Creating the preferences loads the stored values and pushes them to the viewer at once,
        // before any control exists.
        preferences = new JmolPreferences(viewer);

        ExpandableOptions optionsPanel = new ExpandableOptions(false, preferences.preferenceNode);

        //Display options
        addDisplayOptions(optionsPanel);


        this.setOpaque(true);
        add(optionsPanel, BorderLayout.CENTER);
    }

    /**
     * The dependent's enabled state is set from the initial selection here and again on every
     * click, before the setter runs. Passing null skips that linkage.
     */
    private void addCheckBox(JPanel optionsPanel, String text, boolean selected, final BooleanSetter setter, final JComponent dependent) {
        final JCheckBox checkBox = new JCheckBox(text);
        checkBox.setSelected(selected);
        if(dependent != null) {
            dependent.setEnabled(selected);
        }
        checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(dependent != null) {
                    dependent.setEnabled(checkBox.isSelected());
                }
                setter.setValue(checkBox.isSelected());
            }
        });
        checkBox.setOpaque(false);
        optionsPanel.add(checkBox);
    }


    private void addDisplayOptions(ExpandableOptions expandableOptions) {
        //Display options
        JPanel displayOptionsPanel = new JPanel();
        // Zero rows with one column means each added control takes a new row.
        displayOptionsPanel.setLayout(new GridLayout(0,1));

        //show atoms
        final SpinnerNumberModel model = new SpinnerNumberModel(preferences.atomPercentage, 1, 100, 10);
        final JSpinner percentageSpinner = new JSpinner();
        percentageSpinner.setModel(model);
        percentageSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Every spinner change, including each arrow step, saves all preferences and
                // resends the viewer script.
                preferences.setAtomPercentage((Integer)model.getValue());
            }
        });

        JPanel atomsPanel = new JPanel();
        atomsPanel.setLayout(new GridBagLayout());
        // The spinner is the dependent, so it is disabled whenever atoms are hidden.
        addCheckBox(atomsPanel, "Show atoms. Size:", preferences.showAtoms, new BooleanSetter() {
            public void setValue(boolean value) {
                preferences.setShowAtoms(value);
            }
        }, percentageSpinner);
        // It is added after the checkbox into a GridBagLayout with default constraints, so it sits
        // to the right on the same row.
        atomsPanel.add(percentageSpinner);

        displayOptionsPanel.add(atomsPanel);

        //show bonds
        addCheckBox(displayOptionsPanel, "Show bonds", preferences.showBonds, new BooleanSetter() {
            public void setValue(boolean value) {
                preferences.setShowBonds(value);
            }
        }, null);

        addCheckBox(displayOptionsPanel, "Show ribbons", preferences.showRibbons, new BooleanSetter() {
            public void setValue(boolean value) {
                preferences.setShowRibbons(value);
            }
        }, null);

        //show hydrogens
       addCheckBox(displayOptionsPanel, "Show hydrogens", preferences.showHydrogens, new BooleanSetter() {
            public void setValue(boolean value) {
                preferences.setShowHydrogens(value);
            }
        }, null);

		// spin
        final JCheckBox spinBox = new JCheckBox("Spin");
		spinBox.setSelected(preferences.spin);
		spinBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				preferences.setSpin(spinBox.isSelected());
			}
		});
		spinBox.setOpaque(false);
		displayOptionsPanel.add(spinBox);

		// atom symbols
        final JCheckBox labelsBox = new JCheckBox("Atom symbols");
		labelsBox.setSelected(preferences.atomSymbols);
		labelsBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				preferences.setAtomSymbols(labelsBox.isSelected());
			}
		});
		labelsBox.setOpaque(false);
		displayOptionsPanel.add(labelsBox);

        expandableOptions.a("display_options", "Options", displayOptionsPanel, null, true);
    }

}
