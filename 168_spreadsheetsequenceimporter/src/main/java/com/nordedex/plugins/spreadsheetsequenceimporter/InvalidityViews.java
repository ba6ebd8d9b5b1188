/*
 * Builds a read-only Swing view of a list of invalid cells, each given by a 0-indexed row and
 * column, the offending text and a message. createOptions is the usual entry point: it adds a
 * label above a scroll pane produced by createScrollPane, which wraps the four-column table from
 * createTable. The table model reads rows directly from the supplied list, and row and column
 * numbers are shown 1-based. An empty list is rejected when the table is built.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class InvalidityViews {
    public static class Invalidity { //A tuple containing information about something that is invalid.
        public final int column; //The column of the field that was invalid. 0 indexed.
        public final int row; //The row of the field that was invalid. 0 indexed.
        public final String value;  //The text that was invalid
        public final String message; //A short message describing what was invalid.

        /**
         * Row and column are stored unchecked, but a null value or message is rejected at once, so
         * the table never has to render null text.
         */
        public Invalidity(int column, int row, String value, String message) {
            this.column = column;
            this.row = row;
            if(value == null) throw new IllegalArgumentException("Can't pass in a null value.");
            this.value = value;
            if(message == null) throw new IllegalArgumentException("Can't pass in a null message.");
            this.message = message;

        }
    }

    /**
     * The anonymous subclass's instance initializer runs when the Options is created, so the label
     * and table are added in that order. It also means an empty list throws here rather than
     * later.
     */
    public static Options createOptions(String label, final List<Invalidity> invalidities) {
        return new Options(){
            {
                addLabel(label, false, true);
                // Spanning lets the table take the full width of the options panel instead of
                // sitting in a single column.
                addCustomComponent(createScrollPane(createTable(invalidities))).setSpanningComponent(true);  
            }
        };
    }
    
    
    /**
     * The listener is on the pane itself, so a click the pane receives, such as one in empty space
     * below the last row, clears the table's selection.
     */
    public static JScrollPane createScrollPane(final JTable table) {
        JScrollPane pane = new JScrollPane();
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        pane.setViewportView(table);
        pane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                table.clearSelection();
            }
        });
        return pane;
    }

    /**
     * The model keeps the given list and reads it on every call rather than copying it. Column
     * meaning is fixed by index: 0 row, 1 column, 2 value, 3 description.
     */
    public static JTable createTable(final List<Invalidity> invalidities) {
        if(invalidities.isEmpty()) throw new IllegalArgumentException("Provided empty list for the table");
        JTable table = new GTable();
        table.setModel(new AbstractTableModel() {
            public int getRowCount() {
                return invalidities.size();
            }

            public int getColumnCount() {
                return 4;
            }

            @Override
            public String getColumnName(int columnIndex) {
                return columnIndex == 0 ? "Row" :
                       columnIndex == 1 ? "Column" :
                       columnIndex == 2 ? "Value" :
                       columnIndex == 3 ? "Description" : null;
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }

            public Object getValueAt(int rowIndex, int columnIndex) {
                Invalidity invalidity = invalidities.get(rowIndex);
                // Converts the stored 0-indexed positions to 1-based numbers. For example, an
                // Invalidity with row 0 and column 2 displays as Row 1, Column 3.
                return columnIndex == 0 ? invalidity.row + 1 :
                       columnIndex == 1 ? invalidity.column + 1 :
                       columnIndex == 2 ? invalidity.value :
                       columnIndex == 3 ? invalidity.message : null;
            }
        });
        table.getTableHeader().setReorderingAllowed(false);
        // With auto-resize off, the preferred widths below are kept, and the scroll pane shows a
        // horizontal scrollbar when the columns are wider than the view.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // One width per model column, so this array's length must stay in step with
        // getColumnCount's 4.
        int[] widths = new int[]{100, 100, 100, 200};
        for(int i=0; i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        return table;
    }
}
