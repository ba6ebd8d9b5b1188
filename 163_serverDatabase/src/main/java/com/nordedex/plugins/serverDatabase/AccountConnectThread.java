/*
 * Runs one account connection on its own thread. It puts the progress frame into indeterminate
 * mode, asks the owner's service to connect the named account, completes the progress, and shows a
 * warning dialog if an error message came back.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;

class AccountConnectThread extends Thread {
    final ProgressFrame progress;
    final String accountName;
    final ServerDatabaseConnectionService$5 owner;
    
    AccountConnectThread(ServerDatabaseConnectionService$5 owner, String oauth_Connecting_Wait, ProgressFrame progress, String account) {
        super(oauth_Connecting_Wait);
        this.owner = owner;
        this.progress = progress;
        this.accountName = account;
    }

    @Override
    public void run() {
        progress.setIndeterminateProgress();
        String errorMessage = owner.service.connectAccount(accountName);

        progress.setComplete();

        // A null result means no error, so no dialog is shown.
        if (errorMessage != null) {
            Dialogs.showMessageDialog("Could not connect account: " + errorMessage, "Could not connect", null, Dialogs.DialogIcon.WARNING);
        }
    }
}
