/*
 * Builds an options panel from rows of three components, either icon label, checkbox and editor,
 * or blank label, field and help. The constructor finds the widest preferred width in each column
 * across all rows, forces that width onto every component in the column, and puts each row in its
 * own GridBagLayout panel. createPanel then stacks these row panels vertically inside an
 * OptionsPanel, so the columns line up from row to row.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Lays out rows of three components so that each column has the same width in every row.
 */
class PrimerOptionsPanel {
    /**
     * Holds one panel per row, in the order the rows were given.
     */
    List<JPanel> panels = new ArrayList<JPanel>();

    PrimerOptionsPanel(List<OptionRow> optionRows) {
        // All widths are measured before any preferred size is overwritten. After
        // setPreferredSize, getPreferredSize would return the forced value instead of the natural
        // one.
        int[] maxColumnWidth = new int[]{
            maxColumnWidth(optionRows, 0),
            maxColumnWidth(optionRows, 1),
            maxColumnWidth(optionRows, 2)
        };

        for (OptionRow row : optionRows) {
            JPanel panel = new JPanel(new GridBagLayout());
            // One default constraints object is reused for all three adds. Each add places its
            // component to the right of the previous one.
            GridBagConstraints gbc = new GridBagConstraints();

            for (int i = 0; i < 3; i++) {
                // Only the width is forced, and each component keeps its own preferred height.
                row.components[i].setPreferredSize(new Dimension(maxColumnWidth[i], row.components[i].getPreferredSize().height));
                panel.add(row.components[i], gbc);
            }
            panels.add(panel);
        }
    }

    /**
     * Each call builds a new OptionsPanel around the same row panels. Because a Swing component
     * has one parent, a second call moves the rows into the new panel.
     */
    JPanel createPanel() {
        OptionsPanel optionsPanel = new OptionsPanel(true, false);
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.PAGE_AXIS));
        for (int i = 0; i < panels.size(); i++) {
            optionsPanel.addSpanningComponent(panels.get(i));
        }
        return optionsPanel;
    }

    /**
     * Returns 0 for an empty list.
     */
    private static int maxColumnWidth(List<OptionRow> optionRows, int columnIndex) {
        int max = 0;
        for (OptionRow row : optionRows) {
            max = Math.max(max, row.components[columnIndex].getPreferredSize().width);
        }
        return max;
    }

    static class OptionRow {
        /**
         * Column order is fixed as label, then checkbox or field, then editor or help.
         */
        private final JComponent[] components = new JComponent[3];

        OptionRow(String label, Options.BooleanOption checkBox, JComponent editComponent) {
            components[0] = createLabel(label);
            components[1] = checkBox.getComponent();
            components[2] = editComponent;
        }

        /**
         * Column 0 gets an empty label, so this kind of row lines up with rows built from the
         * other constructor.
         */
        OptionRow(JComponent fieldType, JComponent help) {
            components[0] = new JLabel();
            components[1] = fieldType;
            components[2] = help;
        }

        // label is the name of an icon; the resulting label shows only that icon
        private JLabel createLabel(String label) {
            // A null name gives an empty label, which is still measured for the column width.
            return label == null ? new JLabel() : new JLabel("", IconUtilities.getIcons(label).getIcon16(), SwingConstants.LEADING);
        }
    }
};
