/*
 * Shows a set of documents in a tree table, grouped under the writable database folders they live
 * in, and lets the user pick either several documents or a single folder. The tree is rebuilt from
 * the document lists into DocumentNode objects by buildTree, then exposed to a NetBeans Outline
 * through an inline TreeModel (structure) and RowModel (one column per document field). A wrapping
 * selection model rewrites every new selection so that folders and documents are never chosen
 * together. Collapse listeners re-apply the selection after rows vanish, and which folders are
 * expanded can be saved to and restored from user Preferences.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.RenderDataProvider;
import org.netbeans.swing.outline.RowModel;

/**
 * Shared state: rootNode is created once and refilled in place by buildTree, while outline and
 * component are created once by createScrollPane; later calls reuse both.
 */
public class DocumentChooserTreeTable extends DocumentChooserComponent{

    /**
     * Invisible root with neither document nor folder; folder chains and documents without a
     * writable folder hang directly under it.
     */
    private DocumentNode rootNode = new DocumentNode();
    /**
     * Field definitions behind the table's non-tree columns, in display order; index i here is
     * table column i + 1 because column 0 is the tree column.
     */
    private List<DocumentField> columnFields = new ArrayList<DocumentField>();
    private JComponent component;
    /**
     * Per-user preference node, with one child per chooser type holding the saved expansion tree
     * under "root".
     */
    private final Preferences preferences = Preferences.userNodeForPackage(DocumentChooserTreeTable.class).node("DocumentChooser");

    /**
     * The tree must exist before createScrollPane, because that method sizes each column from
     * columnFields, which buildTree fills.
     */
    public DocumentChooserTreeTable(List<AnnotatedPluginDocument> documents, List<AnnotatedPluginDocument> filteredDocuments, boolean showSelectors, DocumentType documentType, List<DocumentField> documentFields) {
        super(documents, filteredDocuments, showSelectors, documentType, documentFields);
        buildTree();
        component = createScrollPane();
    }

    @Override
    public void setSelectionOption(DocumentSelectionOption.FolderOrDocuments documents) {
        outline.clearSelection();
        // A folder option selects that one folder row: its ancestors are expanded so the row
        // exists, then rows are matched by identity and the last match wins.
        if(documents.getFolder() != null) {
            expandToSelection(outline, documents, rootNode);
            int rowToSelect = -1;
            // Rows are scanned only after expansion, because getRowCount and getValueAt cover only
            // the currently visible nodes.
            for(int i = 0; i < outline.getRowCount(); i++) {
                if(documents.getFolder() == ((DocumentNode)outline.getValueAt(i, 0)).getFolder()) {
                    rowToSelect = i;
                }
            }
            if(rowToSelect >= 0) {
                outline.getSelectionModel().setSelectionInterval(rowToSelect, rowToSelect);
            }
        }else {
            // Each document is expanded into view on its own, since documents may sit in different
            // folders.
            for(AnnotatedPluginDocument document : documents.getDocuments()) {
                expandToSelection(outline, new DocumentSelectionOption.FolderOrDocuments(Collections.singletonList(document)), rootNode);
                int rowToSelect = -1;
                for(int i = 0; i < outline.getRowCount(); i++) {
                    if(document == ((DocumentNode)outline.getValueAt(i, 0)).getDocument()) {
                        rowToSelect = i;
                    }
                }
                if(rowToSelect >= 0) {
                    // Adding goes through the wrapping selection model, so each addition is
                    // normalized and can drop folder rows that were selected earlier.
                    outline.addRowSelectionInterval(rowToSelect, rowToSelect);
                }
            }
        }
    }

    /**
     * Gives 0 while no table exists yet.
     */
    public int getRowHeight() {
        return outline != null ?  outline.getRowHeight() : 0;
    }

    @Override
    public void setViewMode(int rowHeight) {
        if(outline != null) {
            outline.setRowHeight(rowHeight);
        }
    }


