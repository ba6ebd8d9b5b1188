package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The row of buttons under the service tree (on Mac OS X) for the popup actions of the selected
 * service.
 */
class ActionPanelManager {

    private final JPanel actionPanel = new GPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

    JComponent getActionPanel() {
        return actionPanel;
    }

    /**
     * Replaces the buttons with those of the selected service's popup actions; no service leaves
     * the panel empty.
     */
    void updateActionPanel(ServiceHandle selectedService) {
        actionPanel.removeAll();
        GeneiousService service = selectedService == null ? null : selectedService.getInternalService();
        if (service != null) {
            for (GeneiousAction action : MenuHelper.getPopupActions(service)) {
                if (!(action instanceof GeneiousAction.Divider)) {
                    actionPanel.add(action.asToolbarButton());
                }
            }
        }
        actionPanel.revalidate();
        actionPanel.repaint();
    }
}
