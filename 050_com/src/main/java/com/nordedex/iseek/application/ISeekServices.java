/*
 * Root GeneiousService that passes child add and remove events to the listener given to
 * initialize. It also keeps a static registry of top-level writable database services. Adding or
 * removing a service updates the registry, notifies registered listeners, may pick or replace the
 * primary local database, and may start an agent reload on a background thread. The registry list
 * doubles as the lock for the listener list and the primary-lookup flag. Separate helpers run a
 * one-off document upgrade on a low-priority thread and select a viewer in the current database
 * panel, blocking until it is chosen.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.core.tasks.BackgroundTasksManager;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.privateapi.PrivateServiceUtilities;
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.globalSearch.GlobalSearchManager;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.standard.agents.AgentLoader;
import com.nordedex.utilities.DataDirectoryUtilities;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.Utils;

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

/**
 * Root service that contains all other services and keeps track of the writable database services
 */
public class ISeekServices extends GeneiousService{

    /**
     * Only set by initialize; the onChildService methods dereference it, so initialize must run
     * before any child event.
     */
    private GeneiousServiceListener childListener;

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
     * Only assigned in setLocalDatabaseService; null until a primary local database has been
     * added.
     */
    private static WritableDatabaseService localDatabaseService = null;

    /**
     * True while no primary local database has been claimed. The first qualifying service added
     * claims it. It is set back to true when the current local database is removed and no other
     * registered service qualifies.
     */
    private static boolean primaryLookupPending = true;

    public static WritableDatabaseService getLocalDatabaseService() {
        return localDatabaseService;
    }

    /**
     * Its monitor also guards writableDatabaseServicesListeners and primaryLookupPending.
     */
    private static final List<WritableDatabaseService> writableDatabaseServices = new ArrayList<WritableDatabaseService>();
    /**
     * @return a copy of the list of writable database services
     */
    public static List<WritableDatabaseService> getWritableDatabaseServices() {
        // Copying under the lock lets callers iterate without holding it while services are added
        // or removed.
        synchronized (writableDatabaseServices) {
            return new ArrayList<WritableDatabaseService>(writableDatabaseServices);
        }
    }

