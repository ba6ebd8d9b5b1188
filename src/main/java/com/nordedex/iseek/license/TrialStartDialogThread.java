/*
 * Thread that shows the registration dialog and acts on the chosen button: "Enter a License"
 * starts the registration flow, the trial label resets licensing state, and any other result, such
 * as Close or dismissal, does nothing.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.registration.LicenseRegistrationFlow;

import javax.swing.JComponent;

class TrialStartDialogThread extends Thread {
    final Dialogs.DialogOptions options;
    final String message;
    final JComponent component;
    final String trialLabel;

    TrialStartDialogThread(Dialogs.DialogOptions options, String message, JComponent component, String trialLabel) {
        this.options = options;
        this.message = message;
        this.component = component;
        this.trialLabel = trialLabel;
    }

    @Override
    public void run(){
        // Blocks this thread, not the caller of showRegistrationDialog, until the user answers.
        Object chosenOption = Dialogs.showDialog(options, message, component);
        // Matched by literal text, which must equal the label built in
        // LicenseDialogs.showRegistrationDialog.
        if("Enter a License".equals(chosenOption)) {
            // Registration starts through invokeNowOrLater with a null parent rather than the
            // stored component.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                   LicenseRegistrationFlow.startRegistration((JComponent) null);
                }
            });
        } else if(trialLabel.equals(chosenOption)) {
            LicenseFacade.resetState();
        }
    }
}
