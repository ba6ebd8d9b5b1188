/*
 * Presents another table model's rows in an order sorted on any number of columns, keeping the
 * underlying model untouched and mapping each view row to a model row through a lazily built index
 * array. The sort order lives in a list of column and direction pairs, most significant first;
 * header clicks, setSortingStatus and setColumnComparator change it or the comparators, then drop
 * the cached index so the next cell read sorts again. Any change event from the underlying model
 * also drops the cache, and a header-row event clears the sort columns as well. A wrapping header
 * renderer asks this model for an arrow icon per column, sized by the header font and shrunk by
 * sort priority.
 */
package com.nordedex.iseek.gui.xjam;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A table model showing the rows of another model sorted on one or more columns. A click on a
 * column header turns that column from unsorted to ascending to descending and back; with control
 * held the column is added to the columns already sorted on, otherwise it replaces them.
 */
public class TableSorter extends AbstractTableModel {
    /**
     * The sign matters: compare negates its result for DESCENDING, and any other nonzero value
     * sorts ascending.
     */
    public static final int DESCENDING = -1;
    public static final int NOT_SORTED = 0;
    public static final int ASCENDING = 1;

    private final TableModel tableModel;
    /**
     * Null when no header is attached; the mouse listener and arrow renderer are installed only
     * while it is set.
     */
    private JTableHeader tableHeader;
    /** The model row shown at each view row, or null until the rows are sorted again. */
    private Integer[] viewToModel;
    /** The sorted columns, most significant first, each as {column, status}. */
    private final List<int[]> sortingColumns = new ArrayList<int[]>();
    /**
     * Keyed by the column class the model declares, so a comparator applies only to columns
     * declaring exactly that class, not to subclasses.
     */
    private final Map<Class<?>, Comparator<?>> columnComparators = new HashMap<Class<?>, Comparator<?>>();

