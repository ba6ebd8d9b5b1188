/*
 * Links viewers showing the same list of documents, so that messages and sequence selections sent
 * by one reach the others and an editing state applies to all their panels. Static maps key a
 * ViewerGroup by a copy of the document list and record which list each ViewersPanel was
 * registered with. The registering and query methods are synchronized on the class and find groups
 * by list equality. Each viewer added gets an outgoing handler that loops over the other viewers'
 * incoming handlers. A panel must be removed before it is registered with a different list, and a
 * group is dropped when its last panel goes.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.iseek.plugin.NoDocumentViewerFactory;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jdom.Element;

/**
 * Handles linking viewers so that selection and edit lock messages are passed between them. This class is used for
 * viewers in the same panel and viewers in different panels.
 */
public class DocumentViewerSynchronizer {
    /**
     * Keys are compared with List.equals, so the same documents in the same order share a group,
     * while a different order makes a separate group.
     */
    private static final Map<List<AnnotatedDocument>, ViewerGroup> viewerGroups = new HashMap<List<AnnotatedDocument>, ViewerGroup>();
    /**
     * Each panel maps to exactly one document list, which removeViewer uses to find its group.
     */
    private static final Map<ViewersPanel, List<AnnotatedDocument>> panelDocuments = new HashMap<ViewersPanel, List<AnnotatedDocument>>();

    private static class ViewerGroup {
        /**
         * Only viewers that supplied an incoming handler appear here; others can send messages but
         * never receive them.
         */
        private final Map<DocumentViewerWrapper, DocumentViewerMessageHandler> handlersByViewer = Collections.synchronizedMap(new HashMap<DocumentViewerWrapper, DocumentViewerMessageHandler>());
        /**
         * Set by the first propagation and not cleared here; after that, only a panel's currently
         * selected viewer may start a propagation.
         */
        private final AtomicBoolean selectionLocked = new AtomicBoolean(false);
        /**
         * Re-entrancy guard: while one receiver is handed a selection, any propagation it triggers
         * returns false at once instead of looping.
         */
        private final AtomicBoolean forwardingSelection = new AtomicBoolean(false);
        private final List<AnnotatedDocument> documents;
        private final Map<ViewersPanel, List<DocumentViewerWrapper>> wrappersByPanel = new HashMap<ViewersPanel, List<DocumentViewerWrapper>>();
        /**
         * Kept so panels added later receive the group's current editing state.
         */
        private boolean editingEnabled = true;
        private String editingMessage = null;

        ViewerGroup(List<AnnotatedDocument> documents) {
            this.documents = documents;
        }

        public void addViewer(final DocumentViewerWrapper viewer, final ViewersPanel panel) {
            List<DocumentViewerWrapper> wrappers = wrappersByPanel.get(panel);
            if(wrappers == null) {
                wrappers = new ArrayList<DocumentViewerWrapper>();
                wrappersByPanel.put(panel, wrappers);
            }
            wrappers.add(viewer);

            final DocumentViewerMessageHandler incomingHandler = viewer.getIncomingMessageHandler();
            if(incomingHandler != null) {
                handlersByViewer.put(viewer, incomingHandler);
            }
            viewer.setOutgoingMessageHandler(new DocumentViewerMessageHandler() {
                @Override
                public boolean handleMessage(Element message, String messageType, boolean mouseDragging) {
                    boolean handled = false;
                    for(Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler> entry : handlersByViewer.entrySet()) {
                        DocumentViewerMessageHandler handler = entry.getValue();
                        // Skips the sender's own handler by reference; a sender with no incoming
                        // handler skips nothing, since null is never stored.
                        if(handler != incomingHandler) {
                            boolean currentHandled = handler.handleMessage(message, messageType, mouseDragging);
                            handled = handled || currentHandled;
                            // When dragging, the sender's panel switches to the tab of each viewer
                            // that handled the message.
                            if(mouseDragging && currentHandled) {
                                panel.selectTabComponent(entry.getKey());
                            }
                        }
                    }
                    return handled;
                }

                @Override
                public boolean setSequenceSelection(SequenceSelection sequenceSelection, String senderMessageType) {
                    Utils.assertIsDispatchThread();
                    // Allowed when the sender is its panel's selected viewer, or when no selection
                    // has yet been propagated in this group.
                    if(panel.getSelectedViewerWrapper() == viewer || !selectionLocked.get()) {
                        return propagateSelection(sequenceSelection, senderMessageType, incomingHandler, panel);
                    }
                    return false;
                }
            });
            panel.setEditingEnabled(editingEnabled, editingMessage);
        }

