package com.nordedex.geneious.publicapi.plugin;

import javax.swing.JComponent;

/**
 * Shows documents. Created by a {@link DocumentViewerFactory} each time documents are selected, and
 * shown in a tab of the viewer area.
 */
public abstract class DocumentViewer {
    private DocumentViewerMessageHandler outgoingMessageHandler;

    /**
     * @return the component that shows the documents.
     */
    public abstract JComponent getComponent();

    /**
     * @return the actions this viewer offers, or null if it has none.
     */
    public ActionProvider getActionProvider() {
        return null;
    }

    /**
     * @return what to print or save as an image when this viewer is selected, or null to print the
     * component.
     */
    public ExtendedPrintable getExtendedPrintable() {
        return null;
    }

    /**
     * Turns editing in this viewer on or off, e.g. while the documents cannot be saved. Viewers that
     * edit their documents override this; the others have nothing to turn off.
     * @param tooltip why editing is off, to show on the disabled controls; null when it is on
     */
    public void setEditingEnabled(boolean enabled, String tooltip) {
    }

    /**
     * @return what finds text in this viewer, or null if it can't.
     */
    public Findable getFindable() {
        return null;
    }

    /**
     * @return a listener told when this viewer is taken off the screen, or null.
     */
    public NoLongerViewedListener getNoLongerViewedListener() {
        return null;
    }

    /**
     * @return the handler for messages other viewers send to this one, or null if it takes none.
     */
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return null;
    }

    /**
     * Set by the program; a viewer sends messages to the other viewers through
     * {@link #getOutgoingMessageHandler()}.
     */
    public void setOutgoingMessageHandler(DocumentViewerMessageHandler outgoingMessageHandler) {
        this.outgoingMessageHandler = outgoingMessageHandler;
    }

    /**
     * @return the handler to send messages to the other viewers through, or null if there are none.
     */
    protected DocumentViewerMessageHandler getOutgoingMessageHandler() {
        return outgoingMessageHandler;
    }

    /**
     * Tells the viewer which part of a split view it is shown in, so it can keep settings apart.
     */
    public void setInSplitLayout(ViewerLocation location) {
    }

    /**
     * Where a viewer is shown when the viewer area is split.
     */
    public static final class ViewerLocation {
        private final boolean topSide;
        private final boolean leftSide;
        private final String identifier;

        public ViewerLocation(boolean topSide, boolean leftSide, String identifier) {
            this.topSide = topSide;
            this.leftSide = leftSide;
            this.identifier = identifier;
        }

        public boolean isTopSide() {
            return topSide;
        }

        public boolean isLeftSide() {
            return leftSide;
        }

        /**
         * @return a key naming this position, for storing settings per position.
         */
        public String getIdentifier() {
            return identifier;
        }
    }
}
