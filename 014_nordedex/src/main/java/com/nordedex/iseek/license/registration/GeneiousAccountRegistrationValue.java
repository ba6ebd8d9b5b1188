/*
 * Registration option that registers by logging in through a separately installed cloud login
 * document operation. register first blocks until the Geneious services finish initializing,
 * showing a delay dialog from the Swing thread. It then looks up the login operation by class
 * name, runs it, and maps its outcome onto a RegistrationResult.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.LicensingMethod;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class GeneiousAccountRegistrationValue extends RegistrationTypeOptionValue {
    public GeneiousAccountRegistrationValue() {
        // The label comes from the GENEIOUS_ACCOUNT_LOGIN_STRING property when that is set,
        // otherwise "Partner Login".
        super("cloud", PrivateApiUtilities.getPropertyAsString("GENEIOUS_ACCOUNT_LOGIN_STRING") == null ? "Partner Login" : PrivateApiUtilities.getPropertyAsString("GENEIOUS_ACCOUNT_LOGIN_STRING"), "Select this option if you have a Partner Account");
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        return Collections.singletonList(LicensingMethod.Geneious);
    }

    @Override
    RegistrationResult register(RegistrationOptions registrationOptions, String email, String organization) {

        try {
            // invokeAndWait runs the delay dialog on the event thread and blocks the caller until
            // it finishes; an interrupt or a failure inside becomes an IllegalStateException
            // instead of a result.
            ThreadUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    new DelayDialog(Dialogs.getCurrentModalDialog(), new Runnable() {
                        @Override
                        public void run() {
                            ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                        }
                    }, "Waiting for Geneious to finish initializing.", true);
                }
            });
        } catch (InterruptedException e2) {
            throw new IllegalStateException("Interrupted while waiting for Geneious to initialize.", e2);
        } catch (InvocationTargetException e1) {
            throw new IllegalStateException("Error occurred waiting for Geneious to initialize.", e1);
        }
        // Lookup is by fully qualified class name; a null result gets the user a message and
        // DidntRegister.
        DocumentOperation operation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.geneiouscloud.login.GeneiousCloudLoginDocumentOperation");
        if (operation != null) {
            try {
                // Runs with no documents, a progress listener that ignores updates, and the
                // operation's own default options.
                operation.performOperation(Collections.<AnnotatedPluginDocument>emptyList(), ProgressListener.EMPTY, operation.getOptions(new AnnotatedPluginDocument[0]));
            } catch (DocumentOperationException e) {
                // A user cancel maps to Canceled with no dialog; any other failure shows an error
                // dialog and maps to DidntRegister.
                if (e instanceof DocumentOperationException.Canceled) {
                    return RegistrationResult.Canceled;
                }
                ErrorUtilities.showErrorDialog(e, false, "Failed to Log in to Partner Account", Dialogs.DialogIcon.INFORMATION);
                return RegistrationResult.DidntRegister;
            }
            // Reaching here means the login operation completed without throwing.
            return RegistrationResult.Registered;
        }
        Dialogs.showMessageDialog("Geneious Cloud Plugin is missing or out of date. For assistance please use the Support button in the Geneious toolbar to contact us.", "Cloud Functionality Missing");
        return RegistrationResult.DidntRegister;
    }
}
