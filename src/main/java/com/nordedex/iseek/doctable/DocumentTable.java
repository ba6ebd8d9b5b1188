/*
 * Shows a document list as table rows. copyFilterAndSort rebuilds the private rows list from
 * documentList whenever that list fires an event, the filter or sort field changes, or a new list
 * is set, and the anonymous table model reads only from rows. The columns are the fixed names
 * minus the hidden ones, plus the sort field's column at the end; hidden names are kept in user
 * preferences as one comma-joined string. The selection is carried across each rebuild by document
 * equality, and bursts of selection events become one deferred notification.
 * openDocumentsInNewWindow is static and builds a separate frame with its own viewers panel.
 */
package com.nordedex.iseek.doctable;

import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;
import com.nordedex.utilities.Utils;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;

/**
 * The table of the documents in the current folder or search result. Columns come from the
 * document fields; rows can be filtered by a search query and sorted by a field.
 */
public class DocumentTable extends JTable {

    /** Told, on the event thread, once per burst of selection changes. */
    public final List<SimpleListener> selectionListeners = new CopyOnWriteArrayList<SimpleListener>();

    /** Told of every selection event that is not adjusting. */
    final List<ListSelectionListener> listSelectionListeners = new CopyOnWriteArrayList<ListSelectionListener>();

    /** All documents shown by the table, before filtering. */
    public DocumentList documentList = new MemoryDocumentList();

    public StatusProvider statusProvider;

    /** The documents that pass the filter, in row order. */
    private final List<AnnotatedDocument> rows = new ArrayList<AnnotatedDocument>();

    /**
     * Null means no filter; only a BasicSearchQuery's text ever removes rows (see matchesFilter).
     */
    private SearchQuery filter = null;

    /**
     * Null means rows keep documentList order; when set, the field also becomes the last column.
     */
    private DocumentField defaultSortingField = null;
    private boolean sortAscending = true;

    /**
     * Looked up with contains, so membership follows the documents' equals and hashCode.
     */
    private final Set<AnnotatedDocument> documentsBeingDownloaded = new HashSet<AnnotatedDocument>();

    /**
     * Starts empty, so calling restoreSelectedDocuments before any save clears the selection.
     */
    private List<AnnotatedDocument> savedSelection = Collections.emptyList();

    /** Where new documents are imported to, e.g. by a paste. */
    private WritableDatabaseService importer = null;

    /**
     * Set by the first non-adjusting selection event and cleared when the deferred run starts, so
     * one burst gives one selectionChanged call.
     */
    boolean pendingSelectionChanged = false;

    /**
     * Kept so that setDocuments can remove these listeners from the list being replaced.
     */
    private final List<ListEventListener> listChangeListeners = new ArrayList<ListEventListener>();

    /**
     * One instance in a field, so that setDocuments can remove exactly the listener it added to
     * the old list.
     */
    private final ListEventListener documentListListener = new ListEventListener() {
        public void listChanged(ListEvent listEvent) {
            Utils.runNowOrLater(new Runnable() {
                public void run() {
                    copyFilterAndSort();
                }
            });
        }
    };

    /**
     * Static, so every table reads and writes the same stored hidden-column string, though each
     * instance reads it only once, in its constructor.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(DocumentTable.class);

    private static final String KEY_HIDDEN_COLUMNS = "hiddenColumns";

    /** The columns the table can show; hidden ones are left out of the model. */
    private static final String[] COLUMN_NAMES = { "Name", "Description", "Created" };

    /**
     * Holds fixed column names; the sort field's column is never placed here and cannot be hidden.
     */
    private final Set<String> hiddenColumns = new HashSet<String>();

    /** The viewers panel showing the selected documents; set by the panel that holds both. */
    private SplittableViewersPanel viewersPanel;

    /**
     * Every method reads rows and getVisibleColumns, so the model changes only when rows or the
     * column set is rebuilt and the matching fire method is called.
     */
    private final AbstractTableModel model = new AbstractTableModel() {
        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return getVisibleColumns().size();
        }

        @Override
        public String getColumnName(int column) {
            return getVisibleColumns().get(column);
        }

