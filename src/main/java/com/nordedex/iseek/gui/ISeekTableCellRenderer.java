/*
 * Paints table cells as an opaque label with 4-pixel padding, the table's font and enabled state,
 * and alternating row backgrounds, switching to the table's selection colours when a row is
 * selected. It sets colours and font but no text or icon.
 */
package com.nordedex.iseek.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * This is used for changing the look of the table. Each entry has nice margins and
 * alternates colors.
 */
public abstract class ISeekTableCellRenderer extends JLabel implements TableCellRenderer {

    /**
     * bg1 paints even rows and bg2 odd rows. The public fields can be changed after construction.
     */
    public Color bg1 = new Color(237, 243, 254);
    public Color bg2 = Color.WHITE;
    public Color fg = Color.BLACK;

    public ISeekTableCellRenderer() {
        // A JLabel is transparent by default, so without this the row backgrounds would not paint.
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

     public Component getTableCellRendererComponent(
                            JTable table, Object value,
                            boolean isSelected, boolean hasFocus,
                            int row, int column) {
         setEnabled(table.isEnabled());
         setFont(table.getFont());

         if (isSelected) {
             setBackground(table.getSelectionBackground());
             setForeground(table.getSelectionForeground());
         } else {
             // Rows 0 and 2 get bg1, and rows 1 and 3 get bg2.
             setBackground((row % 2 == 0) ? bg1 : bg2);
             setForeground(fg);
         }

        // The same label is reconfigured and returned for every cell.
        return this;
     }
 }
