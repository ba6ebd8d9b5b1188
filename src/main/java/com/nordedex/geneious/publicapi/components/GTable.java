/*
 * A JTable that hides its grid lines under the GTK look-and-feel and shows a cell's text as a
 * tooltip when it is long enough. It also wraps every default renderer so rows get alternating
 * stripes and strings can carry their own text colours. getToolTipText uses getValueForEvent to
 * find the cell under the mouse. For each cell, PrettyTableCellRenderer first parses any colour
 * prefix and cuts long strings. It then asks the wrapped renderer for a component, sets the
 * background and foreground, and asks the wrapped renderer again.
 */
package com.nordedex.geneious.publicapi.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class GTable extends JTable {

    /**
     * Only this constructor sets the grid colour, column auto-creation and row height; the others
     * only do the GTK check. Row height is 1.15 times the font height, rounded, so a 16-pixel font
     * height gives round(18.4) = 18.
     */
    public GTable() {
        super();
        // The look-and-feel class name must match exactly; under any other look-and-feel the grid
        // stays visible.
        if (UIManager.getLookAndFeel().getClass().getName().equals("com.sun.java.swing.plaf.gtk.GTKLookAndFeel")) {
            setShowGrid(false);
        }
        setGridColor(Color.lightGray);
        setAutoCreateColumnsFromModel(true);
        setRowHeight(Math.round(1.15f * getFontMetrics(getFont()).getHeight()));
    }

    public GTable(TableModel dm) {
        super(dm);
        if (UIManager.getLookAndFeel().getClass().getName().equals("com.sun.java.swing.plaf.gtk.GTKLookAndFeel")) {
            setShowGrid(false);
        }
    }

    public GTable(TableModel dm, TableColumnModel cm) {
        super(dm, cm);
        if (UIManager.getLookAndFeel().getClass().getName().equals("com.sun.java.swing.plaf.gtk.GTKLookAndFeel")) {
            setShowGrid(false);
        }
    }

    public GTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
        super(dm, cm, sm);
        if (UIManager.getLookAndFeel().getClass().getName().equals("com.sun.java.swing.plaf.gtk.GTKLookAndFeel")) {
            setShowGrid(false);
        }
    }

    public GTable(int numRows, int numColumns) {
        super(numRows, numColumns);
        if (UIManager.getLookAndFeel().getClass().getName().equals("com.sun.java.swing.plaf.gtk.GTKLookAndFeel")) {
            setShowGrid(false);
        }
    }

    public GTable(Vector rowData, Vector columnNames) {
        super(rowData, columnNames);
        if (UIManager.getLookAndFeel().getClass().getName().equals("com.sun.java.swing.plaf.gtk.GTKLookAndFeel")) {
            setShowGrid(false);
        }
    }

    public GTable(Object[][] rowData, Object[] columnNames) {
        super(rowData, columnNames);
        if (UIManager.getLookAndFeel().getClass().getName().equals("com.sun.java.swing.plaf.gtk.GTKLookAndFeel")) {
            setShowGrid(false);
        }
    }

    /**
     * We override this method to show the cell's text as a tooltip when it is longer than 6 characters.
     *
     * @param event - the MouseEvent that triggered the showing of this tooltip
     * @return the tooltip to display
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        Object value = getValueForEvent(event);
        if(value == null) {
            return null;
        }

        boolean hasOwnToString;
        try {
            // Every class has a public toString, so getMethod finds one and the catch is never
            // reached. The declaring class is Object only when no class in the value's hierarchy
            // overrides it.
            hasOwnToString = value.getClass().getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        // A String always passes this check; any other value needs its own toString.
        if(!(value instanceof String) && !hasOwnToString) {
            //we know turning an Object into a string will be of little use to anybody.
            return null;
        }

        String valueString = value.toString();
        // Six characters or fewer gives no tooltip: "ABCDEF" returns null, while "ABCDEFG" is
        // shown.
        if(valueString.length() <= 6) {
            return null;
        }
        return valueString;
    }

    protected Object getValueForEvent(MouseEvent event) {
        Point p = event.getPoint();
        int row = rowAtPoint(p);
        // JTable.getValueAt takes view indices, so this view column needs no model conversion.
        int column = getColumnModel().getColumnIndexAtX(p.x); // this is a view index
        // Both lookups return -1 when the point falls outside any row or column, for example below
        // the last row, and then no value is returned.
        if (row != -1 && column != -1) {
            return getValueAt(row, column);
        }
        return null;
    }

    @Override
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
        // A new wrapper is built on every call, around whatever renderer JTable holds for that
        // class.
        TableCellRenderer renderer = super.getDefaultRenderer(columnClass);
       return new PrettyTableCellRenderer(renderer);
    }

    private static class PrettyTableCellRenderer extends DefaultTableCellRenderer {

        /**
         * BG1 goes on even rows (0, 2, 4…) and BG2 on odd rows, but only for unselected cells.
         */
        public static final Color BG1 = new Color(237, 243, 254);
        public static final Color BG2 = Color.WHITE;

        private TableCellRenderer renderer;

        public PrettyTableCellRenderer(TableCellRenderer renderer) {
            this.renderer = renderer;
        }

        /**
         * Matches opening or closing tags whose name starts with a letter or digit, such as "<b>"
         * or "</b>". A "<" followed by a space is left alone.
         */
        private static final Pattern htmlTagPattern = Pattern.compile("</?[a-zA-Z0-9][^>]*>");

        public static String stripHtmlTags(String string) {
            // Null and empty strings are returned unchanged.
            if (string == null || "".equals(string)) {
                return string;
            }

            return htmlTagPattern.matcher(string).replaceAll("");
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            //a value starting with <html><hackColor='foreground[/selectedForeground]'> carries its own text colours
            Color foregroundColor = null;
            Color selectedColor = null;
            if(value instanceof String) {
                String s = (String) value;
                String hackColorPrefix = "<html><hackColor='";
                if(s.startsWith(hackColorPrefix)) {
                    String colorSpec = s.substring(hackColorPrefix.length());
                    int endQuote = colorSpec.indexOf("'");
                    // An empty spec ('' right after the prefix) gives endQuote 0, so the value is
                    // rendered untouched. A spec that is not numeric makes Integer.parseInt throw.
                    if(endQuote > 0) {
                        colorSpec = colorSpec.substring(0, endQuote);

                        // For "<html><hackColor='12/34'>x" the spec is "12/34", giving a selected
                        // colour of 34 and a foreground of 12. Both are read as ARGB ints because
                        // hasAlpha is true.
                        int slashIndex = colorSpec.indexOf("/");
                        if(slashIndex >= 0) {
                            selectedColor = new Color(Integer.parseInt(colorSpec.substring(slashIndex + 1)), true);
                            colorSpec = colorSpec.substring(0, slashIndex);
                        }

                        foregroundColor = new Color(Integer.parseInt(colorSpec), true);

                        // Every tag is stripped, including the hackColor tag itself, so the
                        // example above renders as just "x".
                        value = stripHtmlTags(s);
                    }
                }
            }
            Component cellRendererComponent;
            try {
                // Because value is reassigned here, both calls to the wrapped renderer see text
                // cut to 10000 characters plus "...".
                if(value instanceof String && ((String)value).length() > 10000) {
                    value = ((String)value).substring(0, 10000) + "...";
                }
                cellRendererComponent = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            } catch (IllegalArgumentException e) {
                // The IllegalArgumentException is rethrown with the column name, value, renderer
                // and table added for context.
                throw new RuntimeException(String.format("Renderer threw IAE: columnName=%s value=%s renderer=%s table=%s", table.getColumnName(column), value, renderer, table), e);
            }
            // Unselected cells get stripes, while selected cells take the table's selection
            // colours.
            if (!isSelected) {
                if (row % 2 == 0) {
                    cellRendererComponent.setBackground(BG1);
                } else {
                    cellRendererComponent.setBackground(BG2);
                }
            } else {
                cellRendererComponent.setBackground(table.getSelectionBackground());
                cellRendererComponent.setForeground(table.getSelectionForeground());
            }

            // Every cell's foreground is reset to the table's foreground here and then replaced by
            // the parsed colour when one was given.
            cellRendererComponent.setForeground(table.getForeground());
            if(foregroundColor != null) {
                cellRendererComponent.setForeground(foregroundColor);
            }
            //fetch the component again so the renderer applies the colours set above

            Component cellRendererComponent1 = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The selected colour is used only when the cell is selected and the spec contained a
            // slash.
            if(isSelected && selectedColor != null) {
                cellRendererComponent1.setForeground(selectedColor);
            }
            return cellRendererComponent1;
        }
    }

}
