/*
 * Root service that is the parent of every other service and has a fixed name and ID. Added and
 * removed children are passed to the listener given to initialize, so initialize has to run before
 * either call. When a LocalDatabaseService child is added, its repositories are first registered
 * with LocalRepository.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.repository.LocalRepository;
import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.plugin.AbstractGeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.plugins.local.LocalDatabaseService;

public class ISeekServices extends AbstractGeneiousService
{
    private GeneiousServiceListener listener;

    public String getName() { return "Root"; }
    public String getDescription() { return "Contains all services"; }
    public String getHelp()       { return ""; }
    public Icons getIcons()      { return null; }
    public String getUniqueID() { return "rootService"; }

    public final synchronized void addChildService(GeneiousService childService) {
        if(childService instanceof LocalDatabaseService){
            LocalDatabaseService localDatabaseService = (LocalDatabaseService)childService;
            // This runs before the listener is notified, so the repositories are already
            // registered when childServiceAdded is called.
            LocalRepository.setRepositories(localDatabaseService.repository, localDatabaseService.rootRepository);
        }
        listener.childServiceAdded(childService);
    }

    public void initialize(GeneiousServiceListener serviceListener) { this.listener = serviceListener; }
    public final void removeChildService(GeneiousService childService) {
        listener.childServiceRemoved(childService);
    }
}
