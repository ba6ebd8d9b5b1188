package com.nordedex.core.services;

/**
 * The services that documents are imported into: the tree of services and the selected one.
 */
public class ImportSession {

    public static ServicePanelProvider getInstance() {
        return ServiceRegistry.getInstance();
    }

    public static ServiceHandle findService(String uniqueId) {
        return ServiceRegistry.getServiceById(uniqueId);
    }

    public static ServiceNode getServiceNode(String uniqueId) {
        return ServiceRegistry.getServiceById(uniqueId);
    }

    public static ServiceNode getRootServiceNode() {
        return ServiceRegistry.getRootHandle();
    }
}