        /**
         * True if any panel in this group is currently split.
         */
        private boolean hasSplitPanel() {
            for (ViewersPanel panel : wrappersByPanel.keySet()) {
                if(panel.getSplitLocation().isSplitLocation()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Drops the handlers of every wrapper the panel registered, so they stop receiving
         * messages.
         */
        public void removeViewerPanel(ViewersPanel panel) {
            List<DocumentViewerWrapper> locations = wrappersByPanel.get(panel);
            if(locations != null) {
                for (DocumentViewerWrapper location : locations) {
                    handlersByViewer.remove(location);
                }
                wrappersByPanel.remove(panel);
            }
        }

        public boolean isEmpty() {
            return wrappersByPanel.isEmpty();
        }

        /**
         * Sets the lock and, for a main-frame panel, updates OperationManager before looking up
         * the panel's wrappers, so both happen even when the panel has none here and false is
         * returned.
         */
        boolean propagateSelection(final SequenceSelection sequenceSelection, String senderMessageType, DocumentViewerMessageHandler handler, ViewersPanel panel) {
            if(forwardingSelection.get()) {
                return false;
            }
            selectionLocked.set(true);
            if(panel.getViewerLocation() == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME) {
                OperationManager.setSelectedSequences(documents, sequenceSelection);
            }
            boolean handled = false;
            final List<DocumentViewerWrapper> locations = wrappersByPanel.get(panel);
            if(locations == null) {
                return false;
            }
            for (Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler> entry : handlersByViewer.entrySet()) {
                DocumentViewerMessageHandler currentHandler = entry.getValue();
                if(currentHandler == handler) {
                    continue;
                }
                DocumentViewerWrapper viewer = entry.getKey();
                //Skip viewers whose documents have changed, and viewers in other panels unless a panel is split
                if(viewer.haveDocumentRevisionNumbersChanged() || !hasSplitPanel() && !locations.contains(viewer)) {
                    continue;
                }
                // The flag is raised only around each single call, so a propagation started by the
                // receiver stops at the guard.
                forwardingSelection.set(true);
                boolean currentHandled = currentHandler.setSequenceSelection(sequenceSelection, senderMessageType);
                forwardingSelection.set(false);
                handled = handled || currentHandled;
            }
            return handled;
        }

        /**
         * Stores the state for future panels, then applies it to every panel already in the group.
         */
        public void setEditing(boolean enabled, final String message) {
            this.editingEnabled = enabled;
            this.editingMessage = message;
            for(Map.Entry<ViewersPanel, List<DocumentViewerWrapper>> entry : wrappersByPanel.entrySet()) {
                entry.getKey().setEditingEnabled(enabled, message);
            }
        }
    }

    /**
     * Adds a viewer to a DocumentViewerSynchronizer
     * @param documents The documents being viewed
     * @param viewer    The viewer that should be synchronised with viewers viewing the same documents
     * @param panel The ViewerPanel that the viewer is in.
     */
    public synchronized static void addViewer(List<AnnotatedDocument> documents, DocumentViewerWrapper viewer, final ViewersPanel panel) {
        // Viewers from NoDocumentViewerFactory are never synchronized.
        if(viewer.getViewerFactory() instanceof NoDocumentViewerFactory) {
            return;
        }
        documents = new ArrayList<AnnotatedDocument>(documents); //This doesn't check that there are viewers for all the documents and that the revision numbers are correct.
        // The copy is the map key, so later changes to the caller's list cannot change the key's
        // equality or hash.
        ViewerGroup group = viewerGroups.get(documents);
        if(group == null) {
            group = new ViewerGroup(documents);
            viewerGroups.put(documents, group);
        }
        // Registering a panel again with an equal list is allowed; a different list throws.
        if(!panelDocuments.containsKey(panel)) {
            panelDocuments.put(panel, documents);
        }
        else if(!panelDocuments.get(panel).equals(documents)) {
            throw new IllegalStateException("ViewersPanel should have been removed from MessageHandlerManager before changing its documents");
        }
        group.addViewer(viewer, panel);
    }

    /**
     * Removes a viewer panel and its viewers from synchronization.
     *
     * @param panel the ViewersPanel that is being removed entirely from the document group
     */
    public synchronized static void removeViewer(ViewersPanel panel) {
        // Panels that were never registered are ignored.
        List<AnnotatedDocument> documents = panelDocuments.get(panel);
        if(documents == null) {
            return;
        }
        ViewerGroup group = viewerGroups.get(documents);
        group.removeViewerPanel(panel);
        // Removing an empty group means a later addViewer for the same documents starts with fresh
        // state: editing enabled and selection unlocked.
        if(group.isEmpty()) {
            viewerGroups.remove(documents);
        }
        panelDocuments.remove(panel);
    }

    /**
     * @param documents the documents to propagate the selection for.
     * @param sequenceSelection the sequenceSelection to propagate
     * @param sharedPanel the ViewerPanel to propagate the selection over.
     */
    public synchronized static void setSequenceSelection2(List<AnnotatedDocument> documents, SequenceSelection sequenceSelection, ViewersPanel sharedPanel) {
        // A null sender handler means no receiver is skipped as the sender; nothing happens when
        // no group exists for this exact list.
        ViewerGroup group = viewerGroups.get(documents);
        if(group != null) {
            group.propagateSelection(sequenceSelection, "", null, sharedPanel);
        }
    }

    /**
     * No-op when no group is registered for an equal list.
     */
    public synchronized static void setEditingEnabled2(List<AnnotatedDocument> documents, boolean enabled, String message) {
        ViewerGroup group = viewerGroups.get(documents);
        if(group != null) {
            group.setEditing(enabled, message);
        }
    }

    /**
     * Once documents with unsaved changes are closed in one viewer, the others viewing them are
     * given the editing state again.
     */
    public synchronized static void handleDocumentsClosed(List<? extends AnnotatedPluginDocument> documents, boolean enabled, String message) {
        // The lookup uses list equality against the stored copies, so any list with the same
        // elements in order finds the group.
        ViewerGroup group = viewerGroups.get(documents);
        if(group != null) {
            group.setEditing(enabled, message);
        }
    }

    /**
     * The same as handleDocumentsClosed, for a frame closing its documents.
     */
    public static void notifyDocumentsClosed(List<? extends AnnotatedPluginDocument> documents, boolean enabled, String message) {
        // Not synchronized itself, but the call it delegates to is.
        handleDocumentsClosed(documents, enabled, message);
    }
}

