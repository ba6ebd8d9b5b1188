package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;

import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * The actions a {@link DocumentViewer} offers: those on its own toolbar, those that take over the
 * program's standard edit actions (cut, copy, paste...) while it is selected, and external actions
 * placed in the main menus. Everything defaults to none; a viewer overrides what it has.
 */
public abstract class ActionProvider {
    private final SimpleListenerManager actionsChangedListeners = new SimpleListenerManager();

    /**
     * @return actions shown on the viewer's toolbar.
     */
    public List<GeneiousAction> getOtherActions() {
        return Collections.emptyList();
    }

    /**
     * @return components shown on the viewer's toolbar beside its actions.
     */
    public List<GeneiousActionToolbar.CustomToolbarComponent> getCustomToolbarComponents() {
        return Collections.emptyList();
    }

    /**
     * @return actions placed in the main menus while the viewer is shown. Each must share its
     * GeneiousActionOptions with an action from {@link DocumentViewerFactory#getPossibleExternalActions()}.
     */
    public List<GeneiousAction> getExternalActions() {
        return Collections.emptyList();
    }

    /**
     * @return the action that saves changes made in the viewer, or null. It must start disabled.
     */
    public GeneiousAction getSaveAction() {
        return null;
    }

    public GeneiousAction getBackAction() {
        return null;
    }

    public GeneiousAction getForwardAction() {
        return null;
    }

    public GeneiousAction getCutAction() {
        return null;
    }

    public GeneiousAction getCopyAction() {
        return null;
    }

    public GeneiousAction getPasteAction() {
        return null;
    }

    public GeneiousAction getDeleteAction() {
        return null;
    }

    public GeneiousAction getUndoAction() {
        return null;
    }

    public GeneiousAction getRedoAction() {
        return null;
    }

    public GeneiousAction getSelectAllAction() {
        return null;
    }

    /**
     * The listener is told when the actions this provider returns change.
     */
    public void addActionsChangedListener(SimpleListener listener) {
        actionsChangedListeners.add(listener);
    }

}
