package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.utilities.DataDirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Keeps the agents of the current data location, saving them as XML in the user data directory.
 */
public class AgentStore {

    private static final String AGENTS_FILE_NAME = "agents.xml";

    /**
     * Agents schedule their runs only while this is set. It is set once the program has finished
     * starting, so no agent runs while the services are still initialising.
     */
    public static volatile boolean schedulingEnabled = false;

    private static final List<Agent> agents = new ArrayList<Agent>();
    private static final Object reloadLock = new Object();

    private static File getAgentsFile() {
        return DataDirectory.getFileInUserDataDirectory(AGENTS_FILE_NAME);
    }

    /**
     * Shuts down the running agents and loads them again from the current data location.
     */
    public static void startOrReloadAgents() {
        // one reload at a time, so concurrent reloads do not keep the agents twice
        synchronized (reloadLock) {
            clearAgents();
            List<Agent> loaded = loadAgents();
            synchronized (AgentStore.class) {
                agents.addAll(loaded);
            }
        }
    }

    /**
     * Reads the saved agents without holding the lock, as an agent may wait for its destination
     * while it loads.
     */
    private static List<Agent> loadAgents() {
        List<Agent> loaded = new ArrayList<Agent>();
        File file = getAgentsFile();
        if (!file.exists()) {
            return loaded;
        }
        try {
            Element root = new SAXBuilder().build(file).getRootElement();
            for (Object child : root.getChildren()) {
                try {
                    loaded.add(XMLSerializer.classFromXML((Element) child, Agent.class));
                } catch (XMLSerializationException e) {
                    Logs.warning("Could not load agent: " + e.getMessage());
                }
            }
        } catch (JDOMException e) {
            Logs.warning("Could not read agents from " + file + ": " + e.getMessage());
        } catch (IOException e) {
            Logs.warning("Could not read agents from " + file + ": " + e.getMessage());
        }
        return loaded;
    }

    /**
     * Keeps a new agent and saves all agents.
     */
    public static synchronized void addAgent(Agent agent) {
        agents.add(agent);
        save();
    }

    /**
     * Shuts down all agents and forgets them, without changing what is saved. The agents are shut
     * down outside the lock, as a searching agent saves its changes until it stops.
     */
    public static void clearAgents() {
        List<Agent> oldAgents;
        synchronized (AgentStore.class) {
            oldAgents = new ArrayList<Agent>(agents);
            agents.clear();
        }
        for (Agent agent : oldAgents) {
            agent.shutdown();
        }
    }

    /**
     * Writes all agents to the current data location.
     */
    public static synchronized void save() {
        Element root = new Element("agents");
        for (Agent agent : agents) {
            root.addContent(XMLSerializer.classToXML("agent", agent));
        }
        try {
            OutputStream out = new FileOutputStream(getAgentsFile());
            try {
                new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logs.warning("Could not save agents: " + e.getMessage());
        }
    }

    /**
     * Called by an agent whose state (times, retrieved documents, status) changed; saves it if the
     * store keeps it.
     */
    public static synchronized void notifyAgentChanged(Agent agent) {
        if (agents.contains(agent)) {
            save();
        }
    }
}
