/*
 * Runs a saved database query on a polling schedule and stores the returned documents in a
 * destination repository. `performAction` asks the service for a `DocumentRetriever` and hands it
 * a callback together with the URNs this agent has already received. The callback stores each
 * document unless `onlyStoreNew` is set, and records its URN. The `isSearching` and `isCancelled`
 * flags are shared between the retrieval callback and the `cancelSearch`, `disable` and `shutdown`
 * calls. `toXML` and `fromXML` persist the query, the received URNs, the destination and the
 * skipped-document count.
 */
package com.nordedex.core.agents;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.io.XMLSerialiser;
import com.nordedex.core.repository.LocalRepository;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.core.services.ServicesManager;
import com.nordedex.geneious.common.GeneiousUtils;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.core.MalformedURNException;
import com.nordedex.geneious.publicapi.core.URN;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetriever;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Messages;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

/**
 * An agent that performs searches
 */
public class QueryAgent extends AbstractAgent {

    /**
     * A null query disables the agent: both `fromXML` and the constructor null `databaseService`,
     * and `getStatus` then reports the service as unavailable.
     */
    private Query query;
    private DatabaseService databaseService;

    private Repository destination;

    /**
     * When true, the next run only records URNs without storing documents; `performAction` clears
     * it once that run completes.
     */
    private boolean onlyStoreNew;
    /**
     * number of documents that were not stored because onlyStoreNew was true. This is the difference between
     * size of docsAlreadyRetrieved and the number of docs that were actually saved to the ProjectDocuments
     */
    private int docsNotStored = 0;

    /**
     * List of URNs of documents that have already been retrieved for this agent.
     * Used to prevent the same documents being retrieved again and again.
     */
    private Vector<URN> docsAlreadyRetrieved = new Vector<URN>();
    /**
     * Set by `cancelSearch` and `shutdown`, and read by the retrieval callback to abort between
     * documents.
     */
    private boolean isCancelled = false;
    /**
     * True from the start of `performAction` until retrieval finishes or is cancelled; `shutdown`
     * waits on it.
     */
    private boolean isSearching;

    public static final double AGENT_VERSION = 1.2;

    public QueryAgent(Query query, DatabaseService databaseService, Repository dest, int pollingFrequency, boolean onlyStoreNew) {
        super(databaseService, pollingFrequency);
        this.query = query;
        this.databaseService = databaseService;
        this.destination = dest;
        if(query == null) {
            Logs.logWarning("Agent constructed with no query! disabling agent");
            this.databaseService = null;
        }
        this.onlyStoreNew = onlyStoreNew;
    }

    /**
     * Restores an agent from earlier saved state, where `docsAlreadyRetrieved` holds URN strings;
     * entries that fail to parse are logged and skipped rather than failing the whole restore.
     */
    public QueryAgent(Query query, DatabaseService databaseService, Repository dest, int pollingFrequency, boolean onlyStoreNew,
               ArrayList docsAlreadyRetrieved, Date lastSearchTime, int docsNotStored, boolean isRunning, Date nextSearchTime) {
        this(query, databaseService, dest, pollingFrequency, onlyStoreNew);
        this.docsAlreadyRetrieved = new Vector<URN>();
        for(Object urnString : docsAlreadyRetrieved) {
            try {
                this.docsAlreadyRetrieved.add(new URN((String)urnString));
            } catch (MalformedURNException e) {
                Logs.logWarning("Old agent has a malformed urn");
                e.printStackTrace();
            }
        }
        // `lastTime`, `isRunning` and `nextTime` are inherited fields, set directly here after the
        // main constructor has run.
        this.lastTime = lastSearchTime;
        this.docsNotStored = docsNotStored;
        this.isRunning = isRunning;
        this.nextTime = nextSearchTime;
    }

    /**
     * Leaves the query, service and destination null; `fromXML` is what fills them.
     */
    public QueryAgent() {
    }

