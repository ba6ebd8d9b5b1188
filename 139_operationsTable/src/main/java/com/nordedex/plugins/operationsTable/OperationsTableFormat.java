/*
 * Maps each OperationsRow onto columns for a Glazed Lists table. There are five fixed columns
 * (name, start date, progress, run location and the progress-frame button), followed by one extra
 * column per entry of the constructor's map, in the map's iteration order. Column indexes of five
 * and above are offset by COLUMN_COUNT into the parallel key and name lists. The progress column
 * hands out the whole row, the button column is the only editable one, and setColumnValue returns
 * the row unchanged.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.gui.WritableTableFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;

/**
 * Defines the table definition for OperationsRow.
 *
 */
public class OperationsTableFormat implements AdvancedTableFormat<OperationsRow>, WritableTableFormat<OperationsRow> {

    private static final DateComparator DATE_COMPARATOR = new DateComparator();
    private static final int COLUMN_COUNT = 5;

    /**
     * Kept parallel with extraColumnNames: index i in both lists describes table column
     * COLUMN_COUNT + i.
     */
    final List<String> extraColumnKeys = new ArrayList<String>();
    final List<String> extraColumnNames = new ArrayList<String>();

    public OperationsTableFormat(LinkedHashMap<String, String> jobInfoColumns) {
        for(Map.Entry<String, String> entry : jobInfoColumns.entrySet()) {
            extraColumnKeys.add(entry.getKey());
            extraColumnNames.add(entry.getValue());
        }
    }

    public int getColumnCount() {
        // With two job-info entries, for example, the table has 5 + 2 = 7 columns.
        return COLUMN_COUNT + extraColumnKeys.size();
    }

    public Class getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 1:
                return Date.class;
            case 4:
                return JButton.class;
        }
        return String.class;
    }

    /**
     * Progress and button columns get no comparator; other columns, including extra ones, sort
     * case-insensitively as strings.
     */
    public Comparator getColumnComparator(int columnIndex) {
        switch (columnIndex) {
            case 1:
                return DATE_COMPARATOR;
            case 2:
                return null;
            case 4:
                return null;
        }
        return String.CASE_INSENSITIVE_ORDER;
    }

    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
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
            default:
                // For column 6 this reads extraColumnNames index 1; an index past the extras
                // throws from List.get.
                return extraColumnNames.get(columnIndex-COLUMN_COUNT);
        }
    }

    public Object getColumnValue(OperationsRow element, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return element.getName();
            case 1:
                return element.getDateStarted();
            case 2:
                // The progress column gets the whole row.
                return element;
            case 3:
                return element.getNameOfThingThisIsRunningOn();
            case 4:
                return element.getProgressFrameButton();
            default:
                return element.getExtraColumnLabel(extraColumnKeys.get(columnIndex - COLUMN_COUNT));
        }
    }

    public boolean isEditable(OperationsRow element, int columnIndex) {
        return columnIndex == 4;  // The progress frame button column.
    }

    public OperationsRow setColumnValue(OperationsRow element, Object value, int columnIndex) {
        return element;
    }

    private static final class DateComparator implements Comparator<Date> {
        public int compare(Date o1, Date o2) {
            return o1.compareTo(o2);
        }
    }

    public AbstractAction getExtraColumnAction(OperationsRow element, int columnIndex) {
        int actionIndex = columnIndex - COLUMN_COUNT;
        // Unlike the column lookups, indexes outside the extra columns yield null instead of
        // throwing; column 2, for example, gives -3.
        if(actionIndex < 0 || actionIndex >= extraColumnKeys.size()) {
            return null;
        }
        return element.getExtraColumnAction(extraColumnKeys.get(actionIndex));
    }
}
