package com.nordedex.iseek.doctable;

import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.FilterTarget;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.core.services.ServiceSelector;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.gui.DefaultDocumentPanel;
import com.nordedex.iseek.gui.DocumentPanel;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.virion.jam.disclosure.DisclosureButton;
import org.virion.jam.disclosure.DisclosureListener;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Header strip (status text, optional filter row, and similarity, download, cancel and clear
 * buttons) above a vertical split pane. The document table is on top and the document panel below.
 * The FilterTarget methods hand straight through to the table.
 */
public class DocumentTablePanel extends JPanel implements FilterTarget {

    /** The document panel located below the table. */
    public DocumentPanel documentPanel;

    /** The table of documents. */
    public final DocumentTable documentTable;

    /** The split pane where the document panel and table live. */
    private JSplitPane splitPane;

    /**
     * Toggle placed in the scroll pane's upper-right corner; its tooltip always names the mode a
     * click switches to.
     */
    private final JToggleButton resultsViewButton;

    /** The document count text. This should remain private. */
    private final JLabel statusLabel;

    /** Called when the download button is pressed. */
    private ActionListener downloadListener = null;

    /**
     * Stays hidden until setClearDocumentsListener is given a non-null listener.
     */
    private JButton clearDocumentsButton;

    /**
     * Invoked by the Clear Documents button, which is visible only while this is non-null.
     */
    private SimpleListener clearDocumentsListener; 

    /** The viewers of the selected documents, in place of the document panel; null in a panel made without a menu helper. */
    private SplittableViewersPanel viewersPanel = null;

    /** The folder's own document, shown in the viewers while no document is selected. */
    private AnnotatedPluginDocument folderViewDocument = null;

    /** When false, the viewers keep showing the folder view document whatever is selected. */
    private boolean showViewersForDocuments = true;

    /** Told whenever the number of documents shown or loaded may have changed. */
    private final SimpleListenerManager countChangeListeners = new SimpleListenerManager();

    /** The download button shown in the header. */
    private JButton downloadButton;

    /** The cancel download button shown in the header. */
    private JButton cancelDownloadButton;

    /**
     * Set together with downloadListener in setDownloadListeners; the cancel button is shown only
     * while this is non-null.
     */
    private ActionListener cancelDownloadListener;

    /**
     * Backs the Apply button in the filter row.
     */
    public AbstractAction applyAction = new AbstractAction("Apply") {
        public void actionPerformed(ActionEvent ev) {
        }
    };

    /**
     * Backs the Clear button in the filter row.
     */
    public AbstractAction clearAction = new AbstractAction("Clear") {
        public void actionPerformed(ActionEvent ev) {
        }
    };

    public final JButton similarityButton;



    /**
     * Shared by every header panel and stretched to its size. A load failure escapes the static
     * initializer, so the class itself fails to initialise.
     */
    public static Image backgroundImage = null;
    static {
        try {
            backgroundImage = GuiUtils.loadImage("filterBackground.png");
        } catch (final Exception ex) {
            throw new RuntimeException("Image not found: " + ex.getMessage());
        }
    }

    /**
     * One node per package, shared by all panels; it holds the divider position under
     * "splitPane.dividerLocation".
     */
    private static Preferences preferences;
    static {
        preferences = Preferences.userNodeForPackage(DocumentTablePanel.class);
    }


