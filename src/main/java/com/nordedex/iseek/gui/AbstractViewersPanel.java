package com.nordedex.iseek.gui;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.services.ServicePanelProvider;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base for the panels that host document viewers, including the toolbar toggle that expands the
 * viewer area.
 */
public abstract class AbstractViewersPanel extends JPanel {

    private static final Icons EXPAND_ICONS = IconUtilities.getIcons("expandViewer16.png");
    private GeneiousAction.ToggleAction expandViewerAction;
    private final ServicePanelProvider mainFrameHelper;

    public AbstractViewersPanel(final ServicePanelProvider mainFrameHelper) {
        this.mainFrameHelper = mainFrameHelper;
        // The toggle sits in the main toolbar; each toggle forwards the action's current selected
        // state to the main frame helper.
        this.expandViewerAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("",
                "Expand the viewer panel so it fills the whole window, click again to return to normal.",
                EXPAND_ICONS).setInMainToolbar(true, 0.33)) {
            @Override
            public void actionToggled(ActionEvent e, boolean selected) {
                mainFrameHelper.setViewerExpanded(isSelected());
            }
        };
    }

    /**
     * The button is backed by the action, so it reflects selection changes made through
     * setViewerExpanded.
     */
    public JComponent getExpandViewerButton() {
        return expandViewerAction.asToolbarButton();
    }

    public abstract void removeDocumentRestriction(Runnable runnable);

    /**
     * Gets the {@link com.nordedex.geneious.publicapi.plugin.GeneiousAction} which performs the display of the save dialog
     *
     * @return The {@link com.nordedex.geneious.publicapi.plugin.GeneiousAction} which performs the display of the save dialog
     */
    public abstract GeneiousAction getSaveAction();

    /**
     * Unsaved state is read from the save action, so implementations must keep that action enabled
     * exactly while there are changes to save.
     */
    public boolean hasUnsavedChanges() {
        return getSaveAction().isEnabled();
    }

    public abstract void selectTabComponent(DocumentViewerWrapper dvw);

    /**
     * Selects the viewer tab with the given name. Returns the component representing the selected tab.
     *
     * @param tabName the name of the tab to select
     * @return the component representing the tab or <code>null</code> if no tab was selected
     */
    public abstract JComponent selectViewerTab(String tabName);

    /**
     * @return <code>true</code> if any document represented in this ViewersPanel has been deleted since
     *         this ViewersPanel was initially created, <code>false</code> otherwise
     */
    public abstract boolean isAnyDocumentDeleted();

    public void setViewerExpanded(boolean expanded) {
        expandViewerAction.setSelected(expanded);
    }

    public abstract DocumentViewerWrapper getSelectedViewerWrapper();

    /**
     * Gets the DocumentViewerWrapper objects representing the viewers.
     *
     * @return the DocumentViewerWrapper objects representing the viewers. The first entry is the viewer in focus if
     *         there is one.
     */
    public abstract List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst();

    /**
     * A user-friendly name for the documents.
     *
     * @return A user-friendly name for the documents.
     */
    public abstract String getNameForDocuments();

    /**
     * The documents being viewed.
     *
     * @return The documents being viewed.
     */
    public abstract List<AnnotatedDocument> getDocuments();

    /**
     * Clears the viewer of all documents.
     *
     * @return False if this cannot be done, nothing will be changed.
     */
    public final boolean clear() {
        // Uses NO_SPECIFIC_REASON; the same rule applies that false means nothing changed.
        return clear(NoLongerViewedReason.NO_SPECIFIC_REASON);
    }

    /**
     * Clears the viewer of all documents, and all other (optional) behavior.
     *
     * @param reason - the reason that the documents are no longer being viewed
     * @return False if this cannot be done, nothing will be changed.
     */
    public abstract boolean clear(NoLongerViewedReason reason);

    /**
     * Set the documents to be viewed.
     *
     * @param annotatedDocuments The documents being viewed
     * @return false if the documents have not been added.
     */
    public abstract boolean setDocuments(List<AnnotatedDocument> annotatedDocuments, Runnable callback);


    /**
     * Performs housekeeping such as disconnecting listeners, and calling dispose on the Document viewers.
     */
    public abstract void dispose();

    public abstract boolean isViewingDocument(AnnotatedPluginDocument document);

    /**
     * Does nothing by default.
     */
    public void refreshFocusOwner() {

    }


    /**
     * A SplittableViewersPanel ancestor takes priority over a nearer ViewersPanel; the
     * ViewersPanel search runs only when the first search yields null.
     */
    public static AbstractViewersPanel getDocumentPanelParent(Component c) {
        AbstractViewersPanel p = getDocumentPanelParent(c, SplittableViewersPanel.class);
        if(p != null) {
            return p;
        }
        return getDocumentPanelParent(c, ViewersPanel.class);
    }

    /**
     * Walks up the parent chain from c. The first ancestor of the requested type decides the
     * result. If it has no viewer wrappers, or its first wrapper has no viewer, null is returned
     * without looking further up.
     */
    public static AbstractViewersPanel getDocumentPanelParent(Component c, Class<? extends AbstractViewersPanel> clazz) {
        if(c == null) {
            return null;
        }
        if(clazz.isAssignableFrom(c.getClass())) {
            AbstractViewersPanel parent = (AbstractViewersPanel) c;
            List<DocumentViewerWrapper> viewerWrappers =
                    parent.getViewerWrappersWithSelectedFirst();
            if((viewerWrappers.size() == 0 || viewerWrappers.get(0).getDocumentViewer() == null)) {
                return null;
            }
            return parent;
        }
        return getDocumentPanelParent(c.getParent(), clazz);
    }

    /**
     * Package-private hook for tests.
     */
    abstract void clearStuffForTesting();
}
