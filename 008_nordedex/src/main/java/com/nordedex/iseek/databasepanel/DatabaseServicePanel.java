/*
 * Builds the Swing view of one database service: a tab bar above a document table. The tab bar has
 * an optional Browse tab, a Search tab that is always added, and an Advanced Search tab that is
 * added only when the service reports search fields. Each tab keeps its own document list in
 * tabsDocuments and its own remembered selection as URN text. onTabChanged saves the outgoing
 * tab's list and selection, swaps in the incoming tab's list, and switches between a fixed layout
 * and a split pane that is used only for the advanced tab. updateModel must bind a
 * DatabaseServiceModel before searching or downloading, because both go through serviceModel.
 * Summary documents can be downloaded and replaced row by row as full versions arrive, and local
 * services accept dropped file lists for import.
 */
package com.nordedex.iseek.databasepanel;

import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import com.nordedex.core.agents.Agent;
import com.nordedex.core.agents.AgentStore;
import com.nordedex.core.agents.QueryAgent;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.core.SortingField;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DefaultSortingField;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.annotation.AddNoteDialog;
import com.nordedex.iseek.plugin.FileImporterManager;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.iseek.standard.agents.AgentDialog;
import com.nordedex.plugins.local.BrowsableDatabaseService;
import com.nordedex.plugins.local.LocalDatabaseService;
import com.nordedex.plugins.local.LocalDatabaseServiceInterface;
import com.nordedex.plugins.local.TemporaryDatabaseService;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;

/**
 * Viewer panel for a database service.
 */
public class DatabaseServicePanel extends ServicePanel implements DropTargetListener {


    // Used to remember the last selected tab
    private Preferences PREFS = Preferences.userNodeForPackage(DatabaseServicePanel.class);

    /**
     * The runtime type of this service decides which optional pieces get wired: document importer,
     * drop target, browsing, default sort field, clear-documents action and the advanced tab.
     */
    private DatabaseService databaseService;

    /**
     * Null until updateModel binds one; while null, getStatusProvider falls back to the superclass
     * provider.
     */
    public DatabaseServiceModel serviceModel;    // model for binding ui changes to

    /**
     * Null when showBrowsePanel is false.
     */
    public final BrowsePanel browsePanel;
    public final SearchPanel searchPanel;
    /**
     * Null when the service returns no search fields, so callers check it before use.
     */
    public final AdvancedSearchPanel advancedSearchPanel;

    public final JTabbedPane tabbedPane;       // tab choosing between browse, basic search...
    public final DocumentTablePanel documentTablePanel;
    public final JSplitPane splitPane;          // Split pane between tabbedPane and documentTablePanel
    public final JPanel fixedPanel;      // Panel containing tabbedPane and documentTablePanel fixed with same divider position
    /**
     * Starts at 180 px, is read back from the split pane on each switch to a non-advanced tab, and
     * is reapplied when the advanced tab is shown again, so a user's drag survives tab switches.
     */
    public int dividerLocation;         // the divider location in splitPane after mouse drag

    private boolean showSearchFields;
    private boolean showBrowsePanel;
    // indexes of the various tabs in tabbedPane
    public final int BROWSE_TAB;
    /**
     * These hold tab indexes, with -1 marking a tab that was not added; for example, without a
     * browse tab SEARCH_TAB is 0 and ADVANCED_SEARCH_TAB is 1.
     */
    public final int SEARCH_TAB;
    public final int ADVANCED_SEARCH_TAB;
    public final int SIMILARITY_TAB;

    /**
     * Index of the tab whose list and selection are currently in the table; it starts at 0, so the
     * first onTabChanged saves into slot 0.
     */
    private int lastTab;

    /**
     * Indexed directly by tab index; the constructor adds at most three tabs, so indexes 0 to 2
     * fit the four slots.
     */
    private DocumentList[] tabsDocuments = new DocumentList[4];   // alternative document lists for each of the tabs, to be swapped in and out of the DocumentTable
    /**
     * Each list holds the URN text of the documents that were selected when its tab was last left;
     * selectDocumentsByUrn restores them when the tab is shown again.
     */
    private List browseSelectedDocuments = new ArrayList();
    private List searchSelectedDocuments = new ArrayList();
    private List advancedSelectedDocuments = new ArrayList();

    public DatabaseServicePanel(DatabaseService service) {
        // Search fields are always shown, and the browse tab is shown only for services
        // implementing LocalDatabaseServiceInterface.
        this(true, (service instanceof LocalDatabaseServiceInterface), service);
    }

