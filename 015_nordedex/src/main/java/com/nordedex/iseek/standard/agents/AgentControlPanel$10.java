/*
 * Action for the agent control panel that opens the create-agent dialog. It first drops the local
 * database from the searchable services. If no services remain, it shows an error instead.
 * Otherwise it picks a dialog constructor based on the kind of service currently selected.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.iseek.application.SearchAgentRegistry;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.util.List;

class AgentControlPanel$10 extends NordedexAction {

    /**
     * The enclosing panel; its root pane's parent is used as the owner of the dialog.
     */
    final /* synthetic */ AgentControlPanel this$0;

    AgentControlPanel$10(final AgentControlPanel outer, GeneiousActionOptions options) {
        super(options);
        this$0 = outer;
    }

    public void actionDone(ActionEvent event) {
        Object selectedService = ServiceRegistry.getInstance().getSelectedService();
        // One callback, built around this action, is handed to whichever dialog branch runs.
        final AgentDialogCallback agentDialogCallback = new AgentDialogCallback(this);

        List services = SearchAgentRegistry.getInstance().getServices();
        // the local database is not offered as a search target for agents
        for (int i = 0; i < services.size(); i++) {
            // Matches by implementation class name. Only the first match is removed, and the loop
            // stops right after it, so later indices are never skipped.
            if (((ServiceHandle) services.get(i)).getService().getClass().getName().contains("LocalDatabaseService")) {
                services.remove(i);
                break;
            }
        }
        if (services.size() > 0) {
            // The writable check comes before the general DatabaseService check, so a writable
            // service opens the dialog with its handle. Other database services pass the service
            // and a null string. No selection, or any other service type, opens it with a null
            // handle.
            if (selectedService != null && ((ServiceHandle) (selectedService)).getService() instanceof WritableDatabaseService) {
                // The root pane's parent is cast to Dialog, so if the panel is not inside a dialog
                // the action throws ClassCastException.
                new CreateAgentDialog((Dialog) (Dialog) (this.this$0.getRootPane().getParent()), ((ServiceHandle) (selectedService)), agentDialogCallback);
            } else if (selectedService != null && ((ServiceHandle) (selectedService)).getService() instanceof DatabaseService) {
                new CreateAgentDialog((Dialog) (Dialog) (this.this$0.getRootPane().getParent()), (DatabaseService) ((ServiceHandle) (selectedService)).getService(), (String) null, agentDialogCallback);
            } else {
                new CreateAgentDialog((Dialog) (Dialog) (this.this$0.getRootPane().getParent()), (ServiceHandle) (null), agentDialogCallback);
            }
        } else {
            Dialogs.showMessageDialog("There are no searchable services available.<br>" + "You need to enable at least one database service or collaboration plugin in preferences before you can create an Agent.", "No Services Available", (Component) (null), Dialogs.DialogIcon.ERROR);
        }
    }
}
