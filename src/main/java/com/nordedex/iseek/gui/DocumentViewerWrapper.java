package com.nordedex.iseek.gui;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A viewer's component in a viewers panel tab, with its toolbar above it. It remembers the
 * revision numbers of the documents it was made for, so a later change to them can be seen.
 */
public class DocumentViewerWrapper extends JPanel {

    private final DocumentViewer documentViewer;
    private final DocumentViewerFactory viewerFactory;
    private final AnnotatedDocument[] documents;
    private final int[] revisionNumbers;
    private final ViewersPanel viewersPanel;

    private final JPanel toolbarPanel = new JPanel(new BorderLayout());
    private GeneiousActionToolbar toolbar = null;

    /** Shown unless the wrapper is on the right of a split. */
    private final List<JComponent> expanderButtons = new ArrayList<JComponent>();
    /** Shown only while the wrapper is in a split layout. */
    private final List<JComponent> splitButtons = new ArrayList<JComponent>();

    private boolean showToolbarLabels = true;
    private boolean split = false;

    public DocumentViewerWrapper(DocumentViewer documentViewer, DocumentViewerFactory viewerFactory, AnnotatedDocument[] documents, ViewersPanel viewersPanel) {
        super(new BorderLayout());
        this.documentViewer = documentViewer;
        this.viewerFactory = viewerFactory;
        this.documents = documents;
        this.viewersPanel = viewersPanel;
        revisionNumbers = new int[documents.length];
        for (int i = 0; i < documents.length; i++) {
            revisionNumbers[i] = documents[i].getRevisionNumber();
        }
        toolbarPanel.setOpaque(false);
        add(toolbarPanel, BorderLayout.NORTH);
        JComponent component = getComponent();
        if (component != null) {
            add(component, BorderLayout.CENTER);
        }
    }

    public DocumentViewer getDocumentViewer() {
        return documentViewer;
    }

    public DocumentViewerFactory getViewerFactory() {
        return viewerFactory;
    }

    public ViewersPanel getViewersPanel() {
        return viewersPanel;
    }

    /**
     * The viewer's own component, or null when there is no viewer.
     */
    public JComponent getComponent() {
        return documentViewer == null ? null : documentViewer.getComponent();
    }

    public ActionProvider getActionProvider() {
        return documentViewer == null ? null : documentViewer.getActionProvider();
    }

    /**
     * The save action of the viewer's action provider, if it has one.
     */
    public GeneiousAction getSaveAction() {
        ActionProvider actionProvider = getActionProvider();
        return actionProvider == null ? null : actionProvider.getSaveAction();
    }

    public boolean isSaveActionEnabled() {
        GeneiousAction saveAction = getSaveAction();
        return saveAction != null && saveAction.isEnabled();
    }

    /**
     * True once any of the documents has a revision number other than the one it had when this
     * wrapper was made.
     */
    public boolean haveDocumentRevisionNumbersChanged() {
        for (int i = 0; i < documents.length; i++) {
            if (documents[i].getRevisionNumber() != revisionNumbers[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The viewer, or else its component, when it wants to know that it is no longer viewed.
     */
    public NoLongerViewedListener getNoLongerViewedListener() {
        if (documentViewer instanceof NoLongerViewedListener) {
            return (NoLongerViewedListener) documentViewer;
        }
        Component component = getComponent();
        if (component instanceof NoLongerViewedListener) {
            return (NoLongerViewedListener) component;
        }
        return null;
    }

    /**
     * True while the viewer's save is under way: its save action is still enabled although the
     * documents already carry new revision numbers.
     */
    public boolean isCurrentlySaving() {
        return isSaveActionEnabled() && haveDocumentRevisionNumbersChanged();
    }

    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return documentViewer == null ? null : documentViewer.getIncomingMessageHandler();
    }

    public void setOutgoingMessageHandler(DocumentViewerMessageHandler handler) {
        if (documentViewer != null) {
            documentViewer.setOutgoingMessageHandler(handler);
        }
    }

    public Findable getFindable() {
        return documentViewer == null ? null : documentViewer.getFindable();
    }

    public void setToolbar(GeneiousActionToolbar toolbar) {
        this.toolbar = toolbar;
        setShowToolbarLabels(showToolbarLabels);
    }

    /**
     * Adds a row of tools above the viewer.
     */
    public void addToolbar(JComponent toolbarRow) {
        toolbarPanel.add(toolbarRow, BorderLayout.CENTER);
        revalidate();
    }

    public void addExpanderButton(JComponent button) {
        expanderButtons.add(button);
    }

    public void addSplitButton(JComponent button) {
        splitButtons.add(button);
        button.setVisible(split);
    }

    /**
     * Buttons of the action toolbar show their text, or only their icons.
     */
    public void setShowToolbarLabels(boolean show) {
        showToolbarLabels = show;
        if (toolbar != null) {
            for (Component component : toolbar.getComponents()) {
                if (component instanceof AbstractButton && ((AbstractButton) component).getIcon() != null) {
                    ((AbstractButton) component).setHideActionText(!show);
                }
            }
            toolbar.revalidate();
        }
    }

    public void setShowExpanderButtons(boolean show) {
        for (JComponent button : expanderButtons) {
            button.setVisible(show);
        }
    }

    /**
     * In a split layout the split buttons show and the viewer gets a border.
     */
    public void setSplit(boolean split) {
        this.split = split;
        for (JComponent button : splitButtons) {
            button.setVisible(split);
        }
        setBorder(split ? BorderFactory.createEtchedBorder() : null);
    }

    /**
     * A collapsed toolbar row is hidden, leaving the viewer all the room.
     */
    public void setCollapseToolbar(boolean collapse) {
        toolbarPanel.setVisible(!collapse);
        revalidate();
    }
}