    /**
     * Creates a search method which will be used to retrieve documents.
     * Saves documents to local repository
     *
     */
    @Override
    public void performAction() {
        try {
            // A one-element array lets the anonymous callback hand a store failure back out. Only
            // the last failure is kept, and it is rethrown after retrieval ends.
            final RepositoryException requestException[] = new RepositoryException[1];
            isSearching = true;
            isCancelled = false;
            fireStatusChanged();

            final LiveDocumentList documents = new LiveMemoryDocumentList();
            // `databaseService` is dereferenced without a check, so this relies on the agent not
            // having been disabled by a null query or unknown service.
            DocumentRetriever documentRetriever = databaseService.getDocumentRetriever(query);
            if (documentRetriever != null) {
                documentRetriever.retrieve(new DocumentRetriever.Callback() {
                    public Action add(PluginDocument document) {
                        if (Utils.hasMemoryAvailable(50L)) {
                            Logs.logInfo("Agent stopped retrieval because memory is low");
                            return Action.ABORT;
                        } else if (document != null && !isCancelled) {
                            AnnotatedDocumentImplementation annotatedDocument = new AnnotatedDocumentImplementation(document);
                            if (!onlyStoreNew) {
                                annotatedDocument.setUnread(true);
                                try {
                                    getDestination().storeDocument(annotatedDocument, true);
                                } catch (RepositoryException e) {
                                    requestException[0] = e;
                                }
                            } else {
                                docsNotStored++;
                            }
                            docsAlreadyRetrieved.add(document.getURN());
                            if (!isCancelled)
                                fireStatusChanged();
                        }
                        Logs.logFineSilently("doc = " + document);
                        // A cancel seen here drops `isSearching` at once, which releases the wait
                        // loop in `shutdown` without waiting for the retriever to return.
                        isSearching = !isCancelled;
                        Logs.logFineSilently("isSearching set in callback: " + isSearching);
                        fireStatusChanged();
                        if (isCancelled) {
                            return Action.ABORT;
                        } else {
                            return Action.NONE;
                        }
                    }

                    // Progress details are ignored; this only gives the retriever a chance to stop
                    // when a cancel arrives while no documents are coming in.
                    public Action setStatus(String statusMessage, long progress, boolean isIndeterminate, long totalQueries, long endTimeMillis, long nextUpdateTimeMillis) {
                        if (isCancelled) {
                            return Action.ABORT;
                        } else {
                            return Action.NONE;
                        }
                    }

                    public void issueWarning(String message, String details) {
                        GuiUtils.showMessage(null, message, details, 2);
                    }
                }, getDocsAlreadyRetrievedIDs());
            }
            documents.populateList();
            // The rethrow comes before `afterAddDocuments`, so a store failure skips that step and
            // reaches the `RepositoryException` handler below.
            if (requestException[0] != null)
                throw requestException[0];
            getDestination().afterAddDocuments();
            // On a first run with `onlyStoreNew`, every URN collected counts as not stored. The
            // per-document increments are overwritten here. For example, 12 URNs give
            // `docsNotStored` 12 and a retrieved count of 0; a later run that stores 3 new
            // documents gives 15 - 12 = 3.
            if (onlyStoreNew) {
                docsNotStored = docsAlreadyRetrieved.size();
            }
            onlyStoreNew = false;
            isSearching = false;
            Logs.logFineSilently("agent.performAction complete, isSearching: false");
            fireStatusChanged();
        } catch (RepositoryException e) {
            // Both handlers leave the agent idle and cancelled so that `shutdown` and `getStatus`
            // stop treating it as searching.
            GeneiousUtils.handleException("Failed to save agent documents to Local Documents. Please check that your hard drive" +
                    "is not full or write protected.\n\n", e);
            isSearching = false;
            isCancelled = true;
        } catch (DocumentRetrieverException e2) {
            GeneiousUtils.handleException("Failed to retrieve agent documents from external database." +
                    "<br>This may be because you need to use a proxy server, you don't have an" +
                    "internet connection or the database server is temporarily unavailable. Proxy" +
                    "server settings are available in the preferences under \"General\".", e2);
            isSearching = false;
            isCancelled = true;
        }
    }

