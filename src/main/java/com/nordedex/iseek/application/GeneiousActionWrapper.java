package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

interface GeneiousActionWrapper {
    /**
     * Binds the wrapper to action, or unbinds it when action is null; runAfterActionPerformed may
     * be null.
     */
    void setInternalAction(GeneiousAction action, Runnable runAfterActionPerformed);

    final class Factory {

        /**
         * Only the given action's options are used, not the action itself; the wrapper returned
         * starts disabled until an action is bound.
         */
        public static GeneiousActionWrapper createActionWrapper(GeneiousAction action) {
            if (action instanceof GeneiousAction.SubMenu) {
                throw new UnsupportedOperationException("Viewer external action cannot be a sub menu");
            }
            if (action instanceof GeneiousAction.ToggleAction) {
                return new ToggleActionWrapper(action.getOptions());
            }
            else {
                return new StandardGeneiousActionWrapper(action.getOptions());
            }
        }

        private static final class GeneiousActionWrapperHelper {
            private final GeneiousAction wrapperAction;
            /**
             * Mirrors the bound action's state onto the wrapper. setInternalAction calls it with a
             * null event for an immediate sync, so it must never read evt.
             */
            private final PropertyChangeListener changeListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    wrapperAction.setEnabled(internalAction.isEnabled());
                    wrapperAction.setName(internalAction.getName());
                    wrapperAction.setDescription(internalAction.getDescription());
                    wrapperAction.setIcons(internalAction.getOptions().getIcons());
                    if(wrapperAction instanceof GeneiousAction.ToggleAction) {
                        ((GeneiousAction.ToggleAction) wrapperAction).setSelected(((GeneiousAction.ToggleAction) internalAction).isSelected());
                    }
                }
            };

            /**
             * Taken from the options at construction so that unbinding can restore them.
             */
            private final String originalName;
            private final String originalDescription;
            private final Icons originalIcons;


            /**
             * Null while unbound; actionPerformed dereferences it, so the wrapper is kept disabled
             * in that state.
             */
            private GeneiousAction internalAction;
            private Runnable runAfterActionPerformed;

            private GeneiousActionWrapperHelper(GeneiousAction wrapperAction) {
                this.wrapperAction = wrapperAction;
                this.originalName = wrapperAction.getOptions().getName();
                this.originalDescription = wrapperAction.getOptions().getDescription();
                this.originalIcons = wrapperAction.getOptions().getIcons();
                // Disabled from the start so the wrapper cannot be triggered before an action is
                // bound.
                this.wrapperAction.setEnabled(false);
            }


            /**
             * The Runnable runs only after the bound action returns, and only if one was given.
             */
            public void actionPerformed(ActionEvent e) {
                internalAction.actionPerformed(e);
                if (runAfterActionPerformed != null) {
                    runAfterActionPerformed.run();
                }
            }

            public void setInternalAction(GeneiousAction internalAction, Runnable runAfterActionPerformed) {
                // A bound action must share the wrapper's identifier; null skips every check and
                // leads to the unbind path.
                if (internalAction != null && !internalAction.getIdentifier().equals(wrapperAction.getIdentifier())) {
                    throw new IllegalArgumentException("internal action must have the same action options as the constructing options");
                }
                if (internalAction != null) {
                    // Shortcut, menu location, toolbar and popup flags, pro-only flag and the
                    // three positions must each match the wrapper's; the first mismatch throws and
                    // names that property.
                    checkPoperty(internalAction.getShortcut(), wrapperAction.getShortcut(), "shortcut", internalAction);
                    checkPoperty(internalAction.getMainMenuLocation(), wrapperAction.getMainMenuLocation(), "menu location", internalAction);
                    checkPoperty(internalAction.isInMainToolbar(), wrapperAction.isInMainToolbar(), "in main toolbar", internalAction);
                    checkPoperty(internalAction.isInPopupMenu(), wrapperAction.isInPopupMenu(), "in popup menu", internalAction);
                    checkPoperty(internalAction.isProOnly(), wrapperAction.isProOnly(), "pro only-ness", internalAction);

                    checkPoperty(internalAction.getOptions().getMainMenuPosition(), wrapperAction.getOptions().getMainMenuPosition(), "main menu position", internalAction);
                    checkPoperty(internalAction.getOptions().getMainToolbarPosition(), wrapperAction.getOptions().getMainToolbarPosition(), "main toolbar position", internalAction);
                    checkPoperty(internalAction.getOptions().getPopupMenuPosition(), wrapperAction.getOptions().getPopupMenuPosition(), "popup menu position", internalAction);
                }
                // The old action loses the listener before the swap, so it can no longer change
                // this wrapper.
                if(this.internalAction != null) {
                    this.internalAction.removePropertyChangeListener(changeListener);
                }

                this.internalAction = internalAction;
                this.runAfterActionPerformed = runAfterActionPerformed;
    
                if(this.internalAction != null) {
                    this.internalAction.addPropertyChangeListener(changeListener);
                    // Syncs the wrapper at once instead of waiting for the new action to fire a
                    // change.
                    changeListener.propertyChange(null);
                }
                else {
                    // Unbinding disables the wrapper, restores its original name, description and
                    // icons, and deselects a toggle wrapper.
                    wrapperAction.setEnabled(false);
                    wrapperAction.setName(originalName);
                    wrapperAction.setDescription(originalDescription);
                    wrapperAction.setIcons(originalIcons);
                    if(wrapperAction instanceof GeneiousAction.ToggleAction) {
                        ((GeneiousAction.ToggleAction) wrapperAction).setSelected(false);
                    }
                }
            }

