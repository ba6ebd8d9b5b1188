/*
 * Background thread started by DocumentOperationRegistry.initServerOperations to build the
 * Geneious Server variants of registered operations. It waits for service initialization, then
 * adds variants for every server already present. After that it listens on the root service so
 * servers added or removed later gain or lose their variants. Only once the listener is installed
 * does it set servicesInitialized, which releases any caller waiting in awaitServicesReady.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.application.ServiceRegistry;

final class ServerOperationsInitThread extends Thread {
    ServerOperationsInitThread(String s) {
        super(s);
    }

    @Override
    public void run() {
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        for(GeneiousServerService service : GeneiousServerService.getGeneiousServerServices()) {
            DocumentOperationRegistry.addServerOperations(service);
        }
        ServiceRegistry.getRootService().addGeneiousServiceListener(new GeneiousServiceListener() {
            // Only child additions and removals matter here; the other notifications are ignored.
            public void statusChanged(GeneiousService.ServiceStatus serviceStatus) {}
            public void nameChanged() {}
            public void serviceTreeLabelChanged() {}
            public void iconsChanged() {}
            public void childServiceAdded(GeneiousService geneiousService) {
                if(geneiousService instanceof GeneiousServerService) {
                    DocumentOperationRegistry.addServerOperations((GeneiousServerService) geneiousService);
                }
            }
            public void setMessage(String message) {}
            public void childServiceRemoved(GeneiousService geneiousService) {
                if(geneiousService instanceof GeneiousServerService) {
                    DocumentOperationRegistry.removeServerOperations((GeneiousServerService) geneiousService);
                }
            }
        });
        DocumentOperationRegistry.servicesInitialized.set(true);
    }
}
