/*
 * Builds and shows the non-modal first-run welcome dialog once plugins are initialized. It
 * combines a data-location chooser with a live warning label, a usage-tracking opt-in check box, a
 * privacy link and an optional license status label, using buttons from
 * WelcomeDialogs.createWelcomeActions. The check box is published through the shared
 * AtomicReference so WelcomeDialogs.showWelcome can read its state after the dialog completes.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.FileSelectionPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.plugin.PluginInitializer;
import com.nordedex.plugins.usageTracking.UsageTracking;
import com.nordedex.utilities.DataLocations;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

import unnamed.WebLinks;

final class WelcomeDialogRunnable implements Runnable {
    final SimpleListener listener;
    final Component component;
    final AtomicReference reference;

    WelcomeDialogRunnable(SimpleListener listener, Component component, AtomicReference reference) {
        this.listener = listener;
        this.component = component;
        this.reference = reference;
    }

    public void run() {
        PluginInitializer.initializePlugins();
        // In test mode, only plugin initialization happens and no dialog is built.
        if(ISeekFrame.isTesting) {
            return;
        }

        final Icon icon = StandardIcons.warning.getIcons().getIcon16();
        final JLabel warningIcon = new JLabel("", icon, SwingConstants.LEFT);
        warningIcon.setIconTextGap(8);
        // The label starts empty; DataLocationWarningThread fills it in and toggles its visibility
        // later.
        warningIcon.setBorder(new EmptyBorder(0, 20, 0, 0));

        final OptionsPanel componentsPanel = new OptionsPanel(true, true);

        final FileSelectionPanel dataLocationPanel = FileSelectionPanel.forDataDirectory(DataLocations.getDefaultDataDirectory().getAbsolutePath());

        final WelcomeDialogs.WelcomeActions actions = WelcomeDialogs.createWelcomeActions(componentsPanel, dataLocationPanel, listener);

        final Dialogs.DialogOptions options = new Dialogs.DialogOptions(
                actions.getDialogActions(), "Welcome to Geneious", component, Dialogs.DialogIcon.NO_ICON
        );
        options.setDefaultButton(actions.getDefaultAction());
        options.setModal(false);
        componentsPanel.addGap();
        componentsPanel.addSpanningComponent(new JLabel("<html>Choose a location to store your data:</html>"));
        dataLocationPanel.setButtonText("Browse...");
        componentsPanel.addSpanningComponent(dataLocationPanel);
        componentsPanel.addSpanningComponent(warningIcon);
        // Checks the default path once now and again on every filename change, each check on its
        // own thread.
        WelcomeDialogs.displayDataLocationWarning(warningIcon, dataLocationPanel.getText());
        dataLocationPanel.addFilenameChangeListener(new SimpleListener() {
            public void objectChanged() {
                WelcomeDialogs.displayDataLocationWarning(warningIcon, dataLocationPanel.getText());
            }
        });
        componentsPanel.addGap();
        // Set before the dialog appears, because showWelcome reads the reference once the welcome
        // completes; a null reference there skips saving the tracking choice.
        reference.set(UsageTracking.createOptInCheckBox());
        componentsPanel.addSpanningComponent((JComponent) reference.get());
        componentsPanel.addGap();
        JComponent licenseStatusLabel = WelcomeDialogs.createKeyServerLabel();

        JPanel bottomPanel = new JPanel();
        GTextPane privacyPolicy = GTextPane.createHtmlPane("<html><font size=-1><a href=\"" + WebLinks.getInstance().getUrl("PRIVACY") + "\">Privacy Policy</a></font></html>");
        bottomPanel.add(privacyPolicy);
        // A null status label, returned unless createKeyServerLabel's license check matches,
        // leaves only the privacy link in the bottom panel.
        if(licenseStatusLabel != null) {
            bottomPanel.add(licenseStatusLabel);
        }
        Dialogs.showDialog(options, componentsPanel, bottomPanel);
    }
}
