/*
 * Shows one set of documents in one or more ViewersPanel instances arranged as a split tree, with
 * the first entry of viewersPanels acting as the root whose documents every new split copies.
 * Split and close actions attached to each panel add panels through split and remove them through
 * unSplit, while ViewerSplits owns the on-screen layout. Calls that act on the current panel use
 * the index kept by refreshFocusOwner; save, selection and document queries fan out to all panels
 * or read the root. setDocuments saves the outgoing layout per document, collapses to the root,
 * and reloads a stored layout for the new documents on a background thread.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.doctable.DownloadCancelPanel;
import com.nordedex.iseek.plugin.DocumentViewerManager;
import com.nordedex.iseek.plugin.SummaryDocumentViewerFactory;
import com.nordedex.utilities.PerDocumentPreferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdom.Element;

/**
 * Class for viewing a single document split horizontally or vertically to view in two or more different viewers
 *
 */
public class SplittableViewersPanel extends AbstractViewersPanel {
    private final MenuHelper menuHelper;
    private final ViewersPanelUtilities.ViewerLocation location;
    /**
     * Index 0 is always the root panel: getDocuments, getNameForDocuments and isAnyDocumentDeleted
     * read it, and unsplitAll keeps it while dropping the rest.
     */
    private final List<ViewersPanel> viewersPanels = new ArrayList<ViewersPanel>();
    /**
     * Position in viewersPanels of the focused panel; refreshFocusOwner moves it and every removal
     * resets it to 0, so it stays a valid index.
     */
    private int currentViewersPanelIndex = 0;
    /**
     * North strip holding the download/cancel panel; unsplitAll adds it back after removeAll wipes
     * the container.
     */
    private final JPanel topPanel = new GPanel(new BorderLayout(0, 1));
    private DownloadCancelPanel downloadCancelPanel;

    /**
     * Layout tree rooted at the first panel; unsplitAll replaces it with a fresh tree when it
     * collapses the splits.
     */
    private ViewersPanelUtilities.ViewerSplits splits;

    /**
     * The root panel starts with an empty list at ROOT_LOCATION; the split tree is built from it
     * before addViewersPanel gives it split actions.
     */
    public SplittableViewersPanel(MenuHelper menuHelper, ViewersPanelUtilities.ViewerLocation location) {
        super(menuHelper.getMainFrameHelper());
        this.menuHelper = menuHelper;
        this.location = location;
        final ViewersPanel panel = createViewersPanel(new MemoryDocumentList(), ViewersPanelUtilities.ROOT_LOCATION);

        setLayout(new BorderLayout());

        splits = new ViewersPanelUtilities.ViewerSplits(panel, this);

        addViewersPanel(panel);
        add(panel, BorderLayout.CENTER);
        add(topPanel, BorderLayout.NORTH);
    }

    /**
     * Each action captures the given panel, so splitting or closing always acts on the panel whose
     * menu was used, not on the focused one. Left/Right passes horizontal=false and Top/Bottom
     * passes true.
     */
    @SuppressWarnings({"ConstantConditions"})
    private void doSetSplitActions(final ViewersPanel viewersPanel) {
        List<GeneiousAction> splitActions = new ArrayList<GeneiousAction>();
        splitActions.add(new GeneiousAction("Split Left/Right", null, IconUtilities.getIcons("splitHorizontal16.png")) {
            public void actionPerformed(ActionEvent e) {
                split(viewersPanel, false, 0.5);
            }
        }.setProOnly(true));
        splitActions.add(new GeneiousAction(new GeneiousActionOptions("Split Top/Bottom", null, IconUtilities.getIcons("splitVertical16.png"))) {
            public void actionPerformed(ActionEvent e) {
                split(viewersPanel, true, 0.5);
            }
        }.setProOnly(true));
        viewersPanel.setSplitAction(new GeneiousAction.SubMenu(new GeneiousActionOptions("", "Split View", IconUtilities.getIcons("splitHorizontal16.png")), splitActions));
        viewersPanel.setCloseSplitAction(new GeneiousAction("", "Close split view", IconUtilities.getIcons("close16_win.png")) {
            public void actionPerformed(ActionEvent e) {
                unSplit(viewersPanel);
            }
        });
    }

    /**
     * Splits the focused panel into two equal halves.
     */
    public void split(boolean horizontal) {
        split(getCurrentViewersPanel(), horizontal, 0.5);
    }

