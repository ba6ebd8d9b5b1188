/*
 * Keeps all agents in two static maps and saves each one as a config element under the option key
 * agents in the default local repository. updateAgent, saveNewAgent, deleteAgent, getAllAgents and
 * getNewID each call initialise first. initialise loads the saved agents once and, once per user
 * as recorded in Preferences, moves agents from the older one-file-per-agent directory by
 * rebuilding and saving each. Agents report changes through fireAgentStatusChanged, which tells
 * the registered listeners and then writes the agent back with updateAgent. Firing for an agent
 * that was never saved therefore throws IllegalArgumentException after the listeners have run.
 */
package com.nordedex.core.agents;

import com.nordedex.core.io.XMLSerialiser;
import com.nordedex.core.repository.LocalRepository;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.core.services.ServicesManager;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.utilities.Messages;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.prefs.Preferences;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class stores all agent information and handles requests
 * for saving/deleting agents and notifying the UI when the status of an agent changes.
 */
public class AgentStore {

    private static final String KEY_AGENT_REPOSITORY = "agents";
    /**
     * Maps agent ID to the Agent object.
     */
    private static Map allAgents = new HashMap();
    /**
     * Maps agent ID to the ID the repository gave its config element; updateAgent and deleteAgent
     * need an entry here.
     */
    private static Map agentRepositoryIDs = new HashMap();
    /**
     * Preferences node for the user, so the migration flag lasts across restarts.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(AgentStore.class);
    private static final String KEY_LOADED_OLD_AGENTS = "loadedOldAgents";
    private static boolean initialised = false;

    /**
     * The flag is set before loading because loadOldAgents calls saveNewAgent, which calls
     * initialise again; that nested call must return at once rather than recurse. The migration
     * flag is stored even when some old agents failed to rebuild, so those files are not tried
     * again.
     */
    private static synchronized void initialise() {
        if (initialised) {
            return;
        }
        initialised = true;
        loadNewAgents();
        if (!PREFS.getBoolean(KEY_LOADED_OLD_AGENTS, false)) {
            loadOldAgents();
            PREFS.putBoolean(KEY_LOADED_OLD_AGENTS, true);
        }
    }

    /**
     * Empties both maps and reloads from the repository without resetting initialised or repeating
     * the migration.
     */
    public static void reloadAgents() {
        allAgents.clear();
        agentRepositoryIDs.clear();
        loadNewAgents();
    }

    /**
     * When two configs hold the same agent ID, the first one loaded is kept. A RepositoryException
     * shows a message and ends the loop; agents loaded before it stay in the maps.
     */
    public static void loadNewAgents() {

        Repository repo = LocalRepository.getDefaultRepository();
        try {
            String[] agentIds = repo.getOptionValues(KEY_AGENT_REPOSITORY);
            for (String id : agentIds) {
                Agent agent = (Agent) XMLSerialiser.fromXML(null, repo.getConfigElement(KEY_AGENT_REPOSITORY, id));
                if (!allAgents.containsKey(agent.getID())) {
                    allAgents.put(agent.getID(), agent);
                    agentRepositoryIDs.put(agent.getID(), id);
                }
            }
            Logs.logFineSilently("done initialising");
        } catch (RepositoryException e) {
            ErrorUtilities.displayExceptionMessage("Failed to load agents\n\n", e);
        }
    }

    private static void loadOldAgents() {
        for (Agent a : getAllOldAgents()) {
            saveNewAgent(a);
        }
    }

    /**
     * Returns quietly when serialisation gives null and throws for an agent that has no repository
     * entry. A storage failure is shown as a message and not thrown, and the map then keeps its
     * previous object.
     */
    public static synchronized void updateAgent(Agent agent) {
        initialise();
        Logs.logFineSilently("after initialised");
        if (agent.getID() == null) {
            throw new IllegalArgumentException("Agent ID cannot be null");
        }

        Repository repo = LocalRepository.getDefaultRepository();
        Element config = XMLSerialiser.toXML("agent", agent);
        if (config == null) {
            return;
        }
        if (agentRepositoryIDs.keySet().contains(agent.getID())) {
            try {
                repo.storeConfigElement(KEY_AGENT_REPOSITORY, (String) agentRepositoryIDs.get(agent.getID()), config);
                allAgents.put(agent.getID(), agent);
            } catch (RepositoryException e) {
                ErrorUtilities.displayExceptionMessage("Failed to update agent\n\n", e);
            }
        } else {
            throw new IllegalArgumentException("Cannot update agent because it has not been saved yet.");
        }
    }

