/*
 * Holds one table as document fields: column definitions, optional per-column widths and
 * reverse-sort flags, a default sort column, the row values and a cell-selection flag, all stored
 * with setFieldValue so the base document class keeps them. The full constructor checks that every
 * row, and each per-column list that is given, has one entry per column before it stores anything.
 * Getters cast the stored fields back, and getTableColumns converts documents that hold only plain
 * column names. Building the visible table is handed to a static TableFactory, which must be
 * installed through setTableFactory before createTable is called.
 */
package com.nordedex.geneious.common.documents.tables;

import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.List;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

/**
 * Classes using this class should not implement {@link com.nordedex.geneious.publicapi.documents.XMLSerializable}. The
 * individual values in the table {@link Iterable}&lt;{@link Object}&gt; must be {@link com.nordedex.geneious.publicapi.documents.XMLSerializer}
 * compatible classes otherwise serialization will fail.<br/>
 */
public class GeneralTableDocument extends AbstractPluginDocument implements SingleTableDocument {
    /**
     * Shared by all instances and null until setTableFactory is called; createTable fails with
     * IllegalStateException while it is null.
     */
    private static TableFactory tableFactory;

    public static List<DocumentField> asStringFields(List<String> columnNames) {
        return columnNames.stream().map(name -> DocumentField.createStringField(name, "", name)).collect(Collectors.toList());
    }