    @Override
    public JComponent getView() {
        // Created lazily as a fallback; the constructor normally builds it already.
        if(component != null) {
            return component;
        }
        component = createScrollPane();
        return component;
    }

    @Override
    public void refreshRows() {
        buildTree();
    }

    /**
     * Table columns after the tree column; values come from the document row's field value for
     * that column's field code, and every cell is read only.
     */
    private RowModel rowModel = new RowModel() {

        public int getColumnCount() {
            return columnFields.size();
        }

        public Object getValueFor(Object node, int column) {
            DocumentNode documentNode = ((DocumentNode)node);
            AnnotatedPluginDocument document = documentNode.getDocument();
            // Folder and root rows have no document, so their field cells stay blank.
            if(document == null) {
                return null;
            }
            return document.getFieldValue(columnFields.get(column).getCode());
        }

        public Class getColumnClass(int column) {
            return columnFields.get(column).getValueType();
        }

        public boolean isCellEditable(Object node, int column) {
            return false;
        }

        public void setValueFor(Object node, int column, Object value) {
        }

        public String getColumnName(int column) {
            return columnFields.get(column).getName();
        }
    };

    /**
     * Listeners the Outline registers on treeModel; buildTree notifies them after each rebuild.
     */
    private List<TreeModelListener> treeModelListeners = new ArrayList<TreeModelListener>();

    /**
     * Adapts DocumentNode to Swing's TreeModel with no caching, so every call reads the live
     * children list.
     */
    private TreeModel treeModel = new TreeModel() {

        public Object getRoot() {
            return rootNode;
        }

        public Object getChild(Object parent, int index) {
            return ((DocumentNode)parent).getChildAt(index);
        }

        public int getChildCount(Object parent) {
            return ((DocumentNode)parent).getChildCount();
        }

        // Leaf status comes from the child count, so a folder node with no children displays as a
        // leaf.
        public boolean isLeaf(Object node) {
            return ((DocumentNode)node).getChildCount() == 0;
        }

        public void valueForPathChanged(TreePath path, Object newValue) {
        }

        public int getIndexOfChild(Object parent, Object child) {
            return ((DocumentNode)parent).getIndex((DocumentNode)child);
        }

        public void addTreeModelListener(TreeModelListener l) {
            treeModelListeners.add(l);
        }

        public void removeTreeModelListener(TreeModelListener l) {
            treeModelListeners.remove(l);
        }
    };

    /**
     * Display name is the node's toString (folder name, document name, or "Documents"); only
     * document rows get a tooltip.
     */
    private RenderDataProvider renderDataProvider = new RenderDataProvider() {
        public Color getBackground(Object o) {
            return null;
        }

        public String getDisplayName(Object o) {
            return o.toString();
        }

        public Color getForeground(Object o) {
            return Color.black;
        }

        // Document rows use the chooser's document type icon, or none when that type has no icons;
        // every other row gets the folder icon for the current platform.
        public Icon getIcon(Object o) {
            if(((DocumentNode)o).getDocument() != null){
                Icons docIcons = documentType.documentIcon;
                return docIcons == null ? null : docIcons.getIcon16();
            }else{
                return IconUtilities.getIcons("folder16_" + (SystemUtilities.isMac() ? "mac" : "win") + ".png").getIcon16();
            }
        }

        public String getTooltipText(Object o) {
            if(((DocumentNode)o).getDocument() != null) return "This is a document";
            return null;
        }

        public boolean isHtmlDisplayName(Object o) {
            return false;
        }
    };

