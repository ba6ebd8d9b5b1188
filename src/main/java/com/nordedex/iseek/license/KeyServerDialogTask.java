/*
 * Runnable that builds an OK-only dialog for a KeyServer message and hands it, with an opt-out
 * checkbox, to a LicenseDialogThread.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;

import javax.swing.JCheckBox;

class KeyServerDialogTask implements Runnable {
    final String message;
    final boolean showCheckBox;
    final String title;

    KeyServerDialogTask(String message, boolean showCheckBox, String title) {
        this.message = message;
        this.showCheckBox = showCheckBox;
        this.title = title;
    }

    public void run() {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, message);

        //checkbox letting the user opt out of connecting to the KeyServer on startup.
        final String cb = "Do not try to connect to KeyServer on startup";
        final JCheckBox checkBox = new JCheckBox(cb);
        JCheckBox computedCheckBox;
        // The checkbox is always created and passed as the last argument. It also fills the
        // computedCheckBox slot only when showCheckBox is true; otherwise null goes there.
        if (showCheckBox) {
            computedCheckBox = checkBox;
        } else {
            computedCheckBox = null;
        }
        new LicenseDialogThread(this, dialogOptions, computedCheckBox, checkBox).start();
    }
}
