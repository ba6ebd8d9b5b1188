package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;

/**
 * Removes a listener from a service on a thread of its own, so a listener can remove itself while
 * the service is still notifying its listeners.
 */
class ListenerRemovalThread extends Thread {
    final DestinationStatusListener owner;
    private final WritableDatabaseService service;
    private final GeneiousServiceListener listener;

    ListenerRemovalThread(DestinationStatusListener owner, String name, WritableDatabaseService service, GeneiousServiceListener listener) {
        super(name);
        this.owner = owner;
        this.service = service;
        this.listener = listener;
    }

    public void run() {
        if (service != null) {
            service.removeGeneiousServiceListener(listener);
        }
    }
}