    /**
     * Always gives the agent a fresh ID, overwriting any ID it had, before serialising it. The
     * repository's own ID is recorded only if storing succeeds.
     */
    public static synchronized void saveNewAgent(Agent agent) {
        initialise();
        agent.setID(getNewID());

        Repository repo = LocalRepository.getDefaultRepository();
        Element config = agent.toXML();
        if (config == null) {
            throw new IllegalArgumentException("agent.toXml failed (returned null)");
        }
        try {
            String id = repo.resolveConfigValue(KEY_AGENT_REPOSITORY, config);
            allAgents.put(agent.getID(), agent);
            agentRepositoryIDs.put(agent.getID(), id);
        } catch (RepositoryException e) {
            ErrorUtilities.displayExceptionMessage("Failed to save new agent.\n\n", e);
        }
    }

    /**
     * The agent is disabled before the lookup, so it stays disabled even when the lookup throws.
     * Both maps drop it only after the repository call succeeds.
     */
    public static synchronized void deleteAgent(Agent agent) {
        initialise();
        agent.disable();
        String id = (String) agentRepositoryIDs.get(agent.getID());
        if (id == null) {
            throw new IllegalArgumentException("Cannot delete agent because it doesn't exist.");
        }
        Repository repo = LocalRepository.getDefaultRepository();
        try {
            repo.setConfigValue(KEY_AGENT_REPOSITORY, id);
            allAgents.remove(agent.getID());
            agentRepositoryIDs.remove(agent.getID());
        } catch (RepositoryException e) {
            ErrorUtilities.displayExceptionMessage("Failed to delete agent.\n\n", e);
        }
    }

    /**
     * Returns a copy, so changing the list does not change the store.
     */
    public static List getAllAgents() {
        initialise();
        return new ArrayList(allAgents.values());
    }

    // ID's are 5 digits of letters a-z for each digit
    public final static int ID_LENGTH = 5;

    /**
     * Draws again until the ID is not in use; five letters give 26^5 = 11,881,376 possible IDs.
     */
    public static String getNewID() {
        initialise();
        String newId;
        do {
            newId = createAnID();
        } while (allAgents.keySet().contains(newId));
        return newId;
    }

    /**
     * Each byte is 97 plus a value from 0 to 25, which in ASCII is 'a' to 'z'; for example 0 gives
     * 'a' and 25 gives 'z'.
     */
    private static String createAnID() {
        byte[] chars = new byte[ID_LENGTH];
        Random rand = new Random();
        for (int i = 0; i < ID_LENGTH; i++) {
            chars[i] = (byte) ((rand.nextInt(26) + 97));
        }
        return new String(chars, 0, ID_LENGTH);
    }

    public interface AllAgentsStatusListener {
        void StatusChanged(Agent agent);
    }

    public static void addAllAgentsStatusListener(AllAgentsStatusListener listener) {
        agentStatusListeners.add(listener);
    }

    public static void removeAllAgentsStatusListener(AllAgentsStatusListener listener) {
        agentStatusListeners.remove(listener);
    }

    /**
     * Listeners are called in the order they were added, and then the agent is saved.
     */
    public static void fireAgentStatusChanged(Agent agent) {

        for (Object agentStatusListener : agentStatusListeners) {
            AllAgentsStatusListener listener = (AllAgentsStatusListener) agentStatusListener;
            listener.StatusChanged(agent);
        }
        updateAgent(agent);
    }

    /**
     * Holds AllAgentsStatusListener objects, which fireAgentStatusChanged casts back.
     */
    private static Vector agentStatusListeners = new Vector();

    // The old way of storing agents, one file per agent
    private static final String AGENT_FILE_PREFIX = "agent_";
    /**
     * Old files are named prefix + ID + suffix; for example agent_qwert.agt holds agent qwert.
     */
    private static final String AGENT_FILE_SUFFIX = ".agt";

