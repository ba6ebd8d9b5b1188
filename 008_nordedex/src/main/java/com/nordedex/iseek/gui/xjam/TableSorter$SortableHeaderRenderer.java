package com.nordedex.iseek.gui.xjam;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Wraps a header renderer and adds the sort arrow for the column after the header text.
 */
public class TableSorter$SortableHeaderRenderer implements TableCellRenderer
{
	private TableCellRenderer delegate;
	private final TableSorter sorter;

    public TableSorter$SortableHeaderRenderer(TableSorter sorter, TableCellRenderer delegate) {
        this.sorter = sorter;
        this.delegate = delegate;
    }

    public final Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column)
    {
		Component c = delegate.getTableCellRendererComponent(table, value, isSelected,
			hasFocus, row, column);

		// Only JLabel results get an arrow, and other components are returned unchanged.
		if (c instanceof JLabel)
		{
			JLabel l = (JLabel)c;
			l.setHorizontalAlignment(SwingConstants.LEADING);
			// Text goes before the icon, so the arrow trails the column name.
			l.setHorizontalTextPosition(SwingConstants.LEADING);
			// The icon is looked up by model index, so reordered columns keep their own arrow.
			int modelColumn = table.convertColumnIndexToModel(column);
			// The font size sets the arrow size, so it scales with the header text.
			l.setIcon(sorter.getHeaderIcon(modelColumn, l.getFont().getSize()));
		}

        return c;
    }

}
