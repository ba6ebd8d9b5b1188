/*
 * Holds the options for trimming one end (5' or 3') of a sequence: whether to trim at all, and an
 * optional minimum number of bases. Option codes take a "start" or "end" prefix, so the two
 * instances used for the two ends do not clash.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class TrimEndsOptions extends TrimChildOptions {
    private final Options.BooleanOption trim;
    private final Options.BooleanOption atLeast;
    private final Options.IntegerOption bases;
    private final TrimmableEnds trimmableEnds;
    private JLabel basesLabel;

    TrimEndsOptions(TrimmableEnds trimmableEnds) {
        this.trimmableEnds = trimmableEnds;
        String name = prefix() + "Trim";
        String label = "Trim " + prime() + " End";
        // The dependencies enable "At least" only while trimming is on, and the base count only
        // while both are on. Disabled values make minimum() read 0 whenever they are off.
        trim = addBooleanOption(name, label, true);
        trim.setDisabledValue(false);
        this.atLeast = addBooleanOption(prefix() + "TrimAtLeast", "At least", false);
        trim.addDependent(atLeast, true);
        this.bases = addIntegerOption(prefix() + "TrimMinimum", "bp", 0, 0, Integer.MAX_VALUE);
        atLeast.addDependent(bases, true);
        atLeast.setDisabledValue(false);
        bases.setDisabledValue(0);
        trim.addDependent(bases, true);
    }

    private String prefix() {
        return trimmableEnds == TrimmableEnds.Start ? "start" : "end";
    }

    String prime() {
        return (trimmableEnds == TrimmableEnds.Start ? "5" : "3") + "'";
    }

    boolean mayTrim() {
        return (Boolean)trim.getValue();
    }

    void setMayTrim(boolean mayTrim) {
        trim.setValue(mayTrim);
    }

    /**
     * Returns the minimum only when "At least" is ticked, so a stored base count is ignored
     * otherwise.
     */
    int minimum() {
        return (Boolean)atLeast.getValue() ? (Integer)bases.getValue() : 0;
    }

    /**
     * Also switches on trimming and "At least", so the minimum takes effect without any further
     * settings.
     */
    void setAtLeast(int minimum) {
        trim.setValue(true);
        atLeast.setValue(true);
        bases.setValue(minimum);
    }


    JComponent getLeftComponent() {
        return trim.getComponent();
    }

    /**
     * Lays out the checkbox, the number field and a "bp" label in one row. The label fills the
     * remaining width so the row stays left-aligned.
     */
    JComponent getRightComponent() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(atLeast.getComponent(), constraints);
        constraints.insets = new Insets(0, 5, 0, 5);
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        panel.add(bases.getComponent(), constraints);
        constraints.weightx = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // The label is made only when this panel is built, which is why setEnabled checks it for
        // null.
        basesLabel = new JLabel(bases.getLabel());
        panel.add(basesLabel, constraints);
        return panel;
    }

    @Override
    String getDescription() {
        if (mayTrim()) {
            if (minimum() == 0) {
                return null;
            }
            return "Min " + prime() + " trim: " + minimum();
        }
        return "Do not trim " + prime();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (basesLabel != null) {
            // Follows the enabled state of the bases option rather than the argument, because that
            // option may stay disabled through its dependencies.
            basesLabel.setEnabled(bases.isEnabled());
        }
    }
}
