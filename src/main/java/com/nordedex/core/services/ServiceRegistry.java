package com.nordedex.core.services;

/**
 * Finds the service handles of the service tree by unique id, and gives the main window's
 * {@link ServicePanelProvider}.
 */
public class ServiceRegistry {

    private static volatile ServiceHandle root = null;

    private static volatile ServicePanelProvider panelProvider = null;

    private static final ServicePanelProvider noPanelProvider = new ServicePanelProvider() {};

    static void setRoot(ServiceHandle rootHandle) {
        root = rootHandle;
        ServiceHandle.initialisation.fireIfInitialised();
    }

    /**
     * @return the root of the service tree, or null before the services are set up
     */
    public static ServiceHandle getRootHandle() {
        return root;
    }

    public static void setPanelProvider(ServicePanelProvider provider) {
        panelProvider = provider;
    }

    /**
     * @return the main window's panel provider, or one with no selection before it is set
     */
    public static ServicePanelProvider getInstance() {
        ServicePanelProvider provider = panelProvider;
        return provider == null ? noPanelProvider : provider;
    }

    /**
     * @return the handle in the service tree whose service has this unique id, or null
     */
    public static ServiceHandle getServiceById(String uniqueId) {
        ServiceHandle rootHandle = root;
        if (rootHandle == null || uniqueId == null) {
            return null;
        }
        return find(rootHandle, uniqueId);
    }

    private static ServiceHandle find(ServiceHandle handle, String uniqueId) {
        if (uniqueId.equals(handle.getWrapperUniqueId())) {
            return handle;
        }
        for (ServiceHandle child : handle.getChildServices()) {
            ServiceHandle found = find(child, uniqueId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @return the id in the form the service tree keeps it (an id read back from saved XML may carry white space)
     */
    public static String normalizeServiceId(String uniqueId) {
        return uniqueId == null ? null : uniqueId.trim();
    }

    public static ServiceHandle getService(String uniqueId) {
        return getServiceById(uniqueId);
    }

    public static ServiceHandle getServiceByUniqueId(String uniqueId) {
        return getServiceById(uniqueId);
    }

    public static ServiceHandle findByUniqueId(String uniqueId) {
        return getServiceById(uniqueId);
    }

    public static ServiceHandle getHandleById(String uniqueId) {
        return getServiceById(uniqueId);
    }

    public static ServiceHandle getServiceHandle(String uniqueId) {
        return getServiceById(uniqueId);
    }

    public static ServiceNode getServiceNode(String uniqueId) {
        return getServiceById(uniqueId);
    }

    /**
     * @return false if any service in the tree can't shut down now
     */
    public static boolean canShutdown() {
        ServiceHandle rootHandle = root;
        return rootHandle == null || rootHandle.canShutdown();
    }

    /**
     * Shuts down every service in the tree.
     */
    public static void shutdown() {
        ServiceHandle rootHandle = root;
        if (rootHandle != null) {
            rootHandle.shutdown();
        }
    }
}
