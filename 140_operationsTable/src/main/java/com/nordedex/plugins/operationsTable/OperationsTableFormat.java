/*
 * Defines how a Glazed Lists table shows operation rows. Each row has five fixed columns (name,
 * start date, progress, run location and an action button), followed by one extra column for each
 * job info item code gathered from the remote services. refreshColumns rebuilds the code and label
 * lists on the Swing event thread and then tells the table model that its structure changed. Any
 * column from index 5 upward maps into those lists by subtracting 5. Only the button column
 * reports itself as editable.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.gui.WritableTableFormat;
import ca.odell.glazedlists.swing.EventTableModel;

import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class OperationsTableFormat implements AdvancedTableFormat<OperationRow>, WritableTableFormat<OperationRow> {
    // Job info item codes and labels shown as extra columns after the five fixed ones
    private final List<String> columnCodes = new ArrayList<String>();
    /**
     * The label at position i in columnLabels belongs to the code at position i in columnCodes;
     * both lists are rewritten together, only inside the runnable in refreshColumns.
     */
    private final List<String> columnLabels = new ArrayList<String>();

    private static final DateComparator dateComparator = new DateComparator();

    public void refreshColumns(final EventTableModel<OperationRow> oModel) {
        // LinkedHashMap keeps the order in which codes are first seen. If two services share a
        // code, they produce one column, and the label put last wins.
        final Map<String, String> labels = new LinkedHashMap<String, String>();
        for (GeneiousRemoteService s : GeneiousRemoteService.getRemoteServices()) {
            for (GeneiousRemoteService.JobInfoItemDescriptor desc : s.getJobInfoItemDescriptors()) {
                labels.put(desc.getCode(), desc.getLabel());
            }
        }
        // The importable item is added after all service items. If a service already reported this
        // code, the column keeps its earlier position but takes this label.
        labels.put(GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getCode(), GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getLabel());

        // The lists are changed only on the event thread, where the table also reads them. The
        // structure change is fired after both lists are filled, so the new column count and names
        // match.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                columnCodes.clear();
                columnLabels.clear();
                for (Map.Entry<String, String> e : labels.entrySet()) {
                    columnCodes.add(e.getKey());
                    columnLabels.add(e.getValue());
                }
                oModel.fireTableStructureChanged();
            }
        });
    }

    public int getColumnCount() {
        // For example, three job info codes give 8 columns.
        return 5 + columnCodes.size();
    }

    public Class getColumnClass(int column) {
        switch (column) {
            case 0:
                return String.class;
            case 1:
                return Date.class;
            case 2:
                return OperationRow.class;
            case 3:
                return String.class;
            case 4:
                return JButton.class;
        }
        // Every job info column reports String as its class.
        return String.class;
    }

    @SuppressWarnings("rawtypes")
    public Comparator getColumnComparator(int column) {
        switch (column) {
            case 0:
                return String.CASE_INSENSITIVE_ORDER;
            case 1:
                return dateComparator;
            case 2:
                // A null comparator leaves the progress and button columns unsortable.
                return null;
            case 3:
                return String.CASE_INSENSITIVE_ORDER;
        }
        return null;
    }

    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return "Name";
            case 1:
                return "Started";
            case 2:
                return "Progress";
            case 3:
                return "Run Location";
            case 4:
                return "";
        }
        // For example, column 6 reads columnLabels.get(1).
        return columnLabels.get(column - 5);
    }

    public Object cellValue(OperationRow baseObject, int column) {
        switch (column) {
            case 0:
                return baseObject.getName();
            case 1:
                return baseObject.getStartDate();
            case 2:
                return baseObject;
            case 3:
                return baseObject.getRunLocation();
            case 4:
                return baseObject.getActionButton();
        }

        // The value is looked up in the row by the code for this column.
        return baseObject.getJobInfoValue(columnCodes.get(column - 5));
    }

    public boolean isCellEditable(OperationRow baseObject, int column) {
        // Only column 4, the action button, is editable; setCellValue returns the row unchanged.
        return column == 4;
    }

    public OperationRow setCellValue(OperationRow baseObject, Object editedValue, int column) {
        return baseObject;
    }

    public AbstractAction cellAction(OperationRow baseObject, int column) {
        // The fixed columns give a negative or out-of-range index and so no action; column 7, for
        // example, uses the third code.
        int index = column - 5;
        if (index >= 0 && index < columnCodes.size()) {
            return baseObject.getJobInfoAction(columnCodes.get(index));
        }
        return null;
    }

    /**
     * These Object-based methods cast to OperationRow and delegate, so any other object throws
     * ClassCastException.
     */
    public Object getColumnValue(Object baseObject, int column) {
        return cellValue((OperationRow) baseObject, column);
    }

    public Object setColumnValue(Object baseObject, Object editedValue, int column) {
        return setCellValue((OperationRow) baseObject, editedValue, column);
    }

    public boolean isEditable(Object baseObject, int column) {
        return isCellEditable((OperationRow) baseObject, column);
    }

    private static final class DateComparator implements Comparator {
        public int compareDates(Date d1, Date d2) {
            // Both values must be non-null Dates; ordering follows Date.compareTo, which puts
            // earlier dates first.
            return d1.compareTo(d2);
        }

        public int compare(Object o1, Object o2) {
            return compareDates((Date) o1, (Date) o2);
        }
    }
}
