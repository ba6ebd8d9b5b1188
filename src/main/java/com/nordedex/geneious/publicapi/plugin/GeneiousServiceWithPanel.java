package com.nordedex.geneious.publicapi.plugin;

import javax.swing.JPanel;

/**
 * A service shown as a panel in the main window when the user selects it in the service tree.
 */
public abstract class GeneiousServiceWithPanel extends GeneiousService {

    /**
     * @return the panel shown while this service is selected; never null.
     */
    public abstract JPanel getPanel();
}
