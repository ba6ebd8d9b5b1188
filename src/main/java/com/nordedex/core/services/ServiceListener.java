package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Told of changes to a service handle and its children: status, added, removed and renamed.
 */
public interface ServiceListener {

    public void serviceChanged(ServiceHandle service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus);

    public void serviceAdded(ServiceHandle parent, ServiceHandle child);

    public void serviceRemoved(ServiceHandle parent, ServiceHandle child);

    public void serviceRenamed(ServiceHandle parent, ServiceHandle service);
}
