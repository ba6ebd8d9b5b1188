/*
 * Draws a table cell as a centred icon on one shared, opaque label that renderValue reconfigures
 * and hands back on each call. The label drops layout, repaint and most property-change work
 * because it is only borrowed for painting a cell.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Renders icons for display in a table cell.
 */
public class IconCellRenderer extends DocumentTableCellRenderer {


    /**
     * A simple label which ignores validate, revalidate and repaint requests and only passes on
     * property changes of its text.
     */
    private final JLabel label = new JLabel() {
        // These are no-ops because the same label is reconfigured for every cell, and each change
        // would otherwise queue layout work.
        @Override
        public final void validate() {
        }

        @Override
        public final void revalidate() {
        }

        @Override
        public final void repaint(long tm, int x, int y, int width, int height) {
        }

        @Override
        public final void repaint(Rectangle rectangle) {
        }


        // Only "text" reaches listeners; every other name, such as "icon" or "enabled" set in
        // renderValue, returns early, and the primitive overloads below send nothing.
        @Override
        public final void firePropertyChange(String s, Object o, Object o1) {
            if (!s.equals("text")) {    // only the text property is passed on
                return;
            }
            super.firePropertyChange(s, o, o1);
        }

        @Override
        public final void firePropertyChange(String propertyName, short oldValue, short newValue) {
        }

        @Override
        public final void firePropertyChange(String propertyName, int oldValue, int newValue) {
        }

        @Override
        public final void firePropertyChange(String propertyName, long oldValue, long newValue) {
        }

        @Override
        public final void firePropertyChange(String propertyName, float oldValue, float newValue) {
        }

        @Override
        public final void firePropertyChange(String propertyName, double oldValue, double newValue) {
        }

        @Override
        public final void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        }
    };

    public IconCellRenderer() {
        label.setOpaque(true);
    }

    @Override
    public final JComponent renderValue(Object value) {
        Icon icon;
        boolean enabled = true;
        // A DocumentIcon carries both the image and availability; an unavailable document gets the
        // icon drawn in its disabled form.
        if (value instanceof DocumentIcon) {
            DocumentIcon di = (DocumentIcon) value;
            icon = di.icon;
            enabled = di.isAvailable();
        } else {
            // Any other value is cast to Icon, so a non-Icon value throws ClassCastException,
            // while null leaves the cell blank and enabled.
            icon = (Icon) value;
        }

        Logs.logFineSilently("rendering an icon");
        label.setText(null);
        label.setIcon(icon);
        label.setEnabled(enabled);
        label.setHorizontalAlignment(JLabel.CENTER);
        // The same label instance comes back every time, so it must be painted before the next
        // call reconfigures it.
        return label;
    }
}
