/*
 * Shows the first-run welcome dialog, which asks where to store data, describes licensing and
 * offers plugin installation, and holds a background caller until the data location is saved. show
 * must be called off the Swing event thread: it builds the dialog on the event thread with
 * invokeLater, then polls the shared volatile flag isWelcomeDialogShowing. The flag is set true
 * before the dialog is built and is cleared only by a DialogActionGetter action after
 * GeneralPreferencePane accepts the chosen directory. Which buttons appear depends on whether the
 * Pro version is already licensed: one Continue button, or trial, free-version and license-entry
 * buttons.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.FileSelectionPanel;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicenseFacade;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.registration.LicenseRegistrationFlow;
import com.nordedex.iseek.plugin.DownloadablePlugins;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.iseek.standard.preferences.GeneralPreferencePane;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLEditorKit;

import org.virion.jam.util.SimpleListener;

class WelcomeDialogShower {
    /**
     * Written on the event thread by dialog actions and read by the thread waiting in show;
     * volatile makes each write visible to that polling loop without locking.
     */
    private static volatile boolean isWelcomeDialogShowing = false;

    static boolean isWelcomeDialogShowing() {
        return isWelcomeDialogShowing;
    }

    /**
     * On the full path the callback may be notified more than once: by getActionGetter or by an
     * action on the event thread, and again on the calling thread when the wait ends.
     */
    static void show(final Component mainFrame, final SimpleListener completionCallback) {
        // Required because the method below sleeps in a loop; on the event thread it would block
        // the very thread that must build and answer the dialog.
        Utils.assertIsNotDispatchThread();
        // Tests and existing installs skip the data-location dialog. They see at most the trial
        // start dialog, once per new version and only when Pro is available, and then return at
        // once.
        if (TestGeneious.isRunningTest() || !CommonUtilities.isCleanInstall()) {
            if (LicenseFacade.isProAvailable() && DataDirectoryLock.isFirstTimeRunningThisVersion()) {
                LicenseDialogs.showTrialStartDialog("Welcome to " + Program.nameAndVersion(), mainFrame, "Use " + License.freeVersionName());
            }
            completionCallback.objectChanged();
            return;
        }

        // Set before invokeLater so the loop below cannot read a stale false and return before the
        // dialog exists.
        isWelcomeDialogShowing = true;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                PluginDownloadManager.initialise();
                if(ISeekFrame.isTesting) {
                    return;
                }
                final String appName = Program.name();

                final OptionsPanel panel = new OptionsPanel(true, true);
                final FileSelectionPanel dataLocationPanel = new FileSelectionPanel(DataDirectory.getUserDataDirectory().getAbsolutePath(), 1);
                DialogActionGetter actionGetter = getActionGetter(panel, dataLocationPanel, completionCallback);
                // The buttons and the default button come from the getter chosen by license state,
                // so the default is either Continue or the trial start action.
                final Dialogs.DialogOptions options = new Dialogs.DialogOptions(actionGetter.getAllActions(), "Welcome to Geneious", mainFrame, Dialogs.DialogIcon.NO_ICON);
                options.setDefaultButton(actionGetter.getOkAction());
                // Non-modal, so the calling thread learns of completion only through the flag, not
                // through the return of showDialog.
                options.setModal(false);

                final Icon dot = IconUtilities.getIcons("dot.png").getOriginalIcon();
                panel.addGap();
                // The dot image is turned into a URL so it can be embedded as an img tag in each
                // HTML label, giving every section the same bullet.
                final String iconUrl = IconUtilities.createIconUrl(dot).toString();
                String icon = "<img src=\"" + iconUrl + "\">";
                String text = "<font size=\"3\">";
                String storagePrompt = "<html>" + text + icon + "&nbsp;Please choose a location to store your " + appName + " data:</font></html>";
                panel.addSpanningComponent(new JLabel(storagePrompt));
                dataLocationPanel.setButtonText("Browse...");
                panel.addSpanningComponent(dataLocationPanel);

                // Null when a Pro license is in use without KeyServer; in that case no license
                // line is added.
                String licenseMessage = getLicenseMessage();
                if (licenseMessage != null) {
                    panel.addGap();
                    panel.addSpanningComponent(new JLabel("<html>" + text + icon + "&nbsp;" + licenseMessage));
                }

                // Added after the license message on purpose: the trial text ends with "purchasing
                // a license from", and this store link row completes that sentence.
                if (!License.isProVersion()) {
                    addStoreLink(panel);
                }

                panel.addGap();
                JPanel downloadPluginsLine = new GPanel(new BorderLayout(5, 5));
                String text2 = "<html>" + text + icon + "&nbsp;Add specialized functionality by installing plugins:</font></html>";
                downloadPluginsLine.add(new JLabel(text2), BorderLayout.WEST);
                GButton browsePluginsButton = new GButton(new AbstractAction("Browse Plugins...") {
                    public void actionPerformed(ActionEvent e) {
                        showBrowsePluginsDialog(panel);
                    }
                });
                browsePluginsButton.setIcon(StandardIcons.plugin.getIcons().getIcon16());
                // The wrapper keeps the button at its preferred size; placed directly in
                // BorderLayout.CENTER it would stretch to fill the row.
                JPanel browsePluginsButtonNotStretchedPanel = new GPanel(new FlowLayout(7, 0, 0));
                browsePluginsButtonNotStretchedPanel.add(browsePluginsButton);
                downloadPluginsLine.add(browsePluginsButtonNotStretchedPanel, BorderLayout.CENTER);
                panel.addSpanningComponent(downloadPluginsLine);


                panel.addGap();
                // The label holds only the lead-in text; the address itself goes in a separate
                // HTML pane because a JLabel cannot deliver hyperlink clicks.
                String helpText = "<html>" + text + icon + "&nbsp;Need help? Email " + "</font></html>";

                final JTextPane textPane = getTextPane();
                textPane.addHyperlinkListener(new DefaultHyperlinkListener());
                textPane.setText(GuiUtilities.getHtmlHead() + text +
                        "<a href=\"mailto:" + Program.supportEmail() + "\">" + Program.supportEmail() + "</a>" +
                        "</font>");

                GPanel help = new GPanel(new BorderLayout(5, 5));
                help.add(new JLabel(helpText), BorderLayout.WEST);
                help.add(textPane, BorderLayout.CENTER);
                panel.addSpanningComponent(help);
                panel.addGap();

                Dialogs.showDialog(options, panel);
            }
        });

        // Block until one of the dialog actions has saved the data directory
        while (isWelcomeDialogShowing) {
            ThreadUtilities.sleep(50);
        }
        completionCallback.objectChanged();
    }
    /**
     * Shows the store URL as a clickable link in a read-only HTML pane, added as its own
     * full-width row.
     */
    private static void addStoreLink(OptionsPanel panel) {
        JTextPane textPane = getTextPane();
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        String text = "<font size=\"3\">";
        textPane.setText(GuiUtilities.getHtmlHead() + text + Program.URLs.asLink(Program.URLs.store()) + "</font>");
        panel.addSpanningComponent(textPane);
    }

    /**
     * Builds the transparent, read-only HTML pane used for link rows; Swing editor panes fire
     * hyperlink events only when they are not editable, which is why editing is turned off.
     */
    private static JTextPane getTextPane() {
        GTextPane textPane = new GTextPane();
        textPane.setEditorKit(new HTMLEditorKit());
        textPane.setOpaque(false);
        textPane.setEditable(false);
        return textPane;
    }

    /**
     * Picks the licensing paragraph. KeyServer licensing wins even over a Pro license, Pro without
     * KeyServer gives null, and every other case gets the trial offer.
     */
    private static String getLicenseMessage() {
        if (isUsingSassafras()) {
            return Program.name() + " has detected that you have a " + Program.name() + " license accessible via KeyServer. " +
                    "<p>This license will be used by default.  If you do not want to use this license,<p>" +
                    "You can turn it off by unchecking \"Use Sassafras K2 for licensing\" in the Pro menu.";
        } else if (License.isProVersion()) {
            return null;
        } else {
            return getLicenseMessageForTrial();
        }
    }

    /**
     * Plain HTML built from the trial length and the edition names. It ends mid-sentence at "from"
     * and relies on the store link row that show adds next whenever the version is not Pro.
     */
    private static String getLicenseMessageForTrial() {
        String trialDuration = LicenseDialogs.trialLength();
        String proName = License.proVersionName();
        String freeName = License.freeVersionName();
        String trialMessage = "You are entitled to a <b>free</b> " + trialDuration + " trial of " + proName + ", including great features such as<br>" +
                "sequence editing," + " cloning, contig assembly and much more!<br><br>" +
                "When your trial ends, the program will revert to " + freeName + ", but" +
                " you won't lose any data<br>and you can unlock the Pro features any time by" +
                                    " purchasing a license from<br></html>";
        return trialMessage;
    }
    /**
     * For a Pro version the callback fires here, before the dialog is even shown, since no trial
     * or license choice remains; the single Continue action only saves the location.
     */
    private static DialogActionGetter getActionGetter(final OptionsPanel panel, final FileSelectionPanel dataLocationPanel, final SimpleListener completionCallback) {
        if (License.isProVersion()) {
            completionCallback.objectChanged();
            return new HasALicenseDialogActionGetter(dataLocationPanel);
        } else {
            return new DoesntHaveALicenseDialogActionGetter(panel, dataLocationPanel, completionCallback);
        }
    }

    private static boolean isUsingSassafras() {
        return LicenseFacade.getLicensingMethod() == LicensingMethod.Sassafras;
    }

    /**
     * Opens a second dialog listing downloadable plugins, whose OK button is enabled only while at
     * least one plugin is ticked. For example, states {A=true, B=false} enable it, and after OK
     * only A goes into selectedPlugins and is passed to downloadPlugins.
     */
    private static void showBrowsePluginsDialog(final Component panel) {
        final PluginTable table = new PluginTable(true, PluginTable.PluginControl.INSTALL, true, false, PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY, true);
        table.downloadAvailablePluginInformation();
        final Dialogs.DialogAction ok = new Dialogs.DialogAction("Download and Install Plugins") {
            public boolean performed(GDialog dialog) {
                // Returning true only accepts the choice; the download runs after showDialog
                // returns this action.
                return true;
            }
        };
        // Disabled at the start because nothing is ticked yet; the listener below re-enables it on
        // the first selection.
        ok.setEnabled(false);
        table.addStateChangedListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                Map<DownloadablePlugins.PluginDescriptor, Boolean> states = table.getDownloadablePluginStates();
                boolean anySelected = false;
                // Stops at the first ticked plugin; an empty map leaves the button disabled.
                for (Boolean selected : states.values()) {
                    if(selected) {
                        anySelected = true;
                        break;
                    }
                }
                ok.setEnabled(anySelected);
            }
        });

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{ok, Dialogs.CANCEL},
                "Available Plugins", panel, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(700);
        options.setMaxHeight(440);
        // Any result other than the OK action, such as Cancel or closing the dialog, downloads
        // nothing.
        if (ok.equals(Dialogs.showDialog(options, table))) {
            List<DownloadablePlugins.PluginDescriptor> selectedPlugins = new ArrayList<DownloadablePlugins.PluginDescriptor>();
            for (Map.Entry<DownloadablePlugins.PluginDescriptor, Boolean> stateEntry : table.getDownloadablePluginStates().entrySet()) {
                if(stateEntry.getValue()) {
                    selectedPlugins.add(stateEntry.getKey());
                }
            }
            PluginDownloadManager.downloadPlugins(selectedPlugins, null, table);
        }
    }

    /**
     * Supplies the welcome dialog's buttons and the step they share: saving the data location and,
     * only if that succeeds, releasing the thread waiting in show.
     */
    private static abstract class DialogActionGetter {
        abstract Dialogs.DialogAction[] getAllActions();
        abstract Dialogs.DialogAction getOkAction();

        protected boolean saveDataDirectory(GDialog option, File databaseDirectory) {
            // The dialog and the true argument are passed straight to GeneralPreferencePane, which
            // decides whether the location is accepted; its boolean result is what every action
            // reports.
            return GeneralPreferencePane.changeDataLocation(option, databaseDirectory, true);
        }

        protected void setShowingFalseIfSuccess(boolean successfullySavedDataDirectory) {
            // A failed save leaves the flag set, so the caller keeps waiting and the user can pick
            // another folder.
            if(successfullySavedDataDirectory) {
                isWelcomeDialogShowing = false;
            }
        }
    }

    /**
     * Used when a Pro license is present. The only button is Continue, which saves the location
     * and reports the result.
     */
    private static class HasALicenseDialogActionGetter extends DialogActionGetter {
        private final Dialogs.DialogAction action;
        HasALicenseDialogActionGetter(final FileSelectionPanel databaseLocation) {
            action = new Dialogs.DialogAction("Continue") {
                public boolean performed(GDialog option) {
                    boolean success = saveDataDirectory(option, new File(databaseLocation.getText()));
                    setShowingFalseIfSuccess(success);
                    return success;
                }
            };
        }

        @Override
        public Dialogs.DialogAction[] getAllActions() {
            return new Dialogs.DialogAction[]{action};
        }

        @Override
        public Dialogs.DialogAction getOkAction() {
            return action;
        }
    }


    /**
     * Used without a Pro license. The buttons are ordered Enter a License, free version, then the
     * trial action, which is also the default button.
     */
    private static class DoesntHaveALicenseDialogActionGetter extends DialogActionGetter {
        private final Dialogs.DialogAction okAction;
        private final Dialogs.DialogAction[] allActions;
        DoesntHaveALicenseDialogActionGetter(final JComponent panel, final FileSelectionPanel databaseLocation, final SimpleListener completionCallback) {
            okAction = new Dialogs.DialogAction("Start " + License.proVersionSuffix() + " Trial") {
                public boolean performed(GDialog option) {
                    boolean success = saveDataDirectory(option, new File(databaseLocation.getText()));
                    // License state is reset only when the new location was saved; a failed save
                    // leaves it untouched.
                    if(success) {
                        LicenseFacade.resetState();
                    }

                    setShowingFalseIfSuccess(success);
                    // Unlike the free-version action, this action fires the callback after the
                    // save attempt, whether or not the save succeeded.
                    completionCallback.objectChanged();
                    return success;
                }
            };

            Dialogs.DialogAction enterLicence = new Dialogs.DialogAction("Enter a License") {
                @Override
                public boolean performed(final GDialog option) {
                    // Registration runs with the welcome panel as its parent. Returning false
                    // reports no result for this button; the dialog is closed later by
                    // doOnActivation if a license becomes active.
                    completionCallback.objectChanged();
                    LicenseRegistrationFlow.startRegistration(panel, new SimpleListener() {
                        public void objectChanged() {
                            doOnActivation(option, databaseLocation);
                        }
                    });
                    return false;
                }
            };

            Dialogs.DialogAction enterFreeVersion = new Dialogs.DialogAction("Use " + License.freeVersionName()) {
                @Override
                public boolean performed(GDialog option) {
                    completionCallback.objectChanged();
                    boolean success = saveDataDirectory(option, new File(databaseLocation.getText()));
                    setShowingFalseIfSuccess(success);
                    return success;
                }
            };
            allActions = new Dialogs.DialogAction[]{enterLicence, enterFreeVersion, okAction};
        }

        /**
         * Runs the registration follow-up on the event thread. If no license is active afterwards,
         * nothing happens and the welcome dialog stays open for another choice.
         */
        private void doOnActivation(final GDialog option, final FileSelectionPanel databaseLocation) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (LicenseFacade.hasActiveLicense()) {
                        boolean successfullySavedDataDirectory = saveDataDirectory(option, new File(databaseLocation.getText()));
                        setShowingFalseIfSuccess(successfullySavedDataDirectory);
                        option.dispose();
                    }
                }
            });
        }

        @Override
        public Dialogs.DialogAction[] getAllActions() {
            return allActions;
        }

        @Override
        public Dialogs.DialogAction getOkAction() {
            return okAction;
        }
    }
}
