package com.nordedex.core.services;

/**
 * Knows which service is selected.
 */
public interface ServiceSelector {

    /**
     * @return the selected service, or null when none is selected.
     */
    public ServiceHandle getSelectedService();
}
