/*
 * Builds a tree of services that shows cloud polling state. The public constructor makes the root,
 * and getOrAddChild makes one child per folder name. Each node owns an EarlyServiceAdder that it
 * registers as its own listener, so children can be attached before the node is available.
 * setPollState changes the icon and counts syncs, which the tree label shows.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.List;
import java.util.stream.Collectors;

/**
 * This (dev only) service allows seeing polling related events in the services tree.
 */
public class PollingDebugService extends GeneiousService {

    private static final String DEBUG_ID = "PollingDebug";
    /**
     * Field initializers run before the constructor body, so the adder already exists when the
     * constructor registers it; it forwards to this service's own listener.
     */
    private final EarlyServiceAdder adder = new EarlyServiceAdder(this, getGeneiousServiceListener());

    public enum PollState {
        INIT,
        SLEEPING,
        SYNCING,
        STOPPED
    }

    private final String partName;
    private final String serviceId;

    private int updateCount = 0;
    private PollState pollState = PollState.INIT;

    public PollingDebugService() {
        this("Poll Debug (dev)", DEBUG_ID);
    }

    private PollingDebugService(String partName, String serviceId) {
        this.partName = partName;
        this.serviceId = serviceId;
        addGeneiousServiceListener(adder);
    }

    @Override
    public String getUniqueID() {
        GeneiousService parentService = getParentService();
        // Ids chain through the parents: a child created for "A" under a parent whose id is R gets
        // "R/A". A node with no parent gets the "Deleted/" prefix.
        return parentService == null ? "Deleted/" + serviceId : parentService.getUniqueID() + "/" + serviceId;
    }

    @Override
    public String getName() {
        return partName;
    }

    /**
     * Only the root gets the fixed sort key; a child sorts by its folder name.
     */
    public String getNameForSorting() {
        // Leading spaces sort the debug service ahead of the others
        return DEBUG_ID.equals(serviceId) ? "  4-Polling" : partName;
    }

    public String getServiceTreeLabel(boolean isTopLevel, boolean forFolderTree) {
        // The number is how many times the node has been set to SYNCING.
        return getName() + " - " + updateCount;
    }

    public String getDescription() {
        return "Lists details of current polling state in the folder tree";
    }

    public String getHelp() {
        return null;
    }

    public Icons getIcons() {
        // The root always shows the same icon whatever its poll state; a child in INIT shows none.
        if(DEBUG_ID.equals(serviceId)) {
            return StandardIcons.agent.getIcons();
        }
        switch(pollState) {
            case SLEEPING:
                return StandardIcons.dots.getIcons();
            case STOPPED:
                return StandardIcons.noEntry.getIcons();
            case SYNCING:
                return StandardIcons.circular.getIcons();
            case INIT:
            default:
                return null;
        }
    }

    /**
     * Every call refreshes the icons, but only SYNCING increments the counter and refreshes the
     * label: SYNCING, SLEEPING, SYNCING leaves the count at 2.
     */
    public void setPollState(PollState pollState) {
        this.pollState = pollState;
        if(this.pollState == PollState.SYNCING) {
            updateCount++;
            getGeneiousServiceListener().serviceTreeLabelChanged();
        }
        getGeneiousServiceListener().iconsChanged();
    }

    public void removeFromParent() {
        // The parent is cast to PollingDebugService. Removal goes through the parent's adder, so a
        // child that is still pending is also dropped from its queue.
        PollingDebugService parent = (PollingDebugService)getParentService();
        if(parent != null) {
            parent.adder.removeChildService(this);
        }
    }

    /**
     * Synchronized so that two lookups for the same name on this node cannot both create a child.
     * Children are matched by name, which for a child is its folder name, and the first match is
     * returned. The folder name also becomes the child's service id.
     */
    public synchronized PollingDebugService getOrAddChild(String folderName) {
        List<GeneiousService> services = adder.getChildServices().stream()
                .filter(service -> service.getName().equals(folderName)).collect(Collectors.toList());
        if(services.isEmpty()) {
            PollingDebugService newService = new PollingDebugService(folderName, folderName);
            adder.addChildService(newService);
            return newService;
        }
        return (PollingDebugService)services.get(0);
    }
}
