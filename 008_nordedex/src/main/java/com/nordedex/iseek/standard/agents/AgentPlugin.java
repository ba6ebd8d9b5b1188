package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Exposes the agent feature as a plugin. Each call to getServices builds a new AgentService.
 */
public class AgentPlugin extends NordedexGeneiousPlugin
{
    public String getName() { return  "Agents"; }
    public String getDescription() { return "Scheduled searches that run automatically and retrieve new documents"; }
    public GeneiousService[] getServices() {
        return new GeneiousService[] { new AgentService() };
    }
}