    /**
     * Returns the new panel, or null when the user neither saves nor accepts a split without the
     * unsaved changes.
     */
    ViewersPanel split(ViewersPanel viewersPanel, boolean horizontal, double proportion) {
        if(!ViewersPanelUtilities.confirmDiscardChanges(getSaveAction(), "This document has unsaved changes. You must save the changes in order for the changes to be visible in other split views. Do you want to save the changes now?", "Changes could not be saved. Do you want to open a split view that doesn't include the unsaved changes?", null)) {
            return null;
        }
        // horizontal=true means a top/bottom split: the existing panel moves to the top child and
        // the new one takes the bottom child; otherwise left and right.
        ViewersPanelUtilities.ViewerSplitLocation location = horizontal ? viewersPanel.getSplitLocation().bottomChild() : viewersPanel.getSplitLocation().rightChild();
        viewersPanel.setSplitLocation(horizontal ? viewersPanel.getSplitLocation().topChild() : viewersPanel.getSplitLocation().leftChild());

        // The new panel opens the root's documents, which is why unsaved edits are offered for
        // saving first: they would not appear in it.
        ViewersPanel panel = createViewersPanel(getDocuments(), location);

        splits.split(viewersPanel, panel, horizontal, proportion);

        addViewersPanel(panel);
        return panel;
    }

