/*
 * Provides a JTable whose cells show tooltips for longer text values and whose renderers are all
 * wrapped to apply selection colours, row-indexed backgrounds and an optional colour prefix on
 * string values. getToolTipText reads the cell under the mouse through getValueForEvent.
 * getDefaultRenderer wraps whatever renderer JTable would pick for a column class in a
 * PrettyTableCellRenderer. That wrapper parses the colour prefix, strips tags, truncates very long
 * strings and then delegates to the wrapped renderer.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class GTable extends JTable {

    /**
     * Only this constructor sets the grid colour and row height; the other constructors keep
     * JTable's defaults.
     */
    public GTable() {
        setGridColor(Color.lightGray);
        setAutoCreateColumnsFromModel(true);
        // Row height is 15% above the font height, rounded; for example, a font height of 16 gives
        // 16 × 1.15 = 18.4, which rounds to 18.
        setRowHeight(Math.round(getFontMetrics(getFont()).getHeight()*1.15f));
    }

    public GTable(TableModel dm) {
        super(dm);
    }

    public GTable(TableModel dm, TableColumnModel cm) {
        super(dm, cm);
    }

    public GTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
        super(dm, cm, sm);
    }

    public GTable(int numRows, int numColumns) {
        super(numRows, numColumns);
    }

    public GTable(Vector rowData, Vector columnNames) {
        super(rowData, columnNames);
    }

    public GTable(Object[][] rowData, Object[] columnNames) {
        super(rowData, columnNames);
    }

    /**
     * Overridden to provide default tooltips for cell values that are strings or have their own toString.
     *
     * @param event the mouse event over the table
     * @return the string to display as tooltip for the cell under the mouse event.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        Object value = getValueForEvent(event);
        if(value == null) {
            return null;
        }

        boolean stringValue = value instanceof String;

        // getMethod returns the most specific public toString, so its declaring class is Object
        // only when nothing in the value's class hierarchy overrides it.
        boolean hasOverridenToStringMethod;
        try {
            hasOverridenToStringMethod = value.getClass().getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

        // Values without a custom toString would only show a class name and hash code, so they get
        // no tooltip.
        if(!stringValue && !hasOverridenToStringMethod) {
            return null;
        }

        String cellAsString = value.toString();
        int maximumCellCharLength = 6;
        // Short text is assumed to fit in the cell: "ABCDEF" (6 chars) gets no tooltip, while
        // "ABCDEFG" (7 chars) does.
        if(cellAsString.length() <= maximumCellCharLength) {
            return null;
        }
        return cellAsString;
    }

    protected Object getValueForEvent(MouseEvent event) {
        Point p = event.getPoint();
        int row = rowAtPoint(p);
        // Both indices are view indices, which is what getValueAt expects; -1 means the point is
        // outside the rows or columns.
        int col = getColumnModel().getColumnIndexAtX(p.x);
        if (row != -1 && col != -1) {
            return getValueAt(row, col);
        }

        return null;
    }

    @Override
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
        TableCellRenderer renderer = super.getDefaultRenderer(columnClass);
        // A new wrapper is created on every lookup, so every column class, including ones with
        // custom defaults, passes through the wrapper's colour and truncation handling.
        return new PrettyTableCellRenderer(renderer);

    }

    private static class PrettyTableCellRenderer extends DefaultTableCellRenderer {

        private final TableCellRenderer renderer;

        public PrettyTableCellRenderer(TableCellRenderer renderer) {
            this.renderer = renderer;
        }

        /**
         * Matches an opening or closing tag whose name starts with an ASCII letter or digit, up to
         * the next '>'.
         */
        private static final Pattern htmlTagPattern = Pattern.compile("</?[a-zA-Z0-9][^>]*>");

        // removes all HTML tags from the string
        public static String stripHtmlTags(String string) {
            // Null and empty input are returned unchanged instead of running the matcher.
            if (string == null || "".equals(string)) {
                return string;
            }
            return htmlTagPattern.matcher(string).replaceAll("");
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Color requestForeground = null;
            Color expectedSelectedForeground = null;
            if (value instanceof String) {
                String stringValue = (String) value;
                // Strings may start with "<html><hackColor='N'" or "<html><hackColor='N/M'", where
                // N and M are decimal ARGB ints for the normal and selected foreground.
                String hackColor = "<html><hackColor='";
                if (stringValue.startsWith(hackColor)) {

                    String colorText = stringValue.substring(hackColor.length());

                    int colorEnd = colorText.indexOf("'");
                    // An empty colour (a quote right after the prefix) is skipped, and the string
                    // is then rendered with its tags intact. A non-numeric colour makes parseInt
                    // throw NumberFormatException.
                    if (colorEnd > 0) {
                        String rgbText = colorText.substring(0, colorEnd);
                        int selectedIndex = rgbText.indexOf("/");
                        if (selectedIndex >= 0) {
                            String selectedRGB = rgbText.substring(selectedIndex + 1);
                            // The alpha flag keeps the high byte as alpha; for example, -65536
                            // (0xFFFF0000) is opaque red.
                            expectedSelectedForeground = new Color(Integer.parseInt(selectedRGB), true);
                            rgbText = rgbText.substring(0, selectedIndex);
                        }
                        requestForeground = new Color(Integer.parseInt(rgbText), true);
                        // Both the html and hackColor tags are removed, so
                        // "<html><hackColor='-65536'>Text" renders as "Text".
                        value = stripHtmlTags(stringValue);
                    }
                }
            }

            Component returnValue;

            try {
                if(value instanceof String) {
                    // limit cell size for very long strings
                    String s = (String) value;
                    if(s.length() > 10000) {
                        // The cut string is 10,003 characters long: the first 10,000 characters
                        // plus "...".
                        value = s.substring(0, 10000) + "...";
                    }
                }
                returnValue = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            } catch (IllegalArgumentException e) {
                // Rethrown with the column name, value, renderer and table so the failing cell can
                // be identified.
                throw new RuntimeException(String.format("Renderer threw IAE: columnName=%s value=%s renderer=%s table=%s", table.getColumnName(column), value, renderer, table), e);
            }
        

            if (isSelected) {
                returnValue.setBackground(table.getSelectionBackground());
                returnValue.setForeground(table.getSelectionForeground());
            } else {
                returnValue.setBackground(UI.General.getRowBackgroundColor(row));
            }
            returnValue.setForeground(table.getForeground());
            if (requestForeground != null) {
                returnValue.setForeground(requestForeground);
            }

            // The wrapped renderer is asked a second time, and this component is the one returned.
            // The parsed selected foreground is applied only to selected cells.
            Component deterministicForeground = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (isSelected && expectedSelectedForeground != null) {
                deterministicForeground.setForeground(expectedSelectedForeground);
            }

            return deterministicForeground;
        }
    }
}
