package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A GeneiousService in the service tree: its status, its panel and its child services.
 */
public interface ServiceHandle extends ServiceWrapper, ServiceNode, Comparable<ServiceHandle> {

    /**
     * Application wide listeners, told of every service in the tree.
     */
    public static final Listeners listeners = new Listeners();

    /**
     * Keeps track of the services that are still initializing.
     */
    public static final Initialisation initialisation = new Initialisation();

    public GeneiousService getInternalService();

    /**
     * Initializes the internal service. Must not be called on the event dispatch thread.
     */
    public void initialize();

    public boolean isInitialised();

    /**
     * @return true when initialised and AVAILABLE or BUSY
     */
    public boolean isAvailable();

    public boolean canShutdown();

    public void shutdown();

    public String getName();

    public String getDescription();

    public String getHelp();

    public String getServiceTreeLabel(boolean isLeaf, boolean isDisplay);

    public Icons getIcons();

    public GeneiousService.ServiceStatus getStatus();

    public void fireStatusChanged();

    public void fireStatusChanged(GeneiousService.ServiceStatus status);

    /**
     * @return the unique id of the internal service
     */
    public String getWrapperUniqueId();

    public void setParent(ServiceHandle parent);

    public ServiceHandle getParentService();

    public List<ServiceHandle> getChildServices();

    /**
     * @param listener added to this handle when not null, at the same time as the children are read
     */
    public List<ServiceHandle> getChildServices(ServiceListener listener);

    public void addService(ServiceHandle service);

    public void removeService(ServiceHandle service);

    public void removeAllServices();

    /**
     * @return this handle or the descendant whose internal service is genService, or null
     */
    public ServiceHandle getChildWrapper(GeneiousService genService);

    public void addServiceListener(ServiceListener listener);

    public void removeServiceListener(ServiceListener listener);

    /**
     * Removes the listener from this handle and all its descendants.
     */
    public void removeServiceListenerRecursive(ServiceListener listener);

    public ServicePanel getServicePanel(MenuContext contextFactory, ServicePanelProvider servicePanelProvider);

    /**
     * @param dontCreate true to get null rather than a new panel when none has been made yet
     */
    public ServicePanel getServicePanel(boolean dontCreate, MenuContext contextFactory, ServicePanelProvider servicePanelProvider);

    public boolean isCurrentlySearchable();

    /**
     * @return why the service can't be searched now, or null when it can
     */
    public String getNotSearchableMessage();

    public default GeneiousService getService() {
        return getInternalService();
    }

    public default ServiceWrapper getParent() {
        return getParentService();
    }

    public default List<ServiceWrapper> getChildren(ServiceListener listener) {
        return new ArrayList<ServiceWrapper>(getChildServices(listener));
    }

    public default void connect() {
        initialize();
    }

    public default void addServiceListener(final ServiceNodeListener listener) {
        addServiceListener(new ServiceListener() {
            public void serviceChanged(ServiceHandle service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
                listener.serviceChanged(service, oldStatus, newStatus);
            }

            public void serviceAdded(ServiceHandle parent, ServiceHandle child) {
                listener.serviceAdded(parent, child);
            }

            public void serviceRemoved(ServiceHandle parent, ServiceHandle child) {
                listener.serviceRemoved(parent, child);
            }

            public void serviceRenamed(ServiceHandle parent, ServiceHandle service) {
                listener.serviceRenamed(parent, service);
            }
        });
    }

    /**
     * The application wide listeners. Nothing is passed on until notifications are enabled
     * ({@link ServiceWrapper.Util#setNotificationsEnabled}).
     */
    public static class Listeners {
        private final List<ServiceListener> listeners = new CopyOnWriteArrayList<ServiceListener>();
        private volatile boolean enabled = false;

        public void addServiceListener(ServiceListener listener) {
            listeners.add(listener);
        }

        public void removeServiceListener(ServiceListener listener) {
            listeners.remove(listener);
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        void fireServiceAdded(ServiceHandle parent, ServiceHandle child) {
            if (!enabled) return;
            for (ServiceListener listener : listeners) {
                listener.serviceAdded(parent, child);
            }
        }

        void fireServiceRemoved(ServiceHandle parent, ServiceHandle child) {
            if (!enabled) return;
            for (ServiceListener listener : listeners) {
                listener.serviceRemoved(parent, child);
            }
        }

        void fireServiceChanged(ServiceHandle service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            if (!enabled) return;
            for (ServiceListener listener : listeners) {
                listener.serviceChanged(service, oldStatus, newStatus);
            }
        }
    }

    /**
     * The services that are still initializing, by unique id. Its listeners are told once when
     * none is left. While paused, services that start initializing are not waited for.
     */
    public static class Initialisation {
        private final Set<String> uninitialised = new LinkedHashSet<String>();
        private final List<ActionListener> initialisationListeners = new ArrayList<ActionListener>();
        private boolean paused = false;

        public synchronized Set<String> getUninitialisedServices() {
            return new LinkedHashSet<String>(uninitialised);
        }

        /**
         * The listener is told once, at once if no service is initializing.
         */
        public void addInitialisationListener(ActionListener listener) {
            synchronized (this) {
                initialisationListeners.add(listener);
            }
            fireIfInitialised();
        }

        public synchronized void setPaused(boolean paused) {
            this.paused = paused;
        }

        void setInitializing(String uniqueId, boolean initializing) {
            synchronized (this) {
                if (!initializing) {
                    uninitialised.remove(uniqueId);
                } else if (!paused) {
                    uninitialised.add(uniqueId);
                }
            }
            fireIfInitialised();
        }

        /**
         * Initialisation is complete once the service tree has a root and none of its services is
         * still initialising.
         */
        void fireIfInitialised() {
            List<ActionListener> toTell;
            synchronized (this) {
                if (ServiceRegistry.getRootHandle() == null || !uninitialised.isEmpty() || initialisationListeners.isEmpty()) return;
                toTell = new ArrayList<ActionListener>(initialisationListeners);
                initialisationListeners.clear();
            }
            for (ActionListener listener : toTell) {
                listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "initialised"));
            }
        }
    }

    /**
     * Events the handles report, passed on to {@link #listeners} and {@link #initialisation}.
     */
    public static class ServiceEvents {

        public static void setInitializing(String uniqueId, boolean initializing) {
            initialisation.setInitializing(uniqueId, initializing);
        }

        public static void serviceInitialized(ServiceHandle parent, ServiceHandle service) {
            listeners.fireServiceAdded(parent, service);
        }

        /**
         * A removed service is no longer waited for.
         */
        public static void serviceRemoved(ServiceHandle service) {
            initialisation.setInitializing(service.getWrapperUniqueId(), false);
        }

        public static void serviceRemovedFromParent(ServiceHandle parent, ServiceHandle service) {
            listeners.fireServiceRemoved(parent, service);
        }

        public static void statusChanged(ServiceHandle service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            listeners.fireServiceChanged(service, oldStatus, newStatus);
        }
    }
}
