/*
 * Re-resolves an agent's destination once a service that was UNAVAILABLE at lookup time reports
 * any other status. The AtomicBoolean is shared with QueryAgent.lookForDestination, and whichever
 * side flips it first does the re-lookup, so the re-lookup runs at most once. Every callback other
 * than statusChanged is ignored.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;

import java.util.concurrent.atomic.AtomicBoolean;

class DestinationStatusListener implements GeneiousServiceListener {
    final AtomicBoolean notified;
    final QueryAgent agent;

    DestinationStatusListener(QueryAgent agent, AtomicBoolean notified) {
        this.agent =agent;
        this.notified =notified;
    
    }

    public void statusChanged(GeneiousService.ServiceStatus serviceStatus) {
        if (serviceStatus == GeneiousService.ServiceStatus.UNAVAILABLE) {
            return;
        }
        // getAndSet decides the race with lookForDestination's own availability check, and any
        // later status event returns here.
        if (notified.getAndSet(true)) {
            return;
        }
        agent.lookForDestination();
        final WritableDatabaseService d = agent.destination;
        // remove listener in a new thread
        new ListenerRemovalThread(DestinationStatusListener.this, "remove service listener", d, DestinationStatusListener.this).start();
    }
    public void nameChanged() {
    }

    public void serviceTreeLabelChanged() {
    }

    public void iconsChanged() {
    }

    public void childServiceAdded(GeneiousService geneiousService) {
    }

    public void setMessage(String s) {
    }

    public void childServiceRemoved(GeneiousService geneiousService) {
    }
}
