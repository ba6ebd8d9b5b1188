/*
 * Defines an optional cap on sequence length after trimming, off by default, with a length field
 * defaulting to 1000. The parent places the controls from getLeftComponent and getRightComponent
 * itself. Integer.MAX_VALUE stands for "no cap" in both getMaximumLength and getDescription.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class MaximumLengthOptions extends TrimChildOptions {
    private final BooleanOption useMaximumLength = addBooleanOption("use", "Maximum length after trim:", false);
    private final IntegerOption maximumLength;
    private JLabel label;

    MaximumLengthOptions() {
        useMaximumLength.setDisabledValue(false);

        maximumLength = addIntegerOption("maxLength", "(Trim excess from 3' end)", 1000, 0, Integer.MAX_VALUE);

        useMaximumLength.addDependent(maximumLength, true);

    }

    int getMaximumLength() {
        // Returns Integer.MAX_VALUE when unticked, so callers can compare lengths against it
        // without a separate check.
        return useMaximumLength.getValue() ? maximumLength.getValue() : Integer.MAX_VALUE;
    }

    JComponent getLeftComponent() {
        return useMaximumLength.getComponent();
    }

    JComponent getRightComponent() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(maximumLength.getComponent(), constraints);
        constraints.insets = new Insets(0, 5, 0, 5);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // The label is created here, not in the constructor, so setEnabled must allow for it being
        // null. Each call builds a new panel and keeps only the newest label.
        label = new JLabel(maximumLength.getLabel());
        panel.add(label, constraints);
        return panel;
    }

    @Override
    String getDescription() {
        // A cap of exactly Integer.MAX_VALUE also yields null, because it looks the same as the
        // unticked case.
        if(getMaximumLength() != Integer.MAX_VALUE) {
            return "Max length after trim: " + getMaximumLength();
        }
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(label != null) {
            label.setEnabled(maximumLength.isEnabled());
        }
    }
}
