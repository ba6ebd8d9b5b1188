/*
 * Builds a GeneiousActionToolbar for a document viewer from an ActionProvider: Back and Forwards
 * buttons wrapping the provider's navigation actions, then its other actions, then its save
 * action. Toolbar preferences are stored under the viewer factory's class package. Whenever the
 * provider reports a change, the toolbar is emptied and rebuilt the same way. The navigation
 * buttons are also bound to keyboard shortcuts on the focus component.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.ViewerShortcuts;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.border.MatteBorder;

import org.virion.jam.util.SimpleListener;

public class ViewerToolbar {
    private GeneiousActionToolbar toolbar;

    public GeneiousActionToolbar getToolbar() {
        return toolbar;
    }

    /**
     * @param focusComponent The component that you don't want to steal the focus when the toolbar buttons are clicked
     */
    public ViewerToolbar(final JComponent focusComponent, final ActionProvider actionProvider, DocumentViewerFactory viewerFactory) {
        // Keyed by the factory class's package, so factories in the same package share toolbar
        // settings.
        Preferences preferences = Preferences.userNodeForPackage(viewerFactory.getClass());
        // This local shadows the field; the listener captures the local, and the field is set to
        // the same object at the end.
        final GeneiousActionToolbar toolbar = new GeneiousActionToolbar(preferences, false, true, true);
        toolbar.setIconSizeOptionEnabled(false);
        toolbar.setFocusComponent(focusComponent);
        // With a null provider the toolbar gets only its border and no actions.
        if(actionProvider != null) {
            SimpleListener actionsChangedListener = new SimpleListener() {
                public void objectChanged() {
                    // Emptying first keeps a rebuild from duplicating buttons.
                    toolbar.removeAll();
                    addNavigationActions(focusComponent, actionProvider, toolbar);
                }
            };
            actionProvider.addActionsChangedListener(actionsChangedListener);
            addNavigationActions(focusComponent, actionProvider, toolbar);
        }
        toolbar.setBorder(new MatteBorder(1, 0, 1, 0, Color.lightGray));
        this.toolbar = toolbar;
    }

    private void addNavigationActions(final JComponent focusComponent, final ActionProvider actionProvider, final GeneiousActionToolbar toolbar) {
        final GeneiousAction backAction = actionProvider.getBackAction();
        final GeneiousAction forwardAction = actionProvider.getForwardAction();
        // Back and forward must come as a pair; if only one is non-null, a RuntimeException stops
        // the toolbar build.
        if(backAction != null) {
            if (forwardAction == null) {
                throw new RuntimeException("ActionProvider must return both a back and forward action. Not just one.");
            }
            // A separate wrapper gives the toolbar its own icon and tooltip while delegating each
            // event to the provider's action; its enabled state follows the provider's through the
            // property listener and the initial set below.
            final GeneiousAction back = new GeneiousAction("", "Back", StandardIcons.leftArrow.getIcons()) {
                public void actionPerformed(ActionEvent e) {
                    backAction.actionPerformed(e);
                }
            };
            backAction.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    back.setEnabled(backAction.isEnabled());
                }
            });
            back.setEnabled(backAction.isEnabled());
            toolbar.addAction(back);
            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the shortcut work while focus is anywhere
            // inside focusComponent; a rebuild overwrites the same "viewer_back" key rather than
            // adding another binding.
            focusComponent.getActionMap().put("viewer_back", back);
            focusComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ViewerShortcuts.BACK.getShortcut(), "viewer_back");
        }
        if(forwardAction != null) {
            if (backAction == null) {
                throw new RuntimeException("ActionProvider must return both a back and forward action. Not just one.");
            }
            // Built the same way as Back: a wrapper that delegates events and mirrors the provider
            // action's enabled state.
            final GeneiousAction forward = new GeneiousAction("", "Forwards", StandardIcons.rightArrow.getIcons()) {
                public void actionPerformed(ActionEvent e) {
                    forwardAction.actionPerformed(e);
                }
            };
            forwardAction.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    forward.setEnabled(forwardAction.isEnabled());
                }
            });
            forward.setEnabled(forwardAction.isEnabled());
            toolbar.addAction(forward);
            focusComponent.getActionMap().put("viewer_forward", forward);
            focusComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ViewerShortcuts.FORWARD.getShortcut(), "viewer_forward");
        }
        // Other actions go in the provider's order, and the save action, if any, is always added
        // last.
        for(GeneiousAction action : actionProvider.getOtherActions()) {
            toolbar.addAction(action);
        }
        GeneiousAction saveAction = actionProvider.getSaveAction();
        if(saveAction != null) {
            toolbar.addAction(saveAction);
        }
    }

}
