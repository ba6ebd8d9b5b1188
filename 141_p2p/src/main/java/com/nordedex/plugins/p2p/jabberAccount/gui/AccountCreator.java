/*
 * Validates a submitted Jabber account through an ItemHandler. If the account passes, it is either
 * registered on the server while a wait dialog is shown, or handed straight to the handler. A
 * background thread then connects the account. The returned boolean tells the caller whether the
 * account was accepted.
 */
package com.nordedex.plugins.p2p.jabberAccount.gui;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.utilities.ItemCallback;
import com.nordedex.utilities.ItemHandler;

import java.awt.Frame;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;

@SuppressWarnings({"unchecked"})
class AccountCreator extends ItemCallback<JabberAccount> {
    final ItemHandler delegate;

    AccountCreator(ItemHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean accept(final JabberAccount account) {
        // check decides whether the account goes any further; if it returns false, that false is
        // returned and nothing else happens.
        boolean result = delegate.check(account);
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        final AtomicBoolean done = new AtomicBoolean(false);
        if (result) {
            final JDialog waitDialog = new DelayDialog((Frame) null, "Attempting to create this account on the server");
            if (account.isNewAccount()) {
                // The creation thread gets the shared failure and done holders plus the wait
                // dialog; accept learns the outcome only by reading those two holders.
                Thread t = new CreateAccountThread(this, "Attempt to create p2p account on server", account, failure, done, waitDialog);
                t.start();
                waitDialog.setModal(true);
                if (!done.get()) {
                    // Skipped if the thread has already finished; otherwise the modal dialog
                    // blocks here while the Swing event loop keeps running.
                    waitDialog.setVisible(true);
                }
                // Keeps waiting in 100 ms steps until done is set, even if the dialog was closed
                // before the thread finished.
                while (!done.get()) {
                    ThreadUtilities.sleep(100);
                }
                waitDialog.dispose();
                if (failure.get() != null) {
                    result = false;
                    Throwable e = failure.get();
                    Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Account Error", null,
                            Dialogs.DialogIcon.ERROR), AccountDetailsDialog.getErrorMessage(e));
                } else {//successfully created account > so connect.
                    // In this branch result stays true whatever handle returns; connecting runs on
                    // its own thread so accept returns at once.
                    delegate.handle(account);
                    t = new ConnectCreatedAccountThread(this, "Connect to newly created p2p account", account);
                    t.start();
                }
            } else {//account already exists on server, connect.
                // Existing accounts skip server registration, and a connection is started only if
                // the handler accepted the account.
                result = delegate.handle(account);
                if (result) {
                    ConnectAccountThread t = new ConnectAccountThread(this, "Connect to newly added p2p account", account);
                    t.start();
                }
            }
        }
        return result;
    }
}
