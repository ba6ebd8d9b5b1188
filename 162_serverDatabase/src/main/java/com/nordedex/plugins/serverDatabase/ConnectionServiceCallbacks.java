/*
 * Bridges account callbacks onto ServerDatabaseConnectionService. createItem connects on a new
 * ConnectAccountThread behind its own progress frame. getItemId opens the edit dialog and returns
 * the resulting id, and deleteItem disconnects. updateModified disconnects and starts background
 * retries. clearItem removes the database and reports a failed preference write in a dialog.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;

import java.util.prefs.BackingStoreException;

/**
 * Callbacks from database accounts back to the connection service that owns them.
 */
class ConnectionServiceCallbacks implements ServerBackend {
    final ServerDatabaseConnectionService service;

    ConnectionServiceCallbacks(ServerDatabaseConnectionService service) {
        this.service = service;
    }

    public void createItem(String id) {
        ProgressFrame progressFrame = new ProgressFrame("Connecting to Server Database", "Connecting...", 1000, true);
        new ConnectAccountThread(this, "Connecting " + id, progressFrame, id).start();
    }

    public String getItemId(String itemName) {
        return service.editConnectionOptions(itemName);
    }

    public void deleteItem(String id) {
        service.disconnect(id);
    }
    
    public void updateModified(String itemName, long lastModifiedMilliseconds) {
        service.retryConnectionInBackground(itemName, lastModifiedMilliseconds);
    }

    public void clearItem(String serviceId) {
        try {
            // removeDatabase throws BackingStoreException only when flushing the identifier list
            // fails; that case is shown to the user here instead of being passed back to the
            // account.
            service.removeDatabase(serviceId);
        } catch (BackingStoreException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog("Could not remove database");
        }
    }
}
