/*
 * Runs the first-run welcome flow and supplies its dialog buttons. showWelcome posts
 * WelcomeDialogRunnable to the event thread, then polls the volatile welcomeShowing flag until a
 * welcome action validates the data location and clears it; only then is the usage-tracking choice
 * saved. License.isProVersion picks the buttons: a single Continue, or Activate a License plus
 * Start Trial. Every path through showWelcome ends by notifying its listener.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.FileSelectionPanel;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseSetup;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.registration.RegistrationTypeOptionValue;
import com.nordedex.iseek.standard.preferences.LocationValidator;
import com.nordedex.plugins.usageTracking.UsageTracking;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

class WelcomeDialogs {

    /**
     * Set by showWelcome and cleared only by completeWelcome after a valid location; read and
     * written on different threads, hence volatile.
     */
    private static volatile boolean welcomeShowing = false;

    static boolean isWelcomeShowing() {
        return welcomeShowing;
    }

    /**
     * Blocks its caller until the welcome finishes, so it must not run on the event thread: the
     * queued dialog could never start and the polling loop would never end.
     */
    static void showWelcome(final Component component, final SimpleListener listener) {
        com.nordedex.utilities.StartupUtilities.initialize();
        if (!TestGeneious.isRunningTest() && com.nordedex.geneious.common.privateapi.WelcomeState.shouldShowWelcome()) {
            final AtomicReference<JCheckBox> usageTracking = new AtomicReference<JCheckBox>();
            welcomeShowing = true;
            SwingUtilities.invokeLater(new WelcomeDialogRunnable(listener, component, usageTracking));
            // Wait until the welcome dialog has been completed
            while(welcomeShowing) {
                ThreadUtilities.sleep(50);
            }
            if(usageTracking.get() != null) {
                boolean sendAnonymousStatistics = usageTracking.get().isSelected();
                UsageTracking.setSendAnonymousStatistics(sendAnonymousStatistics);
                UsageTracking.saveSettings();
            }
        }
        else if(GeneiousLicenseImplementation.isEligibleForTrial() && ApplicationLock.isFirstTimeRunningThisVersion()) {
            LicenseSetup.setup(component);
            GeneiousLicenseImplementation.startTrial();
        }
        listener.objectChanged();
    }


    /**
     * Starts a new thread per call; each thread updates the label when its own check finishes.
     */
    static void displayDataLocationWarning(JLabel label, final String path) {
        new DataLocationWarningThread("displayDataLocationWarningIfNecessary", path, label).start();
    }

    /**
     * Returns null unless isKeyServerLicensed holds, so callers must handle null.
     */
    static JComponent createKeyServerLabel() {
        if (isKeyServerLicensed()) {
            JLabel label = new JLabel("KeyServer license found");
            label.setForeground(Color.gray);
            label.setToolTipText("<html>" +
                    ProductInfo.getProductName() + " has detected that you have a license accessible via KeyServer.<p>" +
                    "This license will be used by default. You can choose a different license by<p>" +
                    "selecting Activate License in the Help menu.</html>");
            return label;
        }
        return null;
    }

    /**
     * makeVisibleListener is notified after each Continue or Start Trial press, whether or not
     * validation passed.
     */
    static WelcomeActions createWelcomeActions(OptionsPanel componentsPanel, FileSelectionPanel dataLocationPanel, SimpleListener makeVisibleListener) {
        if(License.isProVersion()) {
            return new ProWelcomeActions(dataLocationPanel, makeVisibleListener);
        }
        return new TrialWelcomeActions(componentsPanel, dataLocationPanel, makeVisibleListener);
    }

    private static boolean isKeyServerLicensed() {
        return GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Sassafras;
    }

    abstract static class WelcomeActions {

        /**
         * The private constructor keeps subclasses inside this class.
         */
        private WelcomeActions() {
        }

        abstract Dialogs.DialogAction[] getDialogActions();

        abstract Dialogs.DialogAction getDefaultAction();

        protected boolean validateLocation(GDialog dialog, File dataDirectory) {
            return LocationValidator.validate(dialog, dataDirectory, true);
        }

        /**
         * Only success clears the flag, so after a failed validation showWelcome keeps waiting
         * while the user picks another location.
         */
        protected void completeWelcome(boolean welcomeOK) {
            if (welcomeOK) {
                welcomeShowing = false;
            }
        }
    }

    private static class ProWelcomeActions extends WelcomeActions {

        private final Dialogs.DialogAction continueAction;

        ProWelcomeActions(final FileSelectionPanel dataLocationPanel, final SimpleListener makeVisibleListener) {
            this.continueAction = new Dialogs.DialogAction("Continue") {

                public boolean performed(GDialog dialog) {
                    boolean welcomeOK = validateLocation(dialog, new File(dataLocationPanel.getText()));
                    completeWelcome(welcomeOK);
                    makeVisibleListener.objectChanged();
                    return welcomeOK;
                }
            };
        }

        @Override
        public Dialogs.DialogAction[] getDialogActions() {
            return new Dialogs.DialogAction[]{continueAction};
        }

        @Override
        public Dialogs.DialogAction getDefaultAction() {
            return continueAction;
        }
    }

    static class TrialWelcomeActions extends WelcomeActions {

        private final Dialogs.DialogAction trialAction;
        private final Dialogs.DialogAction[] trialActions;

        TrialWelcomeActions(final JComponent componentsPanel, final FileSelectionPanel dataLocationPanel, final SimpleListener makeVisibleListener) {
            this.trialAction = new Dialogs.DialogAction("Start Trial") {
                public boolean performed(GDialog dialog) {
                    // The trial starts only for a valid data location.
                    boolean welcomeOK = validateLocation(dialog, new File(dataLocationPanel.getText()));
                    if(welcomeOK) {
                        GeneiousLicenseImplementation.startTrial();
                    }
                    completeWelcome(welcomeOK);
                    makeVisibleListener.objectChanged();
                    return welcomeOK;
                }
            };
            trialAction.setTooltip("<html>Start a free 14 day trial.<br>After your trial, you won't lose any data but " +
                    " features will be " + License.restrictedName(false) + ". To continue using " + Geneious.getName() +
                    " you will then need to buy a license.</html>");

            Dialogs.DialogAction activateLicenseAction = new ActivateLicenseAction(
                    this,
                    "Activate a License",
                    makeVisibleListener,
                    componentsPanel,
                    dataLocationPanel);
            activateLicenseAction.setTooltip("Activate a license if you have already purchased " + Geneious.getName());
            // Activate a License comes first, while Start Trial is the default button.
            trialActions = new Dialogs.DialogAction[]{
                    activateLicenseAction,
                    trialAction
            };
        }

        /**
         * Called from ActivateLicenseAction when registration ends, and posts its work to the
         * event thread. Only Registered and RegisteredButRestartRequired go on to validate the
         * location, complete the welcome and dispose the welcome dialog; any other result leaves
         * the dialog open.
         */
        final void onRegistrationResult(final GDialog dialog, final FileSelectionPanel dataLocationPanel, final RegistrationTypeOptionValue.RegistrationResult aResult) {
            SwingUtilities.invokeLater(
                    new Runnable() {
                        public void run() {
                            if (
                                    aResult == RegistrationTypeOptionValue.RegistrationResult.RegisteredButRestartRequired ||
                                            aResult == RegistrationTypeOptionValue.RegistrationResult.Registered) {
                                boolean welcomeOK = validateLocation(dialog, new File(dataLocationPanel.getText()));
                                completeWelcome(welcomeOK);
                                dialog.dispose();
                            }

                        }
                    }
            );
        }

        @Override
        public Dialogs.DialogAction[] getDialogActions() {
            return trialActions;
        }

        @Override
        public Dialogs.DialogAction getDefaultAction() {
            return trialAction;
        }
    }

}