        public Object getValueAt(int row, int column) {
            AnnotatedDocument document = rows.get(row);
            String name = getVisibleColumns().get(column);
            // Column 0 of a downloading document shows its name plus a suffix, whatever column 0
            // would otherwise show.
            if (documentsBeingDownloaded.contains(document) && column == 0) {
                return document.getName() + " (downloading)";
            }
            return getColumnValue(document, name);
        }
    };

    public DocumentTable(StatusProvider statusProvider) {
        this.statusProvider = statusProvider;
        // Splitting an empty string gives one empty entry and a saved trailing comma gives none,
        // so the length check keeps blank names out of hiddenColumns.
        for (String code : preferences.get(KEY_HIDDEN_COLUMNS, "").split(",")) {
            if (code.length() > 0) {
                hiddenColumns.add(code);
            }
        }
        setModel(model);
        documentList.addListEventListener(documentListListener);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // With no row sorter, view rows equal model rows, so indices from getSelectedRows index
        // rows directly throughout this class.
        setAutoCreateRowSorter(false);
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;
                }
                // Later events of the same burst return here, so they reach neither the deferred
                // selectionChanged nor listSelectionListeners.
                if (pendingSelectionChanged) {
                    return;
                }
                pendingSelectionChanged = true;
                Utils.invokeLater(new Runnable() {
                    public void run() {
                        pendingSelectionChanged = false;
                        selectionChanged();
                    }
                });
                for (ListSelectionListener selectionListener : listSelectionListeners)
                    selectionListener.valueChanged(e);
            }
        });
    }

    void selectionChanged() {
        for (SimpleListener listener : selectionListeners) {
            listener.objectChanged();
        }
    }

    /**
     * Built fresh on each call. Example: Description hidden and a sort field named Length gives
     * Name, Created, Length, so getColumnCount is 3.
     */
    private List<String> getVisibleColumns() {
        List<String> columns = new ArrayList<String>();
        for (String name : COLUMN_NAMES) {
            if (!hiddenColumns.contains(name)) {
                columns.add(name);
            }
        }
        if (defaultSortingField != null) {
            columns.add(defaultSortingField.getName());
        }
        return columns;
    }

    /**
     * The fixed names are checked first, so a sort field sharing a fixed column's name shows that
     * fixed value; unknown names give null.
     */
    private Object getColumnValue(AnnotatedDocument document, String columnName) {
        if (columnName.equals("Name")) {
            return document.getName();
        } else if (columnName.equals("Description")) {
            return document.getSummary();
        } else if (columnName.equals("Created")) {
            return document.getCreated();
        } else if (defaultSortingField != null && columnName.equals(defaultSortingField.getName())) {
            return document.getExtendedFieldValue(defaultSortingField.getCode());
        }
        return null;
    }

    /**
     * Shows the given documents, keeping the selected ones selected if asked.
     */
    public void setDocuments(DocumentList documentList, boolean keepSelection) {
        // Taken before the swap, from the old rows. copyFilterAndSort then restores its own
        // snapshot, and the selectDocuments call after it decides the result: with keepSelection
        // false the empty list clears the selection.
        List<AnnotatedDocument> selection = keepSelection ? getSelectedDocuments() : Collections.<AnnotatedDocument>emptyList();
        this.documentList.removeListEventListener(documentListListener);
        for (ListEventListener listener : listChangeListeners) {
            this.documentList.removeListEventListener(listener);
        }
        listChangeListeners.clear();
        this.documentList = documentList;
        documentList.addListEventListener(documentListListener);
        copyFilterAndSort();
        selectDocuments(selection);
    }

    public void clearDocuments() {
        setDocuments(new MemoryDocumentList(), false);
    }

    public DocumentList getDocumentList() {
        return documentList;
    }

    public DocumentList getDocuments() {
        return documentList;
    }

    /**
     * Told of changes to the current document list; dropped when the list is replaced.
     */
    public void addListChangeListener(ListEventListener listener) {
        // Registered on the current list only; setDocuments detaches and forgets it, so it is not
        // carried over to the next list.
        listChangeListeners.add(listener);
        documentList.addListEventListener(listener);
    }

    /**
     * Rebuilds the rows from the document list: filtered, then sorted by the default sorting
     * field. The selected documents stay selected.
     */
    private void copyFilterAndSort() {
        // Snapshot taken before the rebuild because fireTableDataChanged clears the JTable
        // selection.
        List<AnnotatedDocument> selection = getSelectedDocuments();
        rows.clear();
        for (int i = 0; i < documentList.size(); i++) {
            AnnotatedDocument document = documentList.getDocument(i);
            if (matchesFilter(document)) {
                rows.add(document);
            }
        }
        if (defaultSortingField != null) {
            final String code = defaultSortingField.getCode();
            Collections.sort(rows, new Comparator<AnnotatedDocument>() {
                @SuppressWarnings("unchecked")
                public int compare(AnnotatedDocument d1, AnnotatedDocument d2) {
                    Object v1 = d1.getExtendedFieldValue(code);
                    Object v2 = d2.getExtendedFieldValue(code);
                    // Documents without a value go last.
                    if (v1 == null || v2 == null) {
                        // This branch returns before the direction is applied, so empty values
                        // stay last either way: values 3, null, 1 sort to 1, 3, null ascending and
                        // 3, 1, null descending.
                        return v1 == null ? (v2 == null ? 0 : 1) : -1;
                    }
                    // Values that are not Comparable are ordered by their toString text;
                    // Collections.sort is stable, so equal values keep documentList order.
                    int result = (v1 instanceof Comparable) ? ((Comparable) v1).compareTo(v2) : v1.toString().compareTo(v2.toString());
                    return sortAscending ? result : -result;
                }
            });
        }
        model.fireTableDataChanged();
        selectDocuments(selection);
    }

    private boolean matchesFilter(AnnotatedDocument document) {
        // Any other query type, and null, lets every document through.
        if (!(filter instanceof BasicSearchQuery)) {
            return true;
        }
        String text = ((BasicSearchQuery) filter).getSearchText();
        if (text == null || text.trim().length() == 0) {
            return true;
        }
        List<String> strings = new ArrayList<String>();
        document.getFilterStrings(strings);
        // Trimmed, case-insensitive substring match: text " Actin " matches a filter string
        // "Beta-ACTIN gene". A document passes when any one of its filter strings matches.
        String lower = text.trim().toLowerCase();
        for (String string : strings) {
            if (string != null && string.toLowerCase().contains(lower)) {
                return true;
            }
        }
        return false;
    }

    public void filterBy(SearchQuery searchQuery) {
        filter = searchQuery;
        copyFilterAndSort();
    }

    /** Drops the filter, showing every document. */
    public void clearFilter() {
        filterBy(null);
    }

    /** Applies the current filter again, e.g. after documents changed. */
    public void refreshFilter() {
        copyFilterAndSort();
    }

    /** Drops the filter and the sorting. */
    public void resetFilter() {
        filter = null;
        defaultSortingField = null;
        // A structure change is needed because dropping the sort field removes its column.
        model.fireTableStructureChanged();
        copyFilterAndSort();
    }

    /** The number of rows that pass the filter. */
    public int getFilteredCount() {
        return rows.size();
    }

    /**
     * The index is into the filtered, sorted rows, not into documentList; an index outside rows
     * makes ArrayList.get throw.
     */
    public AnnotatedDocument getDocument(int row) {
        return rows.get(row);
    }

    public AnnotatedDocument getDocumentAt(int row) {
        return getDocument(row);
    }

    public DocumentList getSelectedDocuments() {
        DocumentList selected = new MemoryDocumentList();
        for (int row : getSelectedRows()) {
            // The bounds check skips selected indices that no longer have a row in rows.
            if (row < rows.size()) {
                selected.addDocument(rows.get(row));
            }
        }
        return selected;
    }

    private void selectDocuments(List<AnnotatedDocument> documents) {
        // Replaces the selection; documents no longer in rows are skipped silently.
        clearSelection();
        for (AnnotatedDocument document : documents) {
            int row = rows.indexOf(document);
            if (row >= 0) {
                addRowSelectionInterval(row, row);
            }
        }
    }

    public void selectDocument(AnnotatedDocument document, boolean scrollTo) {
        int row = rows.indexOf(document);
        if (row < 0) {
            return;
        }
        // Unlike selectDocuments this replaces the selection with this one row.
        setRowSelectionInterval(row, row);
        if (scrollTo) {
            scrollRectToVisible(getCellRect(row, 0, true));
        }
    }

    public void saveSelectedDocuments() {
        // Copied into a new list, so later selection changes do not alter what
        // restoreSelectedDocuments brings back.
        savedSelection = new ArrayList<AnnotatedDocument>(getSelectedDocuments());
    }

    public void restoreSelectedDocuments() {
        selectDocuments(savedSelection);
    }

    /**
     * Moves the selection to the next (or previous) unread document, wrapping around the table.
     */
    public void nextUnreadDocument(boolean forward) {
        int count = rows.size();
        if (count == 0) {
            return;
        }
        int[] selected = getSelectedRows();
        // With nothing selected the start sits just outside the table, so the search begins at row
        // 0 going forward or the last row going back; otherwise it starts after the last or before
        // the first selected row.
        int start = selected.length == 0 ? (forward ? -1 : count) : (forward ? selected[selected.length - 1] : selected[0]);
        for (int i = 1; i <= count; i++) {
            // Java's % keeps the dividend's sign, so count is added and reduced again. Example
            // with 5 rows going back from row 1: row 0, then ((-1) % 5 + 5) % 5 = 4; the start row
            // itself is checked last, at i = count.
            int row = ((start + (forward ? i : -i)) % count + count) % count;
            if (rows.get(row).isUnread()) {
                selectDocument(rows.get(row), true);
                return;
            }
        }
    }

    /**
     * Marks the selected documents read or unread.
     */
    public void changeReadStatus(boolean read) {
        for (AnnotatedDocument document : getSelectedDocuments()) {
            document.setUnread(!read);
        }
        repaint();
        // Called directly so selection listeners refresh after the read status changes without a
        // selection event.
        selectionChanged();
    }

    /**
     * The documents currently being downloaded are marked in the table.
     */
    public void setDocumentsBeingDownloaded(Collection<?> documents) {
        // Replaces the whole set; objects that are not AnnotatedDocument are ignored.
        documentsBeingDownloaded.clear();
        for (Object document : documents) {
            if (document instanceof AnnotatedDocument) {
                documentsBeingDownloaded.add((AnnotatedDocument) document);
            }
        }
        repaint();
    }

    public void setDocumentImporter(WritableDatabaseService importer) {
        this.importer = importer;
    }

    public DocumentField getDefaultSortingField() {
        return defaultSortingField;
    }

    /**
     * Sorts by the field, which is shown as the last column; null removes the sorting.
     */
    public void setDefaultSortingField(DocumentField field, boolean ascending) {
        defaultSortingField = field;
        sortAscending = ascending;
        // Fired before the rebuild so the added or removed sort column appears along with the
        // reordered rows.
        model.fireTableStructureChanged();
        copyFilterAndSort();
    }

    public void recreateColumnModel() {
        model.fireTableStructureChanged();
    }

    public void setSmallRows(boolean smallRows) {
        // Row height in pixels: 16 for small rows, 20 otherwise.
        setRowHeight(smallRows ? 16 : 20);
    }

    /**
     * Whether sorting by similarity to the selected document is possible: exactly one selected
     * row, holding a sequence. Unless onlyCheck, the folder's panel then sorts by it.
     */
    public boolean sortBySimilarity(boolean onlyCheck) {
        // The count check comes first, so getSelectedRow is only used when it names exactly one
        // row.
        boolean possible = getSelectedRowCount() == 1 && SequenceDocument.class.isAssignableFrom(getDocument(getSelectedRow()).getDocumentClass());
        if (possible && !onlyCheck) {
            // Without an enclosing DatabaseServicePanel nothing is sorted, though true is still
            // returned.
            DatabaseServicePanel panel = (DatabaseServicePanel) SwingUtilities.getAncestorOfClass(DatabaseServicePanel.class, this);
            if (panel != null) {
                panel.sortBySimilarityToSelectedDocument();
            }
        }
        return possible;
    }

    /**
     * Makes sure the single selected row is shown in full.
     */
    public void showDetails(boolean scrollTo) {
        int[] selected = getSelectedRows();
        // Only a single selected row is scrolled to; none or several leave the view where it is.
        if (scrollTo && selected.length == 1) {
            scrollRectToVisible(getCellRect(selected[0], 0, true));
        }
    }

    /**
     * One toggle per column; unticking hides the column.
     */
    public List<GeneiousAction> getTableColumnActions() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        for (final String name : COLUMN_NAMES) {
            // The toggles cover only the fixed columns, so the sort column has none.
            GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(new GeneiousActionOptions(name)) {
                @Override
                public void actionToggled(ActionEvent e, boolean nowSelected) {
                    if (nowSelected) {
                        hiddenColumns.remove(name);
                    } else {
                        hiddenColumns.add(name);
                    }
                    // Each toggle rebuilds the columns and writes the preference at once.
                    model.fireTableStructureChanged();
                    savePreferences();
                }
            };
            // The tick starts from the current hidden set, so a hidden column begins unticked.
            action.setSelected(!hiddenColumns.contains(name));
            actions.add(action);
        }
        return actions;
    }

    public void savePreferences() {
        // Example: hidden Name and Created are stored as "Name,Created," in the set's iteration
        // order; the trailing comma is dropped when the constructor splits the string.
        StringBuilder hidden = new StringBuilder();
        for (String code : hiddenColumns) {
            hidden.append(code).append(',');
        }
        preferences.put(KEY_HIDDEN_COLUMNS, hidden.toString());
    }

    void setViewersPanel(SplittableViewersPanel viewersPanel) {
        this.viewersPanel = viewersPanel;
    }

    public SplittableViewersPanel getViewersPanel() {
        return viewersPanel;
    }

    /**
     * Shows a popup with the table's own actions at x, y in invoker coordinates.
     */
    public void showContextMenu(final JComponent invoker, final int x, final int y) {
        // JPopupMenu.show positions the menu from the invoker's place on screen, which needs the
        // invoker to be showing.
        if (!invoker.isShowing()) {
            return;
        }
        // The read and unread items are disabled, not left out, when no row is selected.
        boolean hasSelection = getSelectedRowCount() > 0;
        JPopupMenu menu = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem("Select All");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectAll();
            }
        });
        menu.add(menuItem);
        menuItem = new JMenuItem("Mark as Read");
        menuItem.setEnabled(hasSelection);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeReadStatus(true);
            }
        });
        menu.add(menuItem);
        menuItem = new JMenuItem("Mark as Unread");
        menuItem.setEnabled(hasSelection);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeReadStatus(false);
            }
        });
        menu.add(menuItem);
        menu.show(invoker, x, y);
    }

    /**
     * Opens the documents in a frame of their own. Unsaved changes in the viewers the documents
     * come from are saved first, and the folder's viewers panel is told.
     */
    public static void openDocumentsInNewWindow(GeneiousAction saveAction, List<AnnotatedDocument> documents, final MenuHelper menuHelper, SplittableViewersPanel folderViewersPanel) {
        if (documents == null || documents.isEmpty()) {
            return;
        }
        // An enabled save action runs with a null event before the new frame is built.
        if (saveAction != null && saveAction.isEnabled()) {
            saveAction.actionPerformed(null);
        }
        if (folderViewersPanel != null) {
            folderViewersPanel.sameDocumentsBeingOpenedInNewWindow();
        }
        final SplittableViewersPanel table = new SplittableViewersPanel(menuHelper, ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME);
        final ISeekDocumentFrame frame = new ISeekDocumentFrame(table);
        // Read from the main frame now, so the new frame is maximized only when the main frame is.
        final boolean maximize = (GuiUtilities.getMainFrame().getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
        // Given a copy, so later changes to the caller's list do not reach the new panel.
        table.setDocuments(new ArrayList<AnnotatedDocument>(documents), new Runnable() {
            public void run() {
                Utils.invokeLater(new Runnable() {
                    public void run() {
                        List viewerWrappers = table.getViewerWrappersWithSelectedFirst();
                        // When the only viewer is a LoadDocumentsViewer, the frame is disposed
                        // without ever being shown.
                        if ((viewerWrappers.size() == 1) && ((((DocumentViewerWrapper) viewerWrappers.get(0)).getDocumentViewer() instanceof LoadDocumentsViewerFactory.LoadDocumentsViewer))) {
                            frame.dispose();
                        } else {
                            // The menu bar and title are set before setVisible, so the frame first
                            // appears with them.
                            menuHelper.assignDocumentFrameMenuBar(frame);
                            frame.setTitle(table.getNameForDocuments());
                            frame.setVisible(true);
                            if (maximize) {
                                maximizeLater(frame);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * A deferred chain on the frame: each invokeLater hop lets events queued earlier run first,
     * and the last hop maximizes the frame.
     */
    private static void maximizeLater(final ISeekDocumentFrame frame) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                frame.setExtendedState(Frame.MAXIMIZED_BOTH);
                            }
                        });
                    }
                });
            }
        });
    }
}
