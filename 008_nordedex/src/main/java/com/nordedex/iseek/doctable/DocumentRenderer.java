/*
 * Renders any cell value as single-line text in one reused, left-aligned, opaque label, showing
 * "-" for null or empty values. The label drops validation, repainting and non-text property
 * events, so each call only changes its text. DocumentTableCellRenderer then applies fonts and
 * colours to it.
 */
package com.nordedex.iseek.doctable;

import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class DocumentRenderer extends DocumentTableCellRenderer {

    // Label that skips validation, repainting and all property change events except "text".
    public final JLabel label = new JLabel() {
        public final void validate() {/* NOOP */}

        public final void revalidate() {/* NOOP */}

        public final void repaint(long tm, int x, int y, int width, int height) {/* NOOP */}

        public final void repaint(Rectangle r) { /* NOOP */ }

        public final void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
            if (propertyName.equals("text")) {
                super.firePropertyChange(propertyName, oldValue, newValue);
            }
        }

        public final void firePropertyChange(String propertyName, short oldValue, short newValue) {/* NOOP */}

        public final void firePropertyChange(String propertyName, int oldValue, int newValue) {/* NOOP */}

        public final void firePropertyChange(String propertyName, long oldValue, long newValue) {/* NOOP */}

        public final void firePropertyChange(String propertyName, float oldValue, float newValue) {/* NOOP */}

        public final void firePropertyChange(String propertyName, double oldValue, double newValue) {/* NOOP */}

        public final void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) { /* NOOP */}
    };

    public DocumentRenderer()
    {
        label.setOpaque(true);
        label.setHorizontalAlignment(SwingConstants.LEFT);
    }

    public void setDisplayValue(Object value) {
        // Example: null or "" gives "-", and an Integer 5 gives "5".
        String displayString = (value != null && !value.equals("")) ? value.toString() : "-";
        label.setText(displayString);
    }

    public final JComponent renderValue(Object value) {
        // Strings are flattened to one line, so "line1\nline2" becomes "line1 line2". Other types
        // reach setDisplayValue unchanged.
        if (value instanceof String) {
            // remove newlines from strings
            value = value.toString().replaceAll("\n"," ");
        }
        setDisplayValue(value);
        return label;
    }
}
