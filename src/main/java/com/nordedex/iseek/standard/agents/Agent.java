package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;

/**
 * A scheduled job, such as a search that runs at intervals. Agents are kept by the {@link AgentStore},
 * which saves them as XML.
 */
public interface Agent extends XMLSerializable {

    /**
     * Stops the agent: cancels a running search, waits for it to end, and schedules nothing more.
     */
    public void shutdown();
}