    /**
     * Guarded by the writableDatabaseServices lock rather than its own.
     */
    private static List<PluginUtilities.WritableDatabaseServicesListener> writableDatabaseServicesListeners = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>();
    public static void addWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        synchronized (writableDatabaseServices) {
            writableDatabaseServicesListeners.add(listener);
        }
    }
    public static void removeWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        synchronized (writableDatabaseServices) {
            writableDatabaseServicesListeners.remove(listener);
        }
    }

    public void onChildServiceAdded(GeneiousService service) {
        childListener.childServiceAdded(service);
    }

    public static void handleServiceAdded(GeneiousService service) {
        // Only top-level writable services are registered; one whose parent is itself a
        // WritableDatabaseService is ignored here.
        if(service instanceof WritableDatabaseService && !(service.getParentService() instanceof WritableDatabaseService)) {
            WritableDatabaseService wDbService = (WritableDatabaseService)service;
            List<PluginUtilities.WritableDatabaseServicesListener> listenersCopy;
            boolean wasPrimary = false;
            // Adding, claiming primary status and taking the listener snapshot happen under one
            // lock, so two concurrent adds cannot both claim primary.
            synchronized (writableDatabaseServices) {
                writableDatabaseServices.add(wDbService);
                if(primaryLookupPending && isPrimaryLocalDatabase(wDbService)) {
                    wasPrimary = true;
                    primaryLookupPending = false;
                }
                listenersCopy = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>(writableDatabaseServicesListeners);
            }
            // Listeners are called outside the lock on a snapshot, so a listener that adds or
            // removes listeners does not disturb this loop.
            for (PluginUtilities.WritableDatabaseServicesListener listener : listenersCopy) {
                listener.serviceAdded(wDbService);
            }
            // The new local database is set only after listeners have heard of the service, and
            // only for the service that claimed the pending slot.
            if(wasPrimary) {
                setLocalDatabaseService(wDbService);
            }
            // Agents reload for any service that qualifies as primary, even when another service
            // already holds the local database slot.
            if(isPrimaryLocalDatabase(wDbService)) {
                reloadAgents();
            }
        }

    }

    private static boolean isPrimaryLocalDatabase(WritableDatabaseService writableDatabaseService) {
        // A service qualifies when it is local and PrivateServiceUtilities does not mark it as
        // non-primary; every rejection is logged at fine level.
        boolean primary = writableDatabaseService.isLocal() && !PrivateServiceUtilities.isNonPrimaryDatabase((GeneiousService)writableDatabaseService);
        if(!primary) {
            Logs.fine("Not considering "+writableDatabaseService.getFolderName()+" as primary local database.");
        }
        return primary;
    }

    /**
     * Compares the document version stored in root preferences with the current one. If they
     * differ, it starts a background pass that retrieves every document in the local database,
     * with subfolders included. A null database does nothing.
     */
    public static void upgradeDocumentsIfNeeded(final WritableDatabaseService localDb) {
        if(localDb == null) {
            return;
        }
        final Preferences preferences = FilePreferences.getRootPreferences();
        final String documentVersionUpgradeDoneFor = "documentVersionUpgradeDoneFor";
        final String doneVersion = preferences.get(documentVersionUpgradeDoneFor, "");
        final boolean foundExistingPrefs = FilePreferencesFactory.isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile();
        final String geneiousVersionThatCreatedThisDataDirectoryIfKnown = DataDirectoryUtilities.getGeneiousVersionThatCreatedThisDataDirectoryIfKnown();
        // If no existing preferences file was loaded, or the data directory's creating version is
        // known, the current version is stored and flushed as done, and no upgrade runs.
        if(!foundExistingPrefs || geneiousVersionThatCreatedThisDataDirectoryIfKnown != null) {
            Logs.fine("successfullyFoundAndLoadedFromExistingUserRootPreferencesFile=" + foundExistingPrefs+" geneiousVersionThatCreatedThisDataDirectoryIfKnown="+geneiousVersionThatCreatedThisDataDirectoryIfKnown);
            preferences.put(documentVersionUpgradeDoneFor, AnnotatedDocumentImplementation.getDocumentVersion());
            try {
                preferences.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
            return;
        }

        if(doneVersion.equals(AnnotatedDocumentImplementation.getDocumentVersion())){
            return; //nothing to do
        }
        Logs.info("doing document upgrade now");
        // Outside release builds, reaching an upgrade throws instead of running it.
        if(!ProductInfo.isReleaseBuild()) {
            throw new IllegalStateException("This should only happen if you are upgrading from a Geneious data folder that was last used in version 4.5 (from early 2009) or earlier. i.e. never for developers unless you are testing really old stuff. doneVersion="+doneVersion+". This can also happen if you start up a version of Geneious prior to 6.0 on an empty database and shut it down immediately after startup before it has finished this document upgrade check code.");
        }

        Runnable run = new Runnable() {
            @Override
            public void run() {
                final AtomicBoolean clearedRedoneReference = new AtomicBoolean(false);
                // Polls once per second until BackgroundTasksManager has run an idle callback, so
                // the upgrade waits for background work to go quiet.
                BackgroundTasksManager.invokeWhenIdle(new Runnable(){
                    @Override
                    public void run() {
                        clearedRedoneReference.set(true);
                    }
                });
                while(!clearedRedoneReference.get()){
                    ThreadUtilities.sleep(1000);
                }
                final String message = "Your documents are being upgraded to "+ProductInfo.getNameWithVersion()+".<br>" +
                        "<b>You may continue to use "+ ProductInfo.getProductName()+" while this is happening</b>.";
                final ProgressFrame progress = new ProgressFrame("Upgrading documents", message);
                progress.setCancelButtonLabel("Hide");

                Map<String, Object> treeSearchOptions = new HashMap<String, Object>();
                treeSearchOptions.put("includeSubfolders", true);

                // An empty extended query with includeSubfolders set is used to retrieve every
                // document in the tree.
                BasicSearchQuery query = Query.Factory.createExtendedQuery("", treeSearchOptions);
                final int documentCount = localDb.getDocumentCount(true);
                Logs.info("Upgrading "+documentCount+" documents");
                // The done version is put into preferences before retrieval begins, so it is
                // stored even if retrieval then fails.
                preferences.put(documentVersionUpgradeDoneFor, AnnotatedDocumentImplementation.getDocumentVersion());
                RetrieveCallback callBack = new RetrieveCallback()
                {
                    int upgraded = 0;

                    // Plain PluginDocument results are ignored; only AnnotatedPluginDocument
                    // results count toward progress.
                    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties)
                    {
                    }

                    // Only counts and reports progress; the document passed in is not changed
                    // here.
                    protected void _add(final AnnotatedPluginDocument apd, Map<String, Object> searchResultProperties)
                    {
                        upgraded++;
                        // Logs on documents 1, 101, 201 and so on.
                        if(upgraded % 100 == 1) {
                            Logs.info("Upgraded "+upgraded+" of "+documentCount+" documents");
                        }
                        // Capped at 0.999 so the bar only completes on setComplete. A
                        // documentCount of zero gives Infinity, which the cap also turns into
                        // 0.999.
                        double progressVal = (double)upgraded/documentCount;
                        if(progressVal >= 0.999) {
                            progressVal = 0.999;
                        }
                        int MEMORY_AVAILABLE_THRESHOLD = 300;
                        final String progressUpdateMessage = message+"<br>"+
                                "Status: Upgraded "+upgraded+" of "+documentCount+" documents.";
                        // Blocks the retrieval callback, and so the retrieval, while free memory
                        // is below the threshold (300, logged as MB), checking every 5 seconds.
                        while(SystemUtilities.isAvailableMemoryLessThan(MEMORY_AVAILABLE_THRESHOLD)) {
                            Logs.info("Waiting for at least "+ MEMORY_AVAILABLE_THRESHOLD+"MB free memory to continue document upgrading...");
                            progress.setMessage(progressUpdateMessage+"<br>Running low on memory, so pausing upgrade until more memory is available...");
                            ThreadUtilities.sleep(5000);
                        }
                        progress.setMessage(progressUpdateMessage);
                        progress.setProgress(progressVal);
                    }
                };
                // A retrieval failure is only printed; the progress frame is still marked complete
                // and "Finished upgrade" is logged.
                try {
                    localDb.retrieve(query, callBack, new URN[0]);
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
                progress.setComplete();
                Logs.info("Finished upgrade");
            }
        };

        // Runs on its own minimum-priority thread, so this method returns as soon as the thread
        // starts.
        Thread upgradeThread = new Thread(run, "Upgrade documents");
        upgradeThread.setPriority(Thread.MIN_PRIORITY);
        upgradeThread.start();

    }

    /**
     * Unlike handleServiceAdded, this does not check the parent service; nothing happens unless
     * the service was actually in the registry.
     */
    public static void handleServiceRemoved(GeneiousService service) {
        if (service instanceof WritableDatabaseService) {
            WritableDatabaseService writableDatabaseService = (WritableDatabaseService)service;
            boolean notifyListeners = false;
            WritableDatabaseService newPrimary = null;
            List<PluginUtilities.WritableDatabaseServicesListener> listenersCopy = Collections.emptyList();

            synchronized (writableDatabaseServices) {
                if (writableDatabaseServices.remove(writableDatabaseService)) {
                    // When the removed service was the local database, the first remaining service
                    // that qualifies as primary becomes the replacement. If none qualifies,
                    // primaryLookupPending is reset so the next qualifying add claims the slot.
                    if(localDatabaseService == writableDatabaseService) {
                        for (int i = 0; i < writableDatabaseServices.size(); i++) {
                            if(isPrimaryLocalDatabase(writableDatabaseServices.get(i))) {
                                newPrimary = writableDatabaseServices.get(i);
                                break;
                            }
                        }
                        if(newPrimary == null) {
                            primaryLookupPending = true;
                        }
                    }
                    notifyListeners = true;
                    listenersCopy = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>(writableDatabaseServicesListeners);
                }
            }

            // The replacement is installed outside the lock and before listeners hear of the
            // removal.
            if(newPrimary != null) {
                setLocalDatabaseService(newPrimary);
            }

            for (PluginUtilities.WritableDatabaseServicesListener listener : listenersCopy) {
                listener.serviceRemoved(writableDatabaseService);
            }

            // Agents reload only if the service was really removed and itself qualifies as
            // primary.
            if(notifyListeners && isPrimaryLocalDatabase(writableDatabaseService)) {
                reloadAgents();
            }

        }

    }

    /**
     * Every change of local database reruns all dependent initialization synchronously on the
     * calling thread.
     */
    private static void setLocalDatabaseService(WritableDatabaseService writableDatabaseService) {
        Logs.fine("Setting localDatabaseService to " + writableDatabaseService.getFolderName());
        localDatabaseService = writableDatabaseService;
        initializeLocalDatabaseDependants();
    }

    /**
     * Reloads note types and displayable fields, then runs the local-database, operations,
     * dependant and global-search initializers in that order.
     */
    public static void initializeLocalDatabaseDependants() {
        Logs.fine("initializeLocalDatabaseDependants.1");
        NoteTypeStorage.getNoteTypeStorage().reloadNoteTypes();
        Logs.fine("initializeLocalDatabaseDependants.2");
        DocumentNoteUtilities.getAllNoteTypes();
        Logs.fine("initializeLocalDatabaseDependants.3");
        DisplayableFieldsManager.reloadFields();

        LocalDatabaseInitializer.initialize();
        com.nordedex.geneious.common.operations.OperationsInitializer.initialize();
        LocalDatabaseDependantInitializer.initialize();
        GlobalSearchManager.initialize();
    }

    /**
     * Set while a reload thread is waiting for service initialization; extra reload requests
     * during that wait exit at once.
     */
    private static final AtomicBoolean agentReloadRunning = new AtomicBoolean(false);

    /**
     * Each call starts a thread, but only one at a time gets past the flag and waits. The flag is
     * cleared before AgentLoader.reloadAll, so a call arriving during the reload starts another
     * one. Test mode skips reloading.
     */
    public static void reloadAgents() {
        if(Utils.isTestMode()) {
            return;
        }
        new Thread("Start/reload agents"){
            @Override
            public void run(){
                if(agentReloadRunning.getAndSet(true)){
                    return;
                }
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                agentReloadRunning.set(false);
                Logs.fine("performing agent reload now");
                AgentLoader.reloadAll();
            }
        }.start();

    }



    public void onChildServiceRemoved(GeneiousService service) {
        childListener.childServiceRemoved(service);
    }

    /**
     * Must be called before onChildServiceAdded or onChildServiceRemoved.
     */
    public void initialize(GeneiousServiceListener listener) {
        childListener = listener;
    }

    /**
     * Returns null unless the selected service panel is a DatabaseServicePanel. Otherwise it
     * blocks the caller, polling every 100 ms, until the table panel has expanded its viewer,
     * loaded all documents and run the selection. It then returns whatever setSelectedViewer gave
     * back.
     */
    public static JComponent selectViewer(final String viewerName) {
        ServicePanel servicePanel = ServicePanelManager.getInstance().getSelectedServicePanel();
        final AtomicReference<JComponent> viewerToReturn = new AtomicReference<JComponent>(null);

        if(servicePanel instanceof DatabaseServicePanel) {
            DatabaseServicePanel databaseServicePanel = (DatabaseServicePanel)servicePanel;
            DocumentTablePanel tablePanel = databaseServicePanel.getDocumentTablePanel();
            final SplittableViewersPanel viewersPanel = tablePanel.getViewersPanel();
            final AtomicBoolean doneSelection = new AtomicBoolean(false);
            tablePanel.invokeAfterExpandingViewerAndLoadingAllDocuments(new Runnable(){
                @Override
                public void run(){

                    viewerToReturn.set(((AbstractViewersPanel) viewersPanel).setSelectedViewer(viewerName));
                    doneSelection.set(true);

                }
            });
            while(!doneSelection.get()) {
                ThreadUtilities.sleep(100);
            }
        }
        return viewerToReturn.get();
    }


}
