/*
 * Shows one database service as a Swing panel, with a status bar on top and, below it, a search
 * panel above a document table. When the panel is selected it runs a browse query if nothing has
 * been shown yet, and each search goes through the service model, whose result list replaces what
 * the table shows. Browse results are cached in latestBrowseResults until the service reports that
 * its browsable contents changed. For browsable services, search results are kept in
 * latestSearchResults, so showing or hiding the search panel swaps between the two views.
 * Downloads turn summary documents into full ones: summariesBeingDownloaded and currentDownloads
 * are shared by the download, download-all and cancel actions, and checkDownloadAndCancel
 * recomputes which of them are enabled after each change. setServiceModel has to be called before
 * searching, downloading or sorting by similarity, because those paths call serviceModel directly.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.StatusBar;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DocumentListBlast;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.DocumentContainer;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.core.services.ServiceNodeListener;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.services.ServiceSelector;
import com.nordedex.core.services.SourceServices;
import com.nordedex.geneious.common.privateapi.Editable;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.TaskStatusProvider;
import com.nordedex.iseek.gui.annotation.AddNoteDialog;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.iseek.standard.agents.AgentPlugin;
import com.nordedex.iseek.standard.agents.CreateAgentDialog;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import org.virion.jam.panels.StatusListener;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A panel for showing a database service.
 */
public class DatabaseServicePanel extends ServicePanel implements DocumentContainer, DatabasePanel {
    /**
     * Null until setServiceModel. Once set, it supplies the status provider and performs every
     * search and download.
     */
    protected DatabaseServiceModel serviceModel;
    /**
     * Created for every service, but hidden at construction only for browsable services. Its show
     * and hide events drive isShowingBrowse.
     */
    final SearchPanel searchPanel;
    protected final DocumentTablePanel documentTablePanel;
    /**
     * Holds the document table in the centre and the search panel at the north edge. It is added
     * as the centre of this panel, under the status bar.
     */
    protected final JPanel fixedPanel;
    DatabaseService databaseService;
    /**
     * Created on the first similarity sort and then reused, so the cancelSearch in the sort's
     * failure path acts on the same instance that ran the query.
     */
    DocumentListBlast blast;
    /**
     * The last non-browse result list of a browsable service. It is shown again when the search
     * panel reopens and is replaced by an empty list when the panel is unselected with search
     * hidden.
     */
    DocumentList latestSearchResults = new MemoryDocumentList();
    /**
     * Cached browse result. Null means the next browse asks the service model again. It is cleared
     * when the service reports that its browsable contents changed.
     */
    DocumentList latestBrowseResults = null;
    /**
     * True while the search panel is hidden, that is while the table shows browse results. It
     * starts equal to isBrowsable and is then kept in step by the component listener.
     */
    boolean isShowingBrowse;
    /**
     * Set only after searchDatabase has put a list in the table. While false, selecting the panel
     * triggers a browse.
     */
    boolean hasDisplayedDocuments = false;
    /**
     * Custom column whose EValue values are filled in by DocumentListBlast under this field's
     * code. The table is sorted on it when a similarity run succeeds.
     */
    public static final DocumentField similarityField = DocumentField.createCustomField("E-Value",
            "Sort by similarity E-Value", "sortBySimilarityValue", EValue.class);
    private MenuHelper menuHelper;
    /**
     * Re-registers this panel's download and cancel actions with the shared standard actions
     * whenever the table gains focus. It is attached in servicePanelSelected and removed in
     * servicePanelUnselected.
     */
    private FocusAdapter focusGainedListener = new FocusAdapter() {
        public void focusGained(FocusEvent e) {
            menuHelper.getStandardActions().setDownloadAndCancelActions(downloadAction, cancelDownloadAction);
        }
    };
    private StatusBar statusBar;

