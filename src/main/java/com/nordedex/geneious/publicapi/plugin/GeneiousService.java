package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents a tree node in the services tree.  This can be used by plugin writers to provide an extension to the
 * remote data sources by adding new service tree nodes.
 */
public abstract class GeneiousService {

    /**
     * Each service must have an ID that is unique, that always stays the same and is not null
     * @return A unique ID for this service.
     */
    public abstract String getUniqueID();

    /**
     * @return The name of the service.
     */
    public abstract String getName();

    /**
     * @param showFullPath When true, the tree label should include disambiguization about where the service is located
     *                     (e.g. Public Databases/GenBank). When false, it should look like {@link #getName}.
     * @param highlighted  When true, the tree label should be highlighted.
     * @return the label to show in the service tree, or null to use {@link #getName}. Defaults to null.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public String getServiceTreeLabel(boolean showFullPath, boolean highlighted) {
        return null;
    }
    /**
     * @return The description of the service.
     */
    public abstract String getDescription();

    /**
     * Gets the full path of this node
     * @return the full path of this node.  e.g. "Public Databases/GenBank", or an empty string for a top level service
     */
    public final String getFullPath() {
        // A top-level service yields "" and its label never appears in any path. Under top-level
        // A, child B gives "B" and its child C gives "B/C".
        GeneiousService parentService = getParentService();
        if(parentService == null) {
            return "";
        }
        String fullPath = parentService.getFullPath();
        // The slash goes only between segments, so there is never a leading slash.
        if(fullPath.length() > 0) {
            fullPath += "/";
        }
        // Uses the full-path form of the label and falls back to getName when the label is null.
        String serviceTreeLabel = getServiceTreeLabel(true, false);
        if(serviceTreeLabel == null) {
            serviceTreeLabel = getName();
        }
        fullPath += serviceTreeLabel;
        return fullPath;
    }

    /**
     * Get the help text for this service
     *
     * @return A simple HTML version of the help for this service.
     */
    public abstract String getHelp();

    /**
     * @return The icons used for services tree.
     */
    public abstract Icons getIcons();

    /**
     * @return The actions that are always enabled for this service. Defaults to an empty list.
     */
    public List<GeneiousAction> getActionsAlwaysEnabled() {
        return Collections.emptyList();
    }

