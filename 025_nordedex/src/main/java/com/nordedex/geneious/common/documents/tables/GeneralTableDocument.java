/*
 * Stores a general table as document fields: column names, optional widths and reverse-sort flags,
 * a default sort column and row values. The constructor checks that these agree in size before
 * storing them. createTable reads the fields back, wraps the rows in a sortable model and sizes
 * each column from its header or from sample cells, letting a configured width override the
 * preferred size.
 */
package com.nordedex.geneious.common.documents.tables;

import com.nordedex.components.GeneiousAbstractTableModel;
import com.nordedex.components.TableComponents;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class GeneralTableDocument extends AbstractPluginDocument implements SingleTableDocument {

    /**
     * columnWidths and columnReverseSort may be null; when given, each needs one entry per column,
     * and every row needs one value per column. For example, three names with a two-value row 0
     * throw an IllegalArgumentException naming row 0.
     */
    public GeneralTableDocument(String name, final List<String> columnNames, List<Integer> columnWidths, List<Boolean> columnReverseSort, int defaultSortingColumn, List<List<Object>> values) {
        if (name == null) {
            throw new NullPointerException("name can't be null");
        }
        if (columnNames == null) {
            throw new NullPointerException("columnNames can't be null");
        }
        if (values == null) {
            throw new NullPointerException("values can't be null");
        }

        for (int i = 0; i < values.size(); i++) {
            List<Object> valueRow = values.get(i);
            if (valueRow.size() != columnNames.size()) {
                throw new IllegalArgumentException("row " + i + " has " + valueRow.size() + " columns but there are " + columnNames.size() + " column names");
            }
        }
        if (columnWidths != null && columnWidths.size() != columnNames.size()) {
            throw new IllegalArgumentException("columnWidths.size=" + columnWidths.size() + " but columnNames.size=" + columnNames.size());
        }
        if (columnReverseSort != null && columnReverseSort.size() != columnNames.size()) {
            throw new IllegalArgumentException("columnReverseSort.size=" + columnReverseSort.size() + " but columnNames.size=" + columnNames.size());
        }

        // Values live only in document fields, read back by createTable and the getters; the
        // no-argument constructor sets none of them.
        setFieldValue("name", name);
        setFieldValue("columnNames", columnNames);
        setFieldValue("columnWidths", columnWidths);
        setFieldValue("columnReverseSort", columnReverseSort);
        setFieldValue("values", values);
        setFieldValue("defaultSortingColumn", defaultSortingColumn);
    }

    public GeneralTableDocument() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public GTable createTable() {
        // Unchecked casts rely on the types the main constructor stored.
        final List<String> columnNames = (List<String>)getFieldValue("columnNames");
        final List<Integer> columnWidths = (List<Integer>)getFieldValue("columnWidths");
        final List<Boolean> columnReverseSort = (List<Boolean>)getFieldValue("columnReverseSort");
        final List<List<Object>> values = (List<List<Object>>)getFieldValue("values");
        // Read as Integer so that a null value falls back to column 0 below.
        final Integer defaultSortingColumn = (Integer)getFieldValue("defaultSortingColumn");

        // The stored row lists themselves are the model rows; each cell is the row element at the
        // column index.
        GeneiousAbstractTableModel<List<Object>> model = new GeneiousAbstractTableModel<List<Object>>("Results", values) {
            @Override
            public int getColumnCount() {
                return columnNames.size();
            }

            @Override
            protected Object getValueAt(List<Object> rowObject, int columnIndex) {
                return rowObject.get(columnIndex);
            }

            @Override
            public int getDefaultSortingColumn() {
                return defaultSortingColumn != null ? defaultSortingColumn : 0;
            }

            @Override
            public String getColumnName(int column) {
                return columnNames.get(column);
            }

            @Override
            public boolean[] getColumnsToSortReverseByDefault() {
                // With no reverse-sort list, every column sorts forward by default.
                boolean[] reverseSort = new boolean[getColumnCount()];
                for (int i = 0; i < reverseSort.length; i++) {
                    reverseSort[i] = columnReverseSort != null && columnReverseSort.get(i);
                }
                return reverseSort;
            }
        };


        GTable resultsTable = new GTable(model);
        resultsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        for(int columnIndex = 0;columnIndex < resultsTable.getColumnCount();columnIndex++) {
            TableColumn resultsTableColumn = resultsTable.getColumnModel().getColumn(columnIndex);
            TableCellRenderer renderer = resultsTableColumn.getHeaderRenderer();
            if(renderer == null) {
                renderer = resultsTable.getDefaultRenderer(resultsTable.getColumnClass(columnIndex));
            }
            Object theHeader = resultsTableColumn.getHeaderValue();
            //noinspection MagicNumber
            int columnWidth = 0;

            // A column with an empty header is sized from the widest of its first 20 rendered
            // cells; with no rows its width stays 0.
            if("".equals(theHeader)) {
                Component comp;
                for(int row = 0;row < Math.min(20, resultsTable.getRowCount());row++) {
                    comp = renderer.getTableCellRendererComponent(resultsTable, resultsTable.getValueAt(row, columnIndex), false, false, row, columnIndex);
                    // For example, a 100-pixel cell with intercell spacing 1 gives 100*1.02 + 2 +
                    // 10 = 114.
                    int rowWidth = (int) (comp.getPreferredSize().width * 1.02 + resultsTable.getIntercellSpacing().width * 2 + 10);
                    if(rowWidth > columnWidth) {
                        columnWidth = rowWidth;
                    }
                }
            }else {

                Component headerComp = renderer.getTableCellRendererComponent(resultsTable, theHeader, false, false, 0, columnIndex);
                columnWidth = (int) (headerComp.getPreferredSize().width * 1.02 + resultsTable.getIntercellSpacing().width * 2 + 10);
                // Adds 15 pixels for the sort arrow on the default sort column, or on every column
                // when there are at most three.
                if(columnIndex == model.getDefaultSortingColumn() || resultsTable.getColumnCount() <= 3) {//then there is an arrow to worry about
                    columnWidth = columnWidth + 15;
                }
            }
            int preferredWidth = columnWidth;
            // A positive configured width sets the preferred width, but the computed width still
            // becomes the minimum below.
            if (columnWidths != null && columnWidths.get(columnIndex) > 0) {
                preferredWidth = columnWidths.get(columnIndex);
            }
            resultsTableColumn.setPreferredWidth(preferredWidth);
            resultsTableColumn.setWidth(preferredWidth);
            resultsTableColumn.setMinWidth(columnWidth);
        }
        TableComponents.configureTable(resultsTable, null);
        return resultsTable;
    }

    @Override
    public String getName() {
        return (String)getFieldValue("name");
    }

    @Override
    public String getDescription() {
        // The constructor never sets "description", so this returns whatever that field holds, if
        // anything.
        return (String)getFieldValue("description");
    }

    public String toHTML() {
        return null;
    }
}