    /**
     * Interrupts every running download list, then empties both shared collections and the table's
     * in-progress marking before recomputing which actions are enabled.
     */
    final Action cancelDownloadAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            for (LiveMemoryDocumentList currentDownload : currentDownloads) {
                currentDownload.interrupt();
            }
            currentDownloads.clear();
            summariesBeingDownloaded.clear();
            documentTablePanel.getDocumentTable().
                    setDocumentsBeingDownloaded(summariesBeingDownloaded);
            // With the set now empty, cancel ends up disabled, because checkDownloadAndCancel
            // enables it only while summariesBeingDownloaded has entries.
            checkDownloadAndCancel(false, false);
        }
    };

    private final Action downloadAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // downloadFromDatabase returns false when nothing was started, and then the action
            // states are not recomputed.
            if (downloadFromDatabase(documentTablePanel.getSelectedDocuments())) {
                checkDownloadAndCancel(false, false);
            }
        }
    };

    private final Action downloadAllAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // Same as the download action, but over every document in the table rather than only
            // the selected ones.
            if (downloadFromDatabase(documentTablePanel.getDocuments())) {
                checkDownloadAndCancel(false, false);
            }
        }
    };

    /**
     * Shared by every instance of this panel. It is fired each time the search toggle opens a
     * search panel, before that panel is actually shown.
     */
    public static final SimpleListenerManager staticSearchOpeningListeners = new SimpleListenerManager();

    /**
     * Created on the first setServiceModel call only, so switching models never adds a second
     * selection listener to the table.
     */
    SimpleListener summaryDocumentListener = null;
    /**
     * Download lists still running. Each list's completion listener removes its own entry, and
     * cancel clears them all after interrupting them.
     */
    List<LiveMemoryDocumentList> currentDownloads = new Vector<LiveMemoryDocumentList>();
    /**
     * Summary documents currently being fetched. The table marks them, downloadFromDatabase skips
     * them, and cancel is enabled only while this set has entries.
     */
    MemoryDocumentList summariesBeingDownloaded = new MemoryDocumentList();

    /**
     * Builds the layout and registers listeners on the service, leaving serviceModel null.
     * Searching works only after setServiceModel.
     */
    public DatabaseServicePanel(final DatabaseService service, final MenuHelper helper, final ServiceSelector serviceSelector) {
        this.menuHelper = helper;
        this.databaseService = service;

        // Browsable services open in browse mode with search hidden. Non-browsable services show
        // the search panel from the start.
        isShowingBrowse = service.isBrowsable();
        if (service.isBrowsable()) {
            searchPanel = new SearchPanel(this);
            searchPanel.setVisible(false);
        } else {
            searchPanel = new SearchPanel(this);
        }
        // Keeps isShowingBrowse tied to the search panel's visibility, whichever code path shows
        // or hides it. Showing the panel means search mode; hiding it means browse mode.
        searchPanel.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
                isShowingBrowse = false;
            }

            public void componentHidden(ComponentEvent e) {
                isShowingBrowse = true;
            }
        });

        setLayout(new BorderLayout(0, 0));

        statusBar = new StatusBar();
        // Draws a gray line along the bottom, plus a left edge line only on Mac.
        statusBar.setBorder(new MatteBorder(0, SystemUtilities.isMac() ? 1 : 0, 1, 0, Color.GRAY));
        statusBar.setStatusProvider(new StatusProvider.Helper());
        // The padlock shows for any service that is not writable, and for a writable service that
        // reports read-only.
        statusBar.setPadlockVisible(!(service instanceof WritableDatabaseService) || ((WritableDatabaseService)service).isReadOnly());
        add(statusBar, BorderLayout.NORTH);

        // The busy indicator follows the BUSY status, and service messages become the status bar's
        // extra message. The other callbacks do nothing.
        databaseService.addGeneiousServiceListener(new GeneiousServiceListener() {
            public void statusChanged(GeneiousService.ServiceStatus status) {
                statusBar.setBusy(status == GeneiousService.ServiceStatus.BUSY);
            }

            public void nameChanged() {
            }

            public void serviceTreeLabelChanged() {
            }

            public void iconsChanged() {
            }

            public void childServiceAdded(GeneiousService service) {
            }

            public void setMessage(String message) {
                statusBar.setExtraMessage(message);
            }

            public void childServiceRemoved(GeneiousService service) {
            }
        });

        databaseService.addDatabaseServiceListener(new DatabaseServiceListener() {
            @Override
            public void browsableContentsChanged() {
                latestBrowseResults = null;   // The database service has told us that the results of a browse may have changed, so completely clear the cache.
                // The table is refreshed only in browse mode. When search results are showing, the
                // cache is dropped but the table is left alone, and the next browse fetches fresh
                // results.
                if (isShowingBrowse) {
                    hasDisplayedDocuments = false;
                    // The reset and any re-browse run later on the Swing event thread. The empty
                    // list goes in first, so stale browse rows disappear even when no new browse
                    // follows.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            internalSetDocumentList(new MemoryDocumentList(),true);     // Reset the document view before searching again.
                            // Only the service currently chosen in the selector is browsed again.
                            // Another panel stays empty with hasDisplayedDocuments false, so its
                            // next servicePanelSelected browses.
                            if(serviceSelector.getSelectedService() != null && serviceSelector.getSelectedService().getInternalService() == service) {
                                searchDatabase(SearchQuery.Utils.createBrowseQuery());  // Refresh the browse view of the currently selected service.
                            }
                        }
                    });
                }
            }

            @Override
            public void fieldsChanged() {
                // When the service's fields change so that advanced search is no longer possible,
                // the search panel is forced back to its basic state.
                if(!isAdvancedSearchable()) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            searchPanel.setState("basic",false);
                        }
                    });
                }
            }
        });

        serviceModel = null;

        // Editable services start out editable. A writable service's read-only flag then decides,
        // so a writable service that is not Editable is still editable unless it is read-only.
        boolean isEditable = service instanceof Editable;
        if (service instanceof WritableDatabaseService) {
            isEditable = !((WritableDatabaseService) service).isReadOnly();
        }

        documentTablePanel = new DocumentTablePanel(menuHelper, isEditable, serviceSelector, databaseService.getUniqueID());

        // Only writable, editable services get a document importer on the table and a listener for
        // their own removal from the service tree.
        if (this.databaseService instanceof WritableDatabaseService && isEditable) {
            documentTablePanel.getDocumentTable().setDocumentImporter((WritableDatabaseService) this.databaseService);
            addDatabaseDeletedListener(this.databaseService);
        }
        // The status bar counts refresh both when the table's counts change and when its selection
        // changes.
        documentTablePanel.addCountChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateDocumentCount();
            }
        });
        documentTablePanel.getDocumentTable().selectionListeners.add(new SimpleListener() {
            public void objectChanged() {
                updateDocumentCount();
            }
        });

        setOpaque(false);

        fixedPanel = new JPanel(new BorderLayout(0, 0));
        fixedPanel.setBorder(null);
        fixedPanel.setOpaque(false);
        fixedPanel.add(documentTablePanel, BorderLayout.CENTER);
        fixedPanel.add(searchPanel, BorderLayout.NORTH);
        add(fixedPanel, BorderLayout.CENTER); // Panel with table plus either search arguments or detail (if no search arguments)
    }

    private void addDatabaseDeletedListener(DatabaseService databaseService) {
        // The node is found by unique ID and watched through its parent. If either node is
        // missing, no listener is registered.
        final ServiceNode serviceNode = ServiceRegistry.getServiceNode(databaseService.getUniqueID());
        if(serviceNode != null) {
            ServiceNode parentService = serviceNode.getParentService();
            if(parentService != null) {
                parentService.addServiceListener(new ServiceNodeListener() {
                    public void serviceChanged(ServiceNode parent, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
                    }

                    public void serviceAdded(ServiceNode parent, ServiceNode added) {
                    }

                    public void serviceRemoved(ServiceNode parent, ServiceNode removed) {
                        // Compared by identity with the node looked up at registration, so
                        // removing a sibling service has no effect.
                        if(removed == serviceNode){
                            // The database service we are viewing has just been deleted, so remove our listener from the table.
                            documentTablePanel.servicePanelUnselecting();
                        }
                    }

                    public void serviceRenamed(ServiceNode parent, ServiceNode renamed) {
                    }
                });
            }
        }
    }

    private void updateDocumentCount() {
        // Passes three counts in order: selected rows, documents left after filtering, and all
        // documents.
        statusBar.setDocumentCounts(documentTablePanel.getDocumentTable().getSelectedRowCount(), documentTablePanel.getFilteredDocumentCount(), documentTablePanel.getTotalDocumentCount());
    }

    public void focusTable() {
        documentTablePanel.getDocumentTable().requestFocusInWindow();
        // With nothing selected in this table, the global selected documents and action are set to
        // null.
        if (documentTablePanel.getDocumentTable().getSelectedRowCount() == 0) {
            OperationManager.setSelectedDocuments((DocumentList) null, (GeneiousAction) null);
        }
    }

    public Action getCancelDownloadAction() {
        return cancelDownloadAction;
    }

    public Action getDownloadAction() {
        return downloadAction;
    }

    public Action getDownloadAllAction() {
        return downloadAllAction;
    }

    /**
     * Runs on the event dispatch thread, as the assertion checks. Action states and menu wiring
     * come first, then an initial browse if none has been shown, then the search toggle, and
     * finally this panel's selection is published globally.
     */
    public void servicePanelSelected() {
        checkDownloadAndCancel(false, false);
        menuHelper.getStandardActions().setDownloadAndCancelActions(downloadAction, cancelDownloadAction);
        documentTablePanel.getDocumentTable().addFocusListener(focusGainedListener);
        Utils.assertIsDispatchThread();

        // True on the first selection, and again after a browsable-contents change reset the flag.
        if (!hasDisplayedDocuments) {
            searchDatabase(SearchQuery.Utils.createBrowseQuery());
        }
        // Only browsable services get a search toggle. Others get a null action marked selected,
        // since their search panel stays visible.
        if (databaseService.isBrowsable()) {
            menuHelper.getStandardActions().setSearchAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Fixed at the click, so the deferred setVisible below uses the intended
                    // target state even if visibility changes in between.
                    boolean opening = !searchPanel.isVisible();   // The panel is not toggled yet, so the new state is the reverse of the current one
                    if (databaseService.isBrowsable()) {
                        // Closing search returns the table to browse results, from the cache when
                        // present. Opening search puts the last search result list back into the
                        // table.
                        if (!opening) { // If closing
                            searchDatabase(SearchQuery.Utils.createBrowseQuery());
                        } else {    // If opening
                            documentTablePanel.setDocumentList(latestSearchResults, false);
                        }
                    }
                    if (opening) {
                        // Opening through the menu clears searchWasVisible, so a later table
                        // expand does not also reopen the panel from an older collapse.
                        searchWasVisible = false;
                        staticSearchOpeningListeners.fire();
                        Utils.invokeLaterReal(new Runnable() {
                            public void run() {
                                // Shown in a separate event, after the document table has been updated.
                                searchPanel.setVisible(opening);
                            }
                        });
                    }
                    else {
                        searchPanel.setVisible(opening);
                    }
                }
            }, searchPanel.isVisible());
        } else {
            menuHelper.getStandardActions().setSearchAction(null, true);
        }
        // The model is pushed on every selection, and it may be null if setServiceModel has not
        // been called.
        searchPanel.setDatabasePanel(this);
        searchPanel.setModel(databaseService, serviceModel);
        if (searchPanel.isVisible()) {
            searchPanel.focusSearchField();
        }
        documentTablePanel.servicePanelSelected();
        // Publishes this table's selection together with its document panel's save action as the
        // global selection.
        OperationManager.setSelectedDocuments(documentTablePanel.getSelectedDocuments(), documentTablePanel.getDocumentPanel().getSaveAction());
        documentTablePanel.panelSelected();
    }

    /**
     * With suppressFocus false this behaves like the menu toggle, including the browse or search
     * swap. With suppressFocus true it only changes visibility without moving focus, so collapsing
     * or expanding the table never reruns a browse.
     */
    private void setSearchPanelVisible(boolean visible, boolean suppressFocus) {
        if(!suppressFocus) {
            searchPanel.setVisible(visible);
        } else {
            searchPanel.setVisibleNoFocusChange(visible);  
        }
        if(databaseService.isBrowsable() && !suppressFocus) {
            if(!searchPanel.isVisible()) {
                searchDatabase(SearchQuery.Utils.createBrowseQuery());
            }
            else {
                documentTablePanel.setDocumentList(latestSearchResults, false);
            }
        }
    }

    public void servicePanelUnselected() {
        // Search results are kept across deselection only while the search panel is open.
        if (!searchPanel.isVisible()) {  // discard the cached search results
            latestSearchResults = new MemoryDocumentList();
        }
        menuHelper.getStandardActions().setDownloadAndCancelActions(null, null);
        documentTablePanel.getDocumentTable().removeFocusListener(focusGainedListener);
        menuHelper.getStandardActions().setSearchAction(null, false);

        // Status is cleared only if there is no Helper override provider in place and the status
        // value is not 1.
        if (!(getStatusProvider() instanceof StatusProvider.Helper) || !((StatusProvider.Helper) getStatusProvider()).hasOverrideProvider()) {
            if (getStatusProvider().getStatus() != 1) {
                // Don't clear the status while the background task is still busy
                statusBar.clearStatus();
                documentTablePanel.clearStatus();
            }
        }
    }

    public StatusProvider getStatusProvider() {
        // The model's provider once a model is set, otherwise the panel's own from ServicePanel.
        if (serviceModel != null) {
            return serviceModel.getStatusProvider();
        } else {
            return super.getStatusProvider();
        }
    }

    public void setServiceModel(DatabaseServiceModel model) {
        // Setting the same model again returns before any listener is added or any component is
        // rewired.
        if (serviceModel == model) {
            return;
        }

        documentTablePanel.setDownloadAndCancelActions(downloadAction, cancelDownloadAction);

        // The listener passes justCheckDownloadAll as true, so selection changes recompute only
        // the single-download and cancel actions and leave download-all untouched.
        if (summaryDocumentListener == null) {
            summaryDocumentListener = new SimpleListener() {
                public void objectChanged() {
                    checkDownloadAndCancel(false, true);
                }
            };
            documentTablePanel.getDocumentTable().selectionListeners.add(summaryDocumentListener);
        }
        this.serviceModel = model;
        model.getSearchState().addListener(new SearchModelListener() {
            public void onModelChanged() {
            }
        });

        searchPanel.setModel(databaseService, this.serviceModel);
        // The status bar and the table are both switched to the new model's status provider.
        statusBar.setStatusProvider(getStatusProvider());
        documentTablePanel.setStatusProvider(getStatusProvider());
        validate();
        repaint();
    }

    /**
     * cancelUsed forces the download action off. When justCheckDownloadAll is true, download-all
     * is left unchanged and only download and cancel are recomputed. For example, if two selected
     * documents are both already downloading, download turns off; if either one is not, it stays
     * on provided a single source service is found.
     */
    final void checkDownloadAndCancel(boolean cancelUsed, boolean justCheckDownloadAll) {
        boolean canDownload = true;
        final DocumentList selectedDocuments = getSelectedDocuments();
        // An empty selection leaves the flag true here, and the source-service check below decides
        // the result.
        for (final AnnotatedDocument selectedDocument : (Iterable<AnnotatedDocument>) selectedDocuments) {
            if (!summariesBeingDownloaded.contains(selectedDocument)) {
                canDownload = true;
                break;
            }
            canDownload = false;
        }
        // The selection also needs a single resolvable source service, and the flag is turned off
        // when findSourceService returns no service.
        canDownload = canDownload && (SourceServices.findSourceService(selectedDocuments).getService() != null);
        if (cancelUsed) {
            canDownload = false;
        }


        if (!justCheckDownloadAll) {

            // Download-all is enabled when the table's documents share a source service and at
            // least one of them is a summary not already downloading. A null or empty table list
            // enables it.
            DocumentList allDocs = documentTablePanel.getDocuments();
            if (allDocs != null && !allDocs.isEmpty()) {
                if ((SourceServices.findSourceService(allDocs).getService() != null)) {
                    boolean alreadyDownloading = true;
                    for (AnnotatedDocument allDoc : (Iterable<AnnotatedDocument>) allDocs) {
                        if (SummaryDocument.class.isAssignableFrom(allDoc.getDocumentClass())
                                && !summariesBeingDownloaded.contains(allDoc)) {
                            alreadyDownloading = false;
                            break;
                        }
                    }
                    downloadAllAction.setEnabled(!alreadyDownloading);
                } else {
                    downloadAllAction.setEnabled(false);
                }

            } else {
                downloadAllAction.setEnabled(true);
            }
        }
        downloadAction.setEnabled(canDownload);
        //cancel if any download tasks are in progress, regardless of selected documents
        cancelDownloadAction.setEnabled(summariesBeingDownloaded.size() > 0);
    }

    /**
     * Returns true only when a download list was started. Summaries already in flight are skipped.
     * An unavailable source shows a message and returns false, and summaries from no single
     * service raise a RuntimeException.
     */
    public boolean downloadFromDatabase(DocumentList docList) {
        List<AnnotatedPluginDocument> documents = SourceServices.getSummaryDocuments(docList);

        // A second click on the same selection therefore finds nothing left to fetch and returns
        // false without a new request.
        documents.removeAll(summariesBeingDownloaded);
        if (documents.size() == 0) {
            return false;
        }

        SourceServices.SourceServiceResult sourceInfo = SourceServices.findSourceService(new MemoryDocumentList(documents));
        // Only this not-found reason gets a dialog. Any other case with no service reaches the
        // null check below and throws.
        if (sourceInfo.getNotFoundReason() == SourceServices.SourceNotFoundReason.SourceServiceNotAvailable) {
            Dialogs.showMessageDialog("Could not download full document - The source service is not available.");
            return false;
        }

        final DatabaseService service = sourceInfo.getService();
        if (service == null) {
            throw new RuntimeException("Download should not be called on summaries from different services");
        }

        // When a download finishes, the whole in-progress set is cleared, not only this batch, and
        // the states are recomputed. A non-initial attempt is passed as cancelUsed, which keeps
        // download disabled.
        final DatabaseServiceModel.DownloadListener finishedDownloadListener = new DatabaseServiceModel.DownloadListener() {
            public void downloadFinished(final boolean initialAttempt) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        summariesBeingDownloaded.clear();
                        assert summariesBeingDownloaded.size() == 0 : "Downloads not cleared yet!";
                        documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
                        checkDownloadAndCancel(!initialAttempt, false);
                    }
                });
            }
        };

        // When the model returns null, nothing is recorded. Documents are marked as downloading
        // only after a list exists, so a refused download leaves no rows marked.
        final LiveMemoryDocumentList downloadList = serviceModel.download(service, documents.toArray(new AnnotatedPluginDocument[documents.size()]), finishedDownloadListener);
        if (downloadList == null) {
            return false;
        }
        currentDownloads.add(downloadList);

        summariesBeingDownloaded.addAll(documents);
        documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);

        // Each finished list removes itself. When the last one goes, cancel is disabled on the
        // event thread.
        downloadList.completionListeners.add(new SimpleListener() {
            public void objectChanged() {
                currentDownloads.remove(downloadList);
                if (currentDownloads.size() == 0) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            cancelDownloadAction.setEnabled(false);
                        }
                    });
                }
            }
        });

        // Each document inserted into the download list is handed to PluginFileOpener on the event
        // thread. Other list event types are ignored.
        downloadList.addListEventListener(new ListEventListener<AnnotatedDocument>() {
            public void listChanged(ListEvent listChanges) {
                while (listChanges != null && listChanges.next()) {
                    if (listChanges.getType() == ca.odell.glazedlists.event.ListEvent.INSERT) {
                        final AnnotatedDocument annotatedDocument = downloadList.getDocument(listChanges.getIndex());

                        ThreadUtilities.invokeNowOrLater(new PluginFileOpener(DatabaseServicePanel.this, annotatedDocument));
                    }
                }

            }
        });
        return true;
    }

    /**
     * A null query throws. A browse on a non-browsable service only clears the model's search
     * state. Otherwise the result list comes from the browse cache or serviceModel.search,
     * replaces the table contents, and marks the panel as having shown documents.
     */
    public void searchDatabase(final Query searchQuery) {
        if(searchQuery == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }
        final boolean isBrowse = searchQuery.isBrowse();
        final boolean isBrowsable = databaseService.isBrowsable();
        if (isBrowse && !isBrowsable) {    // This service does not support browsing
            serviceModel.getSearchState().clear();
            return;
        }
        // Shared by the folder-view thread and the catch below, so each call shows at most one
        // error dialog.
        final AtomicBoolean errorShown = new AtomicBoolean(false);
        try {
            DocumentTable documentTable = documentTablePanel.getDocumentTable();
            if(isBrowse) {
                // The selection is saved before a browse and restored after it, so refreshing
                // browse results keeps the same documents selected where they are still present.
                documentTable.saveSelectedDocuments();
            }
            DocumentList documentList;
            // A repeated browse with a warm cache never reaches the service. For example, closing
            // and reopening search twice queries the model once.
            if(latestBrowseResults != null && isBrowse) {
                documentList = latestBrowseResults;
            } else {   //get the results from the service
                documentList = serviceModel.search(searchQuery);
                if(isBrowse) {
                    latestBrowseResults = documentList;  // Cache the results of the browse
                }
            }
            // Only browsable services remember search results, because only they can switch back
            // to them with the search toggle.
            if(isBrowsable && !isBrowse) {
                latestSearchResults = documentList;
            }
            // For writable services the folder view document is fetched on its own thread, and the
            // result is applied to the table on the event thread.
            if(isBrowse && databaseService instanceof WritableDatabaseService && documentList != null) {
                new Thread("Get folder view document"){
                    public void run() {
                        try {
                            final AnnotatedPluginDocument folderViewDocument = ((WritableDatabaseService) databaseService).getFolderViewDocument();
                            ThreadUtilities.invokeNowOrLater(new Runnable() {
                                public void run() {
                                    documentTablePanel.setFolderViewDocument(folderViewDocument);
                                }
                            });
                        } catch (DatabaseServiceException e) {
                            if(!errorShown.getAndSet(true)) {
                                Dialogs.showMessageDialog("Error querying service: " + e.getMessage(), "Error querying service", null, Dialogs.DialogIcon.ERROR);
                            }
                        }
                    }
                }.start();
            }
            internalSetDocumentList(documentList, false);
            if(isBrowse) {
                documentTable.restoreSelectedDocuments();
            }
            // Reached only when no DatabaseServiceModelException was thrown, so a failed first
            // browse is tried again on the next selection.
            hasDisplayedDocuments = true;
        } catch (DatabaseServiceModelException e) {
            if(!errorShown.getAndSet(true)) {
                Dialogs.showMessageDialog("Error querying service: " + e.getMessage(), "Error querying service", null, Dialogs.DialogIcon.ERROR);
            }
        }
    }

    /**
     * Needs exactly one selected row holding a sequence document. It estimates memory, loads that
     * document's full sequence, and starts a similarity query that fills similarityField for every
     * table document. If the task succeeds, the table sorts on that field.
     */
    public void sortBySimilarityToSelectedDocument() {
        final DocumentTable documentTable = documentTablePanel.getDocumentTable();

        SequenceDocument querySequenceDocument;

        if (documentTable.getSelectedRowCount() != 1) {
            return;
        }

        int[] selectedRows = documentTable.getSelectedRows();
        assert selectedRows.length == 1;
        int selectedRow = selectedRows[0];
        assert selectedRow >= 0;

        AnnotatedDocument selectedSummary = documentTable.getDocument(selectedRow);
        assert selectedSummary != null;
        if (!SequenceDocument.class.isAssignableFrom(selectedSummary.getDocumentClass())) {
            return;
        }


        DocumentList toBeSorted = documentTablePanel.getDocuments();

        final Class<? extends SequenceDocument> documentClass;
        // Nucleotide queries count only nucleotide documents toward the longest length. Any other
        // sequence type counts only amino acid documents.
        if (NucleotideSequenceDocument.class.isAssignableFrom(selectedSummary.getDocumentClass())) {
            documentClass = NucleotideSequenceDocument.class;
        } else {
            documentClass = AminoAcidSequenceDocument.class;
        }

        int longestSequenceLength = 0;
        for (AnnotatedDocument document : (Iterable<AnnotatedDocument>) toBeSorted) {
            if (documentClass.isAssignableFrom(document.getDocumentClass())) {
                int length = (Integer) document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                if (length > longestSequenceLength) {
                    longestSequenceLength = length;
                }
            }
        }

        // For example, a longest matching sequence of 1000 and a query of 200 give 18000 + 3600 =
        // 21600 passed to the memory prompt.
        int memoryRequiredForSW = longestSequenceLength * 18;
        int querySequenceLength = (Integer) selectedSummary.getFieldValue(DocumentField.SEQUENCE_LENGTH);
        int memoryRequiredForQuery = querySequenceLength * 18;
        int totalMemoryRequired = memoryRequiredForSW + memoryRequiredForQuery;

        // A true result from the prompt ends the sort before the full document is loaded.
        if (Utils.promptAboutInsufficientMemory(totalMemoryRequired, "sort these documents")) {
            return;
        }

        // The full document is fetched only after the memory check. A null result ends the sort
        // quietly.
        querySequenceDocument = (SequenceDocument) selectedSummary.getDocumentOrNull();
        if (querySequenceDocument == null) { // the document may no longer exist
            return;
        }
        String sequenceString = querySequenceDocument.getSequenceString();

        SearchQuery.SimilarityQuery query = SearchQuery.Utils.createSimilarityQuery(SequenceUtilities.getAlphabet(querySequenceDocument), sequenceString, new HashMap<>());
        clearFilter();

        if (blast == null) {
            blast = new DocumentListBlast();
        }

        // Wraps the panel's current status provider. Success sets the similarity field as the
        // table's default sort and scrolls to the top later on the event thread; failure cancels
        // the blast search.
        TaskStatusProvider provider = new TaskStatusProvider(getStatusProvider()) {
            @Override
            public void taskFinished(boolean completedSuccessfully) {
                if (completedSuccessfully) {
                    documentTablePanel.getDocumentTable().setDefaultSortingField(similarityField, true);
                    // Scroll back to the top once the documents are sorted
                    Utils.invokeLater(new Runnable() {
                        public void run() {
                            scrollRectToVisible(new Rectangle(0, 0));
                        }
                    });
                } else {
                    blast.cancelSearch();
                }
            }
        };
        provider.taskStarted();
        provider.setTaskMessage("Calculating similarity ...");
        blast.query(query, toBeSorted, similarityField.getCode(), provider);
    }

    public void createAgent(Query searchQuery) {
        // The owner dialog is read on the event thread via invokeNowOrWait, so this method can be
        // called from any thread before the dialog is built.
        final AtomicReference owner = new AtomicReference();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                owner.set(AgentPlugin.getOwnerDialog());
            }
        });
        new CreateAgentDialog((Dialog) owner.get(), this.databaseService, searchQuery, null);
    }

    public void filterBy(SearchQuery query) {
        documentTablePanel.filterBy(query);
    }

    public void clearFilter() {
        documentTablePanel.clearFilter();
    }

    public int getFilteredDocumentCount() {
        return documentTablePanel.getFilteredDocumentCount();
    }

    public int getTotalDocumentCount() {
        return documentTablePanel.getTotalDocumentCount();
    }

    public DocumentList getSelectedDocuments() {
        return documentTablePanel.getSelectedDocuments();
    }

    public DocumentList getAllDocuments() {
        return documentTablePanel.getDocuments();
    }

    public void addCountChangeListener(SimpleListener listener) {
        documentTablePanel.addCountChangeListener(listener);
    }

    public void removeCountChangeListener(SimpleListener listener) {
        documentTablePanel.removeCountChangeListener(listener);
    }

    public void cancelSearch() {
        documentTablePanel.cancelSearch();
    }

    /**
     * There are no search fields to check.
     */
    @Override
    public boolean isInputValid() {
        return true;
    }

    public void addNote() {
        new AddNoteDialog(getSelectedDocuments());
    }

    /**
     * Adds the documents the table does not show yet. With makeSelection they are selected, added
     * to the current selection if expandSelectionIfNewDocs; with selectFirstRowIfNoSelection the
     * first row is selected when nothing else is.
     */
    public void showDocuments(DocumentList documentList, boolean makeSelection, boolean expandSelectionIfNewDocs, boolean selectFirstRowIfNoSelection) {
        // Adds to the list the table already shows, skipping documents it contains, and then
        // optionally changes the selection.
        DocumentList shownDocuments = documentTablePanel.getDocuments();
        for (AnnotatedDocument document : (Iterable<AnnotatedDocument>) documentList) {
            if (!shownDocuments.contains(document)) {
                shownDocuments.addDocument(document);
            }
        }
        if (makeSelection) {
            // deselectOthers is the inverse of expandSelectionIfNewDocs, so expanding keeps the
            // existing selection.
            documentTablePanel.setSelectedDocuments(documentList, !expandSelectionIfNewDocs, true, false);
        }
        DocumentTable documentTable = documentTablePanel.getDocumentTable();
        if (selectFirstRowIfNoSelection && documentTable.getSelectedRowCount() == 0 && documentTable.getRowCount() > 0) {
            documentTable.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Returns the list that was shown before the swap, so a caller can still use or restore it.
     */
    final DocumentList internalSetDocumentList(DocumentList list, boolean removeDuplicates) {
        DocumentList oldList = documentTablePanel.getDocuments();
        documentTablePanel.setDocumentList(list, removeDuplicates);
        return oldList;
    }

    @Override
    public JComponent getExportableComponent() {
        return documentTablePanel.getSelectedDocumentViewerWrapper();
    }

    public void setSelectedDocumentsByURN(DocumentList docs, boolean deselectOthers, boolean makeFirstVisible, boolean showErrorDialog) {
        documentTablePanel.setSelectedDocuments(docs,deselectOthers,makeFirstVisible, showErrorDialog);
    }

    public DocumentTablePanel getDocumentTablePanel() {
        return documentTablePanel;
    }

    public void refresh() {
        documentTablePanel.getDocumentTable().recreateColumnModel();
        if(documentTablePanel.getDocumentPanel().isShowing()) {
            documentTablePanel.populatePreviewPanel();
        }
    }

    public boolean canClose() {
        // Closing is allowed exactly when the table panel agrees to be unselected.
        return documentTablePanel.servicePanelUnselecting();  
    }

    public DatabaseService getService() {
        return this.databaseService;
    }

    public boolean isBrowsable() {
        return this.databaseService.isBrowsable();
    }

    public boolean isAdvancedSearchable() {
        return SearchPanel.isAdvancedSearchable(this.databaseService);
    }

    public boolean isAgentSearchable() {
        // Agents are offered for every service that is not writable.
        return !(this.databaseService instanceof WritableDatabaseService);
    }

    public void addDatabaseListener(com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener listener) {
        this.databaseService.addDatabaseServiceListener(listener);
    }

    public void removeDatabaseListener(com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener listener) {
        this.databaseService.removeDatabaseServiceListener(listener);
    }

    public void setSearchableStatus(boolean enabled, String reason) {
        searchPanel.setSearchableStatus(enabled, reason);
    }

    public void doBasicSearch(String query) {
        // Must run on the event thread. When the table already holds documents, the user is asked
        // to confirm, and answering no leaves the results untouched.
        Utils.assertIsDispatchThread();
        if(documentTablePanel.getDocuments() != null && documentTablePanel.getDocuments().size() > 0) {
            if(!Dialogs.showYesNoDialog("You already have some search results in this database. Do you wish to discard them?", "Discard Results", null, Dialogs.DialogIcon.QUESTION)) {
                return;
            }
        }
        searchPanel.doBasicSearch(query);
    }

    /**
     * Records that collapsing the table hid the search panel, so expanding it shows the panel
     * again.
     */
    boolean searchWasVisible = false;

    /**
     * Collapsing while search is visible hides the panel without moving focus, records
     * searchWasVisible and unticks the menu item, and the flag survives this call. An expand with
     * the flag set shows the panel again and then clears it; any other call just clears it.
     */
    public void setDocumentTableCollapsed(boolean isCollapsed) {
        boolean ignoreFocusEvent = true;
        if (isCollapsed && searchPanel.isVisible()) {
            ignoreFocusEvent = false;
            searchWasVisible = true;
            setSearchPanelVisible(false, true);
            menuHelper.getStandardActions().setSearchSelected(false);
        }
        documentTablePanel.setDocumentTableCollapsed(isCollapsed);
        if (ignoreFocusEvent) {
            if (!isCollapsed && searchWasVisible) {
                setSearchPanelVisible(true, true);
                menuHelper.getStandardActions().setSearchSelected(true);
            }
            searchWasVisible = false;
        }

    }

    public void setStatusProvider(final StatusProvider provider) {
        // Runs on its own thread, polling every 200 ms while the current status is 1. It then
        // installs the provider as an override, which is removed once that provider's status is no
        // longer 1, or right away if it already is not.
        new Thread("setStatusProvider") {
            public void run() {
                while (getStatusProvider().getStatus() == 1) {
                    ThreadUtilities.sleep(200);
                }
                getStatusProvider().addOverrideProvider(provider);
                provider.addStatusListener(new StatusListener() {
                    public void statusChanged(int newStatus, String message) {
                        if (newStatus != 1) {
                            getStatusProvider().removeOverrideProvider(provider);
                            // After removal, the current status is fired again with the override's
                            // last text, so listeners see the change.
                            getStatusProvider().fireStatusChanged(getStatusProvider().getStatus(), provider.getStatusText());
                        }
                    }
                });
                if (provider.getStatus() != 1) {
                    getStatusProvider().removeOverrideProvider(provider);
                }
            }
        }.start();


    }


    public void setShowFolderViews(boolean showFolderViews) {
        // Passes the flag to the folder view document panel of this table panel.
        getDocumentTablePanel().getFolderViewDocumentPanel().setShowViewersForDocuments(showFolderViews);
    }
}
