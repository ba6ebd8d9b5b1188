/*
 * Runs a saved query against a database service at a fixed interval and stores the results in a
 * destination folder. Scheduling flows from enable or setNextTime into scheduleNextAction, whose
 * one-shot TimerTask calls runAction; runAction hands agentAction to AgentScheduler, which runs
 * performAction and then reschedules from lastTime. lookForDestination resolves the destination
 * from a slash-separated ID, and handleMissingDestination falls back to an ancestor or the primary
 * local database. toXML and fromXML persist the state. Most changes end in fireStatusChanged,
 * which notifies AgentStore until the agent is shut down.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.DatabaseSearcher;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.common.privateapi.SmartFolder;
import com.nordedex.geneious.common.privateapi.SmartFolderFactory;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.jdom.Element;
import org.jdom.JDOMException;

public class QueryAgent implements Agent {
    static final Logger log = Logger.getLogger(QueryAgent.class.getName());
    private Query query;
    DatabaseService databaseService;
    WritableDatabaseService destination;                    // the folder in which the documents are downloaded into
    /**
     * Slash-separated path of service IDs that lookForDestination walks prefix by prefix; toXML
     * persists this string, not the service object.
     */
    private String destinationId;
    /**
     * When true, the next performAction ends by copying the count of known URNs into docsNotStored
     * and then clears the flag, so it affects one run only.
     */
    boolean onlyStoreNew;
    int docsNotStored = 0;
    /**
     * URNs seen so far; each search gets an array snapshot of them, and toXML persists them.
     */
    Vector<URN> docsAlreadyRetrieved = new Vector<URN>();
    boolean isCancelled = false;                    // boolean to cancel search
    /**
     * True while performAction runs; shutdown busy-waits on it, and getStatus reports progress
     * text while it is set.
     */
    boolean isSearching;
    /**
     * Once true, fireStatusChanged stops notifying, and runAction and performAction do nothing;
     * fireStatusChanged also locks on this object.
     */
    private final AtomicBoolean isShutdown = new AtomicBoolean(false);

    public static final double AGENT_VERSION = 1.6;

    private String serviceID;                    // Service
    private int frequency; // seconds             // returns number of seconds between query retrievals
    private Date lastTime;                        // time of last retrieval
    private Date nextTime;                        // time of next retrieval

    /**
     * Checked only by the two parameterised constructors.
     */
    private static final long MIN_FREQUENCY = 60;   // 1 minute
    private boolean isEnabled;
    /**
     * Cleared by permanentlyDisable and set by permanentlyEnable or loadDatabaseService;
     * performAction returns false while it is false.
     */
    private boolean serviceAvailable = true;
    /**
     * Appended in parentheses to the query text by getDescription while the service cannot search.
     */
    private String serviceNotAvailableMessage = null;
    SmartFolder smartFolder;
    private boolean isSmart = false;
    /**
     * The pending scheduled run; scheduleNextAction cancels it before creating the next one, so
     * only the latest schedule fires.
     */
    private TimerTask timerTask;
    private WritableDatabaseService hiddenFolderThatAgentIsStoredIn;

    /**
     * Frequency is validated first, so a value below the minimum fails before the destination or
     * service is touched. setService resolves the registry handle and loads the DatabaseService
     * field.
     */
    public QueryAgent(Query query, DatabaseService databaseService, WritableDatabaseService destination, int frequency,
                      boolean onlyStoreNew, boolean isSmart) {
        this.frequency = frequency;
        if (frequency < MIN_FREQUENCY)
            throw new IllegalArgumentException("Minimum wait between successive queries is "+MIN_FREQUENCY+" seconds");
        lastTime = null;
        this.query = query;
        this.destination = destination;
        this.destinationId = this.destination.getUniqueID();
        setService(databaseService.getUniqueID());

        // databaseService here is the parameter; the field stays null when the registry had no
        // handle for that ID, and that case is not rejected.
        if (query == null || destination == null || databaseService.getUniqueID() == null) {
            throw new RuntimeException("Agent must be constructed with a valid database, destination and query");
        }

        this.onlyStoreNew = onlyStoreNew;
        this.isSmart = isSmart;
        if (isSmart) {
            smartFolder = SmartFolderFactory.getSmartFolderFor(this.destination);
        }
    }

    /**
     * Builds an agent from stored values. Each docID is parsed into a URN, and a malformed one is
     * logged and skipped rather than aborting construction.
     */
    public QueryAgent(Query query, String serviceID, WritableDatabaseService destination, int frequency,
                      boolean onlyStoreNew, ArrayList<String> docIDs, Date lastTime, int docsNotStored,
                      boolean isEnabled, Date nextTime) {
        this.frequency = frequency;
        if (frequency < MIN_FREQUENCY)
            throw new IllegalArgumentException("Minimum wait between successive queries is "+MIN_FREQUENCY+" seconds");
        Date lastTime1 = null;
        this.query = query;
        this.destination = destination;
        this.destinationId = this.destination.getUniqueID();
        setService(serviceID);

        this.onlyStoreNew = onlyStoreNew;
        this.docsAlreadyRetrieved = new Vector<URN>();
        for (String docID : docIDs) {
            try {
                this.docsAlreadyRetrieved.add(new URN(docID));
            } catch (MalformedURNException e) {
                log.warning("Old agent has a malformed urn");
                e.printStackTrace();
            }
        }
        this.lastTime = lastTime1;
        this.docsNotStored = docsNotStored;
        this.isEnabled = isEnabled;
        this.nextTime = nextTime;
    }

    /**
     * Leaves every field at its default (isEnabled false, serviceAvailable true) until something
     * such as fromXML fills it in.
     */
    public QueryAgent() {
    }

    /**
     * A destination with no parent service is treated as removed. The agent is disabled,
     * handleMissingDestination moves it to the nearest surviving ancestor or the primary local
     * database, and the method returns false.
     */
    private boolean verifyDestinationValid() {
        if (getDestination().getParentService() == null) {
            disable();
            handleMissingDestination(destinationId);
            return false;
        }
        return true;
    }

    /**
     * Runs one search and returns whether the agent should be rescheduled; agentAction reschedules
     * only on true. It returns false without searching when the service is missing or unavailable,
     * when the destination has no parent, or when the agent is disabled or shut down. A cancelled
     * run returns true, so the schedule carries on.
     */
    protected boolean performAction() {
        if (databaseService == null || !serviceAvailable) {
            return false;
        }

        final AtomicBoolean workComplete = new AtomicBoolean(false);
        final AtomicBoolean ret = new AtomicBoolean(true);
        // Attached to the destination's parent for the length of the search, so that removing the
        // destination mid-search re-checks it through verifyDestinationValid.
        final GeneiousServiceListener geneiousServiceListener = new GeneiousServiceListener() {
            public void statusChanged(GeneiousService.ServiceStatus serviceStatus) {
            }

            public void nameChanged() {
            }

            public void serviceTreeLabelChanged() {
            }

            public void iconsChanged() {
            }

            public void childServiceAdded(GeneiousService geneiousService) {
            }

            public void setMessage(String string) {
            }

            public void childServiceRemoved(GeneiousService geneiousService) {
                if (geneiousService == getDestination()) {
                    verifyDestinationValid();
                }
            }
        };

        // A destination that could not be loaded shows an error but returns true, which keeps the
        // agent's schedule.
        if (getDestination() == null) {
            Dialogs.showMessageDialog("Agent destinantion could not be loaded", "Agent Error", null, Dialogs.DialogIcon.ERROR);
            return true;
        }
        WritableDatabaseService destination = getDestination();
        GeneiousService parentService = destination.getParentService();
        if (parentService == null) {
            verifyDestinationValid();
            return false;
        }
        try {
            final AtomicReference<DatabaseServiceException> addDocumentsException = new AtomicReference<DatabaseServiceException>();
            isCancelled = false;
            parentService.addGeneiousServiceListener(geneiousServiceListener);
            // Checked again after the listener is registered, so a removal between the earlier
            // parent check and registration is still caught.
            verifyDestinationValid();
            // If that check disabled the agent, disable() has already set isCancelled, so the run
            // stops here.
            if (isCancelled) {
                return true;
            }
            // From here on the finally block clears isSearching and removes the listener on every
            // exit path, including the early returns below.
            isSearching = true;
            if (!isEnabled() || isShutdown.get()) {
                return false;
            }
            fireStatusChanged(false);
            if (databaseService != null) {
                // A smart destination's relevance update is started and then polled every 100 ms
                // until it finishes or the run is cancelled.
                if (smartFolder != null) {
                    smartFolder.updateRelevance(false);
                    // This local millisecond timestamp shadows the lastTime field and only limits
                    // the progress log to one line every 5 seconds.
                    long lastTime = System.currentTimeMillis();
                    while (!isCancelled && smartFolder.isUpdatingRelevance()) {
                        if (lastTime < System.currentTimeMillis() - 5000) {
                            Logs.temp(" waiting for relevance calculations to complete ...");
                            lastTime = System.currentTimeMillis();
                        }
                        ThreadUtilities.sleep(100);
                    }
                }
                if (isCancelled) {
                    isSearching = false;
                    fireStatusChanged(false);
                    return true;
                }
                // After search returns, addDocumentsException is read to learn whether saving the
                // results failed.
                AgentSearchCallback searchCallback = new AgentSearchCallback(this, addDocumentsException, workComplete);
                DatabaseSearcher.search(databaseService, query, searchCallback, getDocsAlreadyRetrievedIDs());
            }
            log.fine("agent.performAction complete, isSearching: false");

            // A save failure is reported only while the agent is still enabled. The dialog is also
            // skipped when the destination has lost its parent or is shutting down.
            if (addDocumentsException.get() != null && isEnabled()) {
                Logs.temp("agent save failed");
                (addDocumentsException.get()).printStackTrace();
                isSearching = false;
                if (verifyDestinationValid() && !destination.hasShutdownOrStartedShuttingDown()) {
                    ErrorUtilities.displayExceptionMessage("Failed to save agent documents to Local Documents. Please check that your hard drive is not full or write protected.\n\n", addDocumentsException.get());
                }
            }
        } catch (DatabaseServiceException dbe) {
            // Network errors get a proxy and connection hint. JDOM parse errors stay silent once
            // lastTime shows the agent has run before. Any other error shows a dialog unless tests
            // are running.
            if (dbe.isNetworkConnectionError()) {
                Dialogs.showMessageDialog("Failed to retrieve agent documents from external database '" +
                        databaseService.getName() + "'.<br>" +
                        "This may be because you need to use a proxy server, you don't have an internet " +
                        "connection or the database server is temporarily unavailable. Proxy server settings are " +
                        "available in the preferences under \"General\".");
            } else if (lastTime != null && dbe.getCause() instanceof JDOMException) {
                // JDOM errors are not shown once the agent has run before
            } else if (!TestGeneious.isRunningTest()) {
                ErrorUtilities.displayExceptionMessage("Could not run agent.", dbe);
            }
        } finally {

            // Marks everything known so far as not stored, so getNumberOfDocsRetrieved counts only
            // later additions; for example, 30 known URNs give docsNotStored 30 and a count of 0.
            if (this.onlyStoreNew) {
                this.docsNotStored = docsAlreadyRetrieved.size();
            }
            this.onlyStoreNew = false;
            isSearching = false;
            // parentService was captured before the try, so the listener is removed from the same
            // service it was added to, even if the destination changed during the run.
            parentService.removeGeneiousServiceListener(geneiousServiceListener);
            fireStatusChanged(false);
        }
        workComplete.set(true);
        return ret.get();
    }

    private URN[] getDocsAlreadyRetrievedIDs() {
        // A snapshot copy, so the search works on a fixed array while the vector may still grow.
        return docsAlreadyRetrieved.toArray(new URN[0]);
    }

    /**
     * agentAction and runAction both check isEnabled, so this stops future runs and also asks a
     * running search to stop.
     */
    public void disable() {
        this.isEnabled = false;
        cancelSearch();
    }

    /**
     * Requests cancellation, then blocks the calling thread and polls every 100 ms until
     * performAction clears isSearching. Only when a search was interrupted is nextTime cleared and
     * a final notification sent; fireStatusChanged(true) sets isShutdown itself, and the set below
     * covers the idle case. Any smart folder is released last.
     */
    public void shutdown() {
        boolean stillSearching = false;
        if (isSearching) {
            stillSearching = true;
            isCancelled = true;
        }
        while (isSearching) {
            // We should NOT reset isCancelled to false: we have just shut down the agent, so we want it to stay cancelled.
            ThreadUtilities.sleep(100);
        }
        if (stillSearching) {
            this.nextTime = null;
            fireStatusChanged(true);
        }
        isShutdown.set(true);

        stopBeingSmart();
    }

    public void cancelSearch() {
        // Only sets the flag, which performAction checks between its steps and resets at the start
        // of the next run.
        isCancelled = true;
        fireStatusChanged(false);
    }

    public boolean isSearching() {
        return isSearching;
    }

    /**
     * returns the number of documents retrieved by the agent
     */
    public int getNumberOfDocsRetrieved() {
        // For example, 50 known URNs with docsNotStored 20 report 30 retrieved.
        return docsAlreadyRetrieved.size() - docsNotStored;
    }

    public String getServiceID() {
        return serviceID;
    }



    /**
     * Builds an HTML label from the database name in italics, a colon and the query text, e.g.
     * <html><i>Name</i>: query</html>. The italic part is omitted when the name is empty.
     */
    public String getDescription() {
        String queryName = (query == null) ? "" : query.toString();
        String databaseName;
        if (databaseService == null) {
            databaseName = "[unavailable folder(s) on contact]";
        } else if (!serviceAvailable) {
            databaseName = databaseService.getName();
            queryName += " (" + serviceNotAvailableMessage + ")";
        } else {
            databaseName = databaseService.getName();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        if (!databaseName.equals("")) {
            sb.append("<i>");
            sb.append(databaseName);
            sb.append("</i>: ");
        }

        sb.append(queryName);
        sb.append("</html>");
        return sb.toString();
    }

    public Query getQuery() {
        return query;
    }

    public WritableDatabaseService getDestination() {
        return destination;
    }

    public String getDestinationName() {
        return destination.getFullPath();
    }

    /**
     * Order matters: an unavailable service wins over searching, and while searching, disabled
     * wins over cancelled. An enabled, idle agent shows the AgentScheduler's status for
     * agentAction when it has no next time, and a countdown otherwise.
     */
    public String getStatus() {
        if (!isServiceAvailable()) {
            return "Service unavailable";
        }
        if (isSearching) {
            if (!isEnabled) {
                return "Disabling...";
            } else if (isCancelled) {
                return "Cancelling...";
            } else {
                return "Searching...";
            }
        } else {
            if (isEnabled) {
                Date nextTime = getNextTime();
                // A next time less than 999 ms from now counts as due.
                if (nextTime == null || nextTime.before(new Date(System.currentTimeMillis() + 999))) {
                    return AgentScheduler.getInstance().getStatus(agentAction);
                }
                else{
                    return "Next search in " + Utils.getNiceTimeDifference(nextTime, Calendar.SECOND, 1);
                }
            } else {
                return "Disabled";
            }
        }
    }

    public List<URN> getDocsAlreadyRetrieved() {
        // Returns the live vector, not a copy, so callers that modify it change the agent's state.
        return this.docsAlreadyRetrieved;
    }

    public int getDocsNotStored() {
        return this.docsNotStored;
    }

    /**
     * Changing the destination, or turning smartness off, drops the current smart folder first.
     * When smartness is requested and no folder remains, one is fetched, and isSmart reflects
     * whether the factory returned one. Keeping the same destination reuses its existing smart
     * folder.
     */
    public void setDestination(WritableDatabaseService destination, boolean isSmart) {
        if (this.destination != destination || !isSmart) {
            stopBeingSmart();
        }
        this.destination = destination;
        this.destinationId = destination.getUniqueID();
        if (isSmart && smartFolder == null) {
            smartFolder = SmartFolderFactory.getSmartFolderFor(destination);
            this.isSmart = smartFolder != null;
        } else {
            this.isSmart = isSmart;
        }
        fireStatusChanged(false);
    }

    /**
     * Times are stored as epoch milliseconds or the literal text null, and isRunning holds the
     * enabled flag. fromXML reads the same element names back.
     */
    public Element toXML() {
        Element xml = new Element("agent");
        xml.setAttribute("geneiousVersion", Program.nameAndVersion());
        // frequency
        Element frequencyElement = new Element("frequency");
        frequencyElement.setText(getFrequency() + "");
        xml.addContent(frequencyElement);

        // next time
        Element nextTimeElement = new Element("nextTime");
        Date nextTime = getNextTime();
        if (nextTime != null) {
            nextTimeElement.setText(nextTime.getTime() + "");
        } else {
            nextTimeElement.setText("null");
        }
        xml.addContent(nextTimeElement);

        // last time
        Element lastTimeElement = new Element("lastTime");
        Date lastTime = getLastTime();
        if (lastTime != null) {
            lastTimeElement.setText(lastTime.getTime() + "");
        } else {
            lastTimeElement.setText("null");
        }
        xml.addContent(lastTimeElement);

        // is running
        Element running = new Element("isRunning");
        running.setText(String.valueOf(isEnabled()));
        xml.addContent(running);


        xml.setAttribute("agentVersion", AGENT_VERSION + "");

        // query
        xml.addContent(XMLSerializer.classToXML("query", getQuery()));

        // docs retrieved
        Element retrieved = new Element("docsRetrieved");
        ArrayList<URN> docURNsRetrieved = new ArrayList<URN>(getDocsAlreadyRetrieved());
        for (URN docURN : docURNsRetrieved) {
            retrieved.addContent(docURN.toXML("retrievedDoc"));       // note that we are not storing database service ID
        }
        xml.addContent(retrieved);

        // serviceID
        Element serviceIDElement = new Element("serviceID");
        serviceIDElement.setText(serviceID);
        xml.addContent(serviceIDElement);

        Element destinationElement = new Element("destination");
        // The ID is written rather than the service, so lookForDestination can resolve the
        // destination again after loading.
        destinationElement.setText(destinationId);
        xml.addContent(destinationElement);

        Element docsNotStored = new Element("docsNotStored");
        docsNotStored.setText(String.valueOf(getDocsNotStored()));
        xml.addContent(docsNotStored);

        Element isSmart = new Element("isSmart");
        isSmart.setText(isSmart() + "");
        xml.addContent(isSmart);

        return xml;
    }

    /**
     * Restores the values written by toXML, then resolves live objects: the destination through
     * lookForDestination, a smart folder on a background thread, and the search service through
     * the registry. Missing docsNotStored and isSmart elements leave the current values in place.
     * A missing frequency, isRunning, lastTime, docsRetrieved, destination, serviceID, query or
     * nextTime element throws.
     */
    @SuppressWarnings({"unchecked"})
    public void fromXML(Element xml) {
        this.frequency = Integer.parseInt(xml.getChild("frequency").getText());
        // Restored before setNextTime runs below, because setNextTime does nothing for a disabled
        // agent.
        this.isEnabled = Boolean.valueOf(xml.getChild("isRunning").getText());

        String lastTimeText = xml.getChild("lastTime").getText();
        if (!lastTimeText.equals("null")) {
            this.lastTime = new Date(Long.valueOf(lastTimeText));
        }

        Element docsNotStoredElement = xml.getChild("docsNotStored");
        if (docsNotStoredElement != null) {
            this.docsNotStored = Integer.parseInt(docsNotStoredElement.getText());
        }

        // retrieved docs
        Element retrievedChild = xml.getChild("docsRetrieved");
        List<Element> retreievedDocs = retrievedChild.getChildren();
        for (Object retreievedDoc1 : retreievedDocs) {
            // getChildren returns a raw list, so each entry is type-checked before the cast.
            if (retreievedDoc1 instanceof Element) {
                Element retreievedDoc = (Element) retreievedDoc1;
                try {
                    this.docsAlreadyRetrieved.add(URN.fromXML(retreievedDoc));
                } catch (MalformedURNException e) {
                    e.printStackTrace();
                    // With assertions on, a malformed URN fails the load; without them it is
                    // printed and skipped.
                    assert false : "failed to load agent retrieved doc urn: " + retreievedDoc.getText() + "\n" + "error: " + e.getMessage();
                }
            }
        }

        String destinationIdText = xml.getChild("destination").getText();
        // A leading data/ is stripped, then a leading projects is replaced by the primary local
        // database's unique ID; for example, data/projects/x becomes that ID followed by /x.
        String dataPrefix = "data/";
        if (destinationIdText.startsWith(dataPrefix)) {
            destinationIdText = destinationIdText.substring(dataPrefix.length());
        }
        if (destinationIdText.startsWith("projects")) {
            String pathAfterPrefix = destinationIdText.substring("projects".length());
            WritableDatabaseService localService = CommonUtilities.getPrimaryLocalDatabaseService();
            destinationIdText = localService.getUniqueID() + pathAfterPrefix;
        }

        destinationId = destinationIdText;

        this.serviceID = xml.getChild("serviceID").getText();
        assert serviceID != null : "Agent must have a uniqueServiceID";
        
        serviceID = ServiceRegistry.normalizeServiceId(serviceID);
        
        // After registry normalisation, a trailing gb or gp is extended to gbc or gpc. An ID
        // already ending in gbc ends in bc, so it is left alone.
        if(serviceID.endsWith("gb"))
            serviceID = serviceID.substring(0, serviceID.length()-2) + "gbc";
        
        if(serviceID.endsWith("gp"))
            serviceID = serviceID.substring(0, serviceID.length()-2) + "gpc";
        
        try {
            query = XMLSerializer.classFromXML(xml.getChild("query"), Query.class);
        } catch (XMLSerializationException e) {
            // A query that cannot be deserialised aborts the whole load with an unchecked
            // exception.
            throw new RuntimeException("could not load agent" + e);
        }

        // nextTime
        Element nextTimeElement = xml.getChild("nextTime");
        String nextTimeText = nextTimeElement.getText();
        // Going through setNextTime means an enabled agent with a past or null time runs at once,
        // and one with a future time is scheduled, provided AgentStore.schedulingEnabled is set.
        if (!nextTimeText.equals("null")) {
            setNextTime(new Date(Long.valueOf(nextTimeText)));
        } else {
            setNextTime(null);
        }

        Element isSmartElement = xml.getChild("isSmart");
        if (isSmartElement != null) {
            if (isSmartElement.getText().equals("true")) {
                // The element can only turn smartness on; a false value keeps whatever isSmart
                // already held.
                isSmart = true;
            }
        }
        lookForDestination();
        if (isSmart()) {
            // The destination is polled every 50 ms until it is no longer UNAVAILABLE; until
            // smartFolder is set, performAction skips the relevance wait.
            new Thread("initialize smart folder") {

                public void run() {
                    while (destination.getStatus(false) == GeneiousService.ServiceStatus.UNAVAILABLE) {
                        ThreadUtilities.sleep(50);
                    }
                    smartFolder = SmartFolderFactory.getSmartFolderFor(destination);
                }
            }.start();
            
        }
        // If the registry has no handle, databaseService stays null and performAction returns
        // false until permanentlyEnable loads it.
        loadDatabaseService();
    }

    private static GeneiousService getGeneiousService(String path) {
        ServiceHandle serviceHandle = ServiceRegistry.getServiceHandle(path);
        if (serviceHandle == null) {
            return null;
        }
        return serviceHandle.getInternalService();
        
    }


    /**
     * Walks destinationId one segment at a time; a/b/c is tried as a, then a/b, then a/b/c. A
     * deeper prefix that is missing or not writable clears destination. An UNAVAILABLE prefix
     * becomes the destination for now, and a DestinationStatusListener is attached to repeat the
     * lookup later. Reaching the full ID sets it and returns; a null result goes to
     * handleMissingDestination.
     */
    final void lookForDestination() {
        boolean storedOnSocket = false;
        String[] split = destinationId.split("/");
        for (int i = 0; i < split.length; i++) {
            String[] temp = new String[i + 1];
            System.arraycopy(split, 0, temp, 0, i + 1);
            String id = StringUtilities.join("/", Arrays.asList(temp));

            GeneiousService service = getGeneiousService(id);
            // Only the root prefix (no slash) is retried, every 100 ms, and this blocks the
            // calling thread until the root service exists.
            while (!id.contains("/") && service == null) {  //keep looking until root service is loaded
                service = PluginUtilities.getGeneiousService(id);
                ThreadUtilities.sleep(100);
            }
            if (service == null) {
                destination = null;
                break;
            }
            if (!(service instanceof WritableDatabaseService)) {
                destination = null;
                break;
            }
            if (service.getStatus(false) == GeneiousService.ServiceStatus.UNAVAILABLE) {
                storedOnSocket = true;
                destination = (WritableDatabaseService) service;
                break;
            }
            if (id.equals(destinationId)) {
                destination = (WritableDatabaseService) service;
                return;
            }
        }
        if (storedOnSocket) {
            final AtomicBoolean isAgentChecking = new AtomicBoolean(false);
            final DestinationStatusListener destinationStatusListener = new DestinationStatusListener(this, isAgentChecking);
            destination.addGeneiousServiceListener(destinationStatusListener);
            // Covers the service becoming available between the lookup and adding the listener.
            // Whichever of this check or the listener first flips isAgentChecking does the
            // re-lookup, so it runs at most once.
            if (destination.getStatus(false) != GeneiousService.ServiceStatus.UNAVAILABLE && !isAgentChecking.getAndSet(true)) {
                destination.removeGeneiousServiceListener(destinationStatusListener);
                lookForDestination();                        // otherwise we would not have checked yet, and jump out
            }
        }
        if (destination == null) {
            handleMissingDestination(destinationId);
        }
    }

    /**
     * Strips trailing segments until PluginUtilities finds a writable service, falling back to the
     * primary local database once no slash remains past the start. For example, root/a/b is tried
     * as root/a/b, root/a and root before that fallback. The agent is then disabled and a
     * non-modal dialog names the new destination.
     */
    private void handleMissingDestination(String destinationId) {
        while (true) {
            GeneiousService service = PluginUtilities.getGeneiousService(destinationId);
            if (service instanceof WritableDatabaseService) {
                destination = (WritableDatabaseService) service;
                break;
            }
            int index = destinationId.lastIndexOf('/');
            if (index <= 0) {
                destination = CommonUtilities.getPrimaryLocalDatabaseService();
                break;
            }
            // This assigns the parameter, which shadows the field; the field is set from the
            // resolved service afterwards.
            destinationId = destinationId.substring(0, index);
        }
        this.destinationId = destination.getUniqueID();
        String msg = "An agent's destination folder no longer exists. Setting destination to "
                + destination.getFullPath() + " and disabling agent." +
                "\n Edit this in the agents control panel if required.";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Agent Destination Not Found", null, Dialogs.DialogIcon.INFORMATION);
        options.setModal(false);
        this.isEnabled = false;
        fireStatusChanged(false);
        Dialogs.showDialog(options, msg);
    }

    /**
     * Sets nextTime to frequency seconds after lastRun when that is still in the future, otherwise
     * to frequency seconds after now, then schedules a one-shot task that calls runAction. With
     * frequency 3600, a lastRun 10 minutes ago gives a run in 50 minutes, while one 2 hours ago
     * gives a run an hour from now.
     */
    private void scheduleNextAction(Date lastRun) {
        Calendar lastCalendar = new GregorianCalendar();
        Calendar nextCalendar = new GregorianCalendar();
        if (lastRun != null) {
            nextCalendar.setTime(lastRun);
            nextCalendar.add(Calendar.SECOND, frequency);
            if (nextCalendar.getTime().after(lastCalendar.getTime())) {
                lastCalendar.setTime(lastRun);
            }
        }
        lastCalendar.add(Calendar.SECOND, frequency);
        nextTime = lastCalendar.getTime();
        Timer runAgent = new Timer("Timer: Run agent - " + getServiceID() + "|" + getQuery());
        if (timerTask != null){
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            public void run() {
                runAction(false);
            }
        };
        runAgent.schedule(timerTask, nextTime);
    }

    public Date getLastTime() {
        return lastTime;

    }

    public Date getNextTime() {
        // A disabled agent reports no next time even when one is stored.
        if (!isEnabled) {
            return null;
        }
        return nextTime;
    }

    /**
     * With no stored next time, a run is scheduled frequency seconds from now; an overdue one is
     * queued right away, and a future one is left alone.
     */
    public void enable() {
        isEnabled = true;
        if (nextTime == null) {
            scheduleNextAction(new Date());
        } else if (nextTime.before(new Date())) {
            runAction(false);
        }
        fireStatusChanged(false);
    }

    /**
     * The Runnable handed to AgentScheduler; the running flag drops overlapping invocations.
     * nextTime is null while it runs, and lastTime is stamped at the start, so the next run comes
     * frequency seconds after this one began. Only successful runs of an enabled agent are
     * rescheduled.
     */
    private final Runnable agentAction = new Runnable() {
        private boolean running = false;

        public void run() {
            if (!isEnabled || running) {
                return;
            }
            running = true;
            nextTime = null;
            lastTime = new GregorianCalendar().getTime();
            boolean success = performAction();
            if (isEnabled && success)
            {
                scheduleNextAction(lastTime);
            }
            //lastTime should now be set to the agents actual last run
            fireStatusChanged(false);
            running = false;
        }
    };

    /**
     * Does nothing when the agent is disabled or shut down; otherwise it queues agentAction with
     * AgentScheduler.
     */
    public void runAction(boolean immediate) {
        if (isEnabled && !isShutdown.get()) {
            AgentScheduler.getInstance().schedule(agentAction, immediate);
        }
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * Reschedules from the last run so the new interval applies at once; for example, 5 minutes
     * after a run, changing to 600 seconds puts the next run 5 minutes away.
     */
    public void setFrequency(int frequency) {
        this.frequency = frequency;
        if (this.isEnabled) {
            scheduleNextAction(this.lastTime);
        }
        fireStatusChanged(false);
    }

    /**
     * A null or past time counts as due and triggers runAction. A future time is turned back into
     * a notional last run (next minus frequency), so scheduleNextAction lands on next itself; for
     * example, next 20 minutes away with frequency 3600 gives a lastRun 40 minutes ago. When
     * AgentStore.schedulingEnabled is false nothing is scheduled, though a null next has already
     * cleared nextTime.
     */
    public void setNextTime(Date next) {
        if (!isEnabled) {
            return;
        }
        Date now = new Date();
        boolean goteNow = false;

        if (next == null) {
            nextTime = null;
            goteNow = true;
        } else if (next.before(now)) {
            goteNow = true;
        }

        // nothing is scheduled unless the agent store allows it
        if (!AgentStore.schedulingEnabled) {
            return;
        }

        if (goteNow) {
            nextTime = next;
            runAction(false);
        } else {
            Calendar gc = new GregorianCalendar();
            gc.setTime(next);
            gc.add(Calendar.SECOND, -1 * frequency);
            scheduleNextAction(gc.getTime());
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * The first call with true marks the agent shut down and still notifies; every later call,
     * whatever its argument, returns without notifying. The check and set happen under a lock, so
     * two concurrent callers cannot both pass as the first shutdown.
     */
    public void fireStatusChanged(boolean isShutdown) {
        synchronized (this.isShutdown) {
            if (this.isShutdown.get()) {
                return;
            }
            if (isShutdown) {
                this.isShutdown.set(true);
            }
        }
        AgentStore.notifyAgentChanged(this);
    }

    /**
     * On a registry hit, caches the service with its current searchability and registers
     * databaseListener; on a miss, clears databaseService and returns false.
     */
    private boolean loadDatabaseService() {
        ServiceHandle serviceHandle = ServiceRegistry.getServiceHandle(serviceID);
        if (serviceHandle != null) {
            GeneiousService service = serviceHandle.getInternalService();
            // Checked only with assertions enabled; otherwise a non-database service fails at the
            // cast.
            assert (service instanceof DatabaseService);
            databaseService = (DatabaseService) service;
            serviceAvailable = serviceHandle.isCurrentlySearchable();
            serviceNotAvailableMessage = serviceHandle.getNotSearchableMessage();
            databaseService.addDatabaseServiceListener(databaseListener);
            return true;
        } else {
            databaseService = null;
            return false;
        }
    }

    public DatabaseService getService() {
        return databaseService;
    }

    /**
     * Stores the ID reported by the registered service rather than the argument. An unknown ID
     * leaves serviceID unchanged and databaseService null.
     */
    public void setService(String serviceID) {
        ServiceHandle serviceHandle = ServiceRegistry.getServiceHandle(serviceID);
        if (serviceHandle != null) {
            this.serviceID = serviceHandle.getInternalService().getUniqueID();
            loadDatabaseService();
        } else {
            databaseService = null;
        }
        fireStatusChanged(false);
    }


    public void setQuery(Query query) {
        this.query = query;
        fireStatusChanged(false);
    }

    /**
     * Stores the message for getDescription, then maps the searchability change onto
     * permanentlyEnable or permanentlyDisable.
     */
    private DatabaseServiceListener databaseListener = new DatabaseServiceListener() {

        public void searchableStatusChanged(boolean canSearch, String notSearchableMessage) {
            serviceNotAvailableMessage = notSearchableMessage;
            if (canSearch) {
                permanentlyEnable();
            } else {
                permanentlyDisable();
            }
        }

    };

    /**
     * isEnabled is untouched, so the agent can resume once permanentlyEnable runs.
     */
    private void permanentlyDisable() {
        cancelSearch();
        serviceAvailable = false;
        fireStatusChanged(false);
    }

    /**
     * Returns at once if the service is already loaded and available. Otherwise it marks the
     * service available and reloads it from serviceID if needed. Once loaded, it starts a run for
     * an enabled agent that has no pending next time.
     */
    private void permanentlyEnable() {
        if (isServiceAvailable()) {
            return;
        }
        serviceAvailable = true;
        if (databaseService == null) {// need to load from serviceID.
            this.loadDatabaseService();
        }
        if (databaseService != null) {
            fireStatusChanged(false);
            if (nextTime == null && isEnabled) {
                runAction(false);
            }
        }
    }


    // these methods are used to set whether the service is available or not
    public void serviceChanged(ServiceHandle serviceHandle, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
        // The handle's service is compared by identity with the cached instance; BUSY counts as
        // available.
        if (serviceHandle.getInternalService() == databaseService) {
            boolean serviceBusyOrAvailable = (newStatus == GeneiousService.ServiceStatus.AVAILABLE || newStatus == GeneiousService.ServiceStatus.BUSY);
            if (serviceBusyOrAvailable) {
                permanentlyEnable();
            } else {
                permanentlyDisable();
            }
        }
    }

    public void serviceAdded(ServiceHandle parent, ServiceHandle child) {
        // Any service added while ours is missing prompts permanentlyEnable to look serviceID up
        // again.
        if (databaseService == null) {
            permanentlyEnable();
        }
    }

    public void serviceRemoved(ServiceHandle parent, ServiceHandle child) {
        if (databaseService == child.getInternalService()) {
            permanentlyDisable();
            // Cleared after permanentlyDisable, so isServiceAvailable stays false until a later
            // serviceAdded reloads the service.
            databaseService = null;
        }
    }

    public void serviceRenamed(ServiceHandle parent, ServiceHandle child) {
    }

    public boolean isServiceAvailable() {
        return getService() != null && serviceAvailable;
    }

    /**
     * Hands the smart folder back to SmartFolderFactory and clears isSmart even when no folder was
     * held.
     */
    public void stopBeingSmart() {
        if (smartFolder != null) {
            SmartFolderFactory.removeSmartFolder(smartFolder);
            smartFolder = null;
        }
        isSmart = false;
    }

    public boolean isSmart() {
        return isSmart;
    }

    public void setHiddenFolderThatAgentIsStoredIn(WritableDatabaseService hiddenFolderThatAgentIsStoredIn) {
        this.hiddenFolderThatAgentIsStoredIn = hiddenFolderThatAgentIsStoredIn;
    }

    public WritableDatabaseService getHiddenFolderThatAgentIsStoredIn() {
        return hiddenFolderThatAgentIsStoredIn;
    }
}