    public GeneralTableDocument(String name, List<DocumentField> columnNames, List<Integer> columnWidths,
                                List<Boolean> columnReverseSortDirections, int defaultSortingColumn, List<List<Object>> values,
                                boolean allowSelectingMultipleCells) {
        if (columnNames == null) {
            throw new NullPointerException("columnFields can't be null");
        }
        if (values == null) {
            throw new NullPointerException("values can't be null");
        }
        // Rows are checked in order, so the error names the first row whose cell count differs
        // from the column count; for example, with 3 columns, a row holding 2 values fails at that
        // row's index.
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).size() != columnNames.size()) {
                throw new IllegalArgumentException("row " + i + " has " + values.get(i).size() + " columns but there are " +
                        columnNames.size() + " column names. Names=\n" + columnNames.stream().map(DocumentField::getName) + " Values=\n" + values.get(i));
            }
        }
        // Widths and reverse-sort flags are optional: null skips the check and is stored as null,
        // but a non-null list must match the column count.
        if (columnWidths != null && columnWidths.size() != columnNames.size()) {
            throw new IllegalArgumentException("columnWidths.size=" + columnWidths.size() + " but columnNames.size="+columnNames.size());
        }
        if (columnReverseSortDirections != null && columnReverseSortDirections.size() != columnNames.size()) {
            throw new IllegalArgumentException("columnReverseSort.size=" + columnReverseSortDirections.size() + " but columnNames.size="+columnNames.size());
        }
        // Goes through setName, so a null name is rejected with NullPointerException, but only
        // after the size checks have passed.
        setName(name);
        setFieldValue("columnFields", columnNames);
        setFieldValue("columnWidths", columnWidths);
        setFieldValue("columnReverseSort", columnReverseSortDirections);
        setFieldValue("allowSelectingSingleCells", allowSelectingMultipleCells);

        setFieldValue("values", values);
        setFieldValue("defaultSortingColumn", defaultSortingColumn);
    }

    public void setName(String name) {
        if (name == null) {
            throw new NullPointerException("name can't be null");
        }
        setFieldValue("name", name);
    }

    /**
     * Leaves every field unset, so getters return null until fields are set;
     * allowSelectingSingleCells then yields false.
     */
    public GeneralTableDocument() {
    }

    @Override
    public boolean allowSelectingSingleCells() {
        Boolean value = (Boolean)getFieldValue("allowSelectingSingleCells");
        // A missing value counts as false instead of failing on unboxing.
        return value != null && value;
    }

    @Override
    public List<String> getTableColumnNames() {
        return getTableColumns().stream().map(DocumentField::getName).collect(Collectors.toList());
    }

    @Override
    public List<DocumentField> getTableColumns() {
        // Documents that hold only a columnNames list of strings have it converted to string
        // fields on first access and written back, so later calls return the stored field list.
        List<DocumentField> columns = (List<DocumentField>) getFieldValue("columnFields");
        if (columns == null) {
            List<String> names = (List<String>) getFieldValue("columnNames");
            columns = asStringFields(names);
            setFieldValue("columnFields", columns);
        }
        return columns;
    }

    @Override
    public Iterable<Iterable<Object>> getTableRows() {
        return getValues();
    }

    /**
     * Returns the stored row list, which backs both getTableRows and getTableRowCount; it is null
     * on a document whose values were never set.
     */
    private List<Iterable<Object>> getValues() {
        return (List<Iterable<Object>>)getFieldValue("values");
    }

    @Override
    public int getTableRowCount() {
        return getValues().size();
    }

    @Override
    public GTable createTable() {
        return createTable(ProgressListener.EMPTY);
    }

    @Override
    public GTable createTable(ProgressListener progressListener) {
        if (tableFactory == null) {
            throw new IllegalStateException("Can't create a table until Geneious has initialized");
        }
        return tableFactory.createTable(this, progressListener);
    }

    /**
     * Package-private, so only code in this package can install the factory; replacing it affects
     * every later createTable call on any instance.
     */
    static void setTableFactory(TableFactory tableFactory) {
        GeneralTableDocument.tableFactory = tableFactory;
    }

    public List<Boolean> getColumnReverseSort(){
        return (List<Boolean>)getFieldValue("columnReverseSort");
    }

    public Integer getDefaultSortingColumn() {
        return (Integer)getFieldValue("defaultSortingColumn");
    }

    public List<Integer> getColumnWidths() {
        return (List<Integer>)getFieldValue("columnWidths");
    }

    @Override
    public String getName() {
        return (String)getFieldValue("name");
    }

    @Override
    public String getDescription() {
        return (String)getFieldValue("description");
    }

    @Override
    public String toHTML() {
        return null;
    }

    public void setAssociatedSequences(AssociatedSequences sequences) {
        setFieldValue("associatedSequences", sequences);
    }

    @Override
    public AssociatedSequences getAssociatedSequences() {
        return (AssociatedSequences)getFieldValue("associatedSequences");
    }

    public interface TableFactory {
        GTable createTable(GeneralTableDocument tableDocument, ProgressListener progressListener);
    }

    private static boolean showValueTypes() {
        return false;
    }

    /**
     * Returns the value unchanged while showValueTypes gives false. When that flag is true, the
     * value gets a prefix with type codes for the column's declared type and the value's class,
     * marked with X when they differ: a String column holding Integer 5 gives "X S/I: 5", and a
     * matching Integer column gives "I: 5". Null values stay null in both modes.
     */
    public static Object getValueToShowInTable(SingleTableDocument table, int column, Object value) {
        if (value == null) {
            return null;
        }
        if (showValueTypes()) {
            DocumentField columnField = table.getTableColumns().get(column);
            if (columnField.getValueType() != value.getClass()) {
                return "X " + getTypeCode(columnField.getValueType()) + "/" + getTypeCode(value.getClass()) + ": " + value;
            } else {
                return getTypeCode(columnField.getValueType()) + ": " + value;
            }
        } else {
            return value;
        }
    }

    /**
     * Returns short codes for four common types; any other class falls back to its full class
     * name.
     */
    private static String getTypeCode(Class c) {
        if (c == String.class) {
            return "S";
        } else if (c == Integer.class) {
            return "I";
        } else if (c == Double.class) {
            return "D";
        } else if (c == Long.class) {
            return "L";
        } else {
            return c.getName();
        }
    }
}