    /**
     * @return An array of the URNs of documents which have already been retrieved
     */
    private URN[] getDocsAlreadyRetrievedIDs() {
        // `Vector.toArray` copies under the vector's lock, so the retriever receives a fixed array
        // unaffected by later additions.
        return docsAlreadyRetrieved.toArray(new URN[0]);
    }

    @Override
    public void disable() {
        // Cancels any search in progress as well, so the agent stops both its schedule and the
        // current retrieval.
        super.disable();
        cancelSearch();
    }

    /**
     * Blocks the caller, polling every 100 ms until the retrieval callback or `performAction`
     * clears `isSearching`. It returns at once when no search is running.
     */
    public void shutdown() {
        if (isSearching) {
            isCancelled = true;
        }
        while (isSearching) {
            Logs.logFine("waiting for agent to shutdown");
            Utils.sleepReturningInterrupted(100);
        }
    }

    /**
     * Cancels the current search operation
     */
    @Override
    public void cancelSearch() {
        // The flag is only raised while a search is running, so a cancel issued between runs does
        // not abort the next one.
        if (isSearching) {
            isCancelled = true;
        }
        fireStatusChanged();
    }

    public boolean isSearching() {
        return isSearching;
    }

    public String getName() {
        return "SearchQuery Agent";
    }

    public boolean onlyStoreNew() {
        return onlyStoreNew;
    }

    /**
     * For example, 20 recorded URNs with 5 not stored gives 15 documents stored in the
     * destination.
     */
    public int getNumberOfDocsRetrieved() {
        /*the different between docsAlreadyRetrieved and docsNotStored is the number of docs that were actually
        saved to the project documents*/
        return docsAlreadyRetrieved.size() - docsNotStored;
    }

    public String getServiceID() {
        if (databaseService != null) {
            return databaseService.getUniqueID();
        } else {
            return null;
        }
    }

    public Icons getServiceIcons() {
        if (databaseService != null) {
            return databaseService.getIcons();
        } else {
            return null;
        }
    }

    /**
     * @return the query as a string
     */
    public String getDescription() {
        if (query == null) {
            return "";
        } else {
            return query.toString();
        }
    }

    public Query getQuery() {
        return query;
    }

    public Repository getDestination() {
        return destination;
    }

    /**
     * Builds a display path by stripping the local repository's type-name prefix and prefixing
     * "Local/". For example, with a local type name "Root", a destination "Root/Sub" becomes
     * "Local/Sub", while "Other" becomes "Local/Other".
     */
    public String getDestinationName() {
        String localURN = LocalRepository.getLocalRepository().getTypeName() + "/";
        String destURN = destination.getTypeName();
        if(destURN.startsWith(localURN)) {
            destURN = destURN.substring(localURN.length(), destURN.length());
        }
        destURN = "Local/" + destURN;
        return destURN;
    }

    /**
     * @return the status of the agent relative to searches
     */
    public String getStatus() {
        // Order matters: a search still running after the agent stopped running reads as
        // "Disabling..." rather than "Searching...".
        if (databaseService == null) {
            return "Service unavailable";
        } else if (isSearching && !isRunning()) {
            return "Disabling...";
        } else if (isSearching) {
            return "Searching...";
        } else if (isRunning) {
            return "Idle";
        } else {
            return "Disabled";
        }
    }

    /**
     * Returns the live vector, which the retrieval callback may still be adding to.
     */
    public List getDocsAlreadyRetrieved() {
        return docsAlreadyRetrieved;
    }

    //sets docsAlreadyRetrieved to be an empty vector
    public void resetReceivedDocs() {
        // Replaces the vector instead of clearing it, so a list obtained earlier from
        // `getDocsAlreadyRetrieved` keeps its old contents.
        docsAlreadyRetrieved = new Vector<URN>();
    }

    public int getDocsNotStored() {
        return docsNotStored;
    }

