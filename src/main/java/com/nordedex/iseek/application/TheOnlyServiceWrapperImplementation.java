/*
 * Wraps one GeneiousService as a node in a tree of service handles, tracking its status,
 * listeners, child handles and lazily built panel. The constructor only validates the service and
 * checks that its id is not yet registered; initialize() then hooks listeners into the service and
 * starts it. addService attaches a child and schedules that child's initialize() as a background
 * task. Status, rename, add and remove events are sent to a snapshot of the listener list inside
 * Runnables passed to Utils.invokeLaterReal. The shared fields (status, listeners, services) are
 * mostly guarded by this object's monitor. shutdown stops children in a fixed order before the
 * wrapped service.
 */
package com.nordedex.iseek.application;

import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.services.MenuContext;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelProvider;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService.ServiceStatus;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.databasepanel.DatabaseServiceModel;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.iseek.plugin.GeneiousServicePanelWrapper;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.virion.jam.util.SimpleListener;

import unnamed.DocumentImportOperation;
import com.nordedex.core.tasks.TaskScheduler;

/**
 * Handles sort by comparableName rather than by plain name, so some services are placed at fixed
 * positions in the tree.
 */
public class TheOnlyServiceWrapperImplementation implements ServiceHandle, Comparable<ServiceHandle>{

    /**
     * Built once by getServicePanel and then returned on every later call; nothing in this class
     * resets it.
     */
    private ServicePanel servicePanel = null;

    // tree nodes
    private final GeneiousService service;
    /**
     * Cache filled by getIcons; iconsChanged sets it to null so the next getIcons call asks the
     * service again.
     */
    private com.nordedex.geneious.publicapi.plugin.Icons icons;
    /**
     * Set when the service reports a status, including during initializeService; initialize()
     * reads it to decide whether to force AVAILABLE.
     */
    private boolean statusChangedByGeneiousService = false;

    /**
     * Written by the database listener and read when a panel is built, so a panel created later
     * still starts in the right searchable state.
     */
    private boolean currentlySearchable = true;
    private String searchableMessage = null;

    /**
     * Held in a field so shutdown can unregister the same instance.
     */
    private SimpleListener licenseTypeChangeListener;

    /**
     * Read once in the constructor and returned unchanged by getWrapperUniqueId.
     */
    private final String uniqueId;


	// used for sorting
	private String comparableName(){
		// Adds prefixes so that writable database folders, the server connection service and the
		// operations table sort before ordinary names. A leading space sorts before any letter or
		// digit, and "ZZZ" pushes the deleted-items folder after most names. For example, a
		// writable folder "Samples" compares as " AAAASamples".
		String serviceName = service.getName();
		if (service instanceof WritableDatabaseService || service.getParentService() instanceof WritableDatabaseService){
			String folderName;
			if (service instanceof WritableDatabaseService){
				folderName = ((WritableDatabaseService)service).getFolderName();
			} else {
				// A child of a writable database has no folder name of its own, so its service
				// name is used instead.
				folderName = service.getName();
			}

			// hack to get 'Deleted Items' to the end of the list
			if (service.getUniqueID().equals(DeletedItemsManager.getDeletedItemsUniqueId())){
				return "ZZZ" + folderName;
			}

            return " AAAA" + folderName;
        } else{
            if (service.getUniqueID().equals("ServerDatabaseConnectionService")){
                return " AAA" + serviceName;
            }

            if (service.getUniqueID().equals("OperationsTable")){
                return " AA" + serviceName;
            }
        }
        return serviceName; // no change

	}

    public int compareTo(ServiceHandle o) {
            // Assumes the other handle is also this class; any other ServiceHandle implementation
            // throws ClassCastException here.
            TheOnlyServiceWrapperImplementation object2 = (TheOnlyServiceWrapperImplementation) o;
            return comparableName().compareToIgnoreCase(object2.comparableName());
    }

