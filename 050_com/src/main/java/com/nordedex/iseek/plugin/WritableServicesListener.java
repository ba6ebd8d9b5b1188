/*
 * Arranges for operations saved in each newly added writable database service to be resumed,
 * unless running headless. Before DocumentOperationRegistry.resumeOperations starts, services are
 * queued in pendingResumeServices; after that, each service gets its own OperationResumeThread.
 * resumingStarted is checked while holding the queue's lock, so every service is either queued
 * before the drain or resumed directly.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

final class WritableServicesListener extends PluginUtilities.WritableDatabaseServicesListener {
    @Override
    public void serviceAdded(WritableDatabaseService writableDatabaseService) {
        if(com.nordedex.utilities.Environment.isHeadless()) {
            return;
        }
        synchronized (DocumentOperationRegistry.pendingResumeServices) {
            if(DocumentOperationRegistry.resumingStarted) {
                new OperationResumeThread(
                        this,
                        "resuming operations from " + writableDatabaseService.getName(),
                        writableDatabaseService
                ).start();
            } else {
                DocumentOperationRegistry.pendingResumeServices.add(writableDatabaseService);
            }
        }
    }
}