            /**
             * Primitive boolean arguments arrive autoboxed and are compared with
             * GeneralUtilities.safeEquals.
             */
            private static void checkPoperty(Object myProp, Object wrapperProp, String messagePropName, GeneiousAction internalAction) {
                if(!GeneralUtilities.safeEquals(myProp, wrapperProp)) {
                    throw new RuntimeException("action " + internalAction.getName() + " " +
                            "returned from ActionProvider.getExternalActions doesn't have the same " + messagePropName + " as the action " +
                            "returned from DocumentViewerFactory.getPossibleExternalActions()\n" +
                            "These should share the same GeneiousActionOptions object");
                }
            }
        }

        private static final class StandardGeneiousActionWrapper extends GeneiousAction implements GeneiousActionWrapper {
            private final GeneiousActionWrapperHelper helper;

            private StandardGeneiousActionWrapper(GeneiousActionOptions options) {
                super(options);
                this.helper = new GeneiousActionWrapperHelper(this);
            }

            public void actionPerformed(ActionEvent e) {
                helper.actionPerformed(e);
            }

            public void setInternalAction(GeneiousAction internalAction, Runnable runAfterExportableComponentCreation) {
                // A null action fails both instanceof tests and goes on to unbind, so the
                // message's getName call is reached only for a non-null action.
                if(internalAction instanceof GeneiousAction.ToggleAction || internalAction instanceof GeneiousAction.SubMenu) {
                    throw new RuntimeException("action " + internalAction.getName() + " " +
                            "returned from ActionProvider.getExternalActions doesn't match the " +
                            "type of action returned from DocumentViewerFactory.getPossibleExternalActions()");
                }
                helper.setInternalAction(internalAction, runAfterExportableComponentCreation);
            }
        }

        private static final class ToggleActionWrapper extends GeneiousAction.ToggleAction implements GeneiousActionWrapper {
            private final GeneiousActionWrapperHelper helper;

            public ToggleActionWrapper(GeneiousActionOptions options) {
                super(options);
                helper = new GeneiousActionWrapperHelper(this);
            }

            /**
             * newSelectedState is not used; the wrapper's selection follows the bound action
             * through the helper's listener.
             */
            public void actionToggled(ActionEvent e, boolean newSelectedState) {
                helper.actionPerformed(e);
            }

            public void setInternalAction(GeneiousAction internalAction, Runnable runAfterExportableComponentCreation) {
                // Null is allowed and unbinds; any other action that is not a ToggleAction is
                // rejected.
                if(internalAction != null && !(internalAction instanceof GeneiousAction.ToggleAction)) {
                    throw new RuntimeException("action " + internalAction.getName() + " " +
                            "returned from ActionProvider.getExternalActions doesn't match the " +
                            "type of action returned from DocumentViewerFactory.getPossibleExternalActions()");
                }

                if(internalAction != null) {
                    // Selection is set before the helper binds; the helper's sync then copies it
                    // again from the same action.
                    setSelected(((GeneiousAction.ToggleAction) internalAction).isSelected());
                }
                else {
                    setSelected(false);
                }
                helper.setInternalAction(internalAction, runAfterExportableComponentCreation);
            }
        }
    }
}
