/*
 * Shows document viewers for the current set of selected documents, as tabs or as a single viewer.
 * setDocuments first clears the old viewers, asking the user to save if needed, and then replaces
 * the contents of the documents list. A low-priority background thread then picks the viewer
 * factories and loads documents, and handleSetDocumentComplete builds the wrappers on the dispatch
 * thread. setDocumentsID makes sure only the newest request is applied. Document, license and
 * plugin listeners rebuild the viewers through viewerReload, which keeps viewers that have unsaved
 * edits. promptingForWhatToDoAboutSaving stops save prompts from nesting.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.LicenseSpecificComponent;
import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.services.ServicePanelProvider;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.tabs.ViewerTabMenu;
import com.nordedex.iseek.plugin.DocumentViewerManager;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;
import com.nordedex.iseek.plugin.NoDocumentViewerFactory;
import com.nordedex.iseek.plugin.NoViewersViewerFactory;
import com.nordedex.iseek.plugin.RequireProVersionViewerFactory;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.PluginSetChangeNotifier;

/**
 * Panel for displaying Viewers based on the set of currently selected documents.
 *
 * @noinspection UnusedDeclaration
 */
public class ViewersPanel extends AbstractViewersPanel {

    /**
     * Only wrappers in viewersWithSaveActions are updated, so viewers without a save action keep
     * their current editing state; the same tooltip goes to every updated viewer.
     */
    public void setEditingEnabled(boolean isEnabled, String tooltip) {
        for (DocumentViewerWrapper wrapper : viewersWithSaveActions) {
            // a viewer that already has pending changes stays editable
            boolean viewerEnabled = isEnabled || wrapper.getSaveAction().isEnabled();
            wrapper.getDocumentViewer().setEditingEnabled(viewerEnabled, tooltip);
        }
    }

    /**
     * Kept in the same order as the tabs, so listeners can look up a factory by tab index;
     * permanent tabs add a null entry to keep that order.
     */
    private List<DocumentViewerFactory> currentDisplayedViewers = new ArrayList<DocumentViewerFactory>();
    /**
     * Filled in createViewerWrapper for tab viewers that have a save action, and emptied by
     * clearSaveActions; help-panel viewers are never added here.
     */
    private List<DocumentViewerWrapper> viewersWithSaveActions = new ArrayList<DocumentViewerWrapper>();

    private ServicePanelProvider mainFrameHelper;

    /**
     * Final, so a panel stays in either the main frame or a secondary frame for its whole life;
     * this choice controls the size check, the secondary-frame filter and which toolbar buttons
     * are built.
     */
    private final ViewersPanelUtilities.ViewerLocation location;
    /**
     * Can be changed later through setSplitLocation, which re-applies the split settings to the
     * existing wrappers.
     */
    private ViewersPanelUtilities.ViewerSplitLocation splitLocation;

    /**
     * These strings serve as the button labels of the conflicting-changes dialog in viewerReload,
     * and the dialog's return value is matched against DISCARD_LOCAL_CHANGES.
     */
    static final String CONFLICTING_CHANGES_TITLE = "Conflicting changes!";
    static final String DISCARD_LOCAL_CHANGES = "Discard changes in viewer";
    static final String KEEP_LOCAL_CHANGES = "Keep changes in viewer";
    /**
     * Added to the global keyboard focus manager in the constructor and removed only in dispose,
     * so a panel that is never disposed stays registered.
     */
    private PropertyChangeListener viewerFocusListener;
/**
 * True while the only factory is a LoadDocumentsViewerFactory placeholder, that is, after a large
 * or interrupted load; viewerReload ignores document changes while it is set, and
 * removeDocumentRestriction acts only then.
 */
private boolean isDocumentRestrictionInPlace = false;
    /**
     * Applied in setupTabbedPane, so a border set with setTabbedPaneBorder takes effect only at
     * the next rebuild.
     */
    private Border tabbedPaneBorder = null;

