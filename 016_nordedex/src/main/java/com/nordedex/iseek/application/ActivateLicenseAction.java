/*
 * Implements the Activate a License button of the trial welcome dialog. Pressing it notifies a
 * listener and opens the registration dialog over the welcome content. The registration outcome
 * then goes back to the owning TrialWelcomeActions, together with the data-location panel, so the
 * chosen directory can be validated there.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.FileSelectionPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.iseek.license.registration.RegistrationDialog;
import com.nordedex.iseek.license.registration.RegistrationTypeOptionValue;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

class ActivateLicenseAction extends Dialogs.DialogAction {
    final SimpleListener listener;
    final JComponent component;
    final FileSelectionPanel locationPanel;
    final WelcomeDialogs.TrialWelcomeActions owner;

    ActivateLicenseAction(WelcomeDialogs.TrialWelcomeActions owner, String s, SimpleListener simpleListener,
                      JComponent jComponent, FileSelectionPanel fileSelectionPanel) {
        super(s);
        this.owner = owner;
        listener = simpleListener;
        component = jComponent;
        locationPanel = fileSelectionPanel;
    }

    public boolean performed(final GDialog dialog) {
        // Fires the make-visible listener before the registration dialog opens.
        listener.objectChanged();
        RegistrationDialog.show(
                component,
                true,
                new RegistrationDialog.RegistrationCallback() {
                    public void registrationCompleted(RegistrationTypeOptionValue.RegistrationResult aResult) {
                        owner.onRegistrationResult(dialog, locationPanel, aResult);
                    }

                },
                null, null
        );
        // Always returns false; the welcome dialog is closed instead by
        // owner.onRegistrationResult, and only after a successful registration.
        return false;
    }
}