    /**
     * Rebuilds a QueryAgent from an old agent file. docsNotStored is optional and defaults to 0.
     * The text of each child of docsRetrieved becomes a retrieved document ID. When the service is
     * not found, the short constructor is used and the retrieved IDs, times, stored count and
     * running state are dropped. IO, repository and parse errors show a message and return null,
     * leaving the file in place. Other exceptions, such as NumberFormatException from a bad
     * number, are not caught here.
     */
    private static Agent rebuildAgent(String agentID) {
        String filename = AgentStore.AGENT_FILE_PREFIX + agentID + AgentStore.AGENT_FILE_SUFFIX;
        try {
            File f = new File(getAgentDirectory(), filename);
            SAXBuilder builder = new SAXBuilder();
            // external entities are never needed in an agent file
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(f);
            Element root = doc.getRootElement();
            int freq = Integer.parseInt(root.getChild("frequency").getText());
            int docsStored = 0;
            Element docsStoredElement = root.getChild("docsNotStored");
            if (docsStoredElement != null) {
                docsStored = Integer.parseInt(docsStoredElement.getText());
            }
            String serviceID = root.getChild("serviceID").getText();
            Query query = (Query) XMLSerialiser.fromXML(null, root.getChild("query"));
            Element docsToXML = root.getChild("docsRetrieved");
            List docs = docsToXML.getChildren();
            ArrayList newRetrievedUIDs = new ArrayList();
            for (Object doc1 : docs) {
                if (doc1 instanceof Element) {
                    String theID = ((Element) doc1).getText();
                    newRetrievedUIDs.add(theID);
                }
            }
            // all time is stored as a long
            Date nextTime = null;
            if (!root.getChild("nextTime").getText().equals("null")) {
                nextTime = new Date(Long.valueOf(root.getChild("nextTime").getText()));
            }
            Date lastTime = null;
            if (!root.getChild("lastTime").getText().equals("null")) {
                lastTime = new Date(Long.valueOf(root.getChild("lastTime").getText()));
            }
            String folderIDtoLookup = root.getChild("destination").getText();
            // A destination of the form <repository type name>/<path> keeps only <path>; values
            // without that prefix pass through unchanged.
            String prefix = LocalRepository.getDefaultRepository().getTypeName() + '/';
            Logs.logFineSilently("folder =" + folderIDtoLookup + " prefix =" + prefix);
            if (folderIDtoLookup.startsWith(prefix)) {
                folderIDtoLookup = folderIDtoLookup.substring(prefix.length());
            }
            boolean isRunning = Boolean.valueOf(root.getChild("isRunning").getText());

            ServiceWrapper serviceWrapper = ServicesManager.getServiceById(serviceID);
            // If the folder is missing, the agent falls back to the local repository and the user
            // is warned.
            Repository folder = LocalRepository.getDefaultRepository().findChildRepository(folderIDtoLookup);
            if (folder == null) {
                folder = LocalRepository.getLocalRepository();
                Messages.warn("Agent destination folder no longer exists. It has been set to the default \"Project\" folder.\n Edit this in the agents panel if required.");
            }
            Logs.logFineSilently("destination =" + folder);
            Agent newAgent;

            if (serviceWrapper == null) {
                newAgent = new QueryAgent(query, null, folder, freq, false);

            } else {
                GeneiousService service = serviceWrapper.getService();
                assert service instanceof DatabaseService;

                DatabaseService dservice = (DatabaseService) service;
                newAgent = new QueryAgent(query, dservice, folder, freq, false,
                        newRetrievedUIDs, lastTime, docsStored, isRunning,
                        nextTime);
            }
            // the agent has been rebuilt from the old file, so the file can be deleted
            if (f.canWrite()) {
                f.delete();
            }
            return newAgent;
        } catch (IOException e) {
            ErrorUtilities.displayExceptionMessage("Failed to load agent.\n\n", e);
            return null;
        } catch (RepositoryException e) {
            ErrorUtilities.displayExceptionMessage("Failed to load agent.\n\n", e);
            return null;
        } catch (JDOMException e) {
            ErrorUtilities.displayExceptionMessage("Failed to load agent.\n\n", e);
            return null;
        }
    }

    /**
     * Old agents that fail to rebuild are left out of the result. File.delete only removes an
     * empty directory, so the directory stays if any file is left in it.
     */
    private static Agent[] getAllOldAgents() {
        List agents = new ArrayList();
        for (Object agentID1 : getAgentIds()) {
            String agentID = (String) agentID1;
            Agent agent = rebuildAgent(agentID);
            if (agent != null) {
                agents.add(agent);
            }
        }
        //if all agents moved successfully then delete the dir
        if (getAgentDirectory() != null) {
            getAgentDirectory().delete();
        }
        return (Agent[]) agents.toArray(new Agent[]{});
    }

    /**
     * Filled on the first call and never reset, so later calls return the same list.
     */
    private static ArrayList existingIds = null;

    /**
     * Example: agent_qwert.agt is cut before its last .agt to give agent_qwert, and then the first
     * agent_ is removed to give qwert.
     */
    private static ArrayList getAgentIds() {
        if (existingIds == null) {
            existingIds = new ArrayList();
            File agentDir = getAgentDirectory();
            if (agentDir == null) {
                return existingIds;
            }
            File[] agentFiles = agentDir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    String theFile = file.getName();
                    if (theFile.startsWith(AgentStore.AGENT_FILE_PREFIX) && theFile.endsWith(AgentStore.AGENT_FILE_SUFFIX)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            for (File agentFile : agentFiles) {
                String filename = agentFile.getName();
                String agentID = filename.substring(0, filename.lastIndexOf(AgentStore.AGENT_FILE_SUFFIX));
                agentID = agentID.replaceFirst(AgentStore.AGENT_FILE_PREFIX, "");
                existingIds.add(agentID);
            }
        }
        return existingIds;
    }

    /**
     * The relative path is resolved against the working directory; null means there is nothing to
     * migrate, and callers skip that step.
     */
    private static File getAgentDirectory() {
        File dir = new File("agents");
        if (!dir.exists()) {
            return null;
        }
        return dir;
    }
}
