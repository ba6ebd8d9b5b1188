/*
 * Shows parsed spreadsheet rows in a read-only Swing table inside a scroll pane that scrolls
 * sideways but never vertically. The table model reads straight from the given row lists and uses
 * the shared hasHeader flag to decide whether row 0 becomes the column names. setFirstRowAsHeader
 * changes that flag, then refresh makes the table reread its model. Callers place the scroll pane
 * returned by getComponent in their layout.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.bz;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

class PreviewTable {
    private JTable table;
    private JScrollPane scrollPane;
    /**
     * When true, row 0 of the data supplies the column names and is hidden from the body rows.
     */
    private boolean hasHeader = false;

    public PreviewTable(final List<List<String>> rowsAsTable) {
        // Rejecting an empty list means row 0 always exists for the column count and header names.
        if(rowsAsTable.isEmpty()) {
            throw new IllegalArgumentException("Provided empty list for the preview");
        }
        table = new JTable() {
            @Override
            public Dimension getPreferredScrollableViewportSize() {
                // Asks for a viewport tall enough for every row plus the header and the horizontal
                // scroll bar, which suits the NEVER vertical policy below; it reads scrollPane,
                // which is only set near the end of the constructor.
                return new Dimension(table.getPreferredSize().width, table.getPreferredSize().height + table.getTableHeader().getPreferredSize().height + scrollPane.getHorizontalScrollBar().getPreferredSize().height);
            }

        };
        bz.a(table);

        AbstractTableModel tableModel = new AbstractTableModel() {

            public int getRowCount() {
                // With a header the body shrinks by one, so five lists give four rows.
                return hasHeader ? rowsAsTable.size() - 1 : rowsAsTable.size();
            }

            public int getColumnCount() {
                return rowsAsTable.isEmpty() ? 0 : rowsAsTable.get(0).size();
            }

            @Override
            public String getColumnName(int column) {
                return hasHeader ? rowsAsTable.get(0).get(column) : "";    // We only provide a header if we should
            }

            @Override
            public Class<?> getColumnClass(int col) {
                return String.class;
            }

            public Object getValueAt(final int row, final int col) {
                // View row 0 maps to list row 1 when row 0 is the header.
                return rowsAsTable.get(hasHeader ? row+1 : row ).get(col);
            }


        };

        table.setModel(tableModel);
        table.getTableHeader().setReorderingAllowed(false);
        // With auto-resize off each column keeps its 100-pixel width and wide data scrolls
        // sideways instead of being squeezed.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int col = 0; col < table.getColumnCount(); col++) {
            // Set the preferred width of each table column to 100
            table.getColumnModel().getColumn(col).setPreferredWidth(100);
        }


        scrollPane = new JScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        // Clicking the empty area of the scroll pane clears the selection
        scrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                table.clearSelection();
            }
        });
    }

    public void setFirstRowAsHeader(boolean firstRowIsHeader) {
        hasHeader = firstRowIsHeader;
        refresh();
    }

    public JComponent getComponent() {
        return scrollPane;
    }

    private void refresh() {
        final AbstractTableModel model = (AbstractTableModel)table.getModel();
        // Runs on the Swing event thread and waits. After each listener is notified, the
        // structure-changed event makes the table rebuild its columns so the new header names
        // show.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                TableModelListener[] listeners = model.getTableModelListeners();
                for(TableModelListener listener : listeners) {
                    listener.tableChanged(new TableModelEvent(model));
                }
                model.fireTableStructureChanged();
            }
        });
    }
}
