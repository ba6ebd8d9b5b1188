package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * A {@link ServiceListener} seen through the {@link ServiceNode} view of the services.
 */
public interface ServiceNodeListener {

    public void serviceChanged(ServiceNode service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus);

    public void serviceAdded(ServiceNode parent, ServiceNode child);

    public void serviceRemoved(ServiceNode parent, ServiceNode child);

    public void serviceRenamed(ServiceNode parent, ServiceNode service);
}
