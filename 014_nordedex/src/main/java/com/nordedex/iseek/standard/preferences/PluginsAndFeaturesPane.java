/*
 * Shows a preferences page for plugins and features: a table of downloadable plugins, a table of
 * installed plugins, install-from-file and update-check buttons, notification settings, and a
 * separate dialog for enabling features. populate rebuilds the whole panel and creates both
 * tables, and it must run before refreshTables, which reads both table fields. The drop target,
 * the install buttons and the table listeners all call refreshTables to reload plugin data and
 * resize the tables. save() is not used; savePlugins2 writes the checkbox and combo state to
 * PluginDownloadManager, and it writes each feature's enabled flag to the registry only when the
 * feature dialog was last closed without cancelling.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.plugin.PluginReloader;
import com.nordedex.geneious.common.config.ApplicationProperties;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogAction;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogIcon;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.GeneiousDropTarget;
import com.nordedex.iseek.application.GeneiousDropTarget.DragTypes;
import com.nordedex.iseek.plugin.DownloadablePluginInformation;
import com.nordedex.iseek.plugin.InstalledPlugin;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.plugin.PluginDownloadManager.AnnouncementType;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.PluginRegistry;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.FileUtils.FileSelectionType;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

import static com.nordedex.geneious.publicapi.components.Dialogs.CANCEL;
import static com.nordedex.iseek.plugin.PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY;
import static com.nordedex.iseek.plugin.PluginDownloadManager.AnnouncementType.CHECK_FOR_EXCITING_ONLY;
import static com.nordedex.iseek.plugin.PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE;

public class PluginsAndFeaturesPane implements PreferencePane {

    /**
     * The same panel is cleared and refilled by each populate call; it is also the drop-target
     * owner and the parent of the dialogs.
     */
    OptionsPanel optionsPanel = new OptionsPanel();
    PluginTable availablePluginTable;
    private PluginTable installedPluginTable;
    private PluginTable featureTable;


    /**
     * Static and never displayed; only its row height is read to size the plugin tables.
     */
    private static JTable sharedTable = new GTable();

    private JLabel installedPluginsLabel = new JLabel("Installed Plugins:");

    private JCheckBox autoCheckBox = new GCheckBox("Automatically check for updates to installed plugins");
    private JCheckBox tellMeWhenBox = new GCheckBox("Tell me when");
    private JCheckBox betaCheckBox = new GCheckBox("Also check for beta releases of plugins");
    private JComboBox announcementCombo;

    /**
     * The same set is passed to every downloadAvailablePluginInformation call in this class,
     * shared between the available table and the update dialog.
     */
    final Set<DownloadablePluginInformation.Info> downloadablePluginInfo = new HashSet<DownloadablePluginInformation.Info>();

    /**
     * savePlugins2 compares the combo's selected item by identity with this instance and the one
     * below, so these exact objects must stay in the combo.
     */
    private static final GComboBox.DescriptionProvider excitingOnlyOption = new GComboBox.DescriptionProvider() {
        public String getDescription() {
            return CHECK_FOR_EXCITING_ONLY.getDescription();
        }

        @Override
        public String toString() {
            return CHECK_FOR_EXCITING_ONLY.toString();
        }
    };

    private static final GComboBox.DescriptionProvider anyAnnouncementOption = new GComboBox.DescriptionProvider() {
        public String getDescription() {
            return CHECK_FOR_ANY.getDescription();
        }

        @Override
        public String toString() {
            return CHECK_FOR_ANY.toString();
        }
    };

    public PluginsAndFeaturesPane() {
        // The beta option is usable only while automatic update checks are on.
        autoCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                betaCheckBox.setEnabled(autoCheckBox.isSelected());
            }
        });
        // announcementCombo is assigned later in this constructor; the listener only reads it on a
        // state change, which comes after construction.
        tellMeWhenBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                announcementCombo.setEnabled(tellMeWhenBox.isSelected());
            }
        });

        // Dropping gplugin files on the panel refreshes both tables once the drop completes, which
        // requires populate to have created them.
        GeneiousDropTarget target = new GeneiousDropTarget(optionsPanel, null, DragTypes.GPLUGIN_FILES);
        target.addDropCompleteListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                refreshTables();
            }
        });
        optionsPanel.setDropTarget(target);

        announcementCombo = new GComboBox(new Object[] {excitingOnlyOption, anyAnnouncementOption});
        betaCheckBox.setToolTipText("A beta version may be made available prior to the official release for the purposes of testing.");

    }

    @Override
    public Component getComponent() {
        return optionsPanel;
    }

    @Override
    public String getTitle() {
        return "Plugins and Features";
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public void populate() {
        // Clearing first lets populate run repeatedly without duplicating components.
        optionsPanel.removeAll();
        
        optionsPanel.addDividerWithLabel("Plugins");

        GLabel label = new GLabel("Plugins are downloadable modules which add new functionality to Geneious.", true);
        optionsPanel.addSpanningComponent(label);

        optionsPanel.addGap();
        optionsPanel.addSpanningComponent(new JLabel("Available Plugins:"));



        availablePluginTable = new PluginTable(true, PluginTable.PluginControl.INSTALL_BUTTON, true, false, CHECK_FOR_ANY, true);
        availablePluginTable.downloadAvailablePluginInformation(downloadablePluginInfo);
        availablePluginTable.setPreferredSize(new Dimension(700, 110));
        optionsPanel.addSpanningComponent(availablePluginTable, true, 10, 1);

        // Installing from the available table refreshes both tables so the new plugin shows as
        // installed.
        availablePluginTable.setPluginInstalledListener(new PluginTable.PluginListener() {
            @Override
            public void pluginActionPerformed(InstalledPlugin plugin) {
                refreshTables();
            }
        });

        // The extra HTML message appears only when the application property is set.
        String extraMessage = ApplicationProperties.getInstance().getProperty("EXTRA_PLUGINS_MESSAGE");
        if (extraMessage != null) {
            GTextPane extraPane = GTextPane.createHtmlPane(extraMessage);
            optionsPanel.addSpanningComponent(extraPane);
        }

        List<InstalledPlugin> plugins = PluginRegistry.getInstalledPlugins();

        installedPluginTable = new PluginTable(plugins, true, PluginTable.PluginControl.UNINSTALL_BUTTON);
        installedPluginTable.setEmptyMessage("You have no plugins installed");
        installedPluginTable.setPluginUninstalledListener(new PluginTable.PluginListener() {
            @Override
            public void pluginActionPerformed(InstalledPlugin plugin) {
                // A plugin file that cannot be written is reported with its path, and the
                // confirmation and uninstall are skipped.
                if(!plugin.getFile().canWrite()) {
                    Dialogs.showMessageDialog("<html><b>You do not have sufficient privileges to delete this plugin.</b>" +
                            "<br><br>To remove the plugin, log in as an administrator or shut down Geneious and manually delete this file:" +
                            "<br><br>" + plugin.getFile().getAbsolutePath() + "</html>");
                    return;
                }
                if (Dialogs.showYesNoDialog("Are you sure you want to delete the plugin " + plugin.getPlugin().getName() + "?", "Confirm Delete", installedPluginTable, Dialogs.DialogIcon.QUESTION)) {
                    // Uninstall runs under a progress dialog; plugins are then reloaded and the
                    // table data replaced. refreshTables is reached only when the user confirmed.
                    DelayDialog.executeTask(installedPluginTable, "Uninstalling Plugin", () -> PluginInstaller.uninstall(plugin));
                    PluginReloader.reload();
                    installedPluginTable.setInstalledPluginsData(PluginRegistry.getInstalledPlugins());

                refreshTables();
                }
            }
        });
        installedPluginTable.setPreferredSize(new Dimension(700, 110));

        // Sizes the tables before they are added below; both tables must already exist at this
        // point.
        refreshTables();


        optionsPanel.addSpanningComponent(installedPluginsLabel);
        optionsPanel.addSpanningComponent(installedPluginTable, true, 10, 1);

        // table is populated in showFeatureDialog()
        featureTable = null;


        optionsPanel.addGap();
        JButton installPluginButton = new GButton(new AbstractAction("Install plugin from a gplugin file...") {
            public void actionPerformed(ActionEvent e) {
                PluginsAndFeaturesPane.installPluginFromFile(optionsPanel);
                refreshTables();
            }
        });
        installPluginButton.setIcon(StandardIcons.folder.getIcons().getIcon16());
        optionsPanel.addComponent(installPluginButton, false);

        JButton updateButton = new GButton(new AbstractAction("Check for plugin updates now") {
            public void actionPerformed(ActionEvent e) {
                showUpdateDialog();
            }
        });
        updateButton.setIcon(IconUtilities.getIcons("update16.png").getIcon16());
        optionsPanel.addComponent(updateButton, false);
        // Matches the update button's width to the install button's so the two left-aligned
        // buttons line up.
        updateButton.setPreferredSize(new Dimension(installPluginButton.getPreferredSize().width, updateButton.getPreferredSize().height));
        updateButton.setHorizontalAlignment(SwingConstants.LEFT);


        autoCheckBox.setSelected(PluginDownloadManager.isCheckForUpdates());
        optionsPanel.addComponent(autoCheckBox, false);

        // Loads the saved announcement type. For example, CHECK_FOR_NONE leaves the box unchecked
        // and the combo showing the exciting-only option, disabled; CHECK_FOR_ANY checks the box
        // and selects the any option.
        tellMeWhenBox.setSelected(PluginDownloadManager.getAnnouncementType() != CHECK_FOR_NONE);
        announcementCombo.setSelectedItem(PluginDownloadManager.getAnnouncementType() == CHECK_FOR_ANY ? anyAnnouncementOption : excitingOnlyOption);
        announcementCombo.setEnabled(tellMeWhenBox.isSelected());

        GPanel tellMePanel = new GPanel(new BorderLayout(4, 0));
        tellMePanel.add(tellMeWhenBox, BorderLayout.WEST);
        tellMePanel.add(announcementCombo, BorderLayout.CENTER);
        tellMePanel.add(new JLabel("new plugins are released"), BorderLayout.EAST);
        optionsPanel.addComponent(tellMePanel, false);


        betaCheckBox.setSelected(PluginDownloadManager.isCheckForBetas());
        // Set explicitly because the change listener fires only when the selection actually
        // changes, which setSelected above may not do.
        betaCheckBox.setEnabled(autoCheckBox.isSelected());
        optionsPanel.addComponent(betaCheckBox, false);
        

        optionsPanel.addGap();

        optionsPanel.addDividerWithLabel("Features");
        GLabel featureLabel = new GLabel("The set of features available in Geneious can be customized to suit your work.", true);
        optionsPanel.addSpanningComponent(featureLabel);
        optionsPanel.addGap();

        JButton showFeatureDialogButton = new GButton(new AbstractAction("Customize Feature Set...") {
            public void actionPerformed(ActionEvent e) {
                showFeatureDialog();
            }
        });
        showFeatureDialogButton.setIcon(StandardIcons.tools.getIcons().getIcon16());
        optionsPanel.addComponent(showFeatureDialogButton, false);
        optionsPanel.addGap();

    }

    /**
     * Reloads both tables and sizes them from the shared row height. With row height 16 on a
     * non-Mac system, one installed plugin gives the available table max(165, 80) = 165 and the
     * installed table 48. Four plugins give 110 and min(96, 80) = 80, so the installed table grows
     * with its rows up to five rows. On a Mac, fixed heights of 55 or 110 are used instead.
     */
    final void refreshTables() {
        availablePluginTable.downloadAvailablePluginInformation(downloadablePluginInfo);
        List<InstalledPlugin> displayedPlugins = PluginRegistry.getInstalledPlugins();
        installedPluginTable.setInstalledPluginsData(displayedPlugins);

        int rowHeight = sharedTable.getRowHeight();
        if(displayedPlugins.size() < 2) {
            availablePluginTable.setPreferredSize(new Dimension(700, Math.max(165, rowHeight * 5)));
            if(!SystemUtilities.isMac()) {
                installedPluginTable.setPreferredSize(new Dimension(700, rowHeight * 3));
            }else {
                installedPluginTable.setPreferredSize(new Dimension(700, 55));
            }
        }else {
            availablePluginTable.setPreferredSize(new Dimension(700, Math.max(110, rowHeight * 5)));
            if (!SystemUtilities.isMac()) {
                installedPluginTable.setPreferredSize(new Dimension(700, Math.min(rowHeight * (displayedPlugins.size() + 2), rowHeight * 5)));
            }else {
                installedPluginTable.setPreferredSize(new Dimension(700, 110));
            }
        }

    
    }

    /**
     * Shows the update candidates in a new table and installs the checked ones once the dialog
     * closes with the install action.
     */
    private void showUpdateDialog() {
        final PluginTable updateTable = new PluginTable(true, PluginTable.PluginControl.UPDATE, true, true, null, true);
        updateTable.downloadAvailablePluginInformation(downloadablePluginInfo);

        // Returning true only closes the dialog; the download and install happen after showDialog
        // returns.
        final DialogAction installAction = new DialogAction("Download and Install Updates") {
            public boolean performed(GDialog gDialog) {
                return true;
            }
        };
        installAction.setEnabled(false);
        SimpleListener checkListener = new SimpleListener() {

            @Override
            public void objectChanged() {
                Map<?, Boolean> plugins = updateTable.getDownloadablePluginStates();

                boolean enabled = false;
                for (boolean install: plugins.values()) {
                    if(install) {
                        enabled = true;
                        break;
                    }
                }
                installAction.setEnabled(enabled);
            }
        };
        // Called once so the install button starts enabled only if some plugin is already checked.
        // After that it is re-evaluated on every state change.
        checkListener.objectChanged();
        updateTable.addStateChangedListener(checkListener);

        DialogOptions options = new DialogOptions(new DialogAction[] { installAction, CANCEL  }, "Plugin Updates", optionsPanel, DialogIcon.NO_ICON);
        options.setMaxWidth(700);
        options.setMaxHeight(440);
        Object dialogAction = Dialogs.showDialog(options, updateTable);

        if(installAction.equals(dialogAction)) {
            // Collects the keys whose checkbox value is true and hands them to the download
            // manager, with the available table as the UI parent.
            Map<?, Boolean> plugins = updateTable.getDownloadablePluginStates();
            List toInstall = new ArrayList();
            for (Map.Entry<?, Boolean> entry : plugins.entrySet()) {
                if(entry.getValue()) {
                    toInstall.add(entry.getKey());
                }
            }
            PluginDownloadManager.downloadAndInstall(toInstall, null, availablePluginTable, true);
        }
    }

    /**
     * The feature table is reused across openings, so unsaved checkbox changes persist. Cancelling
     * nulls it, which discards the edits, makes the next opening rebuild it from the registry, and
     * makes savePlugins2 skip features.
     */
    private void showFeatureDialog() {
        List<InstalledPlugin> plugins = new ArrayList<InstalledPlugin>(PluginRegistry.getFeatures());

        if (featureTable == null) {
            featureTable = new PluginTable(plugins, true, PluginTable.PluginControl.ENABLE);
            featureTable.setEmptyMessage("You have no features!");            
        }

        DialogOptions options = new DialogOptions(Dialogs.OK_CANCEL, "Customize Feature Set", optionsPanel, DialogIcon.NO_ICON);
        options.setMaxWidth(700);
        options.setMaxHeight(440);        
        Object result = Dialogs.showDialog(options, featureTable);
        if (CANCEL.equals(result)) {
            featureTable = null;
        }
    }

    // Saving is done through savePlugins2() from a non-Swing thread.
    @Override
    public boolean save() {
        // Always throws, so a caller that saves panes through save() cannot use this pane.
        throw new UnsupportedOperationException("PluginsAndFeaturesPreferencePane.save() should not be called. Call savePlugins() from non-swing thread instead.");
    }
    
    /**
     * An unchecked "Tell me when" box saves CHECK_FOR_NONE regardless of the combo. Otherwise the
     * combo's identity match chooses between exciting-only and any.
     */
    public void savePlugins2() {
        PluginDownloadManager.setCheckForUpdates(autoCheckBox.isSelected());
        PluginDownloadManager.setCheckForBetas(betaCheckBox.isSelected());

        AnnouncementType announcementSetting;
        if(!tellMeWhenBox.isSelected()) {
            announcementSetting = CHECK_FOR_NONE;
        }else {
            if(announcementCombo.getSelectedItem() == excitingOnlyOption) {
                announcementSetting = CHECK_FOR_EXCITING_ONLY;
            }else {
                announcementSetting = CHECK_FOR_ANY;
            }
        }
        PluginDownloadManager.setAnnouncementType(announcementSetting);

        // featureTable is null unless the feature dialog was opened and not cancelled
        if(featureTable != null) {
            // The thread check applies only when feature states are written; each feature's id is
            // set to its table checkbox value.
            Utils.assertNotSwingThread();
            for (Map.Entry<InstalledPlugin, Boolean> entry : featureTable.getInstalledPluginStates().entrySet()) {
                PluginRegistry.setPluginEnabled(entry.getKey().getId(), entry.getValue());
            }
        }
    }

    /**
     * The filter accepts names ending in .zip, .jar or .gplugin. A null selection returns null;
     * otherwise the first chosen file is returned.
     */
    private static File choosePluginFile() {

        List<FileUtils.FileTypeFilter> fileTypes = new ArrayList<FileUtils.FileTypeFilter>();
        fileTypes.add(new FileUtils.FileTypeFilter() {
            public String getDescription() {
                return "Plugin File (.gplugin)";
            }
            @Override
            public boolean accept(File fileOrFolder, String name) {
                return name.endsWith(".zip") || name.endsWith(".jar") || name.endsWith(".gplugin");
            }
        });

        FileUtils.FileSelection selector = FileUtils.chooseFiles(fileTypes, 0, false, false, FileSelectionType.FILES_ONLY, "Select Plugin File", "Select", null);
        return selector == null ? null : selector.getFiles()[0];
    }

    /**
     * Does nothing when no file is chosen; the install itself is left to PluginInstaller with the
     * given panel as parent.
     */
    static void installPluginFromFile(JPanel parent) {
        File chosenFile = choosePluginFile();
        if (chosenFile != null) {
            PluginInstaller.install(chosenFile, parent);
        }
    }
}