    /**
     * Rejects a service whose name, description or unique id is null, and any id that
     * ServiceRegistry can already find. The service is not initialised here; that happens in
     * initialize(), normally from the task scheduled by the parent's addService.
     */
    public TheOnlyServiceWrapperImplementation(GeneiousService service) {
        if (service.getName() == null){
            throw new NullPointerException("GeneiousService cannot return null from getName().  Guilty service: "+service.getClass().getName());
        }
        if (service.getDescription() == null){
            throw new NullPointerException("GeneiousService cannot return null from getDescription().  Guilty service: "+service.getClass().getName());
        }
        this.uniqueId = service.getUniqueID();

        if (uniqueId == null){
            throw new NullPointerException("GeneiousService cannot return null from getUniqueID().  Guilty service: "+service.getClass().getName());
        }
        if (ServiceRegistry.findByUniqueId(uniqueId) != null){
            throw new RuntimeException("Service already exists with id: "+uniqueId);
        }
        this.service = service;
    }
    
    public GeneiousService getInternalService(){
    	return service;
    }

    private boolean initialised = false;

    public void initialize() {
        // In performance-testing mode every service except the local database and ISeekServices is
        // skipped, which leaves initialised false and the status UNAVAILABLE.
        if(Utils.isPerformanceTesting() && !service.getClass().getName().contains("LocalDatabaseService")
                && !(service instanceof ISeekServices)) {
            Logs.warning("Special test code: Not initializing service "+service.getName());
            return;
        }
    	if(service instanceof DatabaseService) {
    		((DatabaseService)service).addDatabaseServiceListener(new DatabaseServiceListener() {

                // Starts at 0, so the first failure is always shown, because the current time
                // minus 0 exceeds 10000 ms.
                private long lastExceptionMessageTime = 0;
    			public void searchableStatusChanged(boolean searchable, String message) {
    				TheOnlyServiceWrapperImplementation.this.currentlySearchable = searchable;
    				TheOnlyServiceWrapperImplementation.this.searchableMessage = message;
    			}

                public void documentCopyAboutToBeAdded(AnnotatedPluginDocument document) {
                    if(service instanceof WritableDatabaseService) {
                        WritableDatabaseService writableService = (WritableDatabaseService) service;
                        try {
                            // Records the document's note types against the writable database root
                            // before the copy is added.
                            NoteTypeStorage.getNoteTypeStorage().documentSavedOrCopiedTo(document,
                                writableService.getDatabaseRoot());
                        } catch (DatabaseServiceException e) {
                            if(System.currentTimeMillis() - lastExceptionMessageTime > 10000) {
                                // only show the exception every 10 seconds so the user isn't spammed to death if they are, for example,
                                // saving a bunch of sequences to the local database
                                lastExceptionMessageTime = System.currentTimeMillis();
                                ErrorUtilities.displayExceptionMessage("Failed to copy note type to database: " +
                                    writableService.getDatabaseRoot().getUniqueID(), e);
                            }
                        }
                    }
                }
            });
    	}
        serviceListener = new GeneiousServiceListener() {
        	
        	@SuppressWarnings({"RefusedBind"})
			public void setMessage(String message) {
            }

			// realStatus keeps the status the service itself reported, so the license listener can
			// restore it when a pro license becomes active.
			public void statusChanged(GeneiousService.ServiceStatus status) {
				statusChangedByGeneiousService = true;
				realStatus = status;
				fireStatusChanged(status);
            }

            @SuppressWarnings({"RefusedBind"})
            public void serviceTreeLabelChanged() {
                fireStatusChanged();
            }

            public void nameChanged() {
                TheOnlyServiceWrapperImplementation.this.nameChanged();
            }

            public void iconsChanged() {
                // Cleared under the same lock getIcons uses to reload, so a reload and a reset
                // cannot interleave.
                synchronized(TheOnlyServiceWrapperImplementation.this) {
                    icons = null;
                }
                fireStatusChanged();
            }

            public void childServiceAdded(GeneiousService childService) {
                // The constructor throws if a handle with the child's id is already registered, so
                // a repeated add event fails here.
                TheOnlyServiceWrapperImplementation child = new TheOnlyServiceWrapperImplementation(childService);
                addService(child);
            }

            public void childServiceRemoved(GeneiousService childService) {
                TheOnlyServiceWrapperImplementation.this.childServiceRemoved(childService);
            }
        };

        // initializeService must run off the dispatch thread; addService satisfies this by calling
        // initialize() from a scheduled task.
        Utils.assertIsNotDispatchThread();
        service.initializeService(serviceListener);
        initialised = true;

        if(service.isProOnly()) {
            // On each license type change, re-fires realStatus if the pro version is active and
            // UNAVAILABLE otherwise, then refreshes the tree label.
            licenseTypeChangeListener = new SimpleListener() {
                public void objectChanged() {
                    boolean isProVersion = License.isProVersion();
                    fireStatusChanged(isProVersion ? realStatus : GeneiousService.ServiceStatus.UNAVAILABLE);
                    serviceListener.serviceTreeLabelChanged();
                }
            };
            License.addWeakLicenseTypeChangeListener(licenseTypeChangeListener);
        }

        // If the service reported no status while it was starting, it is treated as AVAILABLE;
        // otherwise the status it reported is fired again.
        if (!statusChangedByGeneiousService){
			fireStatusChanged(GeneiousService.ServiceStatus.AVAILABLE);
        	realStatus = GeneiousService.ServiceStatus.AVAILABLE;
        }else{
            fireStatusChanged();
        }
    }
    GeneiousServiceListener serviceListener;