    /**
     * The documents list starts empty, so the first setDocuments call finds nothing to save and
     * opens no save prompt.
     */
    public ViewersPanel(List<AnnotatedDocument> docs, MenuHelper menuHelper, ViewersPanelUtilities.ViewerLocation location, ViewersPanelUtilities.ViewerSplitLocation splitLocation) {
        super(menuHelper.getMainFrameHelper());
        this.menuHelper = menuHelper;
        this.mainFrameHelper = menuHelper.getMainFrameHelper();
        this.location = location;
        this.splitLocation = splitLocation;
        documents = new ArrayList<AnnotatedDocument>();

        // Fires on every focus property change; when focus is inside this panel, it shows the help
        // text for the viewer in the selected tab.
        viewerFocusListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Before the first rebuild the tabbed pane does not exist yet, and with no viewers
                // there is no help to show.
                if(currentDisplayedViewers == null || tabbedPane == null || currentDisplayedViewers.isEmpty()) {
                    return;
                }
                if(GuiUtils.isCurrentFocusChildOf(ViewersPanel.this)) {
                    int viewerIndex = tabbedPane.getSelectedIndex();
                    // With exactly one viewer, addMainComponent takes it out of the pane, so no
                    // tab is selected; index 0 then still points to that viewer's factory.
                    if(viewerIndex == -1) {
                        viewerIndex = 0;
                    }
                    DocumentViewerFactory factory = currentDisplayedViewers.get(viewerIndex);
                    // Permanent tabs have null factories and supply no help.
                    if(factory == null) {
                        return;
                    }
                    final String helpName = factory.getName() + " Help";
                    final String codeHelp = factory.getHelp();
                    // The help panel is updated later, not during the focus event itself.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            mainFrameHelper.setHelpText(helpName, codeHelp != null ? codeHelp : NO_HELP_HELP);
                        }
                    });
                }
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(viewerFocusListener);

        // Loads the initial documents through the same path as any later selection change.
        setDocuments(docs, null);
    }

    /**
     * While true, handleSetDocuments2 returns at once without clearing or loading anything.
     */
    private boolean pendingHandleSetDocuments = false;

    /**
     * A LinkedHashMap keeps the order of insertion, so permanent tabs always come before the
     * factory tabs in that order, and they appear in that order in the preference key too.
     */
    private final Map<String, DocumentViewerWrapper> permanentTabComponents = new LinkedHashMap<String, DocumentViewerWrapper>();

    /**
     * Takes effect at the next rebuild; adding a name that already exists replaces its component.
     */
    public void addPermanentTab(String name, DocumentViewerWrapper component) {
        permanentTabComponents.put(name, component);
    }

    /**
     * @return true if the set documents was able to proceed, false if it was prevented, for example while the user
     *         is already being prompted about unsaved changes.
     */
    private boolean handleSetDocuments1(final Runnable runWhenComplete) {
        // A null callback becomes a no-op Runnable, so the completion thread started later never
        // needs a null check.
        final Runnable actualRunWhenComplete = runWhenComplete != null ? runWhenComplete : new Runnable() {
            public void run() {
            }
        };
        // The flag is written inside the runnable and read after invokeNowOrWait returns, so the
        // caller gets the outcome of the clearing step.
        final AtomicBoolean result = new AtomicBoolean(true);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                // Asks again about unsaved changes; false means the user cancelled, or another
                // save prompt is already open.
                if (!clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON)) {
                    result.set(false);
                    return;
                }
                // Only the main-frame panel treats loads as possibly large; other locations always
                // load the documents.
                handleSetDocuments2(location == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME, actualRunWhenComplete);
            }
        });
        return result.get();
    }

    /**
     * Must be called on the dispatch thread; the documents are loaded on a background thread.
     */
    private void handleSetDocuments2(final boolean isMainViewer, final Runnable runWhenComplete) {
        // Runs on the dispatch thread; clearResults removes the old viewers at once, so stale
        // views are never shown while the new set loads.
        if (pendingHandleSetDocuments) return;
        clearResults();
        startHandleSetDocumentsThread(isMainViewer, runWhenComplete);
    }

    /**
     * Incremented on the dispatch thread for each load; background work compares its own id with
     * this field to find out whether a newer selection has replaced it.
     */
    private int setDocumentsID = 0;

    private void startHandleSetDocumentsThread(final boolean isMainViewer, final Runnable runWhenComplete) {
        Utils.assertIsDispatchThread();
        // Copies the list on the dispatch thread, so the background task never reads the shared
        // documents list.
        final AnnotatedPluginDocument[] docArray = documents.toArray(new AnnotatedPluginDocument[documents.size()]);
        // Example: request 3 is still loading when request 4 starts; request 3's abort checker now
        // returns true, and its results are dropped at the check further down.
        final int requestId = ++setDocumentsID;

        Runnable backgroundTask = new Runnable() {
            public void run() {
                // Only multi-document selections in the main frame are sized, and each document
                // adds 20000 to its own size; three documents of 8,000,000 give 8,020,000, then
                // 16,040,000, then 24,060,000, which passes 20,000,000 and sets bigFile.
                int totalSizeToHandle = 0;
                boolean bigFile = false;
                if (isMainViewer && docArray.length > 1) {
                    for (AnnotatedPluginDocument doc : docArray) {
                        totalSizeToHandle += doc.getSize() + 20000L;
                        if (totalSizeToHandle > 20000000) {
                            bigFile = true;
                            break;
                        }
                    }
                }
                int documentCount = docArray.length;
                // Drops the cache for the previous selection and its selection listener before a
                // new cache is filled.
                clearPluginDocumentCache();
                final DocumentCache cache = new DocumentCache();
                boolean atLeastOneInternalPlugin = false;
                DocumentViewerFactory[] candidateViewers = DocumentViewerManager.getViewerFactories(docArray, documentCount);
                // Loading cost matters only if at least one candidate viewer needs the internal
                // plugin documents loaded.
                for (DocumentViewerFactory viewer : candidateViewers) {
                    if (viewer.loadInternalPluginDocuments()) {
                        atLeastOneInternalPlugin = true;
                        break;
                    }
                }
                // A large selection that needs loading gets a single "Load Documents" placeholder
                // instead of any real viewer; clearing the flag skips loading, and later
                // removeDocumentRestriction reloads with the size check turned off.
                if (bigFile && atLeastOneInternalPlugin) {
                    candidateViewers = new DocumentViewerFactory[]{
                            new LoadDocumentsViewerFactory(
                                    "Large Documents",
                                    "The selected documents are very large and may take a long time to load. Click \"Load Documents\" if you wish to proceed."
                            )
                    };
                    atLeastOneInternalPlugin = false;
                }

                List newDocs = Arrays.asList(docArray);
                DocumentViewerFactory[] viewerFactories = candidateViewers;
                // With no usable viewer, setting the count to zero skips the costly load.
                if (candidateViewers.length == 0) {
                    documentCount = 0;
                }
                if (!atLeastOneInternalPlugin) {
                    newDocs = Arrays.asList(docArray);
                } else {
                    if(documentCount > 0) {
                        // Loading stops early once setDocumentsID moves past this request's id, so
                        // a newer selection does not wait for this one.
                        boolean loaded = cache.loadInternalDocuments(newDocs, new DocumentCache.AbortChecker() {
                            @Override
                            public boolean shouldAbort() {
                                return requestId != setDocumentsID;
                            }
                        });

                        // An aborted load shows an "interrupted" placeholder with no documents,
                        // and its partly filled cache is emptied.
                        if (!loaded) {
                            // We were interrupted :(
                            newDocs = new ArrayList<AnnotatedDocument>();
                            viewerFactories = new DocumentViewerFactory[]{
                                    new LoadDocumentsViewerFactory(
                                            "Loading Interrupted",
                                            "Loading of the selected documents was interrupted. Click \"Load Documents\" if you wish to start loading them again."
                                    )
                            };
                            cache.clear();
                        }
                    }
                }
                final AnnotatedDocument[] docArrayToShow = (AnnotatedDocument[]) newDocs.toArray(new AnnotatedDocument[newDocs.size()]);
                final DocumentViewerFactory[] finalViewerFactories = viewerFactories;

                // Results are applied on the dispatch thread, and only if no newer request has
                // started since.
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        if (requestId == setDocumentsID) {
                            handleSetDocumentComplete(docArrayToShow, finalViewerFactories, null);
                            // Selects the tab the user last chose for this same combination of
                            // viewers, after the tabs exist.
                            restoreState();
                            // The cache is kept alive only for the documents now shown;
                            // clearPluginDocumentCache drops it on the next change.
                            pluginDocumentCacheForCurrentDocuments = cache;
                            menuHelper.refreshMenu();
                        } else {
                            if (docArray.length != 0) {
                                Logs.info("ignoring a setDocuments call because a more recent set of documents was set before the previous set finished loading");
                            }
                        }
                        // The callback runs on its own low-priority thread even when the result
                        // was dropped, so callers are always notified but must not assume they are
                        // on the dispatch thread.
                        Thread myThread = new Thread(runWhenComplete, "Execute runWhenComplete runnable passed to startHandleSetDocumentsThread()");
                        myThread.setPriority(Thread.MIN_PRIORITY + 1);
                        myThread.start();
                    }
                });
            }
        };

        // Factory lookup and document loading run off the dispatch thread so the UI stays
        // responsive.
        Thread remoteThread = new Thread(backgroundTask, "handle set documents");
        remoteThread.setPriority(Thread.MIN_PRIORITY + 1);
        remoteThread.start();
    }

    /**
     * When a new selection is being loaded we clear the old results.
     */
    private void clearResults() {
        // Listeners are taken off the old save actions first, so removing the old viewers does not
        // set off editing-state changes.
        clearSaveActions();
        clearPluginDocumentCache();
        // clear old viewers immediately
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                // Rebuilding with empty arrays and null remainingViewers removes every existing
                // viewer and leaves an empty panel.
                handleSetDocumentComplete(new AnnotatedDocument[0], new DocumentViewerFactory[0], null);
            }
        });
    }


    /**
     * Acts only while the load placeholder is shown; it passes false as isMainViewer so the size
     * check is skipped and the documents really load. Otherwise the callback runs at once on the
     * caller's thread.
     */
    public void removeDocumentRestriction(final Runnable runWhenComplete) {
        if (isDocumentRestrictionInPlace) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    if (!clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON)) return;
                    handleSetDocuments2(false, runWhenComplete);
                }
            });
        } else if (runWhenComplete != null) {
            runWhenComplete.run();
        }
    }

    /**
     * Compares by identity and in order; null counts as empty, so the same documents in a
     * different order count as a different selection.
     */
    private boolean areTheseTheCurrentlyViewedDocuments(List<AnnotatedDocument> docs) {
        List<AnnotatedDocument> thisDocs = this.getDocuments();
        if(docs == null)
            docs = Collections.emptyList();
        if(thisDocs == null)
            thisDocs = Collections.emptyList();
        if (docs.size() != thisDocs.size()) return false;
        for (int i = 0; i < thisDocs.size(); i++) {
            if (docs.get(i) != thisDocs.get(i)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Currently only the preferred tab is recorded, so it can be restored by restoreState.
     */
    private void recordCurrentState() {
        savePreferredView();
    }

    /**
     * programmaticallySettingTab stops changeListener from asking to save or moving focus; if more
     * than one tab has the saved title, the last one is selected, and if none matches, the
     * selection stays as it is.
     */
    private void restoreState() {
        String titleToSelect = getPreferredView();
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            if(tabbedPane.getTitleAt(i).equals(titleToSelect)) {
                programmaticallySettingTab = true;
                tabbedPane.setSelectedIndex(i);
                programmaticallySettingTab = false;
            }
        }
    }

    private void savePreferredView() {
        // Called from changeListener only when there are at least two tabs, so a tab is selected.
        String titleToSave = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
        PREFS.put(getPrefKeyForViewers(), titleToSave);
    }

    private String getPreferredView() {
        return PREFS.get(getPrefKeyForViewers(), "");
    }

    /**
     * Example: factories "Text" and "Info" plus permanent tab "Notes" give "Text_Info_Notes_", so
     * each combination of viewers keeps its own preferred tab; the key uses every factory passed
     * in, even those skipped for secondary frames.
     */
    private String getPrefKeyForViewers() {
        StringBuilder key = new StringBuilder();
        for (DocumentViewerFactory factory : currentViewerFactories) {
            key.append(factory.getName()).append("_");
        }
        for (String name : permanentTabComponents.keySet()) {
            key.append(name).append("_");
        }

        return key.toString();
    }

    /**
     * A file-backed preferences node shared by every ViewersPanel.
     */
    private static final Preferences PREFS = FilePreferences.userNodeForPackage(ViewersPanel.class);

    /**
     * Static and shared by all panels: the class names of factories that have created a viewer at
     * least once. A factory's first creation is not timed and is the only one checked for an
     * initially enabled save action.
     */
    private static Set<String> initialisedViewers = new HashSet<String>();
    /**
     * Replaced at every rebuild; since documents hold it only through weak references, this field
     * keeps the current listener alive.
     */
    private DocumentListener documentListener;
    /**
     * The documents that documentListener is attached to, so the next rebuild can detach it from
     * them.
     */
    private AnnotatedDocument[] currentlyDisplayedDocuments = new AnnotatedDocument[0];
    private DocumentViewerFactory[] currentViewerFactories;
    private GeneiousAction splitAction;
    private GeneiousAction closeSplitAction;

    /**
     * Callback that should be executed when selection changed notification is received.
     */
    private SimpleListener currentSetSelectionListener;

    /**
     * When remainingViewers is non-null, as in calls from viewerReload, its wrappers are reused
     * instead of recreated, so unsaved edits survive the rebuild; when it is null, every old
     * viewer is cleared.
     */
    private void handleSetDocumentComplete(final AnnotatedDocument[] docs, DocumentViewerFactory[] viewerFactories,
                                           final Map<DocumentViewerFactory, DocumentViewerWrapper> remainingViewers) {
        if (isDisposed) {
            return;
        }
        // Focus is saved here and handed back after the rebuild, so replacing the components does
        // not leave focus in the wrong place.
        final Component previousFocusOwner = FocusManager.getCurrentManager().getFocusOwner();
        final Map<DocumentViewerFactory, DocumentViewerWrapper> createdViewers = new HashMap<DocumentViewerFactory, DocumentViewerWrapper>();

        Utils.assertIsDispatchThread();
        // Detaches the listener from the previous documents before a new one is attached to the
        // new set.
        for (AnnotatedDocument document : this.currentlyDisplayedDocuments) {
            document.removeWeakReferenceDocumentListener(documentListener);
        }

        // Both reload runnables capture createdViewers, which is filled further down, so they see
        // the finished set of viewers when they run later.
        final Runnable reloadIfModifiedOnDiskWithLocalChangesLost = viewerReload(createdViewers, docs, false);
        final Runnable reloadIfModifiedOnDiskWithLocalChangesKept = viewerReload(createdViewers, docs, true);

        // Waits while any viewer is still saving, checking again every 500 ms, so a viewer's own
        // save is not treated as an outside change before it finishes.
        final Runnable checkSaving = new Runnable() {
            public void run() {
                if (isAnyViewerCurrentlySaving(createdViewers.values())) {
                    CallSoon.add(this, 500, true);
                } else {
                    reloadIfModifiedOnDiskWithLocalChangesKept.run();
                }
            }
        };
        this.currentlyDisplayedDocuments = docs;
        // Reacts only when the second argument is true; other notifications are ignored.
        documentListener = new DocumentListener() {
            public void documentChanged(AnnotatedPluginDocument annotatedPluginDocument, boolean none) {
                if (!none) {
                    return;
                }

                // CallSoon coalesces a burst of changes into a single check.
                CallSoon.add(checkSaving, 500, true);
            }
        };
        for (AnnotatedDocument document : docs) {
            document.addWeakReferenceDocumentListener(documentListener);
        }

        currentViewerFactories = viewerFactories;
        // Example: after a large-selection load the only factory is the
        // LoadDocumentsViewerFactory, so this becomes true and reloads are blocked until the
        // documents are loaded.
        isDocumentRestrictionInPlace = currentViewerFactories.length == 1 && currentViewerFactories[0] instanceof LoadDocumentsViewerFactory;
        // Each rebuild starts with a new, empty tabbed pane.
        setupTabbedPane();

        // The tab menu reloads with local changes kept when the user turns a viewer on or off.
        if (!Program.isRunningFromADistribution() && !TestGeneious.isRunningTest()) {
            //don't show disable viewers menu on built distributions or in testing.
            ViewerTabMenu.install(tabbedPane, viewerFactories, reloadIfModifiedOnDiskWithLocalChangesKept);
        }

        if (previousComponent != null) {
            remove(previousComponent);
        }

        // Used only in the assertion below: without retained viewers, nothing may be unsaved.
        boolean isSaving = hasUnsavedChanges();
        // Wrappers being retained get no noLongerViewed call, but the list of components is
        // cleared in full; createViewerWrapper adds them back.
        if (remainingViewers != null) {
            clearCurrentViewerComponents(remainingViewers.values());
        } else {
            assert !isSaving : "oh no";
            //clear all is safe here because there are no unsaved changes
            clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON);
        }

        // Shows the busy state until the new components are in place.
        GuiUtils.delayedSetBusy();
        currentDisplayedViewers.clear();

        boolean isProFeatureDisplayed = false;
        // Removes the license and plugin listeners of the previous set; they are added again below
        // only when needed.
        reloadIfLicenseChanges(null);
        removeReloadIfPluginChangesListener();

        // Permanent tabs come first, with a null factory each, so tab indexes and
        // currentDisplayedViewers stay aligned.
        for (Map.Entry<String, DocumentViewerWrapper> entry : permanentTabComponents.entrySet()) {
            currentDisplayedViewers.add(null);
            tabbedPane.addTab(entry.getKey(), entry.getValue());
            DocumentViewerSynchronizer.addViewer(getDocuments(), entry.getValue(), this);
        }

        // Viewers are created while holding the lock of the first document's writable database; if
        // there is none, a fresh Object is used, which excludes no other thread.
        synchronized (getLock(this.currentlyDisplayedDocuments)) {
            // Looping over precedence values groups tabs by precedence in enum order, and keeps
            // the factory order within each group.
            for(DocumentViewerFactory.ViewPrecedence precedence : DocumentViewerFactory.ViewPrecedence.values()) {
                for (DocumentViewerFactory viewer : viewerFactories) {
                    if (viewer.getPrecedence() == precedence) {
                        // Outside distributions and tests, viewers hidden through the tab menu are
                        // skipped.
                        if (Program.isRunningFromADistribution() || TestGeneious.isRunningTest() || ViewerTabMenu.isViewerVisible(viewer)) {
                            // Secondary frames skip factories that cannot be shown there.
                            if(location != ViewersPanelUtilities.ViewerLocation.MAIN_FRAME && !viewer.isDisplayableInSecondaryFrame()) {
                                continue;
                            }
                            if (viewer.isProOnly()) {
                                isProFeatureDisplayed = true;
                            }
                            createViewerWrapper(docs, remainingViewers, createdViewers, viewer);
                        }
                    }
                }
            }
        }
        // A license listener is added only when a pro-only viewer is shown; such a change reloads
        // and discards local changes.
        if (isProFeatureDisplayed) {
            reloadIfLicenseChanges(reloadIfModifiedOnDiskWithLocalChangesLost);
        }
        reloadIfPluginChanges(reloadIfModifiedOnDiskWithLocalChangesLost);

        // Help-panel viewers are not put in createdViewers, so a selection with only those also
        // gets the NoViewers tab.
        if(createdViewers.isEmpty() && permanentTabComponents.isEmpty() && docs.length> 0) {
            // Add "NoViewers" tab
            addNoViewersTab(docs, createdViewers);
        }

        addMainComponent();
        GuiUtils.clearBusy();
        // Finishes a focus request made by focusExportableComponent while no viewer existed.
        if (focusViewerWhenHandleComplete) {
            focusViewerWhenHandleComplete = false;
            focusExportableComponent();
        }

        ViewersPanelUtilities.fireViewersChanged(createdViewers, location);
        // Deferred, and only if the old owner is still showing, since the rebuild may have removed
        // it.
        if (previousFocusOwner != null) {
            Utils.invokeLaterReal(new Runnable() {
                public void run() {
                    if (previousFocusOwner.isShowing()) {
                        previousFocusOwner.requestFocusInWindow();
                    }
                }
            });
        }
        tabChangeListeners.fire();
        // Swaps the selection listener for one bound to this rebuild's documents; empty selections
        // do not dispatch.
        ViewersPanelUtilities.removeListener(currentSetSelectionListener);
        currentSetSelectionListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                if (docs.length > 0) {
                    ViewersPanelUtilities.dispatchPending(ViewersPanel.this);
                }
            }
        };
        ViewersPanelUtilities.addListener(currentSetSelectionListener);
        if (docs.length > 0) {
            ViewersPanelUtilities.dispatchPending(this);
        }
    }

    /**
     * With no tabs an empty placeholder is shown; with one tab, that wrapper is taken out of the
     * pane and shown without a tab strip, leaving the pane empty; with several tabs the pane
     * itself is shown.
     */
    private void addMainComponent() {
        if (tabbedPane.getTabCount() == 0) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.setOpaque(false);
            panel.setMinimumSize(new Dimension(200, 50));
            add(panel, BorderLayout.CENTER);
            repaint();
            previousComponent = panel;
        } else if (tabbedPane.getTabCount() == 1) {
            Logs.fine("1 viewer");
            DocumentViewerWrapper component = (DocumentViewerWrapper) tabbedPane.getComponentAt(0);
            tabbedPane.remove(component);
            add(component, BorderLayout.CENTER);
            revalidate();
            previousComponent = component;
            // The single tab can be a permanent one, whose factory entry is null; it then gets the
            // default help text.
            DocumentViewerFactory viewerFactory = currentDisplayedViewers.isEmpty() ? null : currentDisplayedViewers.get(0);
            if (viewerFactory != null && !(viewerFactory instanceof NoDocumentViewerFactory)) {
                final String name = viewerFactory.getName() + " Help";
                final String help = viewerFactory.getHelp();
                mainFrameHelper.setHelpText(name, help != null ? help : NO_HELP_HELP);
            } else {
                mainFrameHelper.resetHelpTextToDefault();
            }
        } else {
            // oldTab is set to the current selection, so the manual stateChanged call below only
            // records it and notifies listeners without asking to save.
            oldTab = tabbedPane.getSelectedIndex();
            add(tabbedPane, BorderLayout.CENTER);
            previousComponent = tabbedPane;
            tabbedPane.revalidate();
            repaint();
            changeListener.stateChanged(null);
            // The entry is null when a permanent tab is selected, and the help text then stays
            // unchanged.
            DocumentViewerFactory viewerFactory = currentDisplayedViewers.get(tabbedPane.getSelectedIndex());
            if(viewerFactory != null) {
                final String name = viewerFactory.getName() + " Help";
                final String help = viewerFactory.getHelp();
                mainFrameHelper.setHelpText(name, help != null ? help : NO_HELP_HELP);
            }
        }

    }

    /**
     * The tab is put into createdViewers and currentViewerComponents like any real viewer, so
     * reloads and viewer-change events see it.
     */
    private void addNoViewersTab(AnnotatedDocument[] docs, Map<DocumentViewerFactory, DocumentViewerWrapper> createdViewers) {
        DocumentViewerFactory factory = new NoViewersViewerFactory();
        DocumentViewer viewer = factory.createViewer(docs);
        DocumentViewerWrapper viewerComponent = new DocumentViewerWrapper(viewer, factory, docs, this);
        tabbedPane.addTab(factory.getName(), null, viewerComponent);

        synchronized(currentViewerComponents) {
            currentViewerComponents.add(viewerComponent);
        }
        tabbedPane.setToolTipTextAt(tabbedPane.getTabCount() - 1, factory.getDescription());
        createdViewers.put(factory, viewerComponent);
    }

    private boolean isDisposed = false;

    /**
     * The first call sets up the layout; later calls detach changeListener before removeAll, so
     * removing tabs does not trigger save prompts, and then a new pane is built.
     */
    private void setupTabbedPane() {
        if(tabbedPane == null) {
            setLayout(new BorderLayout());
            setOpaque(false);
            tabbedPane = new JTabbedPane();
        }else {
            tabbedPane.removeChangeListener(changeListener);
            tabbedPane.removeAll();
            tabbedPane = new JTabbedPane();
        }
        tabbedPane.setBorder(tabbedPaneBorder);
        tabbedPane.addChangeListener(changeListener);
    }

    /**
     * Reuses the wrapper from previousViewers when it still has a viewer; isInSplitLayout is then
     * true, and it skips rebuilding the toolbar and the split settings.
     */
    private void createViewerWrapper(AnnotatedDocument[] docs, Map<DocumentViewerFactory, DocumentViewerWrapper> previousViewers, Map<DocumentViewerFactory, DocumentViewerWrapper> createdViewers, DocumentViewerFactory factory) {
        long before = System.currentTimeMillis();
        Utils.assertIsDispatchThread();
        DocumentViewerWrapper viewerComponent = null;
        DocumentViewer viewer = null;
        boolean isInSplitLayout = false;
        if (previousViewers != null) {
            viewerComponent = previousViewers.get(factory);
        }
        if (viewerComponent != null && viewerComponent.getDocumentViewer() != null) {
            viewer = viewerComponent.getDocumentViewer();
            isInSplitLayout = true;
        } else {
            // createViewer returns null when the factory throws; that factory then adds no tab.
            viewer = createViewer(docs, factory);
            viewerComponent = new DocumentViewerWrapper(viewer, factory, docs, this);
        }
        if (viewer != null) {
            DocumentViewerSynchronizer.addViewer(getDocuments(), viewerComponent, this);
        }

        JComponent component = viewer == null ? null : viewerComponent.getComponent();
        String name = factory.getName();
        long initialisationTime = System.currentTimeMillis() - before;
        String key = factory.getClass().getName();
        // Counted once per factory class across all panels, and only after the check, so firstTime
        // is true only on that class's first creation.
        boolean firstTime = !initialisedViewers.contains(key);
        initialisedViewers.add(key);
        // Example: a second creation taking 150 ms logs a warning, and so does 30 ms during
        // performance testing; a first creation is never timed.
        if ((initialisationTime >= 100 || (initialisationTime >= 20 && Utils.isPerformanceTesting())) && !firstTime) {
            Logs.warning("took " + initialisationTime + " milliseconds to initialise DocumentViewerFactory =" + name + ". Generally, these should return quickly and do all the work when first painted.");
        }

        if (component != null) {
            GeneiousAction saveAction = viewerComponent.getSaveAction();
            if (saveAction != null) {
                // On a factory's first creation, a save action that is already enabled throws an
                // exception and ends the rebuild.
                if (firstTime && saveAction.isEnabled()) {
                    throw new IllegalStateException("A DocumentViewer (" + viewer.getClass() + ") ActionProvider should not provide a saveAction that is enabled initially."
                            + " The save action must only become enabled when the user has made some changes.");
                }
                // The listener keeps editing limited to one viewer at a time through
                // saveActionEnabledListener.
                saveAction.addPropertyChangeListener(saveActionEnabledListener);
                saveActions.add(saveAction);

            }

            if (!isInSplitLayout) {
                createViewerToolbar(docs, factory, viewerComponent, component);

                // Split layouts and document frames take their toolbar settings from
                // splitLocation; a plain main-frame viewer always shows toolbar labels.
                if (splitLocation.isSplitLocation() || location == ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME) {
                    updateWrapperForSplitLocation(viewerComponent);
                } else {
                    viewerComponent.setShowToolbarLabels(true);
                }
            }

            Icon icon = getIcon(factory);
            // In the main frame, help-panel viewers go to the help panel instead of a tab; their
            // save action is taken off the panel's list, so the Save action ignores them.
            if(factory.isDisplayedInHelpPanel() && location != ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME) {
                if(saveAction != null) {
                    saveAction.removePropertyChangeListener(saveActionEnabledListener);
                    saveActions.remove(saveAction);
                }
                mainFrameHelper.helpPanelViewerSelected(name, icon, viewerComponent, docs, viewer);
            }else {
                if(saveAction != null) {
                    viewersWithSaveActions.add(viewerComponent);
                }
                tabbedPane.addTab(name, icon, viewerComponent);
                synchronized(currentViewerComponents) {
                    // currentViewerComponents is also read from other threads
                    currentViewerComponents.add(viewerComponent);
                }

                // The tab just added is the last one, so its index is tabCount - 1.
                tabbedPane.setToolTipTextAt(tabbedPane.getTabCount() - 1, factory.getDescription());
                createdViewers.put(factory, viewerComponent);
            }
            currentDisplayedViewers.add(factory);
        }
    }

    /**
     * Applies to the viewers shown now, and to those created later through createViewerWrapper.
     */
    public void setSplitLocation(ViewersPanelUtilities.ViewerSplitLocation splitLocation) {
        this.splitLocation = splitLocation;
        updateWrappersForSplitLocation();
    }

    public ViewersPanelUtilities.ViewerSplitLocation getSplitLocation() {
        return splitLocation;
    }

    void updateWrappersForSplitLocation() {
        for (DocumentViewerWrapper component : currentViewerComponents) {
            updateWrapperForSplitLocation(component);
        }
    }

    /**
     * Example: left-side split hides toolbar labels, right-side hides expander buttons, top-side
     * collapses the toolbar; document frames call setInSplitLayout again with a "win"-prefixed
     * key, which replaces the first call.
     */
    private void updateWrapperForSplitLocation(DocumentViewerWrapper viewerComponent) {
        viewerComponent.setShowToolbarLabels(!splitLocation.isLeftSide());
        viewerComponent.setShowExpanderButtons(!splitLocation.isRightSide());
        viewerComponent.setSplit(splitLocation.isSplitLocation());
        viewerComponent.setCollapseToolbar(splitLocation.isTopSide());
        viewerComponent.getDocumentViewer().setInSplitLayout(new DocumentViewer.ViewerLocation(splitLocation.isTopSide(), splitLocation.isLeftSide(), splitLocation.getPositionKey()));
        if (location == ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME) {
            viewerComponent.getDocumentViewer().setInSplitLayout(new DocumentViewer.ViewerLocation(splitLocation.isTopSide(), splitLocation.isLeftSide(), "win" + splitLocation.getPositionKey()));
        }
    }

    /**
     * The toolbar is always set on the wrapper, but the right-hand row is added only when the
     * content is not a SpecialDocumentPreview; for a LicenseSpecificComponent the content checked
     * is its first child.
     */
    private void createViewerToolbar(AnnotatedDocument[] docs, DocumentViewerFactory factory, DocumentViewerWrapper viewerComponent, JComponent component) {
        ViewerToolbar toolbar = new ViewerToolbar(
                component, viewerComponent.getActionProvider(), factory
        );
        viewerComponent.setToolbar(toolbar.getToolbar());
        GeneiousActionToolbar actionToolbar = toolbar.getToolbar();
        JPanel rightSidePanel = new JPanel(new BorderLayout());
        rightSidePanel.setOpaque(false);
        rightSidePanel.add(createRightHandToolbar(factory, viewerComponent, docs), BorderLayout.EAST);
        Component content = component;
        if (component instanceof LicenseSpecificComponent) {
            content = component.getComponent(0);
        }
        if (!(content instanceof SpecialDocumentPreview)) {
            rightSidePanel.add(actionToolbar, BorderLayout.CENTER);
            viewerComponent.addToolbar(rightSidePanel);
        }
    }

    /**
     * Returns null when the factory has no icons, giving a tab with no icon.
     */
    private static Icon getIcon(DocumentViewerFactory factory) {
        Icons icons = factory.getIcons();
        Icon icon = null;
        if (icons != null) {
            icon = icons.getIcon16();
        }
        return icon;
    }

    /**
     * The factory gets its own copy of the array; any Throwable is shown in an error dialog and
     * null is returned.
     */
    private DocumentViewer createViewer(AnnotatedDocument[] docs, DocumentViewerFactory factory) {
        DocumentViewer viewer = null;
        AnnotatedDocument[] viewerDocs = docs;
        try {
            viewerDocs = Arrays.copyOf(docs, docs.length);
            viewer = factory.createViewer(viewerDocs);
        } catch (Throwable t) {
            ErrorUtilities.displayTalkbackDialog(t);
        }

        // A pro-only viewer in the free version is replaced by a placeholder viewer built from the
        // same document copy.
        if (viewer != null && factory.isProOnly() && !License.isProVersion()) {
            String message = "This viewer is not available in the free version of " + Program.name() +
                    ". Please consider upgrading to " + License.proVersionName();
            viewer = new RequireProVersionViewerFactory(factory.getName(), factory.getName(), message).createViewer(viewerDocs);
        }

        return viewer;
    }

    /**
     * Only toolbars built later get the split button.
     */
    void setSplitAction(GeneiousAction splitAction) {
        this.splitAction = splitAction;
    }

    public void setCloseSplitAction(GeneiousAction closeSplitAction) {
        this.closeSplitAction = closeSplitAction;
    }

    /**
     * create the top-right hand toolbar. We only show the new window button for the main frame viewer.
     */
    private JToolBar createRightHandToolbar(final DocumentViewerFactory factory, final DocumentViewerWrapper component,
                                            final AnnotatedDocument[] docs) {
        // Buttons are added in this order: split, expand, new window, help, close; expand and help
        // are left out for help-panel viewers.
        JToolBar rightSideButtons = new JToolBar();

        if (splitAction != null) {
            rightSideButtons.add(splitAction.asToolbarButton());
        }

        if (location == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME) {
            // Help-panel viewers open their own documents; other viewers capture the live
            // documents list, so the click opens whatever is selected at that moment.
            final List<AnnotatedDocument> newWindowDocuments;
            if (factory.isDisplayedInHelpPanel()) {
                newWindowDocuments = Arrays.asList(docs);
            } else {
                newWindowDocuments = this.documents;
            }
            GeneiousAction openInNewWindowAction = new GeneiousAction("", "Open current view in a new window", IconUtilities.getIcons("newWindow16.png")) {
                public void actionPerformed(ActionEvent e) {
                    DocumentList docList = new MemoryDocumentList();
                    docList.addAll(newWindowDocuments);
                    openInNewWindow(docList);
                }
            };
            if(!factory.isDisplayedInHelpPanel()) {
                JComponent button = getExpandViewerButton();
                component.addExpanderButton(button);
                rightSideButtons.add(button);
            }
            AbstractButton openInNewWindowBtn = openInNewWindowAction.asToolbarButton();
            component.addExpanderButton(openInNewWindowBtn);
            rightSideButtons.add(openInNewWindowBtn);
            if(!factory.isDisplayedInHelpPanel()) {
                final String codeHelp = factory.getHelp();
                GeneiousAction codeCompletionAction = new GeneiousAction("", "Display help for this viewer", StandardIcons.help.getIcons()) {
                    public void actionPerformed(ActionEvent e) {
                        mainFrameHelper.showHelp();
                    }
                };
                // The help button is disabled when the factory supplies no help text.
                if(codeHelp == null) {
                    codeCompletionAction.setEnabled(false);
                }
                AbstractButton badAPI = codeCompletionAction.asToolbarButton();
                component.addExpanderButton(badAPI);
                rightSideButtons.add(badAPI);
            }
        }
        // Starts hidden and is registered as a split button, so the wrapper decides when it
        // appears.
        if (closeSplitAction != null) {
            AbstractButton closeButton = closeSplitAction.asToolbarButton();
            closeButton.setVisible(false);
            closeButton.setContentAreaFilled(false);
            closeButton.setRolloverIcon(IconUtilities.getIcons("close16_roll_win.png").getIcon16());
            component.addSplitButton(closeButton);
            rightSideButtons.add(closeButton);
        }
        rightSideButtons.setFloatable(false);
        // A light gray line above and below the buttons.
        rightSideButtons.setBorder(new MatteBorder(1, 0, 1, 0, Color.lightGray));
        return rightSideButtons;
    }

    /**
     * Passes the panel's combined Save action to the new window.
     */
    void openInNewWindow(DocumentList docList) {
        DocumentTable.openDocumentsInNewWindow(getSaveAction(), docList, menuHelper, null);
    }

    /**
     * Set when focus is requested before any viewer exists, and cleared by the next rebuild.
     */
    private boolean focusViewerWhenHandleComplete = false;
    public void setTabbedPaneBorder(Border border) {
        tabbedPaneBorder = border;
    }

    private static boolean isAnyViewerCurrentlySaving(Collection<DocumentViewerWrapper> viewers) {
        for (DocumentViewerWrapper viewer : viewers) {
            if (viewer.isCurrentlySaving()) {
                return true;
            }
        }
        return false;
    }

    /**
     * We keep an eye on the license type so that we can refresh Pro-only viewers as appropriate.
     */
    private SimpleListener reloadIfLicenseChanges = null;

    /**
     * Any earlier listener is always removed; passing null only removes. The field keeps the
     * listener alive, since it is registered weakly.
     */
    private void reloadIfLicenseChanges(final Runnable runWhenLicenseChanges) {
        if (reloadIfLicenseChanges != null) {
            License.removeWeakLicenseTypeChangeListener(reloadIfLicenseChanges);
            reloadIfLicenseChanges = null;
        }
        if (runWhenLicenseChanges != null) {
            reloadIfLicenseChanges = new SimpleListener() {
                public void objectChanged() {
                    runWhenLicenseChanges.run();
                }
            };
            License.addWeakLicenseTypeChangeListener(reloadIfLicenseChanges);
        }
    }

    private SimpleListener reloadIfPluginChanges = null;

    private void removeReloadIfPluginChangesListener() {
        if (reloadIfPluginChanges != null) {
            PluginSetChangeNotifier.removeListener(reloadIfPluginChanges);
            reloadIfPluginChanges = null;
        }
    }

    /**
     * Always replaces the previous listener; null only removes it.
     */
    private void reloadIfPluginChanges(final Runnable runWhenPluginSetChanges) {
        removeReloadIfPluginChangesListener();
        if (runWhenPluginSetChanges != null) {
            reloadIfPluginChanges = new SimpleListener() {
                public void objectChanged() {
                    runWhenPluginSetChanges.run();
                }
            };
            PluginSetChangeNotifier.addListener(reloadIfPluginChanges);
        }
    }

    /**
     * Builds a reload for one rebuild's viewers. A viewer whose save action is enabled and whose
     * revisions changed means a conflict. Example with keepLocalChanges true: edited A (revisions
     * changed) and untouched B (revisions unchanged) are both retained; choosing Discard empties
     * the retained set, so both are recreated.
     */
    private Runnable viewerReload(final Map<DocumentViewerFactory, DocumentViewerWrapper> createdViewers, final AnnotatedDocument[] docs, final boolean keepLocalChanges) {
        return new Runnable() {
            public void run() {
                if(isDocumentRestrictionInPlace) { //don't care if these have changed yet.
                    return;
                }
                // Stops if any document has no database or its database is shutting down.
                for (AnnotatedDocument doc : docs) {
                    DatabaseService database = doc.getDatabase();
                    if (database == null || database.hasShutdownOrStartedShuttingDown()) { //the database might be shutting down.
                        return;
                    }
                }
                // Stops if the selection has changed since this reload was created.
                if (!areTheseTheCurrentlyViewedDocuments(Arrays.asList(docs))) {
                    return;
                }
                boolean firstModifiedViewer = true;

                final Map<DocumentViewerFactory, DocumentViewerWrapper> saving = new HashMap<DocumentViewerFactory, DocumentViewerWrapper>();

                for (Map.Entry<DocumentViewerFactory, DocumentViewerWrapper> entry : createdViewers.entrySet()) {
                    DocumentViewerWrapper viewerComponent = entry.getValue();
                    if (viewerComponent.isSaveActionEnabled() && viewerComponent.haveDocumentRevisionNumbersChanged()) {
                        firstModifiedViewer = false;
                    }
                    boolean viewerIsSaving = viewerComponent.isSaveActionEnabled();
                    if (keepLocalChanges) {
                        viewerIsSaving = viewerIsSaving || !viewerComponent.haveDocumentRevisionNumbersChanged();
                    }
                    if (viewerIsSaving) {
                        saving.put(entry.getKey(), entry.getValue());
                    }
                }

                // getAndSet opens only one conflict prompt at a time, and the finally block resets
                // the flag even if the dialog throws.
                if (!firstModifiedViewer && !promptingForWhatToDoAboutSaving.getAndSet(true)) {
                    try {
                        final boolean isMultipleDocuments = docs.length > 1;
                        final String message = (isMultipleDocuments ?
                                "One or more of these documents have changed since you started editing them." :
                                "This document has changed since you started editing it."
                        ) + "\n\nYou may either" + "\n1) Discard the changes you have made in the viewer and show the other changes or" +
                                "\n2) Keep the changes you have made in the viewer and ignore the other changes" +
                                "\n\nIf you choose 2) then you will have the option of saving both versions of the document" +
                                (isMultipleDocuments ? "s" : "") + " later when you click Save.";
                        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{DISCARD_LOCAL_CHANGES, KEEP_LOCAL_CHANGES},
                                CONFLICTING_CHANGES_TITLE, ViewersPanel.this, Dialogs.DialogIcon.WARNING);

                        dialogOptions.setDefaultButton(KEEP_LOCAL_CHANGES);

                        // Discarding empties the retained set, so every viewer is rebuilt from the
                        // newly changed documents.
                        if (Dialogs.showDialog(dialogOptions, message) == DISCARD_LOCAL_CHANGES) {
                            saving.clear();
                        }
                    } finally {
                        promptingForWhatToDoAboutSaving.set(false);
                    }
                }

                Set<DocumentViewerFactory> viewers = new LinkedHashSet<DocumentViewerFactory>();
                // The LinkedHashSet keeps the fresh factory order first and removes duplicates,
                // while retained factories that no longer apply are still included.
                viewers.addAll(Arrays.asList(DocumentViewerManager.getViewerFactories(docs, -1)));
                viewers.addAll(saving.keySet());

                final DocumentViewerFactory[] viewerFactories = viewers.toArray(new DocumentViewerFactory[viewers.size()]);
                // The title is read before the rebuild replaces the pane, so the same viewer can
                // be selected again afterwards.
                int selectedIndex = tabbedPane.getSelectedIndex();
                String selectedTitle = null;
                if (selectedIndex != -1) {
                    selectedTitle = tabbedPane.getTitleAt(selectedIndex);
                }
                handleSetDocumentComplete(docs, viewerFactories, saving);
                if (selectedTitle != null) {
                    selectViewerTab(selectedTitle);
                }
            }
        };
    }

    @Override
    public GeneiousAction getSaveAction() {
        return saveAction;
    }

    /**
     * Runs every child save action that is enabled, iterating over a copy so changes to
     * saveActions during a save do not disturb the loop.
     */
    private GeneiousAction saveAction = new GeneiousAction("Save", "Save changes made to disk", StandardIcons.save.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            for (GeneiousAction action : new ArrayList<GeneiousAction>(saveActions)) {
                if (action.isEnabled()) {
                    action.actionPerformed(e);
                }
            }
        }

        // Enabled when any child save action is enabled, and disabled when the list is empty.
        public boolean isEnabled() {
            for (GeneiousAction action : saveActions) {
                if (action.isEnabled()) {
                    return true;
                }
            }
            return false;
        }
    }.setInMainToolbar(true);

    /**
     * Holds the save actions of the viewers shown now; clearSaveActions detaches the listener and
     * empties it.
     */
    private List<GeneiousAction> saveActions = new ArrayList<GeneiousAction>();
    /**
     * Shared by the unsaved-changes prompt and the conflict prompt, so neither opens while the
     * other is showing.
     */
    private AtomicBoolean promptingForWhatToDoAboutSaving = new AtomicBoolean(false);

    /**
     * Removes all currently displayed viewers, first prompting the user to save changes if needed.
     *
     * @return true if operation completed successfully, otherwise false (if the user chose not to clear the viewers)
     */
    private boolean clearCurrentViewerComponents(NoLongerViewedReason reason) {
        // Returns false while another save prompt is open, so the caller does not go on with a
        // clear.
        if (promptingForWhatToDoAboutSaving.getAndSet(true)) return false;
        try {
            boolean savable = false;
            for (AnnotatedDocument document : documents) {
                // There is something to save if any document is in the local repository or has
                // never been there; if every document was deleted, or there are none, no prompt is
                // shown.
                if (document.isInLocalRepository() || !document.hasEverBeenInLocalRepository()) {
                    savable = true;
                    break;
                }
            }
            if (savable) {
                String message = "This document has unsaved changes which will be lost if not saved, do you want to save the changes?";
                if (reason == NoLongerViewedReason.DOCUMENT_GENERATED) {
                    message = "The current document has unsaved changes and must be closed to view the newly created document. Do you want to save the changes?";
                }
                if (!ViewersPanelUtilities.confirmDiscardChanges(
                        saveAction,
                        message,
                        "Changes could not be saved. Do you want to continue anyway (the unsaved changes will be discarded)?",
                        ViewersPanel.this
                )) {
                    return false;
                }
            }
            // The empty retain list means every viewer gets noLongerViewed(false).
            clearCurrentViewerComponents(Collections.<DocumentViewerWrapper>emptyList());
        } finally {
            promptingForWhatToDoAboutSaving.set(false);
        }

        return true;
    }

    private void clearCurrentViewerComponents(Collection<DocumentViewerWrapper> componentsToRetain) {
        // Iterates a copy, so listener calls can change the list without breaking the loop.
        for (DocumentViewerWrapper component : getViewerWrappers()) {
            if(componentsToRetain.contains(component)) {
                continue;
            }
            NoLongerViewedListener noLongerViewedListener = component.getNoLongerViewedListener();
            if(noLongerViewedListener != null) {
                Logs.fine("((Abortable)component).abort()");
                noLongerViewedListener.noLongerViewed(false);
            }
        }
        Utils.clearToolTipHack();

        // Empties the whole list, including retained wrappers, which createViewerWrapper adds
        // back.
        synchronized(currentViewerComponents) {
            currentViewerComponents.clear();
        }
        clearSaveActions();

        DocumentViewerSynchronizer.removeViewer(this);

        // The menu update may run later if the caller is not on the dispatch thread.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                menuHelper.visibleViewerChanged(); //the set of visible viewers has changed
            }
        });
        removeReloadIfPluginChangesListener();
    }

    private void clearSaveActions() {
        for (GeneiousAction saveAction : saveActions) {
            saveAction.removePropertyChangeListener(saveActionEnabledListener);
        }
        saveActions.clear();
        viewersWithSaveActions.clear();
    }

    /**
     * Every change and copy synchronises on this list, since it is also read from other threads.
     */
    private final List<DocumentViewerWrapper> currentViewerComponents = new ArrayList<DocumentViewerWrapper>();

    /**
     * Resets the viewer state between tests without going through setDocuments.
     */
    void clearStuffForTesting() {
        clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON);
        previousComponent = null;
        clearPluginDocumentCache();
    }

    /**
     * The same list object for the panel's whole life; setDocumentsImpl replaces its contents in
     * place, so captured references see the new selection.
     */
    private List<AnnotatedDocument> documents;

    /**
     * Does nothing with zero or one viewer, because the pane has no tabs then.
     */
    public void selectTabComponent(DocumentViewerWrapper component) {
        if(tabbedPane.getTabCount() == 0) {
            return;
        }
        for(int i = 0; i < tabbedPane.getTabCount(); i++) {
            Component componentAt = tabbedPane.getComponentAt(i);
            if(componentAt == component) {
                tabbedPane.setSelectedIndex(i);

            }
        }
    }

    /**
     * With zero or one viewer the current wrapper is returned whatever the title; a title that
     * matches no tab returns null.
     */
    @Override
    public JComponent selectViewerTab(final String title) {
        final AtomicReference<DocumentViewerWrapper> selected = new AtomicReference<DocumentViewerWrapper>(null);
        if (tabbedPane.getTabCount() == 0) {
            selected.set(getSelectedViewerWrapper());
        } else if (tabbedPane.getTitleAt(tabbedPane.getSelectedIndex()).equals(title)) {
            selected.set(getSelectedViewerWrapper());
        } else {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                        if (tabbedPane.getTitleAt(i).equals(title)) {
                            tabbedPane.setSelectedIndex(i);
                            selected.set(getSelectedViewerWrapper());
                            break;
                        }
                    }
                }
            });
        }
        DocumentViewerWrapper wrapper = selected.get();
        if (wrapper != null) {
            return wrapper.getComponent();
        }
        return null;
    }

    /**
     * A document counts as deleted if it was once in the local repository and no longer is.
     */
    @Override
    public boolean isAnyDocumentDeleted() {
        for (AnnotatedDocument document : documents) {
            if (document.hasEverBeenInLocalRepository() && !document.isInLocalRepository()) {
                return true;
            }
        }
        return false;
    }

    public void addTabChangeListener(SimpleListener listener) {
        tabChangeListeners.add(listener);
    }

    public void removeTabChangeListener(SimpleListener listener) {
        tabChangeListeners.remove(listener);
    }

    private JTabbedPane tabbedPane;
    /** The viewers tab/panel that is currently added to this panel */
    private Component previousComponent;
    private int oldTab = -1;

    private boolean programmaticallySettingTab;
    /**
     * Handles switching between viewer tabs: offers to save changes in the previous viewer and updates the help text.
     */
    private ChangeListener changeListener = new ChangeListener() {

        public void stateChanged(ChangeEvent e) {
            if (tabbedPane.getTabCount() <= 1) {
                return;
            }
            int newIndex = tabbedPane.getSelectedIndex();
            if (newIndex >= 0) {
                if (oldTab != -1 && newIndex != oldTab) {
                    if (oldTab < tabbedPane.getTabCount()) {
                        recordCurrentState();
                        JComponent component = (JComponent) tabbedPane.getComponentAt(oldTab);
                        DocumentViewerWrapper viewerComponent = (DocumentViewerWrapper) component;
                        if (!programmaticallySettingTab && viewerComponent.isSaveActionEnabled()) {
                            final GeneiousAction action = viewerComponent.getSaveAction();
                            String oldTitle = tabbedPane.getTitleAt(oldTab);
                            String newTitle = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
                            String message = oldTitle + " has unsaved changes. Do you want to save those changes so that they are shown in " + newTitle + "?";
                            if (Dialogs.showYesNoDialog(message + "\n\nNote: By choosing no, you can still change back to " + oldTitle +
                                    " and save later as long as you don't change the selected document(s).",
                                    "Unsaved changes", null, Dialogs.DialogIcon.QUESTION)) {

                                // The save action stays enabled after a failed save, and that is
                                // how the failure is detected here.
                                action.actionPerformed(null);
                                if (action.isEnabled()) {
                                    Dialogs.showMessageDialog("Changes could not be saved.");
                                }
                            }
                        }
                        NoLongerViewedListener noLongerViewedListener = viewerComponent.getNoLongerViewedListener();
                        if(noLongerViewedListener != null) {
                            Logs.fine("((Abortable)component).abort() from changeListener");
                            noLongerViewedListener.noLongerViewed(true);
                        }
                        if(!programmaticallySettingTab) {
                            focusExportableComponent();
                        }

                        DocumentViewerFactory viewerFactory = currentDisplayedViewers.get(newIndex);
                        if(viewerFactory != null) {
                            final String name = viewerFactory.getName() + " Help";
                            final String help = viewerFactory.getHelp();
                            mainFrameHelper.setHelpText(name, help != null ? help : NO_HELP_HELP);
                        }
                    }
                }
                // Remembered for the next change, whether or not a switch happened.
                oldTab = tabbedPane.getSelectedIndex();
            }
            menuHelper.visibleViewerChanged();
            tabChangeListeners.fire();
        }
    };

    private SimpleListenerManager tabChangeListeners = new SimpleListenerManager();

    /**
     * HTML shown in the help panel when a factory has no help text.
     */
    private static final String NO_HELP_HELP = "<i><font color=\"gray\">No help available for this viewer</font></i>";

    private MenuHelper menuHelper;

    private DocumentCache pluginDocumentCacheForCurrentDocuments = null;

    /**
     * Should be called whenever the selected documents change.
     */
    private void clearPluginDocumentCache() {
        // Also removes the selection listener, so no pending selection work is dispatched for
        // documents that are no longer selected.
        pluginDocumentCacheForCurrentDocuments = null;
        ViewersPanelUtilities.removeListener(currentSetSelectionListener);
    }


    private final PropertyChangeListener saveActionEnabledListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Runs on every save-action property change; whenever two or more actions are enabled
            // at once, a warning is shown.
            DocumentViewerWrapper firstEnabled = null;
            for (DocumentViewerWrapper viewer : viewersWithSaveActions) {
                if(viewer.getSaveAction().isEnabled()) {
                    if(firstEnabled != null) {
                        Dialogs.showMessageDialog("<html><b>Editing the same document in more than one viewer is not recommended.</b><br><br>" +
                                "It is not possible to merge the changes from several viewers.<html>", "Editing Not Recommended", ViewersPanel.this, Dialogs.DialogIcon.WARNING);
                    }
                    firstEnabled = viewer;
                }
            }
            // Editing is allowed only while no viewer has pending changes; as soon as one has, the
            // others are told to stop editing.
            boolean enabled = firstEnabled == null;
            DocumentViewerSynchronizer.setEditingEnabled2(documents, enabled, "<html><b>Documents can only be edited in one viewer at a time.</b><br><br>To edit in this view you must save changes in the currently edited view.</html>");
        }
    };

    /**
     * Worked out from the component on display: the selected tab of the pane, the single wrapper,
     * or null for an empty panel or an empty selection.
     */
    @Override
    public DocumentViewerWrapper getSelectedViewerWrapper() {
        if(getDocuments().size() == 0) {
            return null;
                   }
        if (previousComponent == null) {
            return null;
        } else if (previousComponent instanceof JTabbedPane) {
            return ((DocumentViewerWrapper)((JTabbedPane)previousComponent).getSelectedComponent());
        } else if (previousComponent instanceof DocumentViewerWrapper) {
            return (DocumentViewerWrapper) previousComponent;
               }
        return null;
    }

    /**
     * @return a copy of the current viewer wrappers
     */
    private List<DocumentViewerWrapper> getViewerWrappers() {
        // Returns a copy taken under the lock, so callers can iterate while viewers are being
        // added or cleared.
        synchronized(currentViewerComponents) {
            return new ArrayList<DocumentViewerWrapper>(currentViewerComponents);
               }
           }

    /**
     * The selected wrapper comes first, and the rest follow in the order they were created.
     */
    @Override
    public List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst() {
        final DocumentViewerWrapper selected = getSelectedViewerWrapper();
        List<DocumentViewerWrapper> toReturn = new ArrayList<DocumentViewerWrapper>();
        if (selected != null) {
            toReturn.add(selected);
           }
        for (DocumentViewerWrapper currentViewerComponent : getViewerWrappers()) {
            if (currentViewerComponent == selected) {
                continue;
            }
            toReturn.add(currentViewerComponent);
        }
        return toReturn;
    }

    private void focusExportableComponent() {
        DocumentViewerWrapper viewer = getSelectedViewerWrapper();
        // With no viewer yet, the request waits until the next rebuild finishes.
        if (viewer != null) {
            final JComponent component = viewer.getComponent();
            Utils.invokeLaterLater(new Runnable() {
                public void run() {
                    component.requestFocusInWindow();
                    menuHelper.visibleViewerChanged();
                }
            });
        } else {
            focusViewerWhenHandleComplete = true;
        }
    }

    public String getNameForDocuments() {
        return DocumentListUtilities.getName(documents);
    }

    public List<AnnotatedDocument> getDocuments() {
        return documents;
    }

    public boolean isViewingDocument(AnnotatedPluginDocument doc) {
        return documents.contains(doc);
    }

    /**
     * Clearing goes through the normal save prompt and can be cancelled, returning false.
     */
    public boolean clear(NoLongerViewedReason reason) {
        return setDocumentsImpl(new MemoryDocumentList(), reason, null);
    }

    /**
     * A non-empty selection identical to the current one is a no-op that returns true; an empty
     * selection always goes ahead.
     */
    public boolean setDocuments(List<AnnotatedDocument> docs, Runnable runWhenComplete) {
        if (!docs.isEmpty() && areTheseTheCurrentlyViewedDocuments(docs)) {
            return true;
        }
        return setDocumentsImpl(docs, NoLongerViewedReason.NO_SPECIFIC_REASON, runWhenComplete);
    }

    private boolean setDocumentsImpl(List<AnnotatedDocument> docs, NoLongerViewedReason reason, Runnable runWhenComplete) {
        Utils.assertIsDispatchThread();
        // Clearing must come before documents is replaced, because the save prompt checks the old
        // documents.
        if (!clearCurrentViewerComponents(reason)) {
            return false;
        }
        this.documents.clear();
        this.documents.addAll(docs);
        clearPluginDocumentCache();
        return handleSetDocuments1(runWhenComplete);
    }

    /**
     * May be called only once, on the dispatch thread; afterwards any rebuild returns at once.
     */
    public void dispose() {
        assert !isDisposed;
        Utils.assertIsDispatchThread();
        isDisposed = true;
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(viewerFocusListener);
        ViewersPanelUtilities.removeListener(currentSetSelectionListener);
    }

    public Dimension getMinimumSize() {
        // A taller minimum is used while any viewer is shown.
        if (this.getViewerWrappers().size() != 0) {
            return new Dimension(250, 200);
        }

            return new Dimension(250, 80);
           }

    public ViewersPanelUtilities.ViewerLocation getViewerLocation() {
        return location;
       }

    /**
     * Uses the lock of the first document's writable database; for no documents, a null first
     * document or a non-writable database, a fresh object is returned.
     */
    private Object getLock(AnnotatedDocument[] doc) {
        if (doc.length > 0 && doc[0] != null) {
            DatabaseService database = doc[0].getDatabase();
            if(database instanceof WritableDatabaseService) {
                return ((WritableDatabaseService)database).getLock();
                   }
               }
        return new Object();
    }
}
