package com.nordedex.core.services;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.panels.StatusProvider;

/**
 * The panel the main window shows for the selected service.
 */
public abstract class ServicePanel extends JPanel {

    /**
     * @return true when the panel holds input that can be acted on
     */
    public abstract boolean isInputValid();

    /**
     * @return the provider of status messages for the status bar, or null when the panel has none
     */
    public StatusProvider getStatusProvider() {
        return null;
    }

    /**
     * @return the component that is exported when the user exports what is shown
     */
    public JComponent getExportableComponent() {
        return this;
    }

    /**
     * @return false to stop the window closing, e.g. while work in the panel is unsaved
     */
    public boolean canClose() {
        return true;
    }

    /**
     * Called when the panel becomes the selected service's panel.
     */
    public void servicePanelSelected() {
    }

    /**
     * Called when another panel replaces this one.
     */
    public void servicePanelUnselected() {
    }
}