    /**
     * Creates a new instance of a database service panel.  The database service panel contains a tabbed interface with
     * different options such as "Browse," "Search" or "Advanced Search."
     * @param showSearchFields whether or not to show the different search tabs.
     * @param showBrowsePanel whether or not to show the browse panel.
     * @param databaseService the database service that this panel represents.
     */
    public DatabaseServicePanel(boolean showSearchFields, boolean showBrowsePanel, DatabaseService databaseService) {
        this.databaseService = databaseService;
        this.showSearchFields = showSearchFields;
        this.showBrowsePanel = showBrowsePanel;
        setLayout(new BorderLayout(0, 0));

        // Left null so the table panel below takes the superclass status provider; updateModel
        // later replaces it.
        serviceModel = null;

        // create stuff ----------------------------------------
        documentTablePanel = new DocumentTablePanel(getStatusProvider());

        // setup the file importer for the document table
        if (this.databaseService instanceof DocumentImporter) {
            // Only services that implement DocumentImporter get an importer on the table.
            DocumentTable documentTable = documentTablePanel.documentTable;
            documentTable.setDocumentImporter((DocumentImporter)this.databaseService);

            // drop target for local repository
            if (this.databaseService instanceof LocalDatabaseService) {
                // This panel is the listener, so the drag methods below decide what is accepted;
                // the drop target is registered only for a LocalDatabaseService, and drop()
                // depends on that when it casts.
                DropTarget dropTarget = new DropTarget(documentTable, DnDConstants.ACTION_COPY_OR_MOVE, this);
                documentTablePanel.setDropTarget(dropTarget);
            }
        }

        setOpaque(false);
        tabbedPane = new JTabbedPane();
        lastTab = 0;

        if(showBrowsePanel) {
            // Create the Browse panel tab
            browsePanel = new BrowsePanel();
            browsePanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
            browsePanel.setOpaque(false);

            tabbedPane.add("Browse", browsePanel);
            tabbedPane.setToolTipTextAt(tabbedPane.getTabCount() - 1, "Browse the contents of this service");
            // Each index is read from the tab count right after its tab is added, so it reflects
            // how many tabs came before; Browse is always added first and gets index 0.
            BROWSE_TAB=tabbedPane.getTabCount()-1;
            tabbedPane.setMnemonicAt(BROWSE_TAB, KeyEvent.VK_B);
        } else {
            BROWSE_TAB = -1;
            browsePanel = null;
        }

        // Create the basic search tab
        searchPanel = new SearchPanel(this);
        searchPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        tabbedPane.add("Search", searchPanel);
        SEARCH_TAB = tabbedPane.getTabCount()-1;
        tabbedPane.setToolTipTextAt(SEARCH_TAB, "Search the contents of this service for a keyword");
        tabbedPane.setMnemonicAt(SEARCH_TAB, KeyEvent.VK_S);

        // Create the advanced search tab
        if(this.databaseService.getSearchFields().length > 0) {
            // The advanced form is built only when getSearchFields returns at least one field.
            advancedSearchPanel = new AdvancedSearchPanel(this);
            advancedSearchPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
            tabbedPane.add("Advanced Search", advancedSearchPanel);
            ADVANCED_SEARCH_TAB=tabbedPane.getTabCount()-1;
            tabbedPane.setToolTipTextAt(ADVANCED_SEARCH_TAB, "Search the contents of this service for any number of conditions");
            tabbedPane.setMnemonicAt(ADVANCED_SEARCH_TAB, KeyEvent.VK_A);
        } else {
            advancedSearchPanel = null;
            ADVANCED_SEARCH_TAB = -1;
        }


        // create the similarity tab
        SIMILARITY_TAB=-1;


        // The split pane is created here but is installed only while the advanced tab is selected.
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
        splitPane.setBorder(null);
        dividerLocation = 180;
        splitPane.setDividerLocation(dividerLocation);
        splitPane.setOpaque(false);

        fixedPanel = new JPanel(new BorderLayout(0, 0));
        fixedPanel.setBorder(null);
        fixedPanel.setOpaque(false);
        fixedPanel.add(documentTablePanel, BorderLayout.CENTER);
        // The default layout puts the tabs NORTH and the table CENTER with no draggable divider.
        fixedPanel.add(tabbedPane, BorderLayout.NORTH);

        // Without search fields only the table is added, no tab listener is attached, and
        // onTabChanged returns at once.
        if (showSearchFields) {
            add(fixedPanel, BorderLayout.CENTER);
            tabbedPane.addChangeListener(new ChangeListener() {
                public final void stateChanged(ChangeEvent e) {
                    // Passing false means that a switch made by the user restores the remembered
                    // selection and lets setDocuments change the selection.
                    onTabChanged(false);
                }
            });
        } else {
            add(documentTablePanel, BorderLayout.CENTER);
        }

        // Instantiate memory document lists for each tab so we can swap easily
        for(int i=0; i<tabsDocuments.length; i++) {
            // Each slot starts as an empty list, so the first swap never shows or stores null.
            tabsDocuments[i] = new MemoryDocumentList();
        }
    }