    /**
     * These actions will only be enabled when the service is selected in the
     * service tree.
     *
     * @return The actions to enable when this service is selected. Defaults to an empty list.
     */
    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        return Collections.emptyList();
    }

    /**
     * Available - The service is found to be available
     * Busy - the service is occupied and cannot be used
     * Unavailable - Service not available - may signify there is a network
     * issue or the service has not been set up properly
     */
    public enum ServiceStatus { AVAILABLE, BUSY, UNAVAILABLE }

    /**
     * Set only after _shutdown returns; other callers of shutdown wait on it.
     */
    private final AtomicBoolean shutdownFinished = new AtomicBoolean(false);
    /**
     * Set by the first shutdown caller, so _shutdown runs at most once.
     */
    private final AtomicBoolean shutdownStarted = new AtomicBoolean(false);

    /**
     * Initialize the service with the given listener.
     * If no status is reported through the listener during this call, the service is marked as available afterwards.
     *
     * @param listener The listener that will be notified of any changes to the service's name, description, status etc.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected void initialize(GeneiousServiceListener listener) {

    }

    /**
     * Iterating a synchronized list needs its own lock held, as getChildServices does.
     */
    private final List<GeneiousService> childServices = Collections.synchronizedList(new ArrayList<GeneiousService>());

    /**
     * Updates parent and child links and the status before passing each event on to the registered
     * listeners.
     */
    private GeneiousServiceListenerWrapper listenerWrapper = new GeneiousServiceListenerWrapper() {
        public void childServiceAdded(GeneiousService service) {
            // A service can have only one parent. Adding it to a second parent throws before any
            // state changes.
            if (service.parentService != null) {
                throw new IllegalArgumentException("service " +
                        service.getName() + " already has parent service " +
                        service.parentService.getName());
            }
            // The parent is set before listeners hear of the child, so getParentService and
            // getFullPath are already valid in their callbacks.
            service.parentService = GeneiousService.this;
            childServices.add(service);
            super.childServiceAdded(service);
        }

        public void childServiceRemoved(GeneiousService service) {
            // Removing a service that is not a child here is silently ignored, and no event is
            // sent.
            if(service.parentService != GeneiousService.this) {
                return;
            }
            service.parentService = null;
            childServices.remove(service);
            super.childServiceRemoved(service);
        }

        public void statusChanged(ServiceStatus status) {
            // statusSet stops initializeService from overwriting a status reported during
            // initialize with AVAILABLE.
            synchronized (statusLock) {
                statusSet = true;
                GeneiousService.this.status = status;
            }
            // Listeners are called outside statusLock.
            super.statusChanged(status);
        }
    };

    private final Object statusLock = new Object();
    /**
     * Stays UNAVAILABLE until a status is reported or initializeService completes.
     */
    private ServiceStatus status = ServiceStatus.UNAVAILABLE;
    private boolean statusSet = false;

    /**
     * Initializes the service and adds the given listener to the list of listeners for the service.
     * @param listener The listener that will be notified of any changes to the service's name, description, status etc.
     */
    public final void initializeService(GeneiousServiceListener listener) {
        // The listener is added before initialize, so it receives anything reported during that
        // call.
        listenerWrapper.addListener(listener);
        // Passes the wrapper rather than the raw listener, so reports are recorded here and reach
        // every listener.
        initialize(listenerWrapper);
        if(this instanceof WritableDatabaseService) {
            ((WritableDatabaseService)this).getColor(true);
        }
        // Decided under the lock but fired after it is released. It stays null if the service
        // already reported a status.
        ServiceStatus status = null;
        synchronized (statusLock) {
            if(!statusSet) {
                this.status = ServiceStatus.AVAILABLE;
                status = this.status;
            }
        }
        if(status != null) {
            listenerWrapper.statusChanged(status);
        }
    }

    /**
     * Gets the GeneiousServiceListener that may be used to notify listeners of any changes to the service
     * @return a GeneiousServiceListener which will notify all listeners added to this service
     */
    protected GeneiousServiceListener getGeneiousServiceListener() {
        return listenerWrapper;
    }

    /**
     * @return The status of this service
     * @param checkLicense whether to take the license into consideration. If true and {@link #isProOnly()} returns
     *                     true without a pro license, this method returns UNAVAILABLE.
     */
    public ServiceStatus getStatus(boolean checkLicense) {
        // The license check overrides the stored status without changing it.
        if(checkLicense && isProOnly() && !License.isProVersion()) {
            return ServiceStatus.UNAVAILABLE;
        }
        synchronized (statusLock) {
            return status;
        }
    }

    /**
     * The child services that are attached to this service.
     *
     * @return a copy of the child services of this service.
     */
    public final List<GeneiousService> getChildServices() {
        // The copy is taken under the list's lock, so it is consistent, and callers may modify it
        // freely.
        synchronized(childServices) {
            return new ArrayList<GeneiousService>(childServices);
        }
    }

    /**
     * Volatile, so a parent set by the wrapper on one thread is seen by getFullPath and the
     * shutdown checks on others.
     */
    private volatile GeneiousService parentService = null;

    /**
     * Gets the parent service of this service if any.
     * If this is a top level service it will have no parent.
     *
     * @return The parent service this service is running under
     */
    public final GeneiousService getParentService() {
        return parentService;
    }

    /**
     * Adds a listener that will be notified of any status or name updates to the service.
     * @param listener The listener to add
     */
    public final void addGeneiousServiceListener(GeneiousServiceListener listener) {
        listenerWrapper.addListener(listener);
    }

    /**
     * Like {@link #addGeneiousServiceListener(GeneiousServiceListener)}, but only a weak reference
     * to the listener is kept: once nothing else refers to it, it is no longer told and is removed.
     * @param listener The listener to add
     */
    public final void addWeakGeneiousServiceListener(GeneiousServiceListener listener) {
        listenerWrapper.addListener(new WeakGeneiousServiceListener(listener, listenerWrapper));
    }

    /**
     * Removes a GeneiousServiceListener so it will no longer be notified about any updates to the service.
     * @param listener The listener to remove
     */
    public final void removeGeneiousServiceListener(GeneiousServiceListener listener) {
        listenerWrapper.removeListener(listener);
    }

    /**
     * Reports whether it is safe to shutdown this service.
     *
     * @return true if the service is ready for a shutdown call.  Defaults to returning true
     */
    public boolean canShutdown() {
        return true;
    }

    /**
     * Shuts down the service. The first call runs {@link #_shutdown()}; any other call waits until that has finished.
     */
    public final void shutdown() {
        // getAndSet lets exactly one caller run _shutdown.
        if(!shutdownStarted.getAndSet(true)) {
            _shutdown();
            shutdownFinished.set(true);
        }
        // Every caller, including concurrent ones, returns only after _shutdown has finished,
        // polling every 50 ms.
        while (!shutdownFinished.get()) {
            ThreadUtilities.sleep(50);
        }
    }


    /**
     * Executes some code when the service is shutting down. Called at most once.
     * Threads started by the service should check {@link #hasShutdownOrStartedShuttingDown()} and exit.
     */
    protected void _shutdown(){
     //implement in plugin
    }

    /**
     * True if this service or any ancestor has begun shutting down, so threads of child services
     * stop with their parent.
     */
    public final boolean hasShutdownOrStartedShuttingDown() {
        GeneiousService parent = getParentService();
        return shutdownStarted.get() || parent != null && parent.hasShutdownOrStartedShuttingDown();
    }

    /**
     * @return The preferences for the service. Defaults to null.
     */
    public GeneiousPreferences getPreferences() {
        return null;
    }

    /**
     * @return whether this service is only available in Geneious Pro
     */
    public boolean isProOnly() {
        return false;
    }

    /**
     * Determine whether or not to show this node in the service tree.
     *
     * @return True if you want to show this service in the tree, false otherwise
     */
    public boolean showInServiceTree() {
        return true;
    }

    /**
     * Passes each event on to a weakly referenced listener, and removes itself from the wrapper
     * once that listener has been garbage collected.
     */
    private static class WeakGeneiousServiceListener implements GeneiousServiceListener {
        private final java.lang.ref.WeakReference<GeneiousServiceListener> listenerReference;
        private final GeneiousServiceListenerWrapper wrapper;

        WeakGeneiousServiceListener(GeneiousServiceListener listener, GeneiousServiceListenerWrapper wrapper) {
            this.listenerReference = new java.lang.ref.WeakReference<GeneiousServiceListener>(listener);
            this.wrapper = wrapper;
        }

        private GeneiousServiceListener get() {
            GeneiousServiceListener listener = listenerReference.get();
            if (listener == null) {
                wrapper.removeListener(this);
            }
            return listener;
        }

        public void statusChanged(ServiceStatus status) {
            GeneiousServiceListener listener = get();
            if (listener != null) listener.statusChanged(status);
        }

        public void nameChanged() {
            GeneiousServiceListener listener = get();
            if (listener != null) listener.nameChanged();
        }

        public void serviceTreeLabelChanged() {
            GeneiousServiceListener listener = get();
            if (listener != null) listener.serviceTreeLabelChanged();
        }

        public void iconsChanged() {
            GeneiousServiceListener listener = get();
            if (listener != null) listener.iconsChanged();
        }

        public void childServiceAdded(GeneiousService service) {
            GeneiousServiceListener listener = get();
            if (listener != null) listener.childServiceAdded(service);
        }

        public void setMessage(String message) {
            GeneiousServiceListener listener = get();
            if (listener != null) listener.setMessage(message);
        }

        public void childServiceRemoved(GeneiousService service) {
            GeneiousServiceListener listener = get();
            if (listener != null) listener.childServiceRemoved(service);
        }
    }

    /**
     * Fans each event out to a snapshot of the listeners. Listeners may add or remove listeners
     * during a callback, and no lock is held while they run.
     */
    private static class GeneiousServiceListenerWrapper implements GeneiousServiceListener {
        private List<GeneiousServiceListener> listeners;

        public GeneiousServiceListenerWrapper() {
            this.listeners = new ArrayList<GeneiousServiceListener>();
        }

        private synchronized List<GeneiousServiceListener> getListeners() {
            return new ArrayList<GeneiousServiceListener>(listeners);
        }

        public synchronized void addListener(GeneiousServiceListener listener) {
            listeners.add(listener);
        }

        public synchronized void removeListener(GeneiousServiceListener listener) {
            listeners.remove(listener);
        }

        public void statusChanged(ServiceStatus status) {
            for(GeneiousServiceListener listener : getListeners()) {
                listener.statusChanged(status);
            }
        }

        public void nameChanged() {
            for(GeneiousServiceListener listener : getListeners()) {
                listener.nameChanged();
            }
        }

        public void serviceTreeLabelChanged() {
            for(GeneiousServiceListener listener : getListeners()) {
                listener.serviceTreeLabelChanged();
            }
        }

        public void iconsChanged() {
            for(GeneiousServiceListener listener : getListeners()) {
                listener.iconsChanged();
            }
        }

        public void childServiceAdded(GeneiousService service) {
            for(GeneiousServiceListener listener : getListeners()) {
                listener.childServiceAdded(service);
            }
        }

        public void setMessage(String message) {
            for(GeneiousServiceListener listener : getListeners()) {
                listener.setMessage(message);
            }
        }

        public void childServiceRemoved(GeneiousService service) {
            for(GeneiousServiceListener listener : getListeners()) {
                listener.childServiceRemoved(service);
            }
        }
    }
}
