package com.nordedex.iseek.standard.agents;

/**
 * Told about an agent that a {@link CreateAgentDialog} has just created.
 */
public abstract class DocumentOpenerCallback {

    public abstract void openDocument(Agent agent);
}