    private Outline outline;
    /**
     * Rebuilds the node tree from filteredDocuments and documents, sets columnFields, and then
     * fires one treeStructureChanged from the root.
     */
    private void buildTree() {
        rootNode.clearChildren();
        // Documents that are in filteredDocuments but not in documents are placed directly under
        // the root, with no folder grouping.
        if(filteredDocuments != null) {
            List<AnnotatedPluginDocument> notInDocuments = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument document : filteredDocuments) {
           		if(!documents.contains(document)) {
                    notInDocuments.add(document);
           		}
            }
            for(AnnotatedPluginDocument document : notInDocuments) {
                DocumentNode node = new DocumentNode(document);
                node.setParent(rootNode);
            }
        }
        // For each document, walks its database upward and creates folder nodes until it reaches a
        // folder already in the tree or a parent that is not a WritableDatabaseService. Example: a
        // document in B inside A, with an empty tree, gives root, A, B, doc; a second document in
        // B reuses node B straight away.
        for(AnnotatedPluginDocument document : documents) {
            // Every document in documents is assumed to live in a WritableDatabaseService, because
            // the cast has no type check.
            WritableDatabaseService nodeFolder = (WritableDatabaseService)document.getDatabase();
            DocumentNode doc = new DocumentNode(document);
            // doc always holds the topmost node built so far, first the document and then each new
            // folder, so the next level attaches above it.
            while(nodeFolder != null) {
                DocumentNode existingFolderNode = findNodeForService(nodeFolder, rootNode);
                // The lookup searches the whole tree by folder unique ID, so each folder gets at
                // most one node even when it is reached from several documents.
                if(existingFolderNode != null) {
                    doc.setParent(existingFolderNode);
                    break;
                }
                DocumentNode folder = new DocumentNode(nodeFolder);
                doc.setParent(folder);
                doc = folder;
                // Climbing stops at the first parent that is null or read-only; the chain built so
                // far is then attached to the root below.
                if(nodeFolder.getParentService() != null && nodeFolder.getParentService() instanceof WritableDatabaseService) {
                    nodeFolder = (WritableDatabaseService)nodeFolder.getParentService();
                }else {
                    nodeFolder = null;
                }
                
            }
            // A chain that never met an existing folder (or a document with no database) has no
            // parent yet and becomes a child of the root.
            if(doc.getParent() == null) {
                doc.setParent(rootNode);
            }

            // With no explicit field list, the columns are rebuilt for each document, so the last
            // document in documents decides them. Only default-visible fields are used, and the
            // first field wins for any repeated code.
            if(documentFields != null) {
                columnFields = documentFields;
            }else {
                columnFields = new ArrayList<DocumentField>();
                for(DocumentField field : document.getDisplayableFields()) {
                    if(!field.isDefaultVisible()) {
                        continue;
                    }
                    boolean containsForCode = false;
                    for (DocumentField columnField : columnFields) {
                        if (columnField.getCode().equals(field.getCode()))
                            containsForCode = true;
                    }
                    if(!containsForCode) {
                        columnFields.add(field);
                    }
                }
            }
        }