    public void setDestinationRepository(Repository repo) {
        this.destination = repo;
        fireStatusChanged();
    }

    @Override
    public Element toXML() {
        Element e = super.toXML();
        e.setAttribute("agentVersion", String.valueOf(QueryAgent.AGENT_VERSION));
        try {
            e.addContent(XMLSerialiser.serialise("query", getQuery()));
        } catch (Exception e1) {
            // the query element is left out if it cannot be serialised
        }
        Element docsRetrieved = new Element("docsRetrieved");
        // Copying first means the loop walks a fixed list even if the retrieval callback adds URNs
        // meanwhile.
        ArrayList docs = new ArrayList(getDocsAlreadyRetrieved());
        for (Object doc : docs) {
            docsRetrieved.addContent(((URN) doc).toElement("retrievedDoc"));
        }
        e.addContent(docsRetrieved);
        Element destinationElement = new Element("destination");
        Repository dest = getDestination();
        // A null destination is written as the name "Documents", which `fromXML` later looks up as
        // a child folder.
        destinationElement.setText(dest != null ? dest.getTypeName() : "Documents");
        e.addContent(destinationElement);

        Element docsNotStored = new Element("docsNotStored");
        docsNotStored.setText("" + getDocsNotStored());
        e.addContent(docsNotStored);
        return e;
    }

    @Override
    public void fromXML(Element e) {
        super.fromXML(e);
        Element docsNotStoredE = e.getChild("docsNotStored");
        // The `docsNotStored` element is optional and keeps the current count when absent. The
        // `docsRetrieved`, `destination` and `serviceID` children are read without null checks.
        if (docsNotStoredE != null) {
            String docsNotStoredS = docsNotStoredE.getText();
            docsNotStored = Integer.parseInt(docsNotStoredS);
        }

        Element docsRetrievedElement = e.getChild("docsRetrieved");
        // The saved URNs replace, rather than extend, whatever this agent already held.
        resetReceivedDocs();
        List kids = docsRetrievedElement.getChildren();
        for (Object kid : kids) {
            if (kid instanceof Element) {
                Element kidE = (Element) kid;
                try {
                    docsAlreadyRetrieved.add(URN.fromElement(kidE));
                } catch (MalformedURNException e1) {
                    assert false;
                }
            }
        }

        // the stored destination may include the default repository's prefix
        String folderName = e.getChild("destination").getText();
        String prefix = LocalRepository.getDefaultRepository().getTypeName() + "/";
        Logs.logFineSilently("folder =" + folderName + " prefix =" + prefix);
        if(folderName.startsWith(prefix)) {
            folderName = folderName.substring(prefix.length());
        }

        try {
            // A lookup that throws or finds nothing falls back to the local repository, and the
            // user is warned.
            destination = LocalRepository.getDefaultRepository().findChildRepository(folderName);
        } catch (RepositoryException e1) {
            destination = null;
        }
        if (destination == null) {
            destination = LocalRepository.getLocalRepository();
            Messages.warn("Agent destination folder no longer exists. It has been set to the default \"Project\" folder.\n Edit this in the agents panel if required.");
        }


        // An unknown service ID leaves `databaseService` null, which disables the agent and shows
        // "Service unavailable".
        String serviceID = e.getChild("serviceID").getText();
        ServiceWrapper serviceWrapper = ServicesManager.getServiceById(serviceID);
        if (serviceWrapper == null) {
            databaseService = null;
        } else {
            GeneiousService service = serviceWrapper.getService();
            assert(service instanceof DatabaseService);
            databaseService = (DatabaseService) service;
        }
        // Anything other than a `Query`, including a missing element, gives a null query and
        // disables the agent.
        Object query = XMLSerialiser.deserialise(null, e.getChild("query"));
        if(query instanceof Query) {
            this.query = (Query) query;
        } else {
            this.query = null;
        }
        if(this.query == null) {
            Logs.logWarning("agent with no query (from xml)! disabling agent");
            this.databaseService = null;
        }
    }
}
