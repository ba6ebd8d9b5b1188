/*
 * Builds the Swing table shown for a GeneralTableDocument once register has installed this builder
 * as the document class's static table builder. build copies the document's rows into lists,
 * reporting progress as it goes. It then wraps them in a sortable table model that asks the
 * document how each value is shown. It adds a header whose tooltips describe each column's
 * DocumentField, and sizes columns from header or cell content unless a recorded width is
 * available.
 */
package com.nordedex.geneious.common.documents.tables;

import com.nordedex.components.GeneiousAbstractTableModel;
import com.nordedex.components.TableActions;
import com.nordedex.geneious.common.GeneiousInfo;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import jebl.util.ProgressListener;

public class DocumentTableBuilder implements GeneralTableDocument.TableBuilder {

    public static void register() {
        GeneralTableDocument.setTableBuilder(new DocumentTableBuilder());
    }

    @Override
    public GTable build(final GeneralTableDocument document, ProgressListener progress) {
        final List<DocumentField> columns = document.getTableColumns();
        final List<Integer> columnWidths = document.getColumnWidths();
        final List<Boolean> columnReverseSort = document.getColumnReverseSort();
        // Rows are copied into plain lists so the table model can index each cell by column.
        List<List<Object>> notBeanRows = new ArrayList<List<Object>>();
        final int totalRowCount = document.getTableRowCount();
        for(Iterable<Object> row : document.getTableRows()) {
            ArrayList<Object> notBeanRow = new ArrayList<Object>();
            for(Object o : row) {
                notBeanRow.add(o);
            }
            notBeanRows.add(notBeanRow);
            if(notBeanRows.size() % 100 == 0 && progress.setProgress(notBeanRows.size(), totalRowCount)) {
                return null;
            }
        }

        final Integer defaultSortingColumn = document.getDefaultSortingColumn();
        // The model reads columns, document and the sort settings captured above, so later changes
        // to those lists show through the table.
        GeneiousAbstractTableModel<List<Object>> tableModel = new GeneiousAbstractTableModel<List<Object>>("Results", notBeanRows) {
            @Override
            public int getColumnCount() {
                return columns.size();
            }

            @Override
            protected Object getValueAt(List<Object> rowObjects, int columnIndex) {
                Object value = rowObjects.get(columnIndex);
                return GeneralTableDocument.getValueToShowInTable(document, columnIndex, value);
            }

            @Override
            public int getDefaultSortingColumn() {
                // A null default sorting column falls back to column 0.
                return defaultSortingColumn != null ? defaultSortingColumn.intValue() : 0;
            }

            @Override
            public String getColumnName(int column) {
                return columns.get(column).getName();
            }

            @Override
            public boolean[] getColumnsToSortReverseByDefault() {
                boolean[] toSortReverse = new boolean[getColumnCount()];
                for(int i = 0; i < toSortReverse.length; i++) {
                    // When the reverse-sort list is present, it must hold an entry for every
                    // column; when it is null, no column sorts in reverse by default.
                    toSortReverse[i] = columnReverseSort != null && columnReverseSort.get(i);
                }
                return toSortReverse;
            }
        };

        GTable table = new GTable(tableModel){
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new JTableHeader(columnModel) {
                    @Override
                    public String getToolTipText(MouseEvent e) {
                        Point p = e.getPoint();
                        int index = columnModel.getColumnIndexAtX(p.x);
                        if (index < 0) {
                            return null;
                        } else {
                            // Maps the view column under the mouse to its model index, so tooltips
                            // stay correct after the user reorders columns.
                            int realIndex = columnModel.getColumn(index).getModelIndex();
                            DocumentField field = columns.get(realIndex);
                            String tooltip;
                            String description = field.getDescription();
                            if(description == null || description.isEmpty()) {
                                tooltip = field.getName();
                            } else {
                                // Avoids repeating the name when the description already begins
                                // with it; otherwise the tooltip reads as name, dash, description.
                                if(description.startsWith(field.getName())) {
                                    tooltip = description;
                                } else {
                                    tooltip = field.getName() + " - " + description;
                                }
                            }

                            // Developer mode prefixes the column group when there is one, and the
                            // field code in grey, wrapping the tooltip in HTML.
                            if (GeneiousInfo.isDevMode()) {
                                if (field.getColumnGroup() != null) {
                                    tooltip = "[group:" + field.getColumnGroup() + "] " + tooltip;
                                }

                                // Show the field code in grey
                                tooltip = "<html>" + ("<font color=gray>[code: " + field.getCode() + "]</font> " + tooltip) + "</html>";
                            }
                            return tooltip;
                        }
                    }
                };
            }
        };
        // With auto-resize off, the widths set below are kept rather than stretched to fit the
        // viewport.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for(int i = 0; i < table.getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            TableCellRenderer headerRenderer = column.getHeaderRenderer();
            if(headerRenderer == null) {
                headerRenderer = table.getDefaultRenderer(table.getColumnClass(i));
            }
            Object headerValue = column.getHeaderValue();

            // Set width. Also takes account of sorting indicator for default sort column.
            int preferredWidth;
            // A column with an empty header is sized by its widest cell among the first 20 rows,
            // drawn with the header renderer or, failing that, the default renderer for the column
            // class.
            if("".equals(headerValue)) {
                int maxCellWidth = 0;
                for(int row = 0; row < Math.min(20, table.getRowCount()); row++) {
                    Component tor = headerRenderer.getTableCellRendererComponent(table, table.getValueAt(row, i), false, false, row, i);
                    int width = (int)((tor.getPreferredSize().width * 1.02) + table.getIntercellSpacing().width * 2 + 10.0);
                    if(width > maxCellWidth) {
                        maxCellWidth = width;
                    }
                }
                preferredWidth = maxCellWidth;
            } else {
                // Header width times 1.02, plus twice the intercell spacing, plus 10. Example: a
                // 100-pixel header with spacing 1 gives 102 + 2 + 10 = 114. That becomes 129 on
                // the default sort column or in a table of three or fewer columns, leaving room
                // for the sort indicator.
                preferredWidth = (int)((headerRenderer.getTableCellRendererComponent(table, headerValue, false, false, 0, i).getPreferredSize().width * 1.02) + table.getIntercellSpacing().width * 2 + 10.0);
                if(i == tableModel.getDefaultSortingColumn() || table.getColumnCount() <= 3) {
                    preferredWidth += 15;
                }
            }
            int width = preferredWidth;
            // When columnWidths is present, it must have an entry for every column; zero or
            // negative entries fall back to the computed width.
            if(columnWidths != null && columnWidths.get(i) > 0) {
                //use recorded width if available, otherwise auto determine it
                width = columnWidths.get(i);
            }
            column.setPreferredWidth(width);
            column.setWidth(width);
            // The minimum width stays at the computed width even when a recorded width is used, so
            // a recorded width below it cannot shrink the column further.
            column.setMinWidth(preferredWidth);
        }
        if(document.allowSelectingSingleCells()) {
            table.setCellSelectionEnabled(true);
        }
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        TableActions.install((JTable)table, (Runnable)null);
        return table;
    }
}
