/*
 * Shows documents in a sortable Swing table: one name column, then one column per document field,
 * with rows listing filtered documents before the rest. refreshRows picks the field columns and
 * notifies model listeners. createTable wraps the inner model in a TableSorter and installs the
 * renderer, column widths and mouse and selection listeners. The current selection enables the
 * dialog's default button, and a double-click on a selected row clicks it.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.iseek.gui.xjam.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Display a table of documents.
 */
public class DocumentChooserTable extends DocumentChooserComponent {

    private JTable table;
    private JScrollPane scrollPane;
    /**
     * Sits between tableModel and the JTable, so row indexes reported by the table are in sorted
     * order and must be read back through it.
     */
    private TableSorter sorter;
    /**
     * Column i of the table, for i of at least 1, shows columnFields.get(i - 1).
     */
    private List<DocumentField> columnFields;

    public DocumentChooserTable(List<AnnotatedPluginDocument> allDocuments, List<AnnotatedPluginDocument> filteredDocuments, boolean showFolders, DocumentType documentType, List<DocumentField> columnFields) {
        super(allDocuments, filteredDocuments, showFolders, documentType, columnFields);
        // Must run before createTable, because the column-width loop reads columnFields; table is
        // still null here, so no listeners are notified.
        refreshRows();
        createTable();
    }

    @Override
    public void setViewMode(int rowHeight) {
        if(table != null) table.setRowHeight(rowHeight);
    }

    @Override
    public void refreshRows() {
        // A field list supplied by the caller wins; otherwise the columns are the union of
        // default-visible fields over both document lists.
        if(documentFields != null) {
            columnFields = documentFields;
        } else {
            columnFields = new ArrayList<DocumentField>();
            for(AnnotatedPluginDocument doc : documents) {
                addVisibleFields(doc);
            }
            for(AnnotatedPluginDocument dd : filteredDocuments) {
                // Skips documents already scanned in the first loop, as judged by contains.
                if(!documents.contains(dd)) addVisibleFields(dd);
            }
        }        
        
        if(table != null) {
            AbstractTableModel newTableModel = (AbstractTableModel) table.getModel();
            TableModelListener listeners[] = newTableModel.getTableModelListeners();
            // notify each listener directly rather than going through fireTableChanged
            for(TableModelListener listener : listeners) {
                // The single-argument event marks every row as changed, so the view rereads all
                // rows.
                listener.tableChanged(new TableModelEvent(newTableModel));
            }
        }
    }
    
    private void addVisibleFields(AnnotatedPluginDocument doc) {
        List<DocumentField> docFields = doc.getDisplayableFields();
        for(DocumentField df : docFields) {
            if(!df.isDefaultVisible()) continue;
            boolean columnHasField = false;
            for(DocumentField columnField : columnFields) {
                // Fields match by code, so when two fields share a code only the first one seen
                // becomes a column.
                if(columnField.getCode().equals(df.getCode())) columnHasField = true;
            }
            if(!columnHasField) columnFields.add(df);
        }
    }

    @Override
    public void setSelectionOption(final DocumentSelectionOption.FolderOrDocuments folderOrDocs) {
        // Clears first, so an option with no documents leaves nothing selected.
        table.clearSelection();
        if(folderOrDocs.getDocuments() == null) return;
        for(AnnotatedPluginDocument doc : folderOrDocs.getDocuments()) {
            int row = -1;
            for(int i=0; i<tableModel.getRowCount(); i++) {
                // Compares by identity; if a document fills several rows, the last matching row is
                // used, and a document with no row is skipped.
                if(doc == tableModel.getValueAt(i, 0)) row = i;
            }
            if(row >= 0) table.addRowSelectionInterval(row,  row);
        }
    }

    @Override
    public DocumentSelectionOption.FolderOrDocuments getSelectionOption() {
        if(table == null) throw new IllegalStateException("You cannot get the selected documents before calling getComponent()");
        List<AnnotatedPluginDocument> selectedDocuments = new ArrayList<AnnotatedPluginDocument>();
        int selectedRows[] = table.getSelectedRows();
        for(int i=0; i<selectedRows.length; i++) {
            selectedDocuments.add(getDocumentAtRow(selectedRows[i]));
        }
        return new DocumentSelectionOption.FolderOrDocuments(selectedDocuments);
    }
    
    private AnnotatedPluginDocument getDocumentAtRow(int row) {
        // Column 0 holds the document itself, and reading it through the sorter maps the visible
        // row to the right document.
        return (AnnotatedPluginDocument) sorter.getValueAt(row, 0);
    }