    private final MouseListener mouseListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            // A click past the last column yields -1, which is ignored below.
            int column = tableHeader.getTable().convertColumnIndexToModel(tableHeader.getColumnModel().getColumnIndexAtX(e.getX()));
            if (column == -1) {
                return;
            }
            // The status is read before a plain click clears the list, so the cycle still
            // advances: an ascending column clicked without control becomes the only sort column,
            // descending.
            int status = getSortingStatus(column);
            if (!e.isControlDown()) {
                sortingColumns.clear();
            }
            setSortingStatus(column, status == NOT_SORTED ? ASCENDING : status == ASCENDING ? DESCENDING : NOT_SORTED);
        }
    };

    public TableSorter(TableModel tableModel) {
        this.tableModel = tableModel;
        // Every change invalidates the cached order. A header-row event also forgets the sort
        // columns and reports a structure change rather than a data change.
        tableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                viewToModel = null;
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    sortingColumns.clear();
                    fireTableStructureChanged();
                } else {
                    fireTableDataChanged();
                }
            }
        });
    }

    public TableSorter(TableModel tableModel, JTableHeader tableHeader) {
        this(tableModel);
        setTableHeader(tableHeader);
    }

    /**
     * Shows the sort arrows in this header and sorts on the columns clicked in it.
     */
    public void setTableHeader(JTableHeader tableHeader) {
        // The old header gets back the renderer it had before, so it stops drawing arrows and
        // stops reacting to clicks.
        if (this.tableHeader != null) {
            this.tableHeader.removeMouseListener(mouseListener);
            TableCellRenderer renderer = this.tableHeader.getDefaultRenderer();
            if (renderer instanceof SortableHeaderRenderer) {
                this.tableHeader.setDefaultRenderer(((SortableHeaderRenderer) renderer).delegate);
            }
        }
        this.tableHeader = tableHeader;
        if (tableHeader != null) {
            tableHeader.addMouseListener(mouseListener);
            tableHeader.setDefaultRenderer(new SortableHeaderRenderer(this, tableHeader.getDefaultRenderer()));
        }
    }

    public int getSortingStatus(int column) {
        for (int[] directive : sortingColumns) {
            if (directive[0] == column) {
                return directive[1];
            }
        }
        return NOT_SORTED;
    }

    /**
     * @param status ASCENDING, DESCENDING or NOT_SORTED; a newly sorted column is the least significant
     */
    public void setSortingStatus(int column, int status) {
        // An existing entry is removed and any new one appended, so re-sorting a column moves it
        // to the least significant place. The break right after remove avoids iterating a modified
        // list.
        for (int[] directive : sortingColumns) {
            if (directive[0] == column) {
                sortingColumns.remove(directive);
                break;
            }
        }
        if (status != NOT_SORTED) {
            sortingColumns.add(new int[]{column, status});
        }
        // The cache is dropped and the header repainted so both rows and arrows show the new
        // order.
        viewToModel = null;
        fireTableDataChanged();
        if (tableHeader != null) {
            tableHeader.repaint();
        }
    }

    /**
     * Values of columns of this class are compared with the comparator in place of their natural order.
     */
    public void setColumnComparator(Class<?> type, Comparator<?> comparator) {
        if (comparator == null) {
            columnComparators.remove(type);
        } else {
            columnComparators.put(type, comparator);
        }
        viewToModel = null;
        fireTableDataChanged();
    }

    Icon getHeaderIcon(int column, int size) {
        // The list position becomes the arrow's level: the primary column draws full size, the
        // second at 80%, and so on.
        for (int i = 0; i < sortingColumns.size(); i++) {
            if (sortingColumns.get(i)[0] == column) {
                return new Arrow(sortingColumns.get(i)[1] == ASCENDING, size, i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private int compare(int row1, int row2) {
        for (int[] directive : sortingColumns) {
            Object o1 = tableModel.getValueAt(row1, directive[0]);
            Object o2 = tableModel.getValueAt(row2, directive[0]);
            // The comparator is chosen by the column's declared class, not by the runtime class of
            // the values.
            Comparator<Object> comparator = (Comparator<Object>) columnComparators.get(tableModel.getColumnClass(directive[0]));
            int comparison;
            // Because the descending branch negates the result, empty cells end up last in
            // descending columns.
            if (o1 == null || o2 == null) {
                // Empty cells come first.
                comparison = o1 == o2 ? 0 : o1 == null ? -1 : 1;
            } else if (comparator != null) {
                comparison = comparator.compare(o1, o2);
            } else if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
                comparison = ((Comparable<Object>) o1).compareTo(o2);
            } else {
                comparison = o1.toString().compareTo(o2.toString());
            }
            if (comparison != 0) {
                return directive[1] == DESCENDING ? -comparison : comparison;
            }
        }
        // Equal rows keep their model order; both indices are non-negative, so the subtraction
        // cannot overflow.
        return row1 - row2;
    }

    private Integer[] getViewToModel() {
        if (viewToModel == null) {
            // Starts from the identity mapping and sorts only when a sort column exists, so an
            // unsorted table shows model order.
            Integer[] rows = new Integer[tableModel.getRowCount()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = i;
            }
            if (!sortingColumns.isEmpty()) {
                Arrays.sort(rows, new Comparator<Integer>() {
                    public int compare(Integer row1, Integer row2) {
                        return TableSorter.this.compare(row1, row2);
                    }
                });
            }
            viewToModel = rows;
        }
        return viewToModel;
    }

    /**
     * @return the row of the underlying model shown at this row of the view
     */
    public int modelIndex(int viewIndex) {
        // The view index must be below the row count the model had when the cache was built.
        return getViewToModel()[viewIndex];
    }

    public int getRowCount() {
        return tableModel.getRowCount();
    }

    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    public String getColumnName(int column) {
        return tableModel.getColumnName(column);
    }

    public Class<?> getColumnClass(int column) {
        return tableModel.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        // Only rows are remapped; column indices pass straight through to the underlying model.
        return tableModel.isCellEditable(modelIndex(row), column);
    }

    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(modelIndex(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
        tableModel.setValueAt(value, modelIndex(row), column);
    }

    private static class Arrow implements Icon
    {
    	private boolean ascending;
    	private int size;
    	private int level;

        public Arrow(boolean ascending, int size, int priority) {
            this.ascending = ascending;
            this.size = size;
            this.level = priority;
        }

        public final void paintIcon(Component c, Graphics g, int x, int y) {
            Color color = c == null ? Color.GRAY : c.getBackground();
            // In a compound sort, make each successive triangle 20% smaller than the previous one.
            int dx = (int)(size/2*Math.pow(0.8, level));
            // A positive dy puts the apex below the base for ascending; a negative one puts it
            // above for descending.
            int dy = ascending ? dx : -dx;
            // Align icon (roughly) with font baseline.
            y = y + 5*size/6 + (ascending ? -dy : 0);
            // Each edge is drawn twice, the copy one pixel further toward the apex, giving
            // two-pixel diagonals.
            int shift = ascending ? 1 : -1;
            g.translate(x, y);

            // Left diagonal.
            g.setColor(color.darker());
            g.drawLine(dx/2, dy, 0, 0);
            g.drawLine(dx/2, dy + shift, 0, shift);

            // Right diagonal.
            g.setColor(color.brighter());
            g.drawLine(dx/2, dy, dx, 0);
            g.drawLine(dx/2, dy + shift, dx, shift);

            // Horizontal base.
            g.setColor(ascending ? color.darker().darker() : color.brighter().brighter());
            g.drawLine(dx, 0, 0, 0);

            g.setColor(color);
            // Undoes the earlier translate so the caller's Graphics origin is unchanged.
            g.translate(-x, -y);
        }

        public final int getIconWidth() {
            return size;
        }

        public final int getIconHeight() {
            return size;
        }
    }

    private static class SortableHeaderRenderer implements TableCellRenderer
    {
    	/**
    	 * Kept so setTableHeader can put this renderer back when the header is detached.
    	 */
    	private TableCellRenderer delegate;
    	private final TableSorter sorter;

        public SortableHeaderRenderer(TableSorter sorter, TableCellRenderer delegate) {
            this.sorter = sorter;
            this.delegate = delegate;
        }

        public final Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column)
        {
    		// The header's own renderer draws the cell first; only a JLabel result gets the arrow.
    		Component c = delegate.getTableCellRendererComponent(table, value, isSelected,
    			hasFocus, row, column);

    		if (c instanceof JLabel)
    		{
    			JLabel l = (JLabel)c;
    			l.setHorizontalAlignment(SwingConstants.LEADING);
    			// Text on the leading side puts the arrow after the column name.
    			l.setHorizontalTextPosition(SwingConstants.LEADING);
    			// The renderer receives a view column index, while the sort columns store model
    			// indices.
    			int modelColumn = table.convertColumnIndexToModel(column);
    			// A null icon for unsorted columns also clears an arrow set earlier on the same
    			// label.
    			l.setIcon(sorter.getHeaderIcon(modelColumn, l.getFont().getSize()));
    		}

            return c;
        }

    }
}
