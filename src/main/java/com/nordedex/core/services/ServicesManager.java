package com.nordedex.core.services;

/**
 * Holds the root of the service tree, the service that all others descend from.
 */
public class ServicesManager {

    /**
     * @param service the root of the service tree; a {@link ServiceHandle}
     */
    public static void setCurrentService(ServiceWrapper service) {
        ServiceRegistry.setRoot((ServiceHandle) service);
    }

    public static ServiceWrapper getServiceById(String uniqueId) {
        return ServiceRegistry.getServiceById(uniqueId);
    }
}
