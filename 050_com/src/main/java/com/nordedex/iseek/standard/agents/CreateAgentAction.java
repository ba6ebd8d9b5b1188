/*
 * Handles the create-agent action: it collects the available search services, removes the local
 * database one, and opens a CreateAgentDialog seeded from the currently selected service, or shows
 * an error when no service remains. The dialog gets a callback that adds a newly created agent to
 * the panel's agent list on the Swing event thread.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.iseek.application.SearchServiceRegistry;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Opens the dialog for creating a new agent.
 */
 class CreateAgentAction extends NordedexAction {

    final AgentControlPanel agentControlPanel;

    CreateAgentAction(AgentControlPanel agentControlPanel, GeneiousActionOptions actionOptions) {
        super(actionOptions);
        this.agentControlPanel = agentControlPanel;
    }


    public void actionDone(ActionEvent e) {
        ServiceNode selectedService = ServiceManager.getInstance().getSelectedService();

        // The callback is posted to the Swing event thread because it changes the agent list
        // component; the agent is turned into list elements by the list's transfer handler and
        // then imported through that same handler.
        DocumentOpenerCallback callback = new DocumentOpenerCallback() {
            @Override
            public void openDocument(final Agent agent) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The cast requires the list's transfer handler to be an
                        // AgentListElementTransferHandler, otherwise a ClassCastException is
                        // thrown.
                        AgentControlPanel.AgentListElementTransferHandler handler = (AgentControlPanel.AgentListElementTransferHandler) agentControlPanel.jListAgents.getTransferHandler();
                        List<AgentUiElement> agentUiElements = handler.importDocuments(Collections.singletonList(agent));
                        handler.importObjects(agentUiElements, null);
                    }
                });
            }
        };

        List<ServiceNode> availableSearchServices = 
                SearchServiceRegistry.getInstance().getSearchServices();
        // The local database service is not offered as a search service
        for(int i=0;i<availableSearchServices.size(); i++){
            // Stops at the first class name containing "LocalDatabaseService", so at most one
            // entry is removed; breaking right after the removal also avoids skipping the element
            // that shifts into index i.
            if(availableSearchServices.get(i).getService().getClass().getName().contains("LocalDatabaseService")){
                availableSearchServices.remove(i);
                break;
            }
        }

        if (availableSearchServices.size() > 0) {
            // Writable services are tested first, so a service that is both writable and a
            // DatabaseService takes this branch and the dialog receives the whole service node; a
            // read-only database passes only its DatabaseService.
            if (selectedService != null && selectedService.getService() instanceof WritableDatabaseService) {
                // The cast requires the panel's root pane to sit inside a java.awt.Dialog,
                // otherwise a ClassCastException is thrown.
                new CreateAgentDialog((Dialog) agentControlPanel.getRootPane().getParent(), selectedService, callback);
            } else if(selectedService != null && selectedService.getService() instanceof DatabaseService){
                new CreateAgentDialog((Dialog) agentControlPanel.getRootPane().getParent(), (DatabaseService) selectedService.getService(), null, callback);
            } else {
                new CreateAgentDialog((Dialog) agentControlPanel.getRootPane().getParent(), null, callback);
            }

        } else {
            // Reached when the list is empty, including when the local database was the only
            // service.
            Dialogs.showMessageDialog("There are no searchable services available.<br>You need to enable at least one database service or collaboration plugin in preferences before you can create an Agent.","No Services Available", null, Dialogs.DialogIcon.ERROR);
        }
    }
}
