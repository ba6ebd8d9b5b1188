/*
 * Drives the registration dialog and the key submission shared by the registration types.
 * startRegistration starts a thread that posts the options dialog to the Swing event thread. If
 * the user confirms, another worker thread offers to return a borrowed license, calls the chosen
 * RegistrationTypeOptionValue.register, and then notifies the listener. tryActivate sends a key
 * and licensee to the CredentialSubmitter installed by setSubmitter and reports the outcome in
 * dialogs, while a process-wide count of failed submissions adds a pause to failures past the
 * 600th.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicenseFacade;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.flexnetactivation.Activation;

import java.awt.Window;
import java.text.SimpleDateFormat;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public class LicenseRegistrationFlow {
    private LicenseRegistrationFlow() {
    }

    /**
     * Must be installed through setSubmitter before tryActivate runs, because submitCredentials
     * calls it directly.
     */
    private static CredentialSubmitter submitter;
    public interface CredentialSubmitter {
        void submit(String key, String licensee) throws InvalidLicenseException;
    }

    public static void setSubmitter(CredentialSubmitter credentialSubmitter) {
        submitter = credentialSubmitter;
    }

    static {
            // Runs once, when the class is first initialised, so the dispatch-thread check applies
            // to whichever thread first touches this class.
            LicenseFacade.assertNotOnDispatchThread();
    }

    /**
     * Overload whose listener does nothing.
     */
    public static void startRegistration(final JComponent anyComponentInOwnerWindow) {
        startRegistration(anyComponentInOwnerWindow, new SimpleListener() {
            public void objectChanged() {
                //noop
            }
        });
    }

    public static void startRegistration(final JComponent anyComponentInOwnerWindow,
            final SimpleListener listener) {
        // Showing the dialog from a new thread lets the caller return at once; askForDetails then
        // moves the dialog itself onto the event thread.
        new Thread() {
            @Override
            public void run() {
                askForDetails(new RegistrationOptions(anyComponentInOwnerWindow), listener);
            }
        }.start();
    }

    private static void askForDetails(
            final RegistrationOptions options,
            final SimpleListener listener) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // When the dialog is not confirmed, nothing further runs and the listener is never
                // notified.
                if (Dialogs.showOptionsDialog(options, "Enter your License Details", true, options.getComponentInOwnerWindow())) {
                    activateLicense(options, listener);
                }
            }
        });
    }

    private static void activateLicense(final RegistrationOptions options, final SimpleListener listener) {
        // The listener is called after register whatever register returned, and is not called at
        // all if register throws.
        new Thread("Activate License") {
            @Override
            public void run() {
                offerReturnBorrowed(options.getOwnerWindow());
                options.getRegistrationType().register(options);
                listener.objectChanged();
            }
        }.start();
    }

    private static void offerReturnBorrowed(final Window ownerWindow) {
        // Offered only while the current method is Flexnet_borrowed; declining still continues
        // with the new registration.
        if(LicenseFacade.getLicensingMethod() != LicensingMethod.Flexnet_borrowed) {
            return;
        }
        boolean returnLicense = Dialogs.showYesNoDialog("You are advised to return your borrowed license before activating another license. Do you want to return it now?", "Return Borrowed License", null, Dialogs.DialogIcon.QUESTION);
        if(returnLicense) {
            returnBorrowedLicense(ownerWindow);
        }
    }

    /**
     * The result of Activation.returnBorrowed is not checked; the frame is completed in the
     * finally block even if the call throws.
     */
    private static void returnBorrowedLicense(Window parent) {
        ProgressFrame progressFrame = new ProgressFrame("Returning Borrowed License", "Returning borrowed license", 0, true, parent);
        progressFrame.setProgress(0);
        progressFrame.setIndeterminateProgress();
        try {
            Activation.returnBorrowed();
        } finally {
            progressFrame.setComplete();
        }
    }

    private static int failedAttempts = 0;

    /**
     * Returns true whenever submission does not throw, even when the result is not a valid Pro
     * license, in which case no success dialog appears. On failure, the exception's isUseErrorIcon
     * flag picks the error or the information title and icon.
     */
    static boolean tryActivate(String key, String licensee) {
        try {
            submitCredentials(key, licensee);

            if(LicenseFacade.isValidPro()) {
                LicenseDialogs.showInfoDialog(buildSuccessMessage("registration"), "Success");

                // After a key registers, a preference for Sassafras is replaced by Geneious.
                if(LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Sassafras) {
                    LicenseFacade.setLicensingMethod(LicensingMethod.Geneious);
                }
            }
            return true;
        } catch(InvalidLicenseException e) {

            final Dialogs.DialogIcon messageType;
            final String title;
            if(e.isUseErrorIcon()) {
                messageType = Dialogs.DialogIcon.ERROR;
                title = "License Error";
            }else {
                messageType = Dialogs.DialogIcon.INFORMATION;
                title = "License Information";
            }

            Dialogs.showMessageDialog(e.getMessage(), title, null, messageType);

            return false;
        }
    }

    /**
     * The type fills the sentence, so "activation" gives "Your activation was successful.". When
     * hasPro is true, a notice is appended with the upgrade-eligibility date written as day, full
     * month name and year; otherwise a thank-you line naming the Pro version is added.
     */
    public static String buildSuccessMessage(final String type) {
        String message = "Your " + type + " was successful.";
        if(LicenseFacade.hasPro()) {
            final String date = new SimpleDateFormat("dd MMMM yyyy").format(LicenseFacade.getUpgradeEligibilityDate());
            final String suffix = License.proVersionSuffix();
            message += " However, your license only includes free " + suffix + " upgrades " +
                    "to versions of " + Program.name() + " released before " + date + ". " +
                    "To unlock " + suffix + " features again, you can purchase a " + suffix  + " upgrade for a fraction " +
                    "of the normal license cost.";
        } else {
            final String nameWithVersion = License.proVersionName();
            message += "\nThank you for purchasing " + nameWithVersion + ".";
        }

        return message;
    }

    static void submitCredentials(String key, String licensee) throws InvalidLicenseException {
        try {
            submitter.submit(key, licensee);
        } catch(InvalidLicenseException e) {

            // The counter is static and never reset, so every failure after the 600th in this
            // process waits one second before the exception is rethrown; the 601st failure is the
            // first one delayed.
            failedAttempts++;
            if(failedAttempts > 600) {
                ThreadUtilities.sleep(1000);// slow down brute force attempts
            }

            throw e;
        }
    }
}
