/*
 * Draws each list item with one shared label whose text, normal foreground and icon come from a
 * pluggable CellTextProvider, while the colours depend on whether the list is enabled and the row
 * selected. The default provider shows the item's toString() and no icon, so items must be
 * non-null unless another provider is set.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class TextCellRenderer implements ListCellRenderer {

    public static final Color FIRST_ROW_BACKGROUND = UI.General.getFirstRowBackgroundColor();
    public static final Color ALTERNATE_ROW_BACKGROUND = UI.General.getAlternateRowBackgroundColor();
    /**
     * The same label is returned for every cell, so each call sets text, both colours and the icon
     * to avoid carrying values over from the previous row.
     */
    private final JLabel label = new JLabel();

    public TextCellRenderer() {
        // Opaque so the background colours set below are actually painted.
        label.setOpaque(true);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        label.setText(textProvider.textOf(value));

        // In a disabled list a selected row swaps gray and the alternate row colour, so it still
        // stands out from unselected rows.
        if(!list.isEnabled()) {
            if(isSelected) {
                label.setBackground(Color.GRAY);
                label.setForeground(TextCellRenderer.ALTERNATE_ROW_BACKGROUND);
            } else {
                label.setForeground(Color.GRAY);
                label.setBackground(ALTERNATE_ROW_BACKGROUND);
            }
        } else if(isSelected) {
            label.setBackground(list.getSelectionBackground());
            label.setForeground(list.getSelectionForeground());
        } else {
            label.setBackground(UI.General.getRowBackgroundColor(index));
            label.setForeground(textProvider.foregroundOf(value));
        }
        // Set on every call, null included, so a row without an icon does not show the previous
        // row's icon.
        label.setIcon(textProvider.iconOf(value));

        return label;
    }

    private CellTextProvider textProvider = new CellTextProvider() {
        @Override
        public String textOf(Object value) {
            return value.toString();
        }
    };

    public void setTextProvider(CellTextProvider textProvider) {
        this.textProvider = textProvider;
    }

    public static abstract class CellTextProvider {
        /**
         * Read once from a fresh JLabel when the class loads.
         */
        private static final Color DEFAULT_FOREGROUND = new JLabel().getForeground();

        /**
         * Returns the text shown for the item.
         * @param item the item to get text for
         * @return the text
         */
        public abstract String textOf(Object item);

        public Color foregroundOf(Object item) {
            return DEFAULT_FOREGROUND;
        }

        /**
         * Default implementation provides no Icon.
         * @param item the item to return an Icon for
         * @return The Icon for the item or null
         */
        public Icon iconOf(Object item) {
            return null;
        }
    };
}