    public final void focusTable() {
        documentTablePanel.documentTable.requestFocusInWindow();
        // With no rows selected, the operation enabled state is recomputed for a null document
        // list.
        if(documentTablePanel.documentTable.getSelectedRowCount() == 0) {
            OperationManager.updateEnabledState((DocumentList)null);
        }
    }

    @Override
    public final void onActivate() {
        Utils.assertEventDispatchThread();

        if(showBrowsePanel) {
            // The tab is restored from preferences (default 0) only when browse is shown, the same
            // case in which onTabChanged stores it; if the index differs, the change listener
            // already runs onTabChanged(false) before the explicit call below.
            tabbedPane.setSelectedIndex(PREFS.getInt("selectedLocalTab", 0));
        }
        documentTablePanel.restoreDividerLocation();

        // Passing true keeps the current selection when lists are set and skips restoring the
        // browse selection.
        onTabChanged(true);
    }

    @Override
    public final void onDeactivate() {
        documentTablePanel.clearDocumentPanel();
    }

    @Override
    public final StatusProvider getStatusProvider(){
        if(serviceModel != null) {
            return serviceModel.statusProvider;
        } else {
            return super.getStatusProvider();
        }
    }

    public final void updateModel(DatabaseService service, DatabaseServiceModel model) {
        // Returns early for the same model instance, so bindings and listeners are not installed
        // twice.
        if(serviceModel == model) {
            return;
        }

        this.serviceModel = model;

        // connect search/browse panels to the model
        searchPanel.bindModel(service, model.basicSearchModel);
        
        if(advancedSearchPanel != null) {
            advancedSearchPanel.populate(service, model.advancedSearchModel);
            // When a browse tab is present, the advanced panel's create-agent control is hidden.
            if(showBrowsePanel) {
                advancedSearchPanel.setCreateAgentVisible(false);
            }  
        }

        // Re-reads the provider now that serviceModel is set, so the table reports through the
        // model's status provider.
        documentTablePanel.setStatusProvider(getStatusProvider());

        // Setup the download button for summary documents
        if(serviceModel.isSummaryService()) {
            // The buttons swap to cancel only when downloadDocuments reports that a download
            // started.
            ActionListener downloadListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(downloadDocuments(documentTablePanel.getSelectedDocuments())) {
                        documentTablePanel.setCancelDownloadVisible(true);
                        documentTablePanel.setDownloadButtonVisible(false);
                    }
                }
            };
            ActionListener cancelListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Interrupts every tracked download and then empties the list, hiding the
                    // cancel button.
                    for(LiveMemoryDocumentList download : (List<LiveMemoryDocumentList>) currentDownloads) {
                        download.interrupt();
                    }
                    currentDownloads.clear();
                    documentTablePanel.setCancelDownloadVisible(false);
                }
            };

            documentTablePanel.setDownloadListeners(downloadListener, cancelListener);
            documentTablePanel.setCancelDownloadVisible(false);
        }

        // Only temporary services get a clear action, which empties the service's own documents.
        if(databaseService instanceof TemporaryDatabaseService) {
            final TemporaryDatabaseService temporaryService = (TemporaryDatabaseService)databaseService;
            SimpleListener clearListener = new SimpleListener() {
                public void objectChanged() {
                    temporaryService.clearDocuments();
                }
            };
            documentTablePanel.setClearDocumentsListener(clearListener);
        }

        validate();
        repaint();
    }




    /**
     * Set on the first visit to the browse tab, so the browse list is fetched and populated only
     * once for this panel.
     */
    public boolean hasBrowsed = false;


    /**
     * Reacts to the changing of tabs, replacing the displayed document list
     * with the one from the selected tab
     */
    public final void onTabChanged(final boolean inOnActivate) {

        // Without search fields there are no tab listeners and no tab lists to swap.
        if(!showSearchFields) return;

        // Focusing the search input is deferred until after validate().
        boolean selectSearchTab = false;
        int currentTab = tabbedPane.getSelectedIndex();
        // The outgoing tab's state is saved first: any tab that is neither browse nor search
        // stores into advancedSelectedDocuments. The swap then shows the incoming tab's list and
        // returns the table's old list into the outgoing slot; for example, going from tab 1 to
        // tab 2 shows tabsDocuments[2] and stores the old list in tabsDocuments[1].
        if(lastTab >= 0) {
            List tabSelection = lastTab == BROWSE_TAB ? browseSelectedDocuments :
                                lastTab == SEARCH_TAB ? searchSelectedDocuments :
                                advancedSelectedDocuments;
            tabSelection.clear();
            // Selections are stored as URN text, not as document objects, so they can be matched
            // again after the list is swapped back in.
            for(int i=0; i<documentTablePanel.getSelectedDocuments().size(); i++) {
                tabSelection.add(documentTablePanel.getSelectedDocuments().getDocument(i).getURNAsText());
            }
            // save the document list from this tab
            tabsDocuments[lastTab] = swapDocumentList(tabsDocuments[currentTab], inOnActivate);
        }

        // Switch between split and fixed layouts
        if(currentTab==ADVANCED_SEARCH_TAB) {
            // The tabs and the table move out of fixedPanel into the split pane, so the advanced
            // form's height can be dragged; the saved divider position is then reapplied.
            fixedPanel.removeAll();
            splitPane.setLeftComponent(tabbedPane);
            splitPane.setRightComponent(documentTablePanel);
            remove(fixedPanel);
            add(splitPane, BorderLayout.CENTER);
            splitPane.setDividerLocation(dividerLocation);
            documentTablePanel.documentTable.requestFocusInWindow();
            documentTablePanel.documentTable.selectDocumentsByUrn(advancedSelectedDocuments, true, true);
        } else {
            if(currentTab==BROWSE_TAB) {
                if(databaseService instanceof BrowsableDatabaseService){

                    if (!hasBrowsed) {
                        hasBrowsed = true;

                        // load document list
                        final BrowsableDatabaseService databaseService = (BrowsableDatabaseService)this.databaseService;
                        // The list is installed right away while populateList runs on a separate
                        // thread, which keeps this method from waiting on it.
                        final LiveDocumentList documentList = databaseService.getDocumentList();
                        Runnable populator = new Runnable() {
                            public void run() {
                                documentList.populateList();
                            }
                        };
                        Thread thread = new Thread(populator);
                        thread.start();
                        setBrowseDocuments(documentList, inOnActivate);
                    }
                }
                // Preferred heights for the tab area in the fixed layout are 40 for browse, 80 for
                // search and 180 for similarity.
                tabbedPane.setPreferredSize(new Dimension(0, 40));
                documentTablePanel.documentTable.requestFocusInWindow();
                // On activation the browse selection is left as it is rather than restored.
                if (!inOnActivate) {
                        documentTablePanel.documentTable.selectDocumentsByUrn(browseSelectedDocuments, true, true);
                }
            } else if (currentTab==SEARCH_TAB) {
                if(searchPanel != null) {
                    selectSearchTab = true;
                }
                tabbedPane.setPreferredSize(new Dimension(0, 80));
                documentTablePanel.documentTable.selectDocumentsByUrn(searchSelectedDocuments, true, true);
            } else if(currentTab==SIMILARITY_TAB) {
                tabbedPane.setPreferredSize(new Dimension(0, 180));
            }
            // The divider position is captured before the split pane is emptied and removed.
            dividerLocation = splitPane.getDividerLocation();
        
            // Clearing the split pane lets the tabs and the table be re-parented into fixedPanel.
            splitPane.setLeftComponent(null);
            splitPane.setRightComponent(null);

            fixedPanel.add(tabbedPane, BorderLayout.NORTH);
            fixedPanel.add(documentTablePanel, BorderLayout.CENTER);

            remove(splitPane);
            add(fixedPanel, BorderLayout.CENTER);
        }

        
        if(showBrowsePanel) {
            // The tab index is stored only when a browse tab exists, matching the restore in
            // onActivate.
            PREFS.putInt("selectedLocalTab", currentTab);
        }
        // Updated only after the save above, so the next switch saves into this tab's slot.
        lastTab = currentTab;

        validate();
        // Focus is requested after validate(), once the search input has been laid out.
        if (selectSearchTab) {
            searchPanel.focusInput();
        }
        repaint();
    }

    // list of LiveMemoryDocumentList currently being downloaded
    public List currentDownloads = new Vector();
    /**
     * Downloads the passed in documents
     * @return false if no download was started
     */
    public final boolean downloadDocuments(final DocumentList documentList) {
        try {
            // download
            final PluginDocument[] summaryDocuments = DocumentList.Utilities.getInternalDocuments(documentList);
            // A null result from the model means that nothing was started, and the caller keeps
            // its buttons unchanged.
            final LiveMemoryDocumentList download = serviceModel.retrieveSummaryDocuments(summaryDocuments);

            if(download == null) {
                return false;
            }
            // Tracked so that cancel can interrupt it; the completion listener removes it and
            // hides cancel once the last download finishes.
            currentDownloads.add(download);

            // Remove the summary documents from the table upon replacement of document with full version
            download.completionListeners.add(new SimpleListener(){
                public void objectChanged() {
                    currentDownloads.remove(download);
                    if(currentDownloads.size() == 0) {
                        documentTablePanel.setCancelDownloadVisible(false);
                    }
                }
            });
            // Each inserted full document replaces its summary row in the table.
            download.addListEventListener(new ListEventListener() {
                public final void listChanged(ListEvent e) {
                    // Walks every change in the event and skips a null event.
                    while(e != null && e.next()) {
                        if(e.getType() == ListEvent.INSERT) {
                            final AnnotatedDocument document = download.getDocument(e.getIndex());

                            Runnable replace = new Runnable(){
                                public void run() {
                                    // The index found in summaryDocuments is also used on
                                    // documentList, so this relies on both having the same order.
                                    int summaryIndex = serviceModel.findSummaryDocumentIndex(document, summaryDocuments);
                                    boolean remove = false;
                                    if(summaryIndex >= 0) {
                                       // remove is true only if the summary row was in the table.
                                       // For example, a visible summary is removed and the new
                                       // document is selected in its place; a summary that was not
                                       // shown leaves remove false, so the new document is added
                                       // and marked unread.
                                       remove = documentTablePanel.documentTable.getDocuments()
                                                        .contains(documentList.getDocument(summaryIndex));
                                        documentTablePanel.getDocumentList().removeAll(Arrays.asList(documentList.getDocument(summaryIndex)));
                                    }

                                    documentTablePanel.selectDocument(document, remove);    // add the new document

                                    // Tell the user we downloaded new documents if it wasn't already in the table
                                    if(!remove) {
                                        document.setUnread(true);
                                    }
                                }
                            };
                            Utils.runNowOrLater(replace);
                        }
                    }
                }
            });

        } catch(RepositoryException ex) {
            GuiUtils.showMessage(null, "Error downloading: " + ex.getMessage(), "Error downloading", JOptionPane.ERROR_MESSAGE);
            return true;
        }
        return true;
    }


    public final void queryService(Query query) {
        try {
            // Searches through the bound model, so updateModel must have run first.
            DocumentList documentList = serviceModel.search(query);

            // Set the default sorting field for the document table if the database service provides one
            if(databaseService instanceof DefaultSortingField) {
                // The default sorting field is set on the table before the new list is swapped in.
                SortingField field = ((DefaultSortingField)databaseService).getDefaultSortingField();
                documentTablePanel.documentTable.defaultSortingField = field;
            }

            DocumentList osDocumentList = documentList;
            // The displaced list is dropped, and the results are stored in the current tab's slot
            // so that leaving and returning to the tab keeps them.
            swapDocumentList(osDocumentList, false);
            int tabIndex = tabbedPane.getSelectedIndex();
            if(tabIndex >= 0) {
                tabsDocuments[tabIndex] = osDocumentList;
            }
        } catch (RepositoryException ex) {
            GuiUtils.showMessage(null, "Error querying service: " + ex.getMessage(), "Error querying service", JOptionPane.ERROR_MESSAGE);
        }
    }


    public final void createAgent(Query query) {
        AgentDialog dialog = new AgentDialog(0, null);
        // Any dialog result other than 2 goes on to build an agent.
        if(dialog.result != 2) {
            int frequency = dialog.getFrequencySeconds();
            Repository repository = dialog.destination;

            // The agent combines the query, this service, the chosen destination repository, a
            // frequency in seconds and the ignore-existing flag. It is saved and enabled, and it
            // runs immediately only if the dialog asks for that.
            Agent agent = new QueryAgent(query, databaseService, repository,
                                                                frequency, dialog.isIgnoringExistingDocs());
            AgentStore.saveNewAgent(agent);
            agent.enable();
            if(dialog.isStartAgentSelected()) {
                agent.runAction();
            }
        }
    }


    /**
     * Checks that the current values of all search fields constitute a valid
     * user input.
     * @return whether the search fields are valid or not
     */
    @Override
    public final boolean isInputValid() {
        return true;
    }

    public final void filterBy(SearchQuery query) {
        documentTablePanel.filterBy(query);
    }
    public final void clearFilter() {
        documentTablePanel.clearFilter();

    }
    
    public final DocumentList getDocumentList() {
        // Returns the selected documents, not the whole table list, and addNote acts on them.
        return documentTablePanel.getSelectedDocuments();
    }

    public final void addNote() {
        DocumentList selectedDocuments = getDocumentList();
        new AddNoteDialog(selectedDocuments);
    }

    public final void clearDocuments() {
        // Only resets the table filter and leaves the tab lists untouched.
        documentTablePanel.resetFilter();

    }

    /**
     * Replaces the document list shown in the table, returning the previous one
     */
    private DocumentList swapDocumentList(DocumentList documentList, final boolean dontChangeSelection) {
        DocumentList old = documentTablePanel.getDocumentList();
        // The returned old list is what onTabChanged stores back into the outgoing tab's slot.
        documentTablePanel.setDocuments(documentList, dontChangeSelection);
        return old;
    }

    /**
     * Tabs can have the same document lists as other tabs or different ones, we keep track of these here and
     * only show the browse documents when the browse tab is selected
     */
    public final void setBrowseDocuments(DocumentList documentList, final boolean dontChangeSelection) {
        int focusedTabIndex = tabbedPane.getSelectedIndex();
        // With a browse tab, the list is kept in its slot and shown only if that tab is selected;
        // without one (BROWSE_TAB is -1), the list is shown directly.
        if(BROWSE_TAB >= 0) {
            tabsDocuments[BROWSE_TAB] = documentList;
            // kept until the browse tab gets focused
            if(focusedTabIndex != BROWSE_TAB) {
                return;
            }
        }

        documentTablePanel.setDocuments(documentList, dontChangeSelection);
    }

    @Override
    public final JComponent getHeaderComponent() {
        return documentTablePanel.getDocumentComponent();
    }

    public final void showDocuments(DocumentList documentList, boolean makeSelection, boolean expandSelectionIfNewDocs, boolean selectFirstRowIfNoSelection) {
        documentTablePanel.documentTable.showDocuments(documentList, makeSelection, expandSelectionIfNewDocs, selectFirstRowIfNoSelection);

    }

    // Drag and Drop methods ----------------

    public final void dragEnter(DropTargetDragEvent dtde) {
        // determine if the drop is acceptable and if so then accept it
        if(dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            // Only Java file lists are accepted, and always as a copy, matching what drop()
            // imports.
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
            dtde.rejectDrag();
        }
    }

    public final void dragOver(DropTargetDragEvent dtde) {
        // determine if the drop is acceptable and if so then accept it
        if(dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
            dtde.rejectDrag();
        }
    }

    public final void dropActionChanged(DropTargetDragEvent dtde) {
        // determine if the drop is acceptable and if so then accept it
        if(dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
            dtde.rejectDrag();
        }
    }

    public final void dragExit(DropTargetEvent dte) {
        // don't have to do anything in this case
    }

    public final void drop(DropTargetDropEvent event) {
        if(event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            // Imports into the local service's repository; the cast depends on the drop target
            // being registered only for a LocalDatabaseService.
            FileImporterManager.importDroppedFiles(event, ((LocalDatabaseService)databaseService).repository);
        }
    }
    // End dragging methods ---------------------------------

    /**
     * Refreshes the document table and the document panel.
     */
    @Override
    public final void refresh() {
        // The table is refreshed before the document panel is updated from it.
        documentTablePanel.documentTable.refresh();
        documentTablePanel.updateDocumentPanel();
    }

}