    private synchronized void nameChanged() {
        // Listeners are copied under the lock so the deferred loop is unaffected by later add or
        // remove calls.
        final ArrayList<ServiceListener> copy =  new ArrayList<ServiceListener>(listeners);
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                for (ServiceListener copyListener : copy) {
                    copyListener.serviceRenamed(parent, TheOnlyServiceWrapperImplementation.this);
                }
            }
        });
    }

    private synchronized void childServiceRemoved(GeneiousService childService) {
        // Matches by identity and removes only the first match. The break also stops the loop,
        // because removeService changes the list being iterated.
        for (ServiceHandle child : services) {
            if( child.getInternalService() == childService) {
                removeService(child);
                break;
            }
        }
    }


    /**
     * Returns true only if this service and every child, checked recursively through their own
     * canShutdown, agree.
     */
    public synchronized boolean canShutdown() {
        if (!service.canShutdown()){
            return false;
        }
        for (ServiceHandle child : services) {
            if (!child.canShutdown()){
                return false;
            }
        }
        return true;
    }

    public synchronized void shutdown() {
        if(licenseTypeChangeListener != null) {
            License.removeWeakLicenseTypeChangeListener(licenseTypeChangeListener);
        }
        
        // Iterates over a copy; the children stay in the services list after shutdown.
        List<ServiceHandle> children = new ArrayList<ServiceHandle>(services);

        ServiceHandle sequenceSearchShutdownHookService = null;

        // shutdown all the non-local services first then do the local ones
        for (ServiceHandle child : children) {
            if (!(child.getInternalService() instanceof WritableDatabaseService)){
                if (child.getInternalService().getUniqueID().equals("sequenceSearchShutdownHookService")){
                    sequenceSearchShutdownHookService = child;
                }else{
                    child.shutdown();
                }
            }
        }

        if (sequenceSearchShutdownHookService != null){
            sequenceSearchShutdownHookService.shutdown();
        }

        for (ServiceHandle child : children) {
            if (child.getInternalService() instanceof WritableDatabaseService){
                child.shutdown();
            }
        }

        if(!(service instanceof ISeekServices)) { // ISeekServices is sometimes the internal service of a TheOnlyServiceWrapperImplementation  
            service.shutdown();
        }
    }

    public String getName() {
        return service.getName();
    }

    public String getDescription() {
        return service.getDescription();
    }

    public String getServiceTreeLabel(boolean isLeaf, boolean isDisplay) {
        // Falls back to the service name when the service gives no label. Pro-only services get
        // their label passed through License.proOnlyName.
        String label = service.getServiceTreeLabel(isLeaf, isDisplay);
        if(label == null) {
            label = service.getName();
        }
        if(service.isProOnly()) {
            label = License.proOnlyName(label);
        }
        
        if((initialised && getStatus() == GeneiousService.ServiceStatus.AVAILABLE)) {
            if(service instanceof DatabaseService) {
                if(!((DatabaseService)service).isBrowsable()) {
                    // Passes dontCreate=true, so drawing a label never builds a panel; the badge
                    // appears only once a panel exists. With 5 documents the label reads "Label
                    // (5)"; with none, or a null list, the plain label is returned.
                    DatabaseServicePanel panel = (DatabaseServicePanel)getServicePanel(true, null, null);
                    if(panel != null) {
                        DocumentList docsInModel = panel.getAllDocuments();
                        int count = docsInModel == null ? 0 : docsInModel.size();
                        return count==0 ? label : label + " (" + count + ")";
                    }
                }
            }
        }
        return label;
    }

    public String getHelp() {
        return service.getHelp();
    }

    public GeneiousService.ServiceStatus getStatus() {
        return status;
    }

	/**
	 * Pulls the internal Geneious Service out of the TheOnlyServiceWrapper
	 * @return the internal GeneiousService
	 */
	public static GeneiousService getInternalService(ServiceHandle serviceHandle) {
		return serviceHandle.getInternalService();
	}

    public void setParent(ServiceHandle parent) {
        this.parent = parent;
    }

    public synchronized List<ServiceHandle> getChildServices() {
        return new ArrayList<ServiceHandle>(services);
    }

    /**
     * The snapshot is taken before the listener is added, so the caller gets the current children
     * and future events without missing any in between.
     */
    public synchronized List<ServiceHandle> getChildServices(ServiceListener listener) {
        ArrayList<ServiceHandle> copy = new ArrayList<ServiceHandle>(services);
        if(listener != null) {
            addServiceListener(listener);
        }
        return copy;
    }

    public ServiceHandle getParentService() {
        return parent;
    }

    @Override
    public String toString() {
        return getName();
    }

    public void addService(final ServiceHandle service) {
        synchronized(this) {
            // Duplicates are detected with contains, which uses equals; a repeat add does nothing
            // and sends no events.
            if (services.contains(service)) {
                return;
            }
            services.add(service);
            service.setParent(this);
        }
        ISeekServices.potentiallyAddToLocalDatabases(service.getInternalService());
        final ArrayList<ServiceListener> copy =  new ArrayList<ServiceListener>(listeners);
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                for (ServiceListener copyListener : copy) {
                    copyListener.serviceAdded(TheOnlyServiceWrapperImplementation.this, service);
                }
            }
        });
        // The initializing flag is set only while this wrapper's own service is not shutting down,
        // but the initialise task is scheduled either way.
        if(!getInternalService().hasShutdownOrStartedShuttingDown()) {
            ServiceHandle.ServiceEvents.setInitializing(service.getWrapperUniqueId(), true);
        }
        DocumentImportOperation operation = new DocumentImportOperation(service.getName(), "Initializing", DocumentImportOperation.HIGH){
            @Override
            public TaskStatus performTask() {
                // Runs the child's initialize() inside the task, then clears the initializing flag
                // through Utils.invokeLater and reports the child as initialised.
                service.initialize();
                Utils.invokeLater(new Runnable() {
                    public void run() {
                        ServiceHandle.ServiceEvents.setInitializing(service.getWrapperUniqueId(), false);
                    }
                });
                ServiceHandle.ServiceEvents.serviceInitialized(TheOnlyServiceWrapperImplementation.this, service);
                return COMPLETED;
            }
        };
        // put in a group based on the prefix of the internal service id
        String internalServiceId = service.getInternalService().getUniqueID();
        String group = null;
        // The group is the id text before the first '/'. For example, "blast/nr" gives group
        // "blast". An id with no '/' or starting with '/' (index 0) is scheduled without a group.
        int i = internalServiceId.indexOf('/');
        if(i > 0) {
            group = internalServiceId.substring(0, i);
        }
        if(group == null) {
            TaskScheduler.schedule(operation);
        } else {
            TaskScheduler.schedule(operation, group);
        }
    }

    /**
     * Removes a child service and, recursively, its children.
     */
    public synchronized void removeService(ServiceHandle service) {
        // Children are removed first, and the local database list is updated, even when the given
        // handle is not in this list. Events are sent only if remove actually found it.
        service.removeAllServices();
        ISeekServices.potentiallyRemoveFromLocalDatabases(service.getInternalService());
        final ArrayList<ServiceListener> copy =  new ArrayList<ServiceListener>(listeners);
        if(services.remove(service)) {
            ServiceHandle.ServiceEvents.serviceRemoved(service);
            Utils.invokeLaterReal(new Runnable() {
                public void run() {
                    for( ServiceListener copyListener : copy) {
                        copyListener.serviceRemoved(TheOnlyServiceWrapperImplementation.this,service);
                    }
                    ServiceHandle.ServiceEvents.serviceRemovedFromParent(TheOnlyServiceWrapperImplementation.this, service);
                }
            });
        }
    }

    /**
     * Removes all child services, recursively.
     */
    public synchronized void removeAllServices() {
        // Iterates over a copy because removeService removes entries from services.
        for(ServiceHandle h : new ArrayList<ServiceHandle>(services)) {
            removeService(h);
        }
    }

    public synchronized void fireStatusChanged() {
        fireStatusChanged(getStatus());
    }

    public synchronized void fireStatusChanged(ServiceStatus status) {
        // While the free version is running, a pro-only service can only move to UNAVAILABLE; any
        // other status is dropped without notifying anyone.
        if(!License.isProVersion() && service.isProOnly() && status != GeneiousService.ServiceStatus.UNAVAILABLE) {
            return; // Can't set non-unavailable status of pro service if running free version
        }
        // The old and new values are captured in final locals, so the deferred Runnable reports
        // the transition of this call even if status changes again first.
        final ServiceStatus oldStatus = this.status;
        this.status = status;
        final ServiceStatus copyOfNewStatus = status;
        final ArrayList<ServiceListener> copy = new ArrayList<ServiceListener>(listeners);
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                for (ServiceListener copyListener : copy) {
                    copyListener.serviceChanged(TheOnlyServiceWrapperImplementation.this, oldStatus, copyOfNewStatus);
                }
                ServiceHandle.ServiceEvents.statusChanged(TheOnlyServiceWrapperImplementation.this,oldStatus, copyOfNewStatus);
            }
        });
    }

    public synchronized void addServiceListener(ServiceListener s) {
        listeners.add(s);
    }

    public synchronized void removeServiceListener(ServiceListener s) {
        listeners.remove(s);
    }

    /**
     * Not synchronized as a whole; each level takes its own lock, and getChildServices returns a
     * snapshot to recurse over.
     */
    public void removeServiceListenerRecursive(ServiceListener s) {
        removeServiceListener(s);
        for(ServiceHandle child : getChildServices()) {
            child.removeServiceListenerRecursive(s);
        }        
    }

    public Icons getIcons() {
        // Fast path without the lock. On the locked path the icons are fetched again, and the
        // folder icon is used when the service returns none or has no 16-pixel icon.
        if(icons != null) {
            return icons;
        }
        synchronized (this) {
            icons = service.getIcons();
            if (icons == null || icons.getIcon16() == null ) {
                icons = StandardIcons.folder.getIcons();
            }
            return icons;
        }
    }

    public boolean isInitialised() {
        return initialised;
    }

    public String getWrapperUniqueId() {
        return uniqueId;
    }

    public ServicePanel getServicePanel(MenuContext contextFactory, ServicePanelProvider servicePanelProvider) {
        return getServicePanel(false, contextFactory, servicePanelProvider);
    }

        public ServicePanel getServicePanel(boolean dontCreate, MenuContext contextFactory, ServicePanelProvider servicePanelProvider) {
        // contextFactory must be a MenuHelper or null; any other type throws ClassCastException.
        // getServiceTreeLabel passes null.
        MenuHelper contexts = (MenuHelper)contextFactory;
        if (servicePanel != null){
            return servicePanel;
        }

        // Lets callers check for an existing panel without building one.
        if(dontCreate) {
            return null;
        }
        
        // A DatabaseService gets a table panel backed by a DatabaseServiceModel, a
        // GeneiousServiceWithPanel gets its own panel wrapped, and any other service gets a
        // default panel.
        if (service instanceof DatabaseService){
            DatabaseService geneiousDatabaseService = (DatabaseService)service;
            servicePanel = new DatabaseServicePanel(geneiousDatabaseService, contexts, servicePanelProvider);
            DatabaseServiceModel tableModel = new DatabaseServiceModel(geneiousDatabaseService);
            ((DatabaseServicePanel)servicePanel).setServiceModel(tableModel);
            // Applies a non-searchable state that arrived before the panel existed.
            if (!currentlySearchable){
                ((DatabaseServicePanel)servicePanel).setSearchableStatus(currentlySearchable, searchableMessage);
            }
            // Expects initialize() to have run already, so serviceListener is set.
            assert(initialised);
            assert(serviceListener != null);

            // when the database service changes number of documents, fire service status changed
            // which will update tree node status and badge number (the number in brackets after tree node).
            final ListEventListener listEventListener = new ListEventListener() {
				public void listChanged(ListEvent listChanges) {
					fireStatusChanged();
				}
			};
            ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable().addListChangeListener(listEventListener);

        } else if (service instanceof GeneiousServiceWithPanel){
            servicePanel = new GeneiousServicePanelWrapper((GeneiousServiceWithPanel)service);
        } else {
            servicePanel = new DefaultServicePanel(service);
        }

        return servicePanel;
    }

    /**
     * @return True if the service has been initialised and is available (i.e. status of AVAILABLE or BUSY)
     */
    public boolean isAvailable() {
        // Requires initialize() to have finished and a status of AVAILABLE or BUSY; UNAVAILABLE or
        // any other status returns false.
        return isInitialised() && (status == GeneiousService.ServiceStatus.BUSY || status == GeneiousService.ServiceStatus.AVAILABLE);
    }

    /**
     *
     * @return True if the service can currently be searched.
     */
    public boolean isCurrentlySearchable(){
    	return currentlySearchable;
    }

    /**
     *
     * @return Human readable message with reason why query is not searchable at this moment.  Returns null if it is currently searchable.
     */
    public String getNotSearchableMessage(){
    	return searchableMessage;
    }
    
	/**
	 * Gets the recursive service handle relating to a geneious service object.
	 * @param genService The internal geneious service to search for.
	 * @return The ServiceHandle that represents that geneious service.
	 */
	public ServiceHandle getChildWrapper(GeneiousService genService) {
		// Depth-first search by identity through child snapshots; returns the first match, or null
		// if no handle in this subtree wraps the given service.
		if (service == genService) {
			return this;
		}

        for (ServiceHandle serviceChild : getChildServices()) {
            ServiceHandle serviceHandle = serviceChild.getChildWrapper(genService);
            if (serviceHandle != null){
                return serviceHandle;
            }
        }

		return null;
	}
    /**
     * The status listeners see. It can differ from realStatus, for example after the license
     * listener fires UNAVAILABLE while the service still reports AVAILABLE.
     */
    private ServiceStatus status = GeneiousService.ServiceStatus.UNAVAILABLE;
    private ServiceStatus realStatus = GeneiousService.ServiceStatus.UNAVAILABLE;
    private final List<ServiceListener> listeners = new ArrayList<ServiceListener>();

    /**
     * A Vector, but the compound steps (check then add, iterate then remove) are also guarded by
     * this object's monitor.
     */
    protected final List<ServiceHandle> services = new Vector<ServiceHandle>();
    /**
     * Set by the parent's addService through setParent; it is null for a root handle.
     */
    private ServiceHandle parent = null;
}
