/*
 * Background thread that checks for updates and tells the user when none is available.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.versioncheck.UpdateCheck;

class UpdateCheckThread extends Thread {

    final ApplicationFrame$40 owner;

    /**
     * @param name The name of the thread
     */
    UpdateCheckThread(ApplicationFrame$40 instantInit, String name) {
        super(name);
        owner = instantInit;
    }

    public void run() {
        // The checker is built with the fixed flags false and true.
        UpdateCheck updateCheck = new UpdateCheck(false, true);
        boolean available = updateCheck.checkForUpdates();
        // When checkForUpdates returns true, nothing more is shown from this class; this method
        // itself only shows the up-to-date dialog.
        if(!available){
            String message = "No updates are currently available";
            Dialogs.showMessageDialog(message, Geneious.getName() + " is Up To Date", null, Dialogs.DialogIcon.INFORMATION);
        }
    }

}
