/*
 * Connects an account on its own thread while showing indeterminate progress. run blocks on the
 * owner's connection service and marks the progress frame complete once connectAccount returns. It
 * shows a warning dialog only when the returned error message is non-null.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;

class ConnectAccountThread extends Thread {
    final ProgressFrame progressFrame;
    final String accountName;
    final ServerDatabaseConnectionService$6 owner;

    ConnectAccountThread( ServerDatabaseConnectionService$6 serverDatabaseConnectionService_6,  String name,  ProgressFrame progressFrame, String accountName) {
        owner = serverDatabaseConnectionService_6;
        this.progressFrame = progressFrame;
        this.accountName = accountName;
        super(name);
    }

    @Override
    public void run() {
        progressFrame.setIndeterminateProgress();
        String errorMessage = owner.connectionService.connectAccount(accountName);
        progressFrame.setComplete();
        if (errorMessage != null) {
            Dialogs.showMessageDialog("Could not connect account: " + errorMessage,
                    "Could not connect", null, Dialogs.DialogIcon.WARNING);
        }
    }
}
