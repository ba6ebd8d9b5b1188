package com.nordedex.core.services;

import java.util.List;

/**
 * A node of the service tree. Every {@link ServiceHandle} is one.
 */
public interface ServiceNode {

    public ServiceNode getParentService();

    public List<? extends ServiceNode> getChildServices();

    public void addServiceListener(ServiceNodeListener listener);
}
