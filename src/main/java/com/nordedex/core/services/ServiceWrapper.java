package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

/**
 * Wraps a GeneiousService in the service tree. Every {@link ServiceHandle} is one.
 */
public interface ServiceWrapper {

    public String getName();

    public GeneiousService getService();

    public ServiceWrapper getParent();

    /**
     * @param listener added to this wrapper when not null
     */
    public List<ServiceWrapper> getChildren(ServiceListener listener);

    /**
     * Initializes the wrapped service.
     */
    public void connect();

    public static class Util {
        /**
         * Until enabled, the application wide service events of {@link ServiceHandle#listeners} are not passed on.
         */
        public static void setNotificationsEnabled(boolean enabled) {
            ServiceHandle.listeners.setEnabled(enabled);
        }
    }
}