        // Listener notification goes through ThreadUtilities.invokeNowOrLater, so the Outline is
        // updated only after the node tree has been fully rebuilt.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                for(TreeModelListener listener : treeModelListeners) {
                    listener.treeStructureChanged(new TreeModelEvent(rootNode, new TreePath(rootNode)));
                }
            }
        });
    }

    /**
     * Depth-first search for the node whose folder has the same unique ID as nodeFolder; comparing
     * IDs rather than object identity matches folder objects that are equal but separate
     * instances.
     */
    private DocumentNode findNodeForService(WritableDatabaseService nodeFolder, DocumentNode toSearch) {
        if(toSearch != null && toSearch.getFolder() != null && nodeFolder.getUniqueID().equals(toSearch.getFolder().getUniqueID())) {
            return toSearch;
        }
        Enumeration<DocumentNode> children = toSearch.children();
        while(children.hasMoreElements()) {
            DocumentNode node = children.nextElement();
            DocumentNode match = findNodeForService(nodeFolder, node);
            if(match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Depth-first search, parent before children, for the first node whose matches accepts the
     * option; it can return the root itself.
     */
    public static DocumentNode findNodeForSelection(DocumentSelectionOption.FolderOrDocuments folderOrDocuments, DocumentNode toSearch) {
        if(toSearch.matches(folderOrDocuments)) {
            return toSearch;
        }
        Enumeration<DocumentNode> children = toSearch.children();
        while(children.hasMoreElements()) {
            DocumentNode node = children.nextElement();
            DocumentNode match = findNodeForSelection(folderOrDocuments, node);
            if(match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Builds the Outline over treeModel and rowModel, installs the selection wrapper, sizes the
     * columns and wires the mouse, selection and expansion listeners.
     */
    private JScrollPane createScrollPane() {

        outline = new Outline();

        DefaultOutlineModel model = (DefaultOutlineModel)DefaultOutlineModel.createOutlineModel(treeModel, rowModel);
        model.setNodesColumnLabel("Documents");
        outline.setModel(model);
        outline.setRenderDataProvider(renderDataProvider);
        // The "Documents" root row is hidden, so top-level folders and loose documents appear as
        // the first level.
        outline.setRootVisible(false);
        // Without showFolders, only one row can be selected, and the wrapper then also refuses a
        // lone folder row, so only a single document can be chosen.
        if(showFolders) {
            outline.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }else {
            outline.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        // The wrapper is installed after the mode is set, so the mode lives on the wrapped model;
        // every later selection call then passes through normalizeSelection.
        outline.setSelectionModel(new ListSelectionModelWrapper(outline.getSelectionModel(), outline, showFolders));

        configureTable(outline);

        // Column 0 (tree) is 200 wide; field columns take defaultColumnWidths for their field
        // code, or 100 when none is set. Example: column 2 looks up columnFields.get(1).
        for (int i = 0; i < outline.getColumnCount(); i++){
            Integer w = i == 0 ? null : defaultColumnWidths.get(columnFields.get(i - 1).getCode());
            outline.getColumnModel().getColumn(i).setPreferredWidth(i == 0 ? 200 : (w == null ? 100 : w));
        }

        addExpansionListeners();
        outline.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JScrollPane scroll = new JScrollPane(outline);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Clicking the empty scroll area below the last row clears the selection.
        scroll.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                outline.clearSelection();
            }
        });

        outline.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click on one document row presses the dialog's default button; a
                // double-click on a folder row only expands or collapses it.
                if(e.getClickCount() == 2 && outline.getSelectedRowCount() == 1 && getSelectionOption().getFolder() == null) {
                    findDefaultButton(outline).doClick();
                }
            }
        });
        // The default button is enabled only while at least one row is selected.
        ListSelectionListener listener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                findDefaultButton(outline).setEnabled(outline.getSelectedRowCount() > 0);
            }
        };
        outline.getSelectionModel().addListSelectionListener(listener);
        // Called once by hand, with a null event that the listener never reads, so the button
        // starts in the right state before any selection happens.
        listener.valueChanged(null);
        return scroll;
    }

    /**
     * Collapsing a folder removes its child rows from the table, which loses any selection inside
     * it; this keeps the selection as it was before the collapse and re-applies what is still
     * visible.
     */
    private void addExpansionListeners() {
        final AtomicReference<DocumentSelectionOption.FolderOrDocuments> selectionBeforeCollapse = new AtomicReference<DocumentSelectionOption.FolderOrDocuments>(null);
        // treeWillCollapse runs before the rows are removed, so getSelectionOption still sees the
        // old rows.
        outline.getOutlineModel().getTreePathSupport().addTreeWillExpandListener(new TreeWillExpandListener() {
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {

            }

            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                selectionBeforeCollapse.set(getSelectionOption());
            }
        });
        outline.getOutlineModel().getTreePathSupport().addTreeExpansionListener(new TreeExpansionListener() {

            public void treeExpanded(TreeExpansionEvent event) {

            }

            // Example: collapsing A with documents selected in A/B and in C keeps only the one in
            // C; with folder A/B selected, B's parent is A, so the selection becomes empty.
            public void treeCollapsed(TreeExpansionEvent event) {
                if(selectionBeforeCollapse.get() != null) {
                    DocumentSelectionOption.FolderOrDocuments selection = selectionBeforeCollapse.get();
                    DocumentNode node = (DocumentNode)event.getPath().getLastPathComponent();
                    WritableDatabaseService folderNodeDeletedTree = node.getFolder();
                    // Only the selected folder's parent chain is checked, so collapsing the
                    // selected folder itself keeps it selected, since its row stays visible.
                    if(selection.getFolder() != null ) {
                        if (isSameOrAncestorService(folderNodeDeletedTree, selection.getFolder().getParentService()))
                            selection = DocumentSelectionOption.FolderOrDocuments.EMPTY;
                    }else {
                        // Keeps each selected document whose database is neither the collapsed
                        // folder nor inside it.
                        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
                        for(AnnotatedPluginDocument doc : selection.getDocuments()) {
                            if(isSameOrAncestorService(folderNodeDeletedTree, doc.getDatabase())) {
                                continue;
                            }else {
                                documents.add(doc);
                            }
                        }
                        selection = new DocumentSelectionOption.FolderOrDocuments(documents);
                    }
                    // Re-selecting clears first and expands paths as needed, so the surviving
                    // selection is restored on the new row indices.
                    setSelectionOption(selection);
                }
            }
        });
    }

    /**
     * Walks up from toCheck through parent services, comparing by identity, and reports whether
     * descendant is toCheck or one of its ancestors; a null toCheck or the end of the chain gives
     * false.
     */
    private static boolean isSameOrAncestorService(WritableDatabaseService descendant, GeneiousService toCheck) {
        if(toCheck == null) {
            return false;
        }
        if(toCheck == descendant) {
            return true;
        }
        return isSameOrAncestorService(descendant, toCheck.getParentService());
    }

    /**
     * Delegates every call to the Outline's own selection model, but re-checks the selection after
     * each call that can add rows so that folder rows are only ever selected alone.
     */
    private static class ListSelectionModelWrapper implements ListSelectionModel {
        private ListSelectionModel delegate;
        private Outline outline;
        private boolean allowMultiple;

        private ListSelectionModelWrapper(ListSelectionModel delegate, Outline outline, boolean allowMultiple) {
            this.delegate = delegate;
            this.outline = outline;
            this.allowMultiple = allowMultiple;
        }

        /**
         * Rows are checked in order against the rule that a folder may be selected only alone, and
         * only as the first folder. Example: folder 2, document 5, folder 7 leave only row 5;
         * folders 2 and 4 leave only row 2.
         */
        private void normalizeSelection() {
            int[] selectedRows = outline.getSelectedRows();
            if(selectedRows.length > 1) {
                int firstClearRow = -1;
                boolean containsNonClearRows = false;
                // The removals are wrapped in a value-adjusting bracket, so listeners can treat
                // the whole correction as one change.
                delegate.setValueIsAdjusting(true);
                for(int rowIndex : selectedRows) {
                    if(((DocumentNode)outline.getValueAt(rowIndex, 0)).getFolder() != null) {
                        // The first folder row is kept only if no document row came before it;
                        // every later folder row is removed.
                        if(!containsNonClearRows && firstClearRow == -1) {
                            firstClearRow = rowIndex;
                        }else{
                            delegate.removeSelectionInterval(rowIndex, rowIndex);
                        }
                    }else {
                        containsNonClearRows = true;
                        if(firstClearRow != -1) {
                            // Once a document row appears, the kept folder row is dropped;
                            // repeating this removal for later document rows has no further
                            // effect.
                            delegate.removeSelectionInterval(firstClearRow, firstClearRow); //only can have one clear node selected currently
                        }
                    }
                }
                delegate.setValueIsAdjusting(false);
            }else if(selectedRows.length == 1 && !allowMultiple){
                DocumentNode node = (DocumentNode)outline.getValueAt(selectedRows[0], 0);
                if(node.folder != null) {
                    clearSelection();
                }
            }
        }

        public void setSelectionInterval(int index0, int index1) {
            delegate.setSelectionInterval(index0, index1);
            normalizeSelection();
        }

        public void addSelectionInterval(int index0, int index1) {
            delegate.addSelectionInterval(index0, index1);
            normalizeSelection();
        }

        /**
         * Removing rows cannot produce a mixed folder-and-document selection, so this and the
         * other removing or clearing calls skip normalizeSelection.
         */
        public void removeSelectionInterval(int index0, int index1) {
            delegate.removeSelectionInterval(index0, index1);
        }

        public int getMinSelectionIndex() {
            return delegate.getMinSelectionIndex();
        }

        public int getMaxSelectionIndex() {
            return delegate.getMaxSelectionIndex();
        }

        public boolean isSelectedIndex(int index) {
            return delegate.isSelectedIndex(index);
        }

        public int getAnchorSelectionIndex() {
            return delegate.getAnchorSelectionIndex();
        }

        public void setAnchorSelectionIndex(int index) {
            delegate.setAnchorSelectionIndex(index);
            normalizeSelection();
        }

        public int getLeadSelectionIndex() {
            return delegate.getLeadSelectionIndex();
        }

        public void setLeadSelectionIndex(int index) {
            delegate.setLeadSelectionIndex(index);
            normalizeSelection();
        }

        public void clearSelection() {
            delegate.clearSelection();
        }

        public boolean isSelectionEmpty() {
            return delegate.isSelectionEmpty();
        }

        public void insertIndexInterval(int index, int length, boolean before) {
            delegate.insertIndexInterval(index, length, before);
            normalizeSelection();
        }

        public void removeIndexInterval(int index0, int index1) {
            delegate.removeIndexInterval(index0, index1);
        }

        public void setValueIsAdjusting(boolean valueIsAdjusting) {
            delegate.setValueIsAdjusting(valueIsAdjusting);
        }

        public boolean getValueIsAdjusting() {
            return delegate.getValueIsAdjusting();
        }

        public void setSelectionMode(int selectionMode) {
            delegate.setSelectionMode(selectionMode);
        }

        public int getSelectionMode() {
            return delegate.getSelectionMode();
        }

        public void addListSelectionListener(ListSelectionListener x) {
            delegate.addListSelectionListener(x);
        }

        public void removeListSelectionListener(ListSelectionListener x) {
            delegate.removeListSelectionListener(x);
        }
    }


	/**
	 * Records, under the given chooser type, which folders are expanded, starting from the hidden
	 * root.
	 */
	public void saveExpandedState(String type) {
        saveNodeState(preferences.node(type).node("root"), Collections.singletonList(rootNode));
    }

    /**
     * pathTo is the full path from the root to the current node, as TreePath needs; each folder is
     * stored under a preference child named after its folder name and holds one "expanded" flag.
     */
    private void saveNodeState(Preferences folder, List<DocumentNode> pathTo) {
        boolean expanded = outline.isExpanded(new TreePath(pathTo.toArray(new Object[pathTo.size()])));
        folder.putBoolean("expanded", expanded);
        // Only expanded nodes are descended into, so collapsed subtrees keep whatever flags they
        // had saved before.
        if(expanded) {

            Enumeration<DocumentNode> children = pathTo.get(pathTo.size() - 1).children();
            while(children.hasMoreElements()) {
                DocumentNode node = children.nextElement();
                if(node.getFolder() != null) {
                    List<DocumentNode> childPath = new ArrayList<DocumentNode>(pathTo);
                    childPath.add(node);
                    saveNodeState(folder.node(node.getFolder().getFolderName()), childPath);
                }
            }
        }
    }

    /**
     * Re-applies saved expansion for the given type; when nothing has been saved yet, the folder
     * holding the first document is expanded instead.
     */
    public void restoreExpandedState(String type) {
		Preferences typePrefs = preferences.node(type);
        Preferences folder = typePrefs.node("root");

        boolean containsValues = false;
        // A backing store failure counts as having no saved state, so the fallback expansion
        // applies.
        try {
            containsValues = folder.keys().length > 0;
        } catch (BackingStoreException e) {
            //oh well
        }
        if(!containsValues && documents.size() > 0) {
            expandToSelection(outline, new DocumentSelectionOption.FolderOrDocuments(Collections.singletonList(documents.get(0))), rootNode);
        }

        restoreNodeState(folder, Collections.singletonList(rootNode));
    }

    /**
     * Mirrors saveNodeState: expands this path when its "expanded" flag is true (missing means
     * false), then recurses into folder children by folder name.
     */
    private void restoreNodeState(Preferences folder, List<DocumentNode> pathTo) {
        if(folder.getBoolean("expanded", false)) {
            outline.expandPath(new TreePath(pathTo.toArray(new Object[pathTo.size()])));

            Enumeration<DocumentNode> children = pathTo.get(pathTo.size() - 1).children();
            while(children.hasMoreElements()) {
                DocumentNode node = children.nextElement();
                if(node.getFolder() != null) {
                    List<DocumentNode> childPath = new ArrayList<DocumentNode>(pathTo);
                    childPath.add(node);
                    restoreNodeState(folder.node(node.getFolder().getFolderName()), childPath);
                }
            }
        }
    }

    /**
     * Expands every ancestor of the node matching the option, which makes that node's row visible
     * without expanding the node itself; nothing happens when no node matches or the match is the
     * root.
     */
    private static void expandToSelection(Outline outline, DocumentSelectionOption.FolderOrDocuments selectedDocs, DocumentNode rootNode) {
        if(selectedDocs == null) {
            return;
        }
        List<DocumentNode> pathTo = new ArrayList<DocumentNode>();

        DocumentNode selectedNode = findNodeForSelection(selectedDocs, rootNode);
        // Ancestors are inserted at the front, so pathTo runs from the root down to the direct
        // parent, the order TreePath needs.
        if(selectedNode != null && selectedNode.getParent() != null) {
            DocumentNode parent = selectedNode.getParent();
            while(parent != null) {
                pathTo.add(0, parent);
                parent = parent.getParent();
            }
            outline.expandPath(new TreePath(pathTo.toArray()));
        }
    }

    @Override
    public DocumentSelectionOption.FolderOrDocuments getSelectionOption() {
        // The selection is read from the table's rows, so it cannot be asked for before the table
        // exists.
        if(outline == null) {
            throw new IllegalStateException("You cannot get the selected documents before calling showChooserDialog()");
        }
        List<AnnotatedPluginDocument> selectedDocuments = new ArrayList<AnnotatedPluginDocument>();
        int[] selectedRows = outline.getSelectedRows();
        for(int i = 0; i < selectedRows.length; i++) {
            DocumentNode node = (DocumentNode)outline.getValueAt(selectedRows[i], 0);
            // A selected folder row takes priority: the first one found is returned alone and any
            // document rows are ignored, although normalizeSelection normally prevents a mix.
            if(node.getFolder() != null) {
                return new DocumentSelectionOption.FolderOrDocuments(node.getFolder());
            }
            selectedDocuments.add(node.getDocument());
        }
        return new DocumentSelectionOption.FolderOrDocuments(selectedDocuments);
    }

    /**
     * Tree node of one of three kinds: the root (no document, no folder), a document, or a
     * writable database folder; each constructor sets at most one of these.
     */
    private static class DocumentNode implements TreeNode {
        private DocumentNode parent;
        private final List<DocumentNode> children;
        private AnnotatedPluginDocument document;
        private WritableDatabaseService folder;

        public DocumentNode() {
            this.children = new ArrayList<DocumentNode>();
        }

        public DocumentNode(AnnotatedPluginDocument document) {
            if(document == null) {
                throw new RuntimeException("Cannot create a node with a null document");
            }
            this.document = document;
            this.children = new ArrayList<DocumentNode>();
        }

        public DocumentNode(WritableDatabaseService folder) {
            if(folder == null) {
                throw new RuntimeException("Cannot create a node with a null folder");
            }
            this.folder = folder;
            this.children = new ArrayList<DocumentNode>();
        }

        @Override
        public String toString() {
            if(folder != null) {
                return folder.getFolderName();
            }else if(document != null) {
                return document.getName();
            }else {
                return "Documents";
            }
        }

        /**
         * Each insert re-sorts the whole list: folders first, folders by lower-cased folder name,
         * documents by lower-cased document name, and the root-like node with neither last.
         */
        private void addChild(DocumentNode child) {
            synchronized (children) {
                children.add(child);
                // Only the sign of the returned value matters for sorting, so the extreme
                // constants simply mean before or after.
                Collections.sort(children, new Comparator<DocumentNode>() {
                    public int compare(DocumentNode o1, DocumentNode o2) {
                        if(o1.folder != null && o2.folder  == null) {
                            return Integer.MIN_VALUE;
                        }
                        if(o1.folder == null && o2.folder  != null) {
                            return Integer.MAX_VALUE;
                        }
                        if(o1.folder != null && o2.folder  != null) {
                            return o1.folder.getFolderName().toLowerCase().compareTo(o2.folder.getFolderName().toLowerCase());
                        }
                        if(o1.document != null && o2.document  != null) {
                            return o1.document.getName().toLowerCase().compareTo(o2.document.getName().toLowerCase());
                        }
                        if(o1.document == null) {
                            return Integer.MAX_VALUE;
                        }
                        return Integer.MIN_VALUE;
                    }
                });
            }
        }

        /**
         * Root and folder nodes accept children and document nodes do not, whatever their current
         * child count.
         */
        public boolean getAllowsChildren() {
            return getDocument() == null;
        }

        public boolean isLeaf() {
            return !getAllowsChildren();
        }

        private void removeChild(DocumentNode child) {
            synchronized (children) {
                children.remove(child);
            }
        }

        /**
         * Detaches this node from newParent if it is already there, then re-adds it in sorted
         * position, so repeated calls do not make duplicates.
         */
        public void setParent(DocumentNode newParent) {
            if(newParent != null) {
                newParent.removeChild(this);
            }
            newParent.addChild(this);
            this.parent = newParent;
        }

        public AnnotatedPluginDocument getDocument() {
            return document;
        }

        public WritableDatabaseService getFolder() {
            return folder;
        }

        public DocumentNode getParent() {
            return parent;
        }

        /**
         * Returns an enumeration over a copy made under the lock, so callers can walk it while the
         * list changes.
         */
        public Enumeration<DocumentNode> children() {
            synchronized (children) {
                return new Vector<DocumentNode>(children).elements();
            }
        }

        public DocumentNode getChildAt(int index) {
            synchronized (children) {
                return children.get(index);
            }
        }

        public int getIndex(TreeNode node) {
            synchronized (children) {
                return children.indexOf(node);
            }
        }

        public int getChildCount() {
            synchronized (children) {
                return children.size();
            }
        }

        public void clearChildren() {
            synchronized (children) {
                children.clear();
            }
        }

        /**
         * A documents option matches only when it holds exactly one document equal to this node's;
         * otherwise the option's folder is compared with this node's folder.
         */
        public boolean matches(DocumentSelectionOption.FolderOrDocuments toCompare) {
            if(toCompare.getDocuments() != null) {
                return toCompare.getDocuments().size() == 1 && toCompare.getDocuments().get(0).equals(document);
            }else{
                return toCompare.getFolder().equals(folder);
            }
        }
    }

}
