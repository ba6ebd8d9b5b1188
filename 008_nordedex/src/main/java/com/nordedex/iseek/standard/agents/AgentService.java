/*
 * Registers agents as a service with a name, description, help text, icon and the ID "agents", and
 * supplies its management panel. Each getPanel call builds a new AgentServicePanel. On shutdown,
 * every agent held by AgentStore is first written back through AgentStore.updateAgent and then
 * shut down.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.agents.Agent;
import com.nordedex.core.agents.AgentStore;
import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.plugin.AbstractGeneiousService;
import com.nordedex.iseek.plugin.GeneiousServiceWithPanel;
import com.nordedex.utilities.GuiUtils;

import java.util.List;

import javax.swing.JPanel;

public class AgentService extends AbstractGeneiousService implements GeneiousServiceWithPanel {

    public String getName() { return "Agents"; }

    public String getDescription() { return "Scheduled searches that run automatically and retrieve new documents"; }

    public String getHelp() {
        return "Agents are a feature that allow you to perform automatic data collection. For example, you can set up an agent to repeat a search of an external database at regular intervals." +
                " <br> <br> This page allows you to manage your previously created agents.<br> <br>" +
                " To create a new agent, select any external database service (for example NCBI) and" +
                " in the advanced search section, specify your search options and then click on the 'create agent' button.";
    }

    public Icons getIcons() {
		// The icon set is loaded by GuiUtils from the resource named agent.png.
		return GuiUtils.getIcon("agent.png");
    }

    public String getUniqueID() {
        return "agents";
    }

    public final JPanel getPanel() {
        return new AgentServicePanel();
    }

    public void shutdown() {

        // Each agent is saved before its shutdown call, so its state is stored as it was while the
        // service was still running.
        List<Agent> agents = AgentStore.getAllAgents();
        for (Agent agent : agents) {
            AgentStore.updateAgent(agent);
            agent.shutdown();
        }
    }
}