    /**
     * Creates the panel with the given status provider.
     */
    public DocumentTablePanel(StatusProvider statusProvider) {

        // Built first because the header actions and listeners below all refer to the table.
        documentTable = new DocumentTable(statusProvider);

        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Only the 48 px height matters: it makes the header taller while the filter row is
        // disclosed, since the header sits in NORTH and takes its children's preferred height.
        filterPanel.setPreferredSize(new Dimension(24, 48));
        filterPanel.setOpaque(false);  // filter panel

        JLabel filterLabel = new JLabel("Filter by:");
        filterLabel.setOpaque(false);
        filterLabel.setFont(filterLabel.getFont().deriveFont(10.0f));
        filterPanel.add(filterLabel);

        final JComboBox filterTypeBox = new JComboBox(new String[] { "Text", "Similarity"});
        filterTypeBox.setOpaque(false);
        filterTypeBox.setFont(filterTypeBox.getFont().deriveFont(10.0f));
        filterPanel.add(filterTypeBox);

        final JTextField filterField = new JTextField(24);
        filterField.setFont(filterField.getFont().deriveFont(10.0f));
        filterPanel.add(filterField);

        JButton applyFilterButton = new JButton(applyAction);
        applyFilterButton.setFont(applyFilterButton.getFont().deriveFont(10.0f));
        applyFilterButton.setOpaque(false);
        filterPanel.add(applyFilterButton);
        JButton clearFilterButton = new JButton(clearAction);
        clearFilterButton.setFont(clearFilterButton.getFont().deriveFont(10.0f));
        clearFilterButton.setOpaque(false);
        filterPanel.add(clearFilterButton);

        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        statusPanel.setPreferredSize(new Dimension(24, 24));
        statusPanel.setOpaque(false);

        statusLabel = new JLabel("No documents.");
        statusLabel.setFont(statusLabel.getFont().deriveFont(10.0f));
        statusLabel.setOpaque(false);
        statusPanel.add(statusLabel);

        // Child panels are made non-opaque so this stretched image shows behind them.
        JPanel headerPanel = new JPanel(new BorderLayout()) {
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                // stretch the background image over the whole panel
                g.drawImage(backgroundImage, 0, 0, this.getWidth(), this.getHeight(), this);
            }
        };
        // Opaque, so super.paintComponent fills the background before the image is drawn over it.
        headerPanel.setOpaque(true);

