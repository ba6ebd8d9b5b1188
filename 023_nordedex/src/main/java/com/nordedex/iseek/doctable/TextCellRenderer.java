/*
 * Renders cell values as single-line text on one reusable JLabel, and is the base that the other
 * document table text renderers customise through formatValue. For each cell,
 * getTableCellRendererComponent2 flattens newlines in strings, whitens HTML font colours on a
 * focused selection, and shows a dot icon in the unread column. Every other cell has its icon and
 * alignment reset before formatValue sets the text.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Rectangle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * A simple cell renderer for String data and the default for unregistered data type that simply uses the objects
 * toString() function.
 */
public class TextCellRenderer extends DocumentTableCellRenderer {
    /**
     * The label is only painted as a stamp for each cell, so layout and repaint requests are
     * dropped. Property-change events are suppressed except "text", which keeps text-driven
     * updates such as HTML rendering working.
     */
    protected final JLabel label = new JLabel(){
        public void validate() {}

        public void revalidate() {}

        public void repaint(long tm, int x, int y, int width, int height) {}

        public void repaint(Rectangle r) { }

        /**
         * Only "text" changes are fired.
         */
        protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
            // Object-valued properties other than "text" never notify listeners. Primitive-valued
            // changes are dropped by the empty overloads below.
            if (propertyName.equals("text")) {
                super.firePropertyChange(propertyName, oldValue, newValue);
            }
        }

        public void firePropertyChange(String propertyName, short oldValue, short newValue) {
        }

        public void firePropertyChange(String propertyName, int oldValue, int newValue) {
        }

        public void firePropertyChange(String propertyName, long oldValue, long newValue) {
        }

        public void firePropertyChange(String propertyName, float oldValue, float newValue) {
        }

        public void firePropertyChange(String propertyName, double oldValue, double newValue) {
        }

        public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        }
    };

    /**
     * Loaded once per class and shared by every instance, for the unread column.
     */
    private static final Icon dotIcon = IconUtilities.getIcons("dot.png").getOriginalIcon();


    public TextCellRenderer(){
        super();
        label.setOpaque(true);
        label.setHorizontalAlignment(SwingConstants.LEFT);
    }

    void formatValue(Object object) {
        String longString;
        // Only an empty String equals "", so any other object with empty toString output still
        // shows as blank text, not "-".
        if(object == null || object.equals("")) {
            longString = "-";
        }else {
            longString = object.toString();
        }
        label.setText(longString);
    }

    /**
     * Matches only single-quoted font colours, for example <font color='red'>. Double-quoted or
     * unquoted colour attributes are left unchanged.
     */
    private static final Pattern fontColorPattern = Pattern.compile("\\<font color=\\'([^\\']+)\\'\\>");

    static String whitenHtmlColors(String html) {
        // Only text beginning exactly with "<html>" or "<HTML>" is treated as HTML. For example,
        // "<html><font color='red'>x" becomes "<html><font color='white'>x".
        if (html.startsWith("<html>") || html.startsWith("<HTML>")) {
            Matcher matcher = fontColorPattern.matcher(html);
            html = matcher.replaceAll("<font color='white'>");
        }
        return html;
    }

    @Override
    public JComponent getTableCellRendererComponent2(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value instanceof String) {
            // Newlines become spaces so that multi-line strings fit in a one-line cell.
            value = value.toString().replaceAll("\n"," ");
            // Colours are whitened only while the row is selected and the table holds focus, so
            // coloured text stays readable on the selection background.
            if(isSelected && table.hasFocus()) {
                value = whitenHtmlColors(value.toString());
            }
        }

        Object columnID = table.getColumnModel().getColumn(column).getIdentifier();
        // In the column whose identifier equals the unread field's name, a Boolean shows as a
        // centred dot when true and as an empty cell when false. It returns before formatValue
        // runs.
        if(value instanceof Boolean && columnID.equals(DocumentField.UNREAD_FIELD.getName())) {
            label.setHorizontalAlignment(SwingConstants.CENTER);
            boolean isUnread = (Boolean)value;
            label.setIcon(isUnread ? dotIcon : null);
            label.setText("");
            return label;
        }

        // Icon and alignment must be reset because the label is reused, and an unread cell drawn
        // earlier may have left a dot icon and centring behind.
        label.setIcon(null);
        label.setHorizontalAlignment(SwingConstants.LEFT);
        formatValue(value);
        return label;
    }
}
