package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import javax.swing.JPanel;

/**
 * GeneiousServices wishing to present a panel to the user in the main window should
 * implement this interface.
 */
public interface GeneiousServiceWithPanel extends GeneiousService {

    /**
     * Get the panel to display to the user when they have selected this service
     * in the GUI.
     * <p/>
     * If the panel implements {@link com.nordedex.core.services.FilterTarget}
     * then filter requests will be forwarded to the panel.
     *
     * @return the panel to display to the user. This method should not return null.
     */
    public JPanel getPanel();
}
