/*
 * Reacts to database service failures that are network connection errors by calling connect on the
 * account it holds and showing a non-modal dialog naming the lost service, with the exception
 * description behind a details button. Every other exception is ignored.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionLostHandler extends ServiceExceptionHandler {
    DatabaseAccount monitor;

    public ConnectionLostHandler(DatabaseAccount monitor) {
        this.monitor = monitor;
    }

    private AtomicBoolean reported = new AtomicBoolean(false);

    @Override
    public void handleException(DatabaseServiceException exception) {
        if(exception.isNetworkConnectionError()) {
            monitor.connect();
            // getAndSet lets only the first network error ever show the dialog, even when several
            // threads report at once. Reconnecting still happens on every such error.
            if(!reported.getAndSet(true)) {
                String serviceName = monitor.getService().getName();
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Lost Connection to " + serviceName, null, Dialogs.DialogIcon.INFORMATION);
                options.setMoreOptionsButtonText("Show Details", "Hide Details");
                options.setModal(false);
                Dialogs.showMoreOptionsDialog(
                        options,
                        "You have been disconnected from " + serviceName + ".  " +
                        "Geneious will try to reconnect every minute.  Alternatively you can force a reconnect by right " +
                        "clicking on the database and selecting Connect.",
                        ErrorUtilities.getExceptionDescription(exception));
            }
        }
    }

}