        // No bottom edge, so the header joins the table border directly below.
        headerPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, Color.gray));
        final DisclosureButton disclosureButton = new DisclosureButton();

        JPanel leftHeaderPanel = new JPanel(new BorderLayout());
        leftHeaderPanel.setOpaque(false);

        final JPanel centerHeaderPanel = new JPanel(new BorderLayout());
        centerHeaderPanel.setOpaque(false);
        centerHeaderPanel.add(statusPanel, BorderLayout.CENTER);

        final AbstractAction sortBySimilarityAction = new AbstractAction("Sort by similarity to selected sequence") {
            public void actionPerformed(ActionEvent ev) {
                documentTable.sortBySimilarity(false);
            }
        };
        similarityButton = new JButton(sortBySimilarityAction);
        similarityButton.setMnemonic(KeyEvent.VK_S);
        similarityButton.setOpaque(false);

        final AbstractAction downloadAction = new AbstractAction("Download selected document(s)") {
            public void actionPerformed(ActionEvent ev) {
                // Runs only while the button is visible, and setDownloadButtonVisible never shows
                // it unless this listener is set.
                downloadListener.actionPerformed(ev);
            }
        };
        downloadButton = new JButton(downloadAction);
        downloadButton.setMnemonic(KeyEvent.VK_D);
        downloadButton.setOpaque(false);

        // create the cancel download action and button
        final AbstractAction cancelDownloadAction = new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent ev) {
                cancelDownloadListener.actionPerformed(ev);
            }
        };
        cancelDownloadButton = new JButton(cancelDownloadAction);
        cancelDownloadButton.setMnemonic(KeyEvent.VK_C);
        cancelDownloadButton.setOpaque(false);

        AbstractAction clearDocumentsAction = new AbstractAction("Clear Documents") {
            public void actionPerformed(ActionEvent ev) {
                // Not null whenever the button is visible, since setClearDocumentsListener hides
                // the button for a null listener.
                clearDocumentsListener.objectChanged();
            }
        };
        clearDocumentsButton = new JButton(clearDocumentsAction);
        clearDocumentsButton.setMnemonic(KeyEvent.VK_L);
        clearDocumentsButton.setOpaque(false);
        clearDocumentsButton.setVisible(false);
        centerHeaderPanel.add(clearDocumentsButton, BorderLayout.EAST);
        clearDocumentsButton.setToolTipText("Delete all documents in this folder");

        JPanel rightHeaderPanel = new JPanel(new BorderLayout());
        rightHeaderPanel.setOpaque(false);
        rightHeaderPanel.add(similarityButton, BorderLayout.WEST);
        // All three buttons start hidden; selection changes and setCancelDownloadVisible reveal
        // them.
        similarityButton.setVisible(false);
        rightHeaderPanel.add(downloadButton, BorderLayout.CENTER);
        downloadButton.setVisible(false);
        rightHeaderPanel.add(cancelDownloadButton, BorderLayout.EAST);
        cancelDownloadButton.setVisible(false);
        rightHeaderPanel.setVisible(true);

        headerPanel.add(leftHeaderPanel, BorderLayout.WEST);
        headerPanel.add(centerHeaderPanel, BorderLayout.CENTER);
        headerPanel.add(rightHeaderPanel, BorderLayout.EAST);

        // ensure that the table is within a scroll pane
        JScrollPane tableScrollPane = new JScrollPane(
                documentTable,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
        );
        // White viewport, so the area below the last row matches the rows.
        tableScrollPane.getViewport().setBackground(Color.WHITE);

        // attach a mouse listener to show the context menu
        tableScrollPane.addMouseListener(new MouseAdapter() {
            // Presses reach the scroll pane only where no child handles the mouse, such as the
            // empty viewport below the last row. The popup trigger is checked on both press and
            // release because platforms fire it on different ones.
            public void mousePressed(MouseEvent ev) {
                if (ev.isPopupTrigger()) {
                    // y is shifted down by the table header height before being passed on.
                    documentTable.showContextMenu(DocumentTablePanel.this,
                            ev.getX(), ev.getY() + documentTable.getTableHeader().getHeight()
                    );
                }
            }

            public void mouseReleased(MouseEvent ev) {
                if (ev.isPopupTrigger()) {
                    documentTable.showContextMenu(DocumentTablePanel.this,
                            ev.getX(), ev.getY() + documentTable.getTableHeader().getHeight()
                    );
                } else {
                    if (documentTable.hasFocus()) {
                        // if the focus is on the document table and the user
                        // clicks outside of any row, cancel any editing and
                        // clear all selections
                        documentTable.editingCanceled(null);
                        documentTable.clearSelection();
                    }
                    else {
                        // give the document table focus if it doesn't currently have it
                        documentTable.requestFocusInWindow();
                    }
                }
            }
        });


        tableScrollPane.addComponentListener(new ComponentListener() {
            public void componentResized(final ComponentEvent ev) {
                Logs.logFineSilently("component resize");
                // Every resize of the scroll pane clears the table filter through refreshTable.
                refreshTable();
            }

            public void componentMoved(final ComponentEvent ev) {}
            public void componentShown(final ComponentEvent ev) {}

            
            public void componentHidden(final ComponentEvent ev) {}
        });

        tableScrollPane.setWheelScrollingEnabled(true);

        resultsViewButton = new JToggleButton();
        // Always displayed, because the vertical scrollbar is always on and the table header fills
        // the corner row.
        tableScrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, resultsViewButton);

        setLayout(new BorderLayout(0, 0));

        // create the split pane
        documentPanel = new DefaultDocumentPanel();
        // Continuous layout makes the divider fire a move event for every drag step, so saving is
        // debounced below.
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
        splitPane.setTopComponent(tableScrollPane);
        splitPane.setBottomComponent(documentPanel);
        // restore the saved divider position
        restoreDividerLocation();

        // save the divider position whenever it moves
        BasicSplitPaneDivider divider = ((BasicSplitPaneUI) splitPane.getUI()).getDivider();
        divider.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent ev) {
                Logs.logFineSilently("it moved!");
                // Many moves in one drag collapse into a single save 500 ms after the last one.
                savePreferencesLater();
            }
        });


        add(headerPanel, BorderLayout.NORTH);
        add(splitPane, BorderLayout.CENTER);

        // listen for disclose events
        disclosureButton.addDisclosureListener(new DisclosureListener() {
            public void opening(Component component) {}

            public void opened(Component component) {
                // The filter row is part of the header only while disclosed; validate re-lays out
                // the header to its new height.
                centerHeaderPanel.add(filterPanel, BorderLayout.CENTER);
                validate();
            }
            public void closing(Component component) {}

            public void closed(Component component) {
                centerHeaderPanel.remove(filterPanel);
                validate();
            }
        });

        // listen for selection changes
        documentTable.selectionListeners.add(new SimpleListener() {
            public void objectChanged() {
                onSelectionChanged();
            }
        });

        resultsViewButton.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // The text names the mode that a click switches to.
                resultsViewButton.setToolTipText(resultsViewButton.isSelected() ?
                        "Click to view 2 line version" : "Click to view 1 line version");
                repaint();
            }
        });
    }

    /**
     * The panel of a service's documents: the table above the viewers of its selected documents.
     */
    public DocumentTablePanel(MenuHelper menuHelper, boolean isEditable, ServiceSelector serviceSelector, String serviceId) {
        this(new StatusProvider.Helper());
        viewersPanel = new SplittableViewersPanel(menuHelper, ViewersPanelUtilities.ViewerLocation.MAIN_FRAME);
        documentTable.setViewersPanel(viewersPanel);
        splitPane.setBottomComponent(viewersPanel);
        restoreDividerLocation();
    }

    /**
     * Runs on every resize of the table scroll pane.
     */
    public void refreshTable() {
        documentTable.clearFilter();
    }

    /**
     * Sets the listeners for the download and cancel download buttons.
     *
     * @param downloadListener the listener to be called when a document is to be downloaded
     * @param cancelDownloadListener the listener to be called when a download is to be cancelled
     */
    public void setDownloadListeners(final ActionListener downloadListener, final ActionListener cancelDownloadListener) {
        this.downloadListener = downloadListener;
        this.cancelDownloadListener = cancelDownloadListener;
    }

    public void setCancelDownloadVisible(final boolean visible) {
        // Has no effect until a cancel listener is set, so the button never appears with nothing
        // to call.
        Utils.runNowOrLater(new Runnable() {
            public void run() {
                if (cancelDownloadListener != null) {
                    cancelDownloadButton.setVisible(visible);
                }
            }
        });
    }

    public void setClearDocumentsListener(SimpleListener clearDocumentsListener) {
        this.clearDocumentsListener = clearDocumentsListener;
        // A null listener hides the button again.
        clearDocumentsButton.setVisible(clearDocumentsListener!=null);
    }

    public void restoreDividerLocation() {
        // 0 is treated as "not saved": both no entry and a divider saved at 0 open at 180 px.
        int dividerLocation = preferences.getInt("splitPane.dividerLocation", 0);
        if (dividerLocation != 0) {
            splitPane.setDividerLocation(dividerLocation);
        } else {
            splitPane.setDividerLocation(180);
        }
        Logs.logFineSilently("creating split pane at position " + dividerLocation);
    }

    /**
     * Examples: (1, "") gives "1 document", and (3, "unfiltered") gives "3 unfiltered documents".
     * A null prefix throws NullPointerException.
     */
    private static String describeCount(int count, String prefix) {
        String answer = (count + " ");
        if (prefix.length() > 0) {
            answer += prefix + " ";
        }
        if (count == 1) {
            answer += "document";
        } else {
            answer += "documents";
        }
        return answer;
    }

    /**
     * Updates the document count label.
     */
    private void updateStatusLabel() {
        // With 5 rows passing the filter, 20 loaded and 100 predicted, the label reads "5
        // documents out of 20 unfiltered documents loaded out of 100 documents."
        int filteredCount = documentTable.getFilteredCount();
        DocumentList documentList = documentTable.documentList;
        int numDocuments = documentList.size();
        int totalDocuments = numDocuments;
        if (documentList instanceof LiveDocumentList) {
            LiveDocumentList liveList = (LiveDocumentList) documentList;
            totalDocuments = (int) liveList.getPredictedPopulatedSize();
            // A prediction below the loaded count is raised to it, so "loaded out of" never shows
            // a smaller total.
            if (totalDocuments < numDocuments) {
                totalDocuments = numDocuments;
            }
        }
        String statusText = describeCount(filteredCount, "");
        if (filteredCount < numDocuments) {
            statusText += (" out of " + describeCount(numDocuments, "unfiltered"));
        }
        if (numDocuments != totalDocuments) {
            statusText += (" loaded out of " + describeCount(totalDocuments, ""));
        }
        statusText += ".";
        statusLabel.setText(statusText);
        countChangeListeners.fire();
    }

    /**
     * Shows the given documents in the table and updates the status label.
     *
     * @param documentList the list of documents to show
     * @param keepSelection passed on to the table
     */
    public void setDocuments(DocumentList documentList, boolean keepSelection) {
        // A null list is ignored and the table keeps its current documents.
        if (documentList != null) {
            documentTable.setDocuments(documentList, keepSelection);
            Rectangle topLeft = documentTable.getVisibleRect();
            // Moves only to the left edge; the vertical position is kept.
            topLeft.setLocation(0, (int) topLeft.getMinY());
            documentTable.scrollRectToVisible(topLeft);
            updateStatusLabel();
            // listen for changes to the count for this document list
            documentTable.addListChangeListener(new ListEventListener() {
                public void listChanged(final ListEvent listEvent) {
                    // Every list change refreshes the label through Utils.runNowOrLater.
                    Utils.runNowOrLater(new Runnable() {
                        public void run() {
                            updateStatusLabel();
                        }
                    });
                }
            });
        }
    }

    public DocumentTable getDocumentTable() {
        return documentTable;
    }

    public void selectDocument(AnnotatedDocument document, boolean scrollTo) {
        documentTable.selectDocument(document, scrollTo);
    }

    /**
     * Updates the content of the document panel.
     */
    public void updateDocumentPanel() {
        DocumentList documentList = documentTable.getDocumentList();
        // Hands over every document in the table's list, not only the selected ones. An empty list
        // clears the panel instead.
        if (documentList.size() > 0) {
            ArrayList<AnnotatedDocument> annotatedDocuments = new ArrayList<AnnotatedDocument>();
            for (int i = 0; i < documentList.size(); i++) {
                annotatedDocuments.add(documentList.getDocument(i));
            }
            documentPanel.setDocuments(annotatedDocuments);
        } else {
            documentPanel.setDocument(null);
        }
    }

    public void clearDocumentPanel() {
        // The document panel is cleared before the table empties.
        documentPanel.setDocument(null);
        documentTable.clearDocuments();
    }

    /**
     * Updates operations, menus, buttons and the document panel when the
     * selection changes.
     */
    private void onSelectionChanged() {
        DocumentList selectedDocuments = getSelectedDocuments();
        // The menus follow the states of the actions, which this updates.
        OperationManager.setSelectedDocuments(selectedDocuments, null);
        // if just one row selected, show the details view
        if (documentTable.getSelectedRows().length == 1) {
            documentTable.showDetails(true);
        }
        // Called with true here and with false from the button action. The returned boolean
        // decides whether the similarity button shows.
        similarityButton.setVisible(documentTable.sortBySimilarity(true));
        updateDocumentPanel();
        showViewers();
        boolean anySummaryDocuments = false;
        for(Object document : selectedDocuments) {
            // Each selected element is cast to AnnotatedDocument. Download is offered if any
            // selected document wraps an AnySummaryDocument class.
            if(SummaryDocument.class.isAssignableFrom(((AnnotatedDocument) document).getDocumentClass())) {
                anySummaryDocuments = true;
                break;
            }
        }
        setDownloadButtonVisible(anySummaryDocuments);
    }

    /**
     * @return the entire list of documents.
     */
    public DocumentList getDocumentList() {
        return documentTable.documentList;
    }

    /**
     * @return the selected documents.
     */
    public DocumentList getSelectedDocuments() {
        // Rows are looked up in selection order; a new list is built on each call, and it is empty
        // when nothing is selected.
        int[] selRows = documentTable.getSelectedRows();
        DocumentList selected = new MemoryDocumentList();
        for (int selRow : selRows) {
            AnnotatedDocument annotatedDocument = documentTable.getDocumentAt(selRow);
            selected.addDocument(annotatedDocument);
        }
        return selected;
    }

    public void filterBy(SearchQuery searchQuery) {
        documentTable.filterBy(searchQuery);
    }

    public void clearFilter() {
        // Delegates to refreshFilter on the table, unlike refreshTable, which calls the table's
        // clearFilter.
        documentTable.refreshFilter();
    }

    public void resetFilter() {
        documentTable.resetFilter();
    }


    /**
     * The same Runnable instance is passed to CallSoon on every request.
     */
    private Runnable savePreferencesRunnable = new Runnable() {
        public void run() {
            writeDividerLocation();
        }
    };

    public void savePreferencesLater() {
        // Delay of 500 ms after the latest divider move.
        CallSoon.callAfter(savePreferencesRunnable, 500, true);
    }

    private void writeDividerLocation() {
        // save the table preferences and the divider position
        documentTable.savePreferences();
        preferences.putInt("splitPane.dividerLocation", splitPane.getDividerLocation());
    }


    public void setStatusProvider(StatusProvider statusProvider) {
        documentTable.statusProvider = statusProvider;
    }

    public JComponent getDocumentComponent() {
        return documentPanel.getDisplayComponent();
    }

    public void setDownloadButtonVisible(final boolean visible) {
        // Has no effect until a download listener is set, so the button never appears with nothing
        // to call.
        Utils.runNowOrLater(new Runnable() {
            public void run() {
                if (downloadListener != null) {
                    downloadButton.setVisible(visible);
                }
            }
        });
    }

    /**
     * Shows the selected documents in the viewers, or the folder view document while none is
     * selected.
     */
    private void showViewers() {
        if (viewersPanel == null) {
            return;
        }
        List<AnnotatedDocument> documents = new ArrayList<AnnotatedDocument>();
        if (showViewersForDocuments) {
            for (Object document : getSelectedDocuments()) {
                documents.add((AnnotatedDocument) document);
            }
        }
        if (documents.isEmpty() && folderViewDocument instanceof AnnotatedDocument) {
            documents.add((AnnotatedDocument) folderViewDocument);
        }
        viewersPanel.setDocuments(documents, null);
    }

    public SplittableViewersPanel getViewersPanel() {
        return viewersPanel;
    }

    /**
     * The panel below the table, which views the selected documents.
     */
    public SplittableViewersPanel getDocumentPanel() {
        return viewersPanel;
    }

    public DocumentViewerWrapper getSelectedDocumentViewerWrapper() {
        return viewersPanel == null ? null : viewersPanel.getSelectedViewerWrapper();
    }

    public void setFolderViewDocument(AnnotatedPluginDocument folderViewDocument) {
        this.folderViewDocument = folderViewDocument;
        showViewers();
    }

    /**
     * The panel holding the viewers of the folder view document.
     */
    public DocumentTablePanel getFolderViewDocumentPanel() {
        return this;
    }

    public void setShowViewersForDocuments(boolean showViewersForDocuments) {
        this.showViewersForDocuments = showViewersForDocuments;
        showViewers();
    }

    public int getFilteredDocumentCount() {
        return documentTable.getFilteredCount();
    }

    public int getTotalDocumentCount() {
        return documentTable.documentList.size();
    }

    public void addCountChangeListener(SimpleListener listener) {
        countChangeListeners.add(listener);
    }

    public void removeCountChangeListener(SimpleListener listener) {
        countChangeListeners.remove(listener);
    }

    public DocumentList getDocuments() {
        return getDocumentList();
    }

    /**
     * Shows documentList in the table; with removeDuplicates a document listed twice is shown once.
     */
    public void setDocumentList(DocumentList documentList, boolean removeDuplicates) {
        if (removeDuplicates && documentList != null) {
            documentList = new MemoryDocumentList(new ArrayList<AnnotatedDocument>(new LinkedHashSet<AnnotatedDocument>((List<AnnotatedDocument>) documentList)));
        }
        setDocuments(documentList, false);
    }

    /**
     * Stops a search still filling the table.
     */
    public void cancelSearch() {
        if (documentTable.documentList instanceof LiveDocumentList) {
            ((LiveDocumentList) documentTable.documentList).interrupt();
        }
    }

    /**
     * Selects the shown documents with the URNs of docs. Returns false, after telling the user if
     * showErrorDialog, when some of them are not in the table.
     */
    public boolean setSelectedDocuments(DocumentList docs, boolean deselectOthers, boolean makeFirstVisible, boolean showErrorDialog) {
        if (deselectOthers) {
            documentTable.clearSelection();
        }
        int missing = 0;
        boolean first = true;
        for (Object wanted : docs) {
            int row = -1;
            for (int i = 0; i < documentTable.getFilteredCount() && row < 0; i++) {
                if (documentTable.getDocument(i).getURN().equals(((AnnotatedDocument) wanted).getURN())) {
                    row = i;
                }
            }
            if (row < 0) {
                missing++;
                continue;
            }
            documentTable.addRowSelectionInterval(row, row);
            if (first && makeFirstVisible) {
                documentTable.scrollRectToVisible(documentTable.getCellRect(row, 0, true));
            }
            first = false;
        }
        if (missing > 0 && showErrorDialog) {
            Dialogs.showMessageDialog(missing + " of the documents could not be found in this folder.");
        }
        return missing == 0;
    }

    /**
     * Called when the service panel is shown: the viewers show the current selection again.
     */
    public void servicePanelSelected() {
        showViewers();
    }

    /**
     * Called once the service panel is shown and its actions are set up: the table takes the focus.
     */
    public void panelSelected() {
        documentTable.requestFocusInWindow();
    }

    /**
     * Called before the service panel is left or closed.
     *
     * @return false if the user chose to stay, to keep unsaved changes in the viewers.
     */
    public boolean servicePanelUnselecting() {
        return viewersPanel == null || viewersPanel.clear();
    }

    public void clearStatus() {
        if (documentTable.statusProvider != null) {
            documentTable.statusProvider.fireStatusChanged(0, "");
        }
    }

    public void setDownloadAndCancelActions(Action downloadAction, Action cancelDownloadAction) {
        setDownloadListeners(downloadAction, cancelDownloadAction);
    }

    /**
     * Shows the selected documents in the document panel again, e.g. after the preferences changed.
     */
    public void populatePreviewPanel() {
        updateDocumentPanel();
    }

    /**
     * A collapsed table leaves all the room to the viewers.
     */
    public void setDocumentTableCollapsed(boolean isCollapsed) {
        splitPane.getTopComponent().setVisible(!isCollapsed);
        if (!isCollapsed) {
            restoreDividerLocation();
        }
        splitPane.revalidate();
    }

    /**
     * Shows the table, waits off the event thread until a search filling it has finished, then
     * runs runnable on the event thread.
     */
    public void invokeAfterExpandingViewerAndLoadingAllDocuments(final Runnable runnable) {
        setDocumentTableCollapsed(false);
        final DocumentList documentList = documentTable.documentList;
        new Thread("invokeAfterLoadingAllDocuments") {
            public void run() {
                while (documentList instanceof LiveDocumentList && ((LiveDocumentList) documentList).getStatus() == LiveDocumentList.Status.POPULATING) {
                    ThreadUtilities.sleep(100);
                }
                ThreadUtilities.invokeNowOrLater(runnable);
            }
        }.start();
    }
}
