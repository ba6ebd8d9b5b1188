package com.nordedex.geneious.plugins;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.geneious.common.CSVTableExporter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * This DocumentViewer provides a base for any viewer that simply needs to list
 * elements in a table. The rows are displayed using a provided TableFormat,
 * and this class also provides a {@link com.nordedex.geneious.publicapi.plugin.ActionProvider} that can export
 * the table as a CSV file.
 * <p/>
 * If further customization of the table is needed, e.g. column formats,
 * then override {@link #createTable()}.
 *
 */
public class TableDocumentViewer<RowType extends Comparable<RowType>> extends DocumentViewer {
    JScrollPane scrollPane = null;
    protected JTable table = null;
    private Collection<RowType> rows;
    
    private final AnnotatedPluginDocument[] documents;
    protected final TableFormat<RowType> tableFormat;

    private final EventList<RowType> eventList ;

    /**
     * Creates a new instance of this class.
     *
     * @param documents
     *            - the documents this viewer is showing
     * @param tableFormat
     *            - the TableFormat to use when displaying in a table
     * @param rows
     *            - the rows to display
     */
    public TableDocumentViewer(AnnotatedPluginDocument[] documents,
                               TableFormat<RowType> tableFormat, Collection<RowType> rows) {
        this.documents = documents;
        this.tableFormat = tableFormat;
        this.rows = rows;
        // eventList must exist before createTable runs, because createTable wraps it in a
        // SortedList. createTable can be overridden and is called from this constructor, so
        // subclass fields are not yet set when an override runs.
        eventList = new BasicEventList<RowType>();
        table = createTable();
        // createTable returns null for an empty row collection; then no rows are loaded and
        // getComponent returns null.
        if (table != null)
            setRows(rows);
    }

    public class TableActionProvider extends ActionProvider {

        public List<GeneiousAction> getOtherActions() {
            // table is null here when the viewer was built with no rows.
            GeneiousAction exportAction = CSVTableExporter
                    .createExportAction(table);
            List<GeneiousAction> actions = new LinkedList<GeneiousAction>();
            actions.add(exportAction);
            return actions;
        }

    }

    @Override
    public ActionProvider getActionProvider() {
        return new TableActionProvider();
    }

    @Override
    public JComponent getComponent() {
        if (table == null)
            return null;
        // Built on first request and then reused, so every call returns the same scroll pane.
        if (scrollPane == null) {
            scrollPane = new JScrollPane(table);
        }
        return scrollPane;
    }

    /**
     * Creates the JTable that this viewer uses. The default implementation uses
     * the {@link #tableFormat} passed to the constructor of this class, as well
     * as the list of rows passed in to the constructor.
     * <p/>
     * The implementation could be extended to further customize the table, e.g.
     * setting the cell editors.
     */
    public JTable createTable() {
        JTable table = new JTable();
        // The model sits on a sorted view of eventList, so later setRows calls show up in this
        // table without a new model.
        SortedList<RowType> sortedList = new SortedList<RowType>(eventList);
        EventTableModel<RowType> tableModel = new EventTableModel<RowType>(sortedList, tableFormat);

        // The model is built before this check, but an empty collection still yields no table.
        // rows is the collection given to the constructor.
        if (rows.isEmpty()) {
            return null;
        }
        
        table.setModel(tableModel);
        table.setSelectionModel(new EventSelectionModel<RowType>(sortedList));
        // Clicking a column header sorts the table, on one column at a time.
        new TableComparatorChooser<RowType>(table, sortedList, false);
        
        return table;
    }

    public void setRows(Collection<RowType> rows) {
        // Clear and refill happen under one write lock, so a reader holding the read lock never
        // sees the list half replaced.
        eventList.getReadWriteLock().writeLock().lock();
        try {
            eventList.clear();
            eventList.addAll(rows);
        }
        finally {
            eventList.getReadWriteLock().writeLock().unlock();
        }
        // Keeps the caller's collection itself; getRows copies it on every call.
        this.rows = rows;
    }

    public List<RowType> getRows() {
        // The copy follows the order of rows, not the sorted order shown in the table.
        return Collections.unmodifiableList(new ArrayList<RowType>(rows));
    }

    protected AnnotatedPluginDocument[] getDocuments() {
        return documents;
    }


}
