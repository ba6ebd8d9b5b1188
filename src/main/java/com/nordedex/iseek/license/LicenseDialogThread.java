/*
 * Shows the owner's message in a dialog on its own thread. Afterwards, if the check box is
 * selected, it sets Geneious as the preferred licensing method.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

class LicenseDialogThread extends Thread {
    final Dialogs.DialogOptions options;
    final JComponent parent;
    final JCheckBox checkBox;
    /**
     * The message is read from the owner when run executes, not when the thread is built.
     */
    final KeyServerDialogTask owner;

    LicenseDialogThread(KeyServerDialogTask owner, Dialogs.DialogOptions options, JComponent parent, JCheckBox checkBox) {
        this.owner = owner;
        this.options = options;
        this.parent = parent;
        this.checkBox = checkBox;
    }

    @Override
    public void run() {
        Dialogs.showDialog(options, owner.message, parent);
        if (checkBox.isSelected()) {
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious); // Not using Flexnet
        }
    }
}
