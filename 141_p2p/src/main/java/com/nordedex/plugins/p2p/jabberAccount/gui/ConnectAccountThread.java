/*
 * Connects one account on a separate named thread, so the caller, such as AccountCreator, returns
 * without waiting for the connection.
 */
package com.nordedex.plugins.p2p.jabberAccount.gui;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;

class ConnectAccountThread extends Thread {
    final JabberAccount account;
    final AccountCreator creator;

    ConnectAccountThread(AccountCreator creator, String name, JabberAccount account) {
        super(name);
        this.creator = creator;
        this.account = account;
    }

    public void run() {
        account.connect();
    }
}
