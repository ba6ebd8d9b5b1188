/*
 * Removes one named database on its own thread through owner.this$0.removeDatabase, while a
 * progress frame shows indeterminate progress. A preferences storage failure prints its trace and
 * shows a generic message. A DatabaseServiceException is reported as the database not existing.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.prefs.BackingStoreException;

class DatabaseRemovalThread extends Thread {
    final ProgressFrame progressFrame;
    final String databaseName;
    final ServerDatabaseConnectionService$6 owner;

    DatabaseRemovalThread(ServerDatabaseConnectionService$6 owner, String name, ProgressFrame progressFrame, String databaseName) {
        super(name);
        this.owner = owner;
        this.progressFrame = progressFrame;
        this.databaseName = databaseName;
    }

    public void run() {
        progressFrame.setIndeterminateProgress();
        try {
            owner.this$0.removeDatabase(databaseName);
        } catch (BackingStoreException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog("Could not remove database");
        } catch (DatabaseServiceException e) {
            Dialogs.showMessageDialog("Database for " + databaseName + " did not exist", "Could not remove database");
        }
        // Reached after success or after either caught exception, so the frame is marked complete
        // in each of those cases.
        progressFrame.setComplete();
    }
}
