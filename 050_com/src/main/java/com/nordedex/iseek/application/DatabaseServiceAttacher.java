/*
 * Runnable that adds a tab for one service entry to the outer panel and, for database services,
 * attaches a DatabaseServiceTabListener built from this attacher and the service.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceEntry;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

class DatabaseServiceAttacher implements Runnable {

    final ServiceEntry serviceInfo;
    final ServiceTabsPanel$11 outer;

    DatabaseServiceAttacher(ServiceTabsPanel$11 outer, ServiceEntry serviceInfo) {
        this.outer = outer;
        this.serviceInfo = serviceInfo;
    }

    public void run() {
        outer.this$0.addServiceTab(serviceInfo);
        GeneiousService service = serviceInfo.getService();
        // Services that are not database services get a tab but no listener.
        if (service instanceof DatabaseService) {
            ((DatabaseService) service).addDatabaseServiceListener(new DatabaseServiceTabListener(this, service));
        }
    }
}
