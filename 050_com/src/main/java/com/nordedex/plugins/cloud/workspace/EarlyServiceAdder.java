/*
 * Holds child services added to a parent service while the parent is not yet AVAILABLE, and hands
 * them to a listener once it is. addChildService rejects a cloud-folder duplicate found among the
 * parent's children or the pending list, then either forwards the service at once or queues it.
 * The adder is registered as a listener of the parent, and statusChanged flushes the queue and
 * detaches it. Compound operations lock the pending list itself, so an add, a removal, a snapshot
 * and a flush cannot interleave.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Allows child services to be added to a service before that service is available.
 * Until then they are held as pending and passed to the listener once the service becomes available.
 */
public class EarlyServiceAdder implements GeneiousServiceListener {

    private final GeneiousService parentService;
    private final GeneiousServiceListener listener;

    /**
     * The synchronized wrapper locks on the list itself, which is also the monitor taken below, so
     * single calls such as isEmpty and the guarded blocks share one lock.
     */
    private final List<GeneiousService> pendingServices = Collections.synchronizedList(new ArrayList<>());

    public EarlyServiceAdder(GeneiousService parentService, GeneiousServiceListener listener) {
        Preconditions.checkNotNull(parentService);
        Preconditions.checkNotNull(listener);
        this.parentService = parentService;
        this.listener = listener;
    }

    public boolean hasPendingServices() {
        return !pendingServices.isEmpty();
    }

    public void addChildService(GeneiousService geneiousService) {
        // Precondition: the service must not belong to a parent yet; this is only checked when
        // assertions are enabled.
        assert geneiousService.getParentService() == null : "Child service cannot already have a parent";

        synchronized (pendingServices) {
            // Checking both collections rejects a second service for the same cloud folder whether
            // the first was already delivered or is still waiting.
            boolean duplicateInParent = isDuplicate(geneiousService, parentService.getChildServices());
            boolean duplicateInPending = isDuplicate(geneiousService, pendingServices);

            if (duplicateInParent || duplicateInPending) {
                throw new IllegalArgumentException("Cannot add a child service with existing or pending ID " + geneiousService);
            }

            // The status is read under the lock, so a concurrent flush cannot run between this
            // check and the queueing, which would otherwise strand the service.
            if (isParentAvailable()) {
                listener.childServiceAdded(geneiousService);
            } else {
                pendingServices.add(geneiousService);
            }
        }
    }

    private boolean isParentAvailable() {
        return parentService.getStatus(false) == GeneiousService.ServiceStatus.AVAILABLE;
    }

    public void removeChildService(GeneiousService geneiousService) {
        synchronized (pendingServices) {
            // The listener is told of the removal whether the service was delivered or still
            // pending; removing a service that is not in the list leaves the list unchanged.
            listener.childServiceRemoved(geneiousService);
            pendingServices.remove(geneiousService);
        }
    }

    /**
     * Before availability the pending list is returned as a copy, so callers can iterate it
     * without holding the lock.
     */
    public Collection<GeneiousService> getChildServices() {
        synchronized (pendingServices) {
            if (isParentAvailable()) {
                return parentService.getChildServices();
            }
            else {
                return new ArrayList<>(pendingServices);
            }
        }
    }

    @Override
    public void nameChanged() {

    }

    @Override
    public void serviceTreeLabelChanged() {

    }

    @Override
    public void iconsChanged() {

    }

    @Override
    public void childServiceAdded(GeneiousService geneiousService) {

    }

    public void setMessage(String s) {

    }
    
    @Override
    public void childServiceRemoved(GeneiousService geneiousService) {

    }

    /**
     * Only AVAILABLE triggers the flush; pending services go to the listener in the order they
     * were added. The list is cleared after the loop and the adder stops listening to the parent,
     * so later additions go straight to the listener.
     */
    public void statusChanged(GeneiousService.ServiceStatus serviceStatus) {
        synchronized (pendingServices) {
            if(serviceStatus == GeneiousService.ServiceStatus.AVAILABLE) {
                for (GeneiousService geneiousService : pendingServices) {
                    listener.childServiceAdded(geneiousService);
                }
                pendingServices.clear();
                parentService.removeGeneiousServiceListener(this);
            }
        }
    }

    /**
     * Only CloudWorkspaceService instances can be duplicates, matched by equal cloud folder ids;
     * two different objects for the same folder count as duplicates, and any other service type
     * never does.
     */
    private static boolean isDuplicate(GeneiousService service, List<? extends GeneiousService> children) {
        if (!(service instanceof CloudWorkspaceService)) {
            return false;
        }
        CloudWorkspaceService asCloudService = (CloudWorkspaceService)service;
        for (GeneiousService existingService : children) {
            if (existingService instanceof CloudWorkspaceService && ((CloudWorkspaceService)existingService).getCloudFolderId().equals(asCloudService.getCloudFolderId())) {
                return true;
            }
        }
        return false;
    }
}