    @Override
    public JComponent getView() {
        // Builds the table only when none exists; later calls return the same scroll pane.
        if(scrollPane != null) return scrollPane;
        createTable();
        return scrollPane;
    }

    private TableModel tableModel = new AbstractTableModel() {
        public int getRowCount() {
            // Filtered documents take the first rows. With 2 filtered and 3 other documents there
            // are 5 rows, and row 3 is documents.get(1).
            return filteredDocuments.size() + documents.size();
        }

        public int getColumnCount() {
            return columnFields.size() + 1;
        }

        public String getColumnName(int column) {
            if(column == 0) return "Name";
            // Column 1 maps to columnFields.get(0).
            return columnFields.get(column - 1).getName();
        }

        public Class<?> getColumnClass(int column) {
            // The column class selects the renderer and comparator that createTable registers for
            // AnnotatedPluginDocument.
            if(column == 0) return AnnotatedPluginDocument.class;
            return columnFields.get(column - 1).getValueType();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            AnnotatedPluginDocument doc;
            if(rowIndex < filteredDocuments.size()) doc = filteredDocuments.get(rowIndex);
            else doc = documents.get(rowIndex - filteredDocuments.size());
            if(columnIndex == 0) return doc;
            DocumentField field = columnFields.get(columnIndex - 1);
            return doc.getFieldValue(field);
        }
    };    

    private void createTable() {
        table = new JTable();
        configureTable(table);

        // Giving the sorter the header lets header clicks change the sort.
        sorter = new TableSorter(tableModel, table.getTableHeader());
        // sort the name column ascending
        sorter.setSortingStatus(0, 1);
        // Column 0 returns whole documents, so it is ordered by NAME_COMPARATOR.
        sorter.setColumnComparator(AnnotatedPluginDocument.class, NAME_COMPARATOR);

        table.setModel(sorter);
        // Several rows can be selected only when folders are shown.
        if(showFolders) table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        else table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setDefaultRenderer(AnnotatedPluginDocument.class, new AnnotatedPluginDocumentRenderer(documentType));
        // Turning off auto-resize keeps the preferred widths below and scrolls horizontally when
        // the columns are wider than the view.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        for(int i=0; i<table.getColumnCount(); i++) {
            // The name column is 200 wide; each field column uses its entry in defaultColumnWidths
            // by field code, or 100 if there is none.
            Integer columnWidth = i == 0 ? null : defaultColumnWidths.get(columnFields.get(i - 1).getCode());
            table.getColumnModel().getColumn(i).setPreferredWidth(i == 0 ? 200 : columnWidth == null ? 100 : columnWidth);
        }
        scrollPane = new JScrollPane(table);
        // Clicking the empty viewport area outside the rows clears the selection.
        scrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                table.clearSelection();
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The first click of a double-click already selects the row, so the count check
                // normally passes when a row is hit.
                if(e.getClickCount() == 2) {
                    if(table.getSelectedRowCount() > 0) {
                        DocumentChooserComponent.findDefaultButton(table).doClick();
                    }
                }
            }
        });

        ListSelectionListener selectionListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Keeps the default button enabled only while at least one row is selected.
                DocumentChooserComponent.findDefaultButton(table).setEnabled(table.getSelectedRowCount() > 0);
            }
        };
        table.getSelectionModel().addListSelectionListener(selectionListener);

    }

    /**
     * Draws the name column as the document name with the type's 16-pixel icon, on alternating row
     * backgrounds.
     */
    private static class AnnotatedPluginDocumentRenderer extends DefaultTableCellRenderer {
        public static final Color BG1 = new Color(237, 243, 254);
        public static final Color BG2 = Color.WHITE;
        private DocumentType documentType;
        AnnotatedPluginDocumentRenderer(DocumentType documentType) {
            this.documentType = documentType;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if(isSelected) {
                c.setBackground(table.getSelectionBackground());
                c.setForeground(table.getSelectionForeground());
            } else {
                // Even rows get the light blue BG1 and odd rows white, counted in view order.
                if(row % 2 == 0) c.setBackground(BG1);
                else c.setBackground(BG2);
                c.setForeground(table.getForeground());
            }
            if(c instanceof JLabel) {
                JLabel l = (JLabel) c;
                l.setIcon(documentType.documentIcon.getIcon16());
                // The cast requires every value in this column to be an AnnotatedPluginDocument;
                // the name replaces the default toString text.
                l.setText(((AnnotatedPluginDocument)value).getName());
            }
            return c;
        }
    }
    
}
