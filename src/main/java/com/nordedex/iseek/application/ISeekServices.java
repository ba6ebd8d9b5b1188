/*
 * Keeps the process-wide list of top-level writable databases, chooses which one is primary, and
 * acts as the root service that passes child additions and removals to the listener given to
 * initialize. potentiallyAddToLocalDatabases and potentiallyRemoveFromLocalDatabases change the
 * shared static list under its lock and copy the listener list there. After releasing the lock
 * they notify those listeners, switch the primary database if needed and restart agents. Switching
 * the primary reloads note types, displayable fields and deleted items, which depend on it.
 * documentUpgradeCheck runs a low-priority background pass over the primary database after a
 * document version change, and selectViewer blocks its caller until a viewer tab has been chosen
 * in the selected database panel.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.standard.agents.AgentStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

import unnamed.DocumentsLoadedNotifier;
import unnamed.PreferenceChangeListeners;

/**
 * Root service that contains all other services and keeps track of the local databases.
 *
 */
public class ISeekServices extends GeneiousService {

    /**
     * Set only by initialize, so addService and removeService throw NullPointerException if called
     * before it.
     */
    private GeneiousServiceListener listener;  // holds the service listener

    @Override
    public String getName() {
        return "Root";
    }

    @Override
    public String getDescription() {
        return "Contains all services";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public Icons getIcons() {
        return null;
    }

    @Override
    public String getUniqueID() {
        return "rootService";
    }      

    /**
     * The primary local database. It stays null until a top-level writable database other than
     * "SearchResults" is added, and it changes only through setPrimaryLocalDatabaseService. It is
     * read without the lock.
     */
    private static WritableDatabaseService localDatabaseService = null;
    /**
     * True while no primary has been picked. It is cleared when potentiallyAddToLocalDatabases
     * picks one and set again when the primary is removed and no other candidate is left.
     */
    private static boolean assignNextDatabaseAsPrimaryOne = true;
    /**
     * Also serves as the lock for localDatabaseServicesListeners and
     * assignNextDatabaseAsPrimaryOne.
     */
    private final static java.util.List<WritableDatabaseService> localDatabaseServices = new ArrayList<WritableDatabaseService>();

    public static WritableDatabaseService getLocalDatabaseService() {
        return localDatabaseService;
    }
    public static List<WritableDatabaseService> getLocalDatabaseServices() {
        synchronized (localDatabaseServices) {
            // Returns a copy, so callers can iterate it without holding the lock while other
            // threads add or remove databases.
            return new ArrayList<WritableDatabaseService>(localDatabaseServices);
        }
    }

    /**
     * Guarded by the localDatabaseServices lock rather than its own, so listener changes and
     * database changes are serialized together.
     */
    private static List<PluginUtilities.WritableDatabaseServicesListener> localDatabaseServicesListeners = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>();
    public static void addLocalDatabaseSevicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        synchronized (localDatabaseServices) {
            localDatabaseServicesListeners.add(listener);
        }
    }

    public static void removeLocalDatabaseSevicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        synchronized (localDatabaseServices) {
            localDatabaseServicesListeners.remove(listener);
        }
    }

    /**
     * Adds the specified service to the service tree.
     *
     * @param child the child service to add
     */
    public synchronized void addService(GeneiousService child) {
        listener.childServiceAdded(child);
    }

    /**
     * Registers a writable database only when its parent is not itself writable, so nested folders
     * inside a database are never counted. Listeners are notified before the primary switch, and
     * agents are reloaded on every registration.
     */
    public static void potentiallyAddToLocalDatabases(GeneiousService newlyAddedService) {
        if(newlyAddedService instanceof WritableDatabaseService) {
            if(!(newlyAddedService.getParentService() instanceof WritableDatabaseService)) {
                WritableDatabaseService wds = (WritableDatabaseService)newlyAddedService;
                boolean setAsPrimaryLocalDatabase = false;
                List<PluginUtilities.WritableDatabaseServicesListener> copyOfListeners;
                synchronized (localDatabaseServices) {
                    localDatabaseServices.add(wds);
                    // Example: if "SearchResults" is added first, it is listed but the flag stays
                    // set, and the next database added becomes primary.
                    if(assignNextDatabaseAsPrimaryOne && !"SearchResults".equals(newlyAddedService.getUniqueID())) {
                        setAsPrimaryLocalDatabase = true;
                        assignNextDatabaseAsPrimaryOne = false;
                    }
                    // Listeners are copied under the lock and called after it, so a listener that
                    // adds or removes listeners cannot deadlock or upset the iteration.
                    copyOfListeners = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>(localDatabaseServicesListeners);
                }
                for (PluginUtilities.WritableDatabaseServicesListener listener : copyOfListeners) {
                    listener.serviceAdded(wds);
                }
                // Runs outside the lock because the switch reloads note types and other stores
                // that depend on the database.
                if(setAsPrimaryLocalDatabase) {
                    ISeekServices.setPrimaryLocalDatabaseService(wds);
                }                
                ISeekServices.reloadAgents();
            }
        }
    }

    /**
     * Does nothing without a primary database. The stored "documentVersionUpgradeDoneFor"
     * preference is compared with the current document version. A clean install only records the
     * version, while a mismatch starts the background pass.
     */
    public static void documentUpgradeCheck(final WritableDatabaseService primaryLocalDatabaseService) {
        if(primaryLocalDatabaseService == null) {
            return;
        }

        final Preferences prefs = PreferenceChangeListeners.getPreferences();
        String v = prefs.get("documentVersionUpgradeDoneFor", "");
        boolean cleanInstall = CommonUtilities.isCleanInstall();
        if(cleanInstall) {
            Logs.temp("Clean install");
            // A fresh install has no old documents, so the current version is recorded at once and
            // the pass is never started.
            prefs.put("documentVersionUpgradeDoneFor", AnnotatedDocumentImplementation.documentVersion());
            try {
                prefs.flush();
            }
            catch (BackingStoreException e) {
                e.printStackTrace();
            }
            return;
        }
        // An empty stored value on an install that is not clean also counts as a mismatch, so the
        // pass runs.
        if(!v.equals(AnnotatedDocumentImplementation.documentVersion())) {
            final Runnable runnable = new Runnable() {
                public void run() {
                    // Waits, polling once a second, until DocumentsLoadedNotifier reports that
                    // documents have loaded before the database is queried.
                    AtomicBoolean isSynchronized = new AtomicBoolean(false);
                    DocumentsLoadedNotifier.addListener(new SimpleListener() {
                        @Override
                        public void objectChanged() {
                            isSynchronized.set(true);
                        }
                    });
                    while(!isSynchronized.get()) {
                        ThreadUtilities.sleep(1000);
                    }
                    final String message = "Your documents are being upgraded to "+ Program.nameAndVersion()+".<br>"+
                            "<b>You may continue to use "+Program.name()+" while this is happening</b>.";
                    final ProgressFrame progress = new ProgressFrame("Upgrading documents", message, 0, true);
                    progress.setCancelButtonLabel("Hide");

                    Map<String, Object> extraParameters = new HashMap<String, Object>();
                    extraParameters.put("includeSubfolders", true);
                    // An empty query with includeSubfolders set is sent as an extended query, and
                    // each document it returns reaches the callback below.
                    BasicSearchQuery query = Query.Factory.createExtendedQuery("", extraParameters);
                    final int totalDocumentCount = primaryLocalDatabaseService.getDocumentCount(true);
                    Logs.temp("Upgrading "+ totalDocumentCount+" documents");
                    // The new version is stored before retrieval starts, so a later start does not
                    // repeat the pass even if this one stops early.
                    prefs.put("documentVersionUpgradeDoneFor", AnnotatedDocumentImplementation.documentVersion());
                    RetrieveCallback callback = new RetrieveCallback() {
                        int docsFound = 0;
                        @Override
                        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {

                        }

                        @Override
                        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                            docsFound++;

                            // Logs at the 1st, 101st, 201st document and so on, rather than for
                            // every document.
                            if(docsFound % 100 == 1) {
                                Logs.temp("Upgraded "+docsFound+" of "+totalDocumentCount+" documents");
                            }
                            // Example: 250 of 1000 gives 0.25. The cap at 0.999 keeps the bar
                            // short of full until setComplete. If the count is 0, the division
                            // gives Infinity, which the cap also brings down to 0.999.
                            double progressProportion = (double)docsFound/totalDocumentCount;
                            if(progressProportion >= 0.999) {
                                progressProportion = 0.999;
                            }
                            int memoryRequired = 300;
                            String messageStart = message+"<br>Status: Upgraded "+docsFound+" of "+totalDocumentCount+" documents.";
                            // Blocks inside the callback, and so holds up retrieval, until 300 MB
                            // is free, checking every five seconds.
                            while(SystemUtilities.isAvailableMemoryLessThan(memoryRequired)) {
                                Logs.info("Waiting for at least "+memoryRequired+"MB free memory to continue document upgrading...");
                                progress.setMessage(messageStart+"<br>Running low on memory, so pausing upgrade until more memory is available...");
                                ThreadUtilities.sleep(5000);
                            }
                            progress.setMessage(messageStart);
                            progress.setProgress(progressProportion);
                        }
                    };
                    try {
                        primaryLocalDatabaseService.retrieve(query, callback, new URN[0]);
                    }
                    catch (DatabaseServiceException e) {
                        e.printStackTrace();
                    }
                    // Also reached after a DatabaseServiceException, so the progress frame is
                    // always closed off.
                    progress.setComplete();
                    Logs.temp("Finished upgrade");
                }
            };
            Thread thread = new Thread(runnable, "Upgrade documents");
            // Minimum priority keeps the pass from competing with interactive work while the user
            // carries on.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Acts only if the database was actually in the list. If it was the primary, the first
     * remaining entry other than "SearchResults" takes over. If no such entry exists, the flag is
     * set so that the next added database becomes primary.
     */
    public static void potentiallyRemoveFromLocalDatabases(GeneiousService child) {
        if(child instanceof WritableDatabaseService) {
            WritableDatabaseService wds = (WritableDatabaseService)child;
            boolean fireEvents = false;
            List<PluginUtilities.WritableDatabaseServicesListener> copyOfListeners = Collections.emptyList();
            WritableDatabaseService newPrimaryLocalDatabaseService = null;
            synchronized (localDatabaseServices) {
                // Example: with the list [SearchResults, A, B], removing the primary A makes B
                // primary, because SearchResults is skipped.
                if(localDatabaseServices.remove(wds)) {
                    if(localDatabaseService == wds) {
                        for(int i = 0; i < localDatabaseServices.size(); i++) {
                            if(!"SearchResults".equals(localDatabaseServices.get(i).getUniqueID())) {
                                newPrimaryLocalDatabaseService = localDatabaseServices.get(i);
                                break;
                            }
                        }
                        if(newPrimaryLocalDatabaseService == null) {
                            assignNextDatabaseAsPrimaryOne = true;
                        }
                    }
                    fireEvents = true;
                    copyOfListeners = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>(localDatabaseServicesListeners);
                }
            }
            // Like the add path, the switch and the listener calls run after the lock is released.
            if(newPrimaryLocalDatabaseService != null) {
                setPrimaryLocalDatabaseService(newPrimaryLocalDatabaseService);
            }   
            for (PluginUtilities.WritableDatabaseServicesListener listener : copyOfListeners) {
                listener.serviceRemoved(wds);
            }
            // When nothing was removed, the copied listener list is empty and agents are not
            // reloaded.
            if(fireEvents){
                reloadAgents();
            }
        }
    }

    /**
     * Called outside the localDatabaseServices lock, so concurrent switches are not ordered
     * against each other.
     */
    private static void setPrimaryLocalDatabaseService(WritableDatabaseService primaryLocalDatabaseService) {
        localDatabaseService = primaryLocalDatabaseService;
        initializeLocalDatabaseDependants();
    }

    public static void initializeLocalDatabaseDependants() {
        // Reload note types and the other parts that depend on the local database.
        Logs.fine("initializeLocalDatabaseDependants.1");
        // Note types are reloaded from the new database before they are read again on the next
        // line.
        NoteTypeStorage.getNoteTypeStorage().reloadNoteTypes();

        Logs.fine("initializeLocalDatabaseDependants.2");
        DocumentNoteUtilities.getAllNoteTypes();

        Logs.fine("initializeLocalDatabaseDependants.3");
        DisplayableFieldsManager.initialize();

        DeletedItemsManager.initialize();
    }

    /**
     * Starts or reloads the agents on a background thread once service initialization has completed.
     */
    public static void reloadAgents() {
        // Each call starts a new thread and returns at once. The thread waits for service
        // initialization before starting or reloading agents.
        new Thread("Start/reload agents") {
            @Override
            public void run() {
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                AgentStore.startOrReloadAgents();
            }
        }.start();
    }

    /**
     * Like addService, this depends on initialize having been called first.
     */
    public void removeService(GeneiousService child) {
        listener.childServiceRemoved(child);
    }

    public void initialize(GeneiousServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Select a viewer tab after the viewers panel has been expanded and also after any documents have been loaded (regardless of how many).
     * This should be used when the viewer needs a document to be selected but that document may not be loaded at the time this method is called.
     * @param tabName The label of the tab to select
     * @return the JComponent contained in the tab selected or null if a viewer could not be selected
     */
    public static JComponent selectViewer(final String tabName) {
        // Only a DatabaseServicePanel is handled. For any other selected panel the method returns
        // null without waiting.
        final ServicePanel sp = ServiceRegistry.getInstance().getSelectedServicePanel();        
        final AtomicReference<JComponent> viewerComponent = new AtomicReference<JComponent>();

        if (sp instanceof DatabaseServicePanel) {
            final DocumentTablePanel documentTablePanel = ((DatabaseServicePanel)sp).getDocumentTablePanel();
            // Assumes the viewers panel is a SplittableViewersPanel, and throws ClassCastException
            // otherwise.
            final SplittableViewersPanel documentPanel = ((SplittableViewersPanel)documentTablePanel.getViewersPanel());
            final AtomicBoolean invokeComplete = new AtomicBoolean(false);

            documentTablePanel.invokeAfterExpandingViewerAndLoadingAllDocuments(new Runnable() {
                @Override
                public void run() {
                    viewerComponent.set(((AbstractViewersPanel)documentPanel).selectViewerTab(tabName));
                    invokeComplete.set(true);
                }
            });

            // Polls every 100 ms until the deferred runnable has run, so the caller blocks until
            // documents have loaded and the viewer has expanded.
            while(!invokeComplete.get()){
                ThreadUtilities.sleep(100);
            }
        }
        return viewerComponent.get();
    }
}
