/*
 * Builds the Swing panel for primer ambiguity settings, laying out components taken from the
 * shared options map by key. Outside testing mode it shows only the maximum degeneracy component
 * from Primer3Options. In testing mode it shows a checkbox and spinner for the number of
 * non-matching sequences, plus a button that opens a modal dialog with the mismatch-region
 * controls; the button is enabled only while that checkbox option is true. The inverse-primers
 * checkbox is added in both modes, below the other controls.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

/**
 * Panel that contains the option to limit mismatches.
 */
public class AmbiguityPanel extends OptionsPanel {
    /**
     * Spinners for the start and end percentages of the mismatch region; they are assigned only in
     * testing mode and stay null otherwise.
     */
    private JSpinner from, to;

    public AmbiguityPanel(final Primer3Options options, final HashMap<String, Options.Option> optionsMap) {
        super();
        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(6, 0, 3, 0));

        // Never added to the panel; it serves only as a three-column size reference so every
        // spinner below gets the same narrow width.
        final JTextField textField = new JTextField(3);

        GridBagConstraints constraints = new GridBagConstraints();
        if (!options.isTesting()) {
            Options.IntegerOption maxDegeneracy = (Options.IntegerOption) optionsMap.get("MAXIMUM_DEGENERACY");
            // The component itself comes from Primer3Options, not from the map, but it is added
            // only when the map holds a MAXIMUM_DEGENERACY option.
            if (maxDegeneracy != null) {
                add(options.getMaximumDegeneracyComponent(), constraints);
            } 
        } else {
            // Never added to this panel's own layout; it is shown only inside the dialog that the
            // mismatch button opens.
            final JPanel mismatchOptionsPanel = new JPanel(new BorderLayout());
            JPanel topPanel = new JPanel(new GridLayout(2, 1));

            JPanel row1Panel = new JPanel(new FlowLayout());
            row1Panel.add(((Options.BooleanOption) optionsMap.get("LIMIT_MISMATCH_REGION")).getComponent());

            JPanel row2Panel = new JPanel(new FlowLayout());
            // The resizing calls that follow depend on child order: index 0 of row2Panel is this
            // spinner, index 1 the label and index 2 the 'to' spinner.
            row2Panel.add(from = (JSpinner) ((Options.IntegerOption) optionsMap.get("MISMATCHES_FROM_PERCENT")).getComponent());
            ((JSpinner) row2Panel.getComponent(0)).setPreferredSize(textField.getPreferredSize());
            ((JSpinner) row2Panel.getComponent(0)).setMinimumSize(textField.getPreferredSize());
            row2Panel.add(new JLabel("% and "));
            row2Panel.add(to = (JSpinner) ((Options.IntegerOption) optionsMap.get("MISMATCHES_TO_PERCENT")).getComponent());
            ((JSpinner) row2Panel.getComponent(2)).setPreferredSize(textField.getPreferredSize());
            ((JSpinner) row2Panel.getComponent(2)).setMinimumSize(textField.getPreferredSize());
            row2Panel.add(new JLabel("% of primer length."));

            topPanel.add(row1Panel);
            topPanel.add(row2Panel);

            mismatchOptionsPanel.add(topPanel, BorderLayout.NORTH);

            JSpinner nonMatchSpinner = (JSpinner) ((Options.IntegerOption) optionsMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES")).getComponent();
            nonMatchSpinner.setPreferredSize(textField.getPreferredSize());
            nonMatchSpinner.setMinimumSize(textField.getPreferredSize());

            // Row 1 holds the enable checkbox, its spinner and the dialog button in columns 0, 1
            // and 2.
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.anchor = GridBagConstraints.WEST;
            add(optionsMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE").getComponent(), constraints);
            constraints.gridx = 1;
            constraints.anchor = GridBagConstraints.CENTER;
            add(nonMatchSpinner, constraints);

            // The dialog uses this panel as its owner and is built once; each button press reuses
            // it.
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Mismatch Options", this, Dialogs.DialogIcon.NO_ICON);
            final JButton mismatchButton = new JButton(new AbstractAction("Mismatch Options") {
                public void actionPerformed(ActionEvent e) {
                    Dialogs.showDialog(dialogOptions, mismatchOptionsPanel);
                }
            });
            mismatchButton.setToolTipText("Control the region where mismatches occur in your primers");
            constraints.gridx = 2;
            constraints.anchor = GridBagConstraints.EAST;
            add(mismatchButton, constraints);
            // Starts disabled; the listener call below then sets it from the option's current
            // value.
            mismatchButton.setEnabled(false);

            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    mismatchButton.setEnabled((Boolean) ((Options.BooleanOption) optionsMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE")).getValue());
                }
            };
            optionsMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE").addChangeListener(listener);
            // Run once by hand so that the button matches the option's initial value, not only its
            // later changes.
            listener.objectChanged();
        }
        final JCheckBox check = (JCheckBox) optionsMap.get("INVERSE_PRIMERS").getComponent();
        constraints.gridx = 0;
        // Row 2 places the checkbox below the mismatch row; outside testing mode the degeneracy
        // component was added with default constraints instead.
        constraints.gridy = 2;
        constraints.anchor = GridBagConstraints.WEST;
        add(check, constraints);
        check.setToolTipText(Primer3OptionDescriptions.getDescription("INVERSE_PRIMERS"));
    }

}