    @SuppressWarnings({"unchecked"})
    private void unSplit(final ViewersPanel viewersPanel) {
        // Copied before the panel is emptied, so the synchronizer is told which documents this
        // panel had open.
        List<AnnotatedDocument> documentsClosing = new ArrayList<AnnotatedDocument>(getDocuments());

        // Read before setDocuments below, which empties the panel.
        final boolean viewerHasUnsavedChanges = viewersPanel.hasUnsavedChanges();
        Runnable onClose = new Runnable() {
            @Override
            public void run() {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    @Override
                    public void run() {
                        viewersPanel.dispose();
                    }
                });
            }
        };
        // The panel is emptied first and disposed on the UI thread once it has closed; on false
        // nothing is removed and the split stays.
        if(!viewersPanel.setDocuments(new MemoryDocumentList(), onClose)) {
            return;
        }
        if(viewerHasUnsavedChanges) {
            DocumentViewerSynchronizer.handleDocumentsClosed(documentsClosing, true, null);
        }
        // Reset because removing a panel shifts the indices after it and the removed panel may
        // have been the focused one.
        currentViewersPanelIndex = 0;
        viewersPanels.remove(viewersPanel);
        splits.remove(viewersPanel);
    }

    /**
     * Collapses to the root panel and returns the other panels without disposing them; the caller
     * disposes them. With a single panel nothing changes and the list is empty.
     */
    private List<ViewersPanel> unsplitAll() {
        if(viewersPanels.size() == 1) {
            return Collections.emptyList();
        }
        currentViewersPanelIndex = 0;
        ViewersPanel newRoot = viewersPanels.get(0);
        List<ViewersPanel> toDispose = new ArrayList<ViewersPanel>();
        for(int i = 1; i < viewersPanels.size(); i++) {
            toDispose.add(viewersPanels.get(i));
        }
        viewersPanels.clear();
        viewersPanels.add(newRoot);
        newRoot.setSplitLocation(ViewersPanelUtilities.ROOT_LOCATION);
        splits = new ViewersPanelUtilities.ViewerSplits(newRoot, this);
        // removeAll also drops topPanel, so both the root and topPanel are added back before
        // revalidating.
        removeAll();
        add(newRoot, BorderLayout.CENTER);
        add(topPanel, BorderLayout.NORTH);
        this.revalidate();
        return toDispose;
    }

    /**
     * Every panel, root included, gets its split and close actions here before it joins the list.
     */
    private void addViewersPanel(ViewersPanel viewersPanel) {
        doSetSplitActions(viewersPanel);
        viewersPanels.add(viewersPanel);
    }

    /**
     * Built fresh on each call, in viewersPanels order, so panels added or removed since are
     * reflected.
     */
    private List<GeneiousAction> getSaveActions() {
        List<GeneiousAction> saveActions = new ArrayList<GeneiousAction>();
        for (ViewersPanel viewersPanel : viewersPanels) {
            saveActions.add(viewersPanel.getSaveAction());
        }
        return saveActions;
    }

    /**
     * Removes the document restriction from every split panel.
     * @param onHidden passed only to the last panel
     */
    @Override
    public void removeDocumentRestriction(final Runnable onHidden) {
        int length = viewersPanels.size();
        for (int i = 0; i < length; i++) {
            viewersPanels.get(i).removeDocumentRestriction(i == length -1 ? onHidden : null);
        }
    }

    /**
     * One save covering all splits: it fires each per-panel save that is currently enabled and is
     * enabled itself when at least one of them is.
     */
    private GeneiousAction saveAction = new GeneiousAction("Save", "Save changes made to disk", StandardIcons.save.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            for (GeneiousAction saveAction : getSaveActions()) {
                if(saveAction.isEnabled()) {
                    saveAction.actionPerformed(e);
                }
            }
        }

        @Override
        public boolean isEnabled() {
            for (GeneiousAction action : getSaveActions()) {
                if(action.isEnabled()) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * An action to allow saving of any changes the user has made in a document viewer panel.
     *
     * @return The action to perform the save. Disabled if no changes are present.
     */
    @Override
    public GeneiousAction getSaveAction() {
        return saveAction;
    }

    /**
     * Selects the tab of the given wrapper in every split panel
     * @param toBeSelected : The wrapper whose tab is selected
     */
    @Override
    public void selectTabComponent(DocumentViewerWrapper toBeSelected) {
        for (ViewersPanel viewersPanel : viewersPanels) {
            viewersPanel.selectTabComponent(toBeSelected);
        }
    }

    @Override
    public JComponent selectViewerTab(String uniqueViewerId) {
        // Only the focused panel switches tab, unlike selectTabComponent which applies to all
        // panels.
        return getCurrentViewersPanel().selectViewerTab(uniqueViewerId);
    }

    public void setDownloadAndCancelPanel(DownloadCancelPanel panel) {
        this.downloadCancelPanel = panel;
        topPanel.add(panel, BorderLayout.SOUTH);
    }

    @Override
    public boolean isAnyDocumentDeleted() {
        //we check only the root panel since all panels ought to be the same
        return viewersPanels.get(0).isAnyDocumentDeleted();
    }

    @Override
    public DocumentViewerWrapper getSelectedViewerWrapper() {
        return getCurrentViewersPanel().getSelectedViewerWrapper();
    }

    @Override
    public void refreshFocusOwner() {
        // Finds the ViewersPanel enclosing the keyboard focus owner and makes it current; if focus
        // is outside all of this object's panels the index is left as it was.
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        AbstractViewersPanel panel = getDocumentPanelParent(focusOwner, ViewersPanel.class);
        for(int i = 0; i < viewersPanels.size(); i++) {
            if(viewersPanels.get(i) == panel) {
                currentViewersPanelIndex = i;
                return;
            }
        }
    }

    @Override
    public List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst() {
        // Order built: the focused panel's selected wrapper, then the selected wrapper of each
        // other panel in list order, then the focused panel's remaining wrappers, then the other
        // panels' remaining wrappers. Example: focus on panel 1 of two panels, each with wrappers
        // [sel, x] gives [sel1, sel0, x1, x0].
        List<DocumentViewerWrapper> allWrappers = new ArrayList<DocumentViewerWrapper>();
        DocumentViewerWrapper currentWrapper = getCurrentViewersPanel().getSelectedViewerWrapper();
        if(currentWrapper != null) {
            allWrappers.add(currentWrapper);
        }
        for(int i = 0, size = viewersPanels.size(); i < size; i++) {
            if(i != currentViewersPanelIndex) {
                DocumentViewerWrapper selectedWrapper = viewersPanels.get(i).getSelectedViewerWrapper();
                if(selectedWrapper != null) {
                    allWrappers.add(selectedWrapper);
                }
            }
        }
        List<DocumentViewerWrapper> wrappers = getCurrentViewersPanel().getViewerWrappersWithSelectedFirst();
        // Starting at 1 skips each panel's first entry, its selected wrapper, which the loops
        // above already added.
        for(int i = 1, size = wrappers.size(); i < size; i++) {
            allWrappers.add(wrappers.get(i));
        }
        for(int i = 0, size = viewersPanels.size(); i < size; i++) {
            if(i != currentViewersPanelIndex) {
                wrappers = viewersPanels.get(i).getViewerWrappersWithSelectedFirst();
                for(int j = 1, allSize = wrappers.size(); j < allSize; j++) {
                    allWrappers.add(wrappers.get(j));
                }
            }
        }
        return allWrappers;
    }

    @SuppressWarnings({"unchecked"})
    private ViewersPanel createViewersPanel(List<AnnotatedDocument> documents, ViewersPanelUtilities.ViewerSplitLocation splitLocation) {
        // The subclass saves this object's split state and updates wrappers before a panel opens
        // its documents in a new window, so the new window can find the current layout.
        return new ViewersPanel(documents, menuHelper, location, splitLocation) {
            @Override
            void openInNewWindow(DocumentList documentList) {
                SplittableViewersPanel.this.sameDocumentsBeingOpenedInNewWindow();
                super.openInNewWindow(documentList);
            }
        };
    }

    private ViewersPanel getCurrentViewersPanel() {
        return viewersPanels.get(currentViewersPanelIndex);
    }

    @Override
    public String getNameForDocuments() {
        return viewersPanels.get(0).getNameForDocuments();
    }

    @Override
    public List<AnnotatedDocument> getDocuments() {
        return viewersPanels.get(0).getDocuments();
    }

    @Override
    public boolean isViewingDocument(AnnotatedPluginDocument document) {
        for (ViewersPanel viewersPanel : viewersPanels) {
            if(viewersPanel.isViewingDocument(document)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean clear(NoLongerViewedReason reason) {
        // The reason is not used; clearing means setting an empty document list with no completion
        // callback.
        return setDocuments(new MemoryDocumentList(), null);
    }

    private final Object disposeLock = new Object();

    /**
     * Incremented on each setDocuments call; a split-state load started by an earlier call sees a
     * different value and drops its result.
     */
    private int currentSetDocumentsId = -1;

    @Override
    public boolean setDocuments(List<AnnotatedDocument> documents, final Runnable onComplete) {
        // Saved before any panel changes, so the layout is stored against the outgoing documents.
        final int thisSetDocumentsId = ++currentSetDocumentsId;

        saveSplitState();

        // Two-sided handshake under disposeLock: disposeReady marks the panels as finished, the
        // code after unsplitAll publishes the panels to dispose, and whichever side runs second
        // schedules the disposal, so it is scheduled exactly once whatever the order.
        final AtomicReference<List<ViewersPanel>> toDispose = new AtomicReference<List<ViewersPanel>>(null);
        final AtomicBoolean runDisposeReady = new AtomicBoolean(false);
        Runnable disposeReady = new Runnable() {
            @Override
            public void run() {
                boolean doRunDispose;
                synchronized (disposeLock) {
                    runDisposeReady.set(true);
                    doRunDispose = toDispose.get() != null;
                }
                if (doRunDispose) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        @Override
                        public void run() {
                            // Reached only after unsplitAll has set the list, possibly empty, so
                            // it is never null here.
                            for (ViewersPanel viewersPanel : toDispose.get()) {
                                viewersPanel.dispose();
                            }
                        }
                    });
                }
                // onComplete runs after disposal is scheduled, or right away when the lists are
                // not yet ready.
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        };

        // Panels with unsaved changes go first because they are the only ones that may refuse;
        // clean panels are collected and updated afterwards.
        List<ViewersPanel> needNewDocumentSet = new ArrayList<ViewersPanel>();
        MemoryDocumentList emptyDocumentSet = new MemoryDocumentList();
        for(int i = 0, size = viewersPanels.size(); i < size; i++) {
            ViewersPanel viewersPanel = viewersPanels.get(i);
            if(viewersPanel.hasUnsavedChanges()) {
                // The root gets the new documents and other panels an empty list. disposeReady
                // goes to this call only when it is the last setDocuments call overall, i.e. the
                // last panel and no clean panels are pending.
                if(!viewersPanel.setDocuments(i == 0 ? documents : emptyDocumentSet, i == viewersPanels.size() - 1 && needNewDocumentSet.isEmpty() ? disposeReady : null)) {
                    return false;
                }
            } else {
                needNewDocumentSet.add(viewersPanel);
            }
        }

        // The first clean panel gets the new documents and the last clean panel, being the final
        // call, gets disposeReady.
        for(int i = 0, size = needNewDocumentSet.size(); i < size; i++) {
            boolean result = needNewDocumentSet.get(i).setDocuments(i == 0 ? documents : emptyDocumentSet, i == needNewDocumentSet.size() - 1 ? disposeReady : null);
            if(!result) {
                assert false : "A ViewersPanel returned false from setDocuments when it didn't have unsaved changes!!";
                return false;
            }
        }

        // Splits are collapsed only after every panel accepted its new list; on any earlier false
        // the method returns with the splits still in place.
        List<ViewersPanel> panelsToDispose = unsplitAll();
        boolean runDispose;
        synchronized (disposeLock) {
            toDispose.set(panelsToDispose);
            runDispose = runDisposeReady.get();
        }
        if (runDispose) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    for (ViewersPanel viewersPanel : toDispose.get()) {
                        viewersPanel.dispose();
                    }
                }
            });
        }

        // Loaded off the calling thread; the captured id lets the result be dropped if
        // setDocuments runs again first.
        Thread thread = new Thread("load split state") {
            @Override
            public void run() {
                loadSplitState(thisSetDocumentsId);
            }
        };
        thread.start();

        updateDownloadCancelPanel();
        return true;
    }

    private void updateDownloadCancelPanel() {
        if(downloadCancelPanel != null && getDocuments() != null) {
            // Looks up viewers for the current documents to decide whether downloading is worth
            // offering.
            DocumentViewerFactory[] factories = DocumentViewerManager.getViewerFactories(new MemoryDocumentList(getDocuments()), -1);
            boolean offerSummaryDownload = false;
            boolean offerSequenceDownload = false;
            for (DocumentViewerFactory factory : factories) {
                if(factory instanceof SummaryDocumentViewerFactory) {
                    offerSummaryDownload = true;
                } else if(factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.MEDIUM
                        || factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.MEDIUM_HIGH
                        || factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.HIGH
                        || factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.HIGHEST) {
                    offerSequenceDownload = true;
                }
            }
            // Disabled only when a summary viewer exists and no viewer of MEDIUM or higher
            // precedence does; e.g. a summary viewer plus one LOW viewer disables it, while no
            // viewers at all leaves it enabled.
            if(!offerSequenceDownload && offerSummaryDownload) {
                //we only have summary viewers available, so the download panel is disabled
                downloadCancelPanel.setEnabled(false);
            } else {
                downloadCancelPanel.setEnabled(true);
            }
        }
    }
    
    public void sameDocumentsBeingOpenedInNewWindow() {
        // Saves the layout and updates wrappers so the window opening the same documents can pick
        // up the current split layout.
        saveSplitState();
        for (ViewersPanel viewersPanel : viewersPanels) {
            viewersPanel.updateWrappersForSplitLocation();
        }
    }

    @Override
    public void dispose() {
        for (ViewersPanel viewersPanel : viewersPanels) {
            viewersPanel.dispose();
        }
    }

    private void saveSplitState() {
        Element splitXml = splits.toElement();
        List<AnnotatedDocument> docs = getDocuments();
        // The layout XML is stored against the current documents under the key for this panel's
        // location.
        PerDocumentPreferences perDocumentPreferences = new PerDocumentPreferences(getAdditionalXmlKey(false), docs.toArray(new AnnotatedPluginDocument[docs.size()]));
        perDocumentPreferences.save(splitXml, "");
    }

    private void loadSplitState(final int thisSetDocumentsId) {
        // Runs on the background thread from setDocuments; the documents are read on the AWT
        // thread and the call waits until they are set.
        final AtomicReference<AnnotatedPluginDocument[]> docs = new AtomicReference<AnnotatedPluginDocument[]>();
        // Get the documents on the AWT thread
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                List<AnnotatedDocument> docList = getDocuments();
                docs.set(docList.toArray(new AnnotatedPluginDocument[docList.size()]));
            }
        });

        // Load split state
        PerDocumentPreferences perDocumentPreferences = new PerDocumentPreferences(getAdditionalXmlKey(false), docs.get());
        Element splitXml = perDocumentPreferences.load("");
        // Falls back to the key without the document-frame suffix; outside DOCUMENT_FRAME both
        // keys are the same, so the second load repeats the first. With no saved layout the panel
        // stays unsplit.
        if(splitXml == null) { // Old preference key
            perDocumentPreferences = new PerDocumentPreferences(getAdditionalXmlKey(true), docs.get());
            splitXml = perDocumentPreferences.load("");
            if(splitXml == null) {
                return;
            }
        }

        final Element finalSplitXml = splitXml;
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                // A later setDocuments call has replaced the documents, so this layout belongs to
                // a superseded set and is discarded.
                if(thisSetDocumentsId != currentSetDocumentsId) {
                    return;
                }
                // The restored layout is rebuilt from the root panel, which is the only panel left
                // after unsplitAll.
                ViewersPanelUtilities.ViewerSplits.restore(finalSplitXml, SplittableViewersPanel.this, viewersPanels.get(0));
            }
        });
    }

    private String getAdditionalXmlKey(boolean useOldKey) {
        // Yields "splitViewsDocFrame" for a DOCUMENT_FRAME location with the new key, and
        // "splitViews" otherwise.
        return "splitViews" + ((location == ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME && !useOldKey) ? "DocFrame" : "");
    }

    @Override
    void clearStuffForTesting() {
        for (ViewersPanel viewersPanel : viewersPanels) {
            viewersPanel.clearStuffForTesting();
        }
    }
}
