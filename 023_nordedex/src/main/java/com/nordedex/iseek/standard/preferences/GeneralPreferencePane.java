/*
 * Builds and saves a general preferences page as a Swing options panel, covering data storage
 * location, update checks, the VM memory limit and how network connections are made. buildPanel
 * copies the stored GeneralInfo into the widgets and wires their listeners, and savePreferences
 * reads them back: it checks the memory value, resolves proxy settings, stores GeneralInfo and
 * then switches the data location if it changed. A location change runs changeDataLocation, then
 * copyOrMoveData, which shuts the main frame down and does the file work on another thread, then
 * switchDataDirectory, which locks the new directory or goes back to the old one. The fields
 * memoryChanged, usingBrowserSettings, savedProxyHost and savedProxyPort carry state between
 * building, listener callbacks, auto-config lookup and saving.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.FileSelectionPanel;
import com.nordedex.components.HistorySearchField;
import com.nordedex.components.RestrictedTextFieldDocuments;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DataDirectoryLock;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.Upgrade;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.misc.VmMemorySettings;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import jebl.util.ProgressListener;

/**
 * Preference page whose panel is rebuilt by buildPanel and whose values are only written back when
 * savePreferences is called; until then edits live only in the widgets.
 */
public class GeneralPreferencePane implements PreferencePane {
    
    /**
     * Recreated by each buildPanel call and enabled only while an HTTP or SOCKS proxy item is
     * selected, which applyConnectionType decides.
     */
    protected JTextField proxyHostField, proxyPortField;
    /**
     * Shows the restart notice, or a single space so the row keeps its height when there is
     * nothing to say.
     */
    private JLabel restartWarningLabel;
    /**
     * Only added to the panel when the VM memory limit can be changed, that is when
     * VmMemorySettings.getMaxMemory() is not -1.
     */
    private JTextField maxMemoryField;
    private FileSelectionPanel dataLocationPanel;
    private OptionsPanel optionsPanel = new OptionsPanel();

    /**
     * Items are matched by their exact text in several methods, and index 1 ("Use browser
     * connection settings") is tested by position in updateRestartWarning and savePreferences, so
     * reordering or renaming the items changes that behaviour.
     */
    protected JComboBox connectionTypeCombo;
    /**
     * These check boxes are created once with the pane and reused by every buildPanel call, unlike
     * the text fields and combo box, which are recreated each time.
     */
    private JCheckBox checkUpdatesBox = new JCheckBox("Check for new versions of " + Program.name());
    private JCheckBox checkBetaBox = new JCheckBox("Also check for beta versions of " + Program.name());
    private JCheckBox proVersionBox = new JCheckBox("Enable " + License.proVersionName() + " days");
    private JCheckBox blastSpeedupBox = new JCheckBox("Speedup blast (uses more memeory, slower loading of large documents)");
    private JTextField configFileField;
    /**
     * True while the memory field text differs from the value shown when the panel was built;
     * buildPanel resets it, and the caret listener updates it.
     */
    private boolean memoryChanged = false;
    /**
     * Whether browser (system) proxy settings were in force when the panel was built or last
     * saved; changing to that mode from another mode needs a restart, so the warning depends on
     * this.
     */
    private boolean usingBrowserSettings;


    public Icon getIcon() {
        return null;
    }
    public String getTitle() {
        return "General";
    }

    /**
     * Returns the same panel instance every time; buildPanel empties and refills it rather than
     * replacing it.
     */
    public Component getComponent() {
        return optionsPanel;
    }

    /**
     * Fills the panel from the stored GeneralInfo. The combo listener is added only at the end, so
     * setting the initial selection and port text here does not trigger the user-action path of
     * applyConnectionType.
     */
    public void buildPanel() {
        optionsPanel.removeAll();

        // A single snapshot of the stored values, read for every widget below; savePreferences
        // reads a fresh copy.
        final GeneralInfo info = GeneralPreferences.getGeneralInfo();

        connectionTypeCombo = new GComboBox(new String[]{"Use direct connection", "Use browser connection settings", "Use HTTP Proxy Server", "Use SOCKS Proxy Server", "Use auto config file"});
        connectionTypeCombo.setSelectedItem(info.getConnectionType());
        // Compared by exact text against the stored connection type, so a stored value spelled
        // differently counts as not using browser settings.
        usingBrowserSettings = info.getConnectionType().equals("Use browser connection settings");

        try {
            // The canonical path is shown so that symlinks or relative parts do not make
            // changeDataLocation later see a change that isn't one; if resolving fails, an error
            // dialog is shown and the field is not replaced.
            dataLocationPanel = new FileSelectionPanel(DataDirectory.getUserDataDirectory().getCanonicalPath(), JFileChooser.DIRECTORIES_ONLY);
        } catch (IOException e) {
            ErrorUtilities.displayTalkbackDialog(e);
        }

        optionsPanel.addComponentWithLabel("Data Storage Location:", dataLocationPanel, true);

        restartWarningLabel = new JLabel("");
        restartWarningLabel.setForeground(Color.RED);

        // Reset before the first warning update so a rebuilt panel does not show a memory warning
        // left over from a previous edit.
        memoryChanged = false;
        updateRestartWarning();

        AbstractAction clearAction = new AbstractAction("Clear") {
            public void actionPerformed(ActionEvent e) {
                HistorySearchField.clearHistory();
            }

        };
        JButton clearButton = new JButton(clearAction);
        clearButton.setOpaque(false);
        optionsPanel.addComponentWithLabel("Search History", clearButton, false);


        checkUpdatesBox.setToolTipText("Check for new versions every time " + Program.name() + " starts up.");

        checkBetaBox.setToolTipText("A beta version may be made available prior to the official release for the purposes of testing.");

        checkBetaBox.setSelected(info.isCheckBetaVersions());
        checkUpdatesBox.setSelected(info.isCheckForUpdates());

        // Beta checking only makes sense while update checking is on; the listener below keeps
        // this in step, and savePreferences stores the beta flag only if the box is both selected
        // and enabled.
        checkBetaBox.setEnabled(checkUpdatesBox.isSelected());
        checkUpdatesBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkBetaBox.setEnabled(checkUpdatesBox.isSelected());
            }
        });

        blastSpeedupBox.setSelected(info.isBlastSpeedup());

        checkBetaBox.setOpaque(false);
        checkUpdatesBox.setOpaque(false);
        blastSpeedupBox.setOpaque(false);


        GButton checkUpdatesButton = new GButton(new AbstractAction("Check for updates now") {
            public void actionPerformed(ActionEvent e) {
                // The check runs on its own thread so any network access it does stays off the
                // event thread; the "up to date" message appears only when doUpgradeCheck returns
                // false.
                new Thread("Do upgrade check now") {
                    public void run() {
                        if(!Upgrade.doUpgradeCheck(false)) {
                            Dialogs.showMessageDialog("No updates are currently available", Geneious.getName() + " is Up To Date", optionsPanel, Dialogs.DialogIcon.INFORMATION);
                        }
                    }
                }.start();
            }
        });
        optionsPanel.addComponent(checkUpdatesBox, false);
        optionsPanel.addComponent(checkBetaBox, false);
        optionsPanel.addComponent(checkUpdatesButton, false);

        proVersionBox.setOpaque(false);
        proVersionBox.setSelected(info.isProDaysEnabled());
        proVersionBox.setToolTipText("This option provides " + License.proVersionSuffix() + " features on random days :-)");

        optionsPanel.addComponent(proVersionBox, false);

        maxMemoryField = new GTextField();
        // Limits input to digits so savePreferences can pass the text straight to
        // Integer.parseInt.
        maxMemoryField.setDocument(RestrictedTextFieldDocuments.getIntegerOnlyDocument());

        maxMemoryField.setColumns(8);

        final int maxMemory = VmMemorySettings.getMaxMemory();

        // A value of -1 means the limit cannot be changed, so the row is left out here and
        // savePreferences skips memory validation.
        if(maxMemory != -1) {
            final String originalValue = maxMemory + "";
            maxMemoryField.setText(maxMemory + "");
            maxMemoryField.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent e) {
                    // Fires on every caret move as well as on edits and compares text, not caret
                    // position; for example, with an original of 1024, typing 2048 sets the flag,
                    // and typing 1024 again clears it and the warning.
                    memoryChanged = !originalValue.equals(maxMemoryField.getText());
                    updateRestartWarning();
                }
            });

            JPanel maxMemoryPanel = new GPanel(new BorderLayout(3, 0));
            maxMemoryPanel.add(maxMemoryField, BorderLayout.WEST);
            maxMemoryPanel.add(new GLabel("Megabytes", false), BorderLayout.CENTER);
            optionsPanel.addComponentWithLabel("Max memory available to " + Program.name() + ":", maxMemoryPanel, false);
        }

        AbstractAction showAllAction = new AbstractAction("Advanced...") {
            public void actionPerformed(ActionEvent e) {
                PreferencesEditor.showPreferencesEditorDialog();
            }
        };

        GButton showAllButton = new GButton(showAllAction);

        optionsPanel.addComponent(showAllButton, false);

        optionsPanel.addDividerWithLabel("Connection settings");

        optionsPanel.addComponent(connectionTypeCombo, false);
        proxyHostField = new GTextField(info.getProxyHost(), 25);
        proxyPortField = new GTextField();
        configFileField = new GTextField(info.getAutoConfigFile(), 25);
        
        optionsPanel.addComponentWithLabel("Proxy host:", proxyHostField, false);
        optionsPanel.addComponentWithLabel("Proxy port:", proxyPortField, false);
        // The minimum size is fixed to the preferred size so that the layout does not shrink the
        // field below its column width.
        proxyHostField.setMinimumSize(proxyHostField.getPreferredSize());
        optionsPanel.addComponentWithLabel("Config file location:", configFileField, false);
        configFileField.setMinimumSize(configFileField.getPreferredSize());

        JButton proxyHelpButton = new JButton(new AbstractAction("Proxy Help...") {
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog("If Geneious is not able to detect your proxy settings automatically (by default) then they must be set manually.\n\n"+
                        "To do this, open your default browser (eg. Internet Explorer or Safari) and go to the connection settings:\n\n"+
                "In Internet Explorer these are under Tools -> Internet Options -> Connections -> Lan Settings..."+
                "\nIn Safari, Preferences -> Advanced -> Proxies(Change Settings...)."+
                "\nIn Firefox, Tools -> Options -> Connection Settings."  +
                "\n\nIf a proxy server or an automatic configuration script are specified here then they must be put into the Geneious preferences also. "+
                "If the proxy server you wish to access requires a username and password then you can specify these using the \"Proxy Password...\" button.",
                "Proxy Help", getComponent(), Dialogs.DialogIcon.INFORMATION);
            }
        });
        proxyHelpButton.setOpaque(false);
        GButton proxyPasswordButton = new GButton(new AbstractAction("Proxy Password...") {
            public void actionPerformed(ActionEvent e) {
                ProxyUtilities.showProxyPasswordDialog();
            }
        });
        GPanel proxyButtonsPanel = new GPanel(new BorderLayout(5, 0));
        proxyButtonsPanel.add(proxyPasswordButton, BorderLayout.WEST);
        proxyButtonsPanel.add(proxyHelpButton, BorderLayout.EAST);

        optionsPanel.addComponent(proxyButtonsPanel, false);

        proxyPortField.setText(info.getProxyPort());
        // These copies are what the auto-config path writes into the host and port fields if
        // fetchAutoConfigProxy does not replace them first.
        savedProxyPort = info.getProxyPort();
        savedProxyHost = info.getProxyHost();

        // The column count is set before the minimum size is taken, so the minimum matches a
        // four-column field.
        proxyPortField.setColumns(4);
        proxyPortField.setMinimumSize(proxyPortField.getPreferredSize());
        // Passing false applies only the enable states and clears the port in the non-user cases,
        // without imposing the HTTP or SOCKS default ports on the stored values.
        applyConnectionType(info.getConnectionType(), false);
        restartWarningLabel.setHorizontalAlignment(JLabel.CENTER);
        optionsPanel.addSpanningComponent(restartWarningLabel);

        // Added after every widget exists and the initial selection is made, so the listener never
        // sees a half-built panel.
        addConnectionTypeListener();
    }

    private void addConnectionTypeListener() {
        connectionTypeCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Selecting a new item fires a DESELECTED event for the old item and a SELECTED
                // event for the new one; only the latter is acted on.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    applyConnectionType(e.getItem().toString(), true);
                    updateRestartWarning();
                }
            }
        });
    }
    
    private void updateRestartWarning() {
        // Shows the notice either when the selection is the browser-settings item (index 1) and it
        // was not in force before, or when the memory value was edited; switching away from
        // browser settings shows no notice.
        if((!usingBrowserSettings && connectionTypeCombo.getSelectedIndex() == 1) || memoryChanged) {
            restartWarningLabel.setText(Program.name() + " must be restarted for changes to take effect!");
        } else {
            restartWarningLabel.setText(" ");
        }
    }

    /**
     * Enables the proxy and config fields for the chosen item and adjusts the port. The
     * fromUserAction flag separates a real selection change from the initial load in buildPanel.
     */
    private void applyConnectionType(final String item, boolean fromUserAction) {
        final boolean proxyEnabled = item.equals("Use Proxy Server - Autodetect Type") || item.equals("Use HTTP Proxy Server") || item.equals("Use SOCKS Proxy Server");
        proxyHostField.setEnabled(proxyEnabled);
        proxyPortField.setEnabled(proxyEnabled);

        final String text = proxyPortField.getText();
        if(fromUserAction && proxyEnabled) {
            // Swaps in the default port for the new proxy type only when the field is empty or
            // holds the other type's default. For example, SOCKS with 1080 changed to HTTP gives
            // 8080, while a custom port such as 3128 is kept.
            if(item.equals("Use HTTP Proxy Server") && (text.equals("") || text.equals("1080"))) {
                proxyPortField.setText("8080");
            } else if(item.equals("Use SOCKS Proxy Server") && (text.equals("") || text.equals("8080"))) {
                proxyPortField.setText("1080");
            }
        } else {
            // For non-proxy choices or the initial load, a port of 8080 is cleared only after a
            // user change, and 1080 is cleared whenever the host is empty, so default ports are
            // not left over when no proxy is in use.
            if((fromUserAction && text.equals("8080")) || (text.equals("1080") && proxyHostField.getText().equals(""))) {
                proxyPortField.setText("");
            }
        }
        // The config file field is enabled only for the auto-config item, independent of the proxy
        // fields.
        configFileField.setEnabled(item.equals("Use auto config file"));
    }

    /**
     * @return success
     */
    public boolean savePreferences() {
        // Takes the dialog that hosts the panel as the parent for every message; this cast assumes
        // the page is shown inside a JDialog. Returns false as soon as one of the steps below is
        // rejected.
        JDialog parent = (JDialog)optionsPanel.getRootPane().getParent();
        if(VmMemorySettings.getMaxMemory() != -1) {
            // The text is parsed directly; the integer-only document keeps it to digits.
            if(!validateMaxMemory(parent, Integer.parseInt(maxMemoryField.getText()))) {
                return false;
            }
        }

        GeneralInfo info = GeneralPreferences.getGeneralInfo();

        // Runs before the other values are copied so a rejected proxy setup leaves GeneralInfo
        // unchanged; it may also rewrite the combo and proxy fields.
        if(!saveProxySettings(parent, info)) {
            return false;
        }
        
        // Stores beta checking as off whenever update checking is off, even if the beta box was
        // left ticked.
        info.setCheckBetaVersions(checkBetaBox.isSelected() && checkBetaBox.isEnabled());
        info.setCheckForUpdates(checkUpdatesBox.isSelected());
        info.setProDaysEnabled(proVersionBox.isSelected());
        info.setBlastSpeedup(blastSpeedupBox.isSelected());
        info.setProxyCredentials(ProxyUtilities.getProxyCredentials());
        // Updated before saving so that the next restart warning compares against the mode just
        // chosen.
        usingBrowserSettings = connectionTypeCombo.getSelectedIndex() == 1;
        // Only a GeneralInfo that passes validation is stored, yet the data location step below
        // still runs either way.
        boolean saved = GeneralPreferences.validate(info, parent);
        if(saved) {
            GeneralPreferences.save(info);
        }
        // Runs last and can show its own dialogs; if it fails, the method returns false even
        // though the other preferences may already have been stored.
        if(!changeDataLocation(parent, new File(dataLocationPanel.getText()), false)) {
            return false;
        }
        
        return saved;
    }

    /**
     * Shows an error naming a writable folder for the current platform and returns false when the
     * location cannot be written to.
     */
    private static boolean validateWritable(JDialog parent, File newLocation) {
        if(!newLocation.canWrite()) {
            String directory;
            switch (Utils.getPlatform()) {
                case Windows:
                    directory = "My Documents";
                    break;
                case MacOS:
                    directory = "Users/[Your Name]";
                    break;
                case SolarisSparc:
                case SolarisX86:
                case Linux:
                    directory = "~/." + Program.compactName();
                    break;
                default:
                    directory = "a subdirectory of your home directory";
                    break;
            }

            Dialogs.showMessageDialog("The specified data storage location doesn't have write access.\nPlease choose a location that does (e.g. " + directory + ")).",
                                      "Invalid Directory",
                                      parent,
                                      Dialogs.DialogIcon.ERROR);
            return false;
        }
        return true;
    }

    /**
     * Must run on the event thread because it shows modal dialogs. Returns true without doing
     * anything when the location is unchanged. With silent set, an empty or new location receives
     * a full move of data and preferences without asking.
     */
    public static boolean changeDataLocation(JDialog parent, File newLocation, boolean silent) {
        Utils.assertIsDispatchThread();

        File currentLocation = DataDirectory.getUserDataDirectory();
        boolean newLocationExistsAndIsValid = false;

        // A location counts as different only if both the absolute and canonical paths differ; if
        // the canonical path cannot be found, the absolute comparison alone decides.
        boolean diffLocation = !newLocation.getAbsolutePath().equals(currentLocation.getAbsolutePath());
        try {
            diffLocation =  diffLocation && !newLocation.getCanonicalPath().equals(currentLocation.getCanonicalPath());
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        boolean moveDatabase = false;
        boolean copyDatabase = false;
        boolean copyPreference = false;

        if(diffLocation) { //The location specified in the preferences was different to the one we are currently using
            // A dataLocation system property fixes the directory for this run, so any change is
            // refused.
            if(System.getProperty("dataLocation", null) != null) 
            {
                Dialogs.showMessageDialog("Data location cannot be changed because it has been set by a command line parameter. (Only happens in development version)");
                return false;
            }
            
            // always reject locations inside existing data directories
            File pathToTest = newLocation.getParentFile();
            // Walks every ancestor up to the root; for example, a new location /a/b/new tests
            // /a/b, then /a, then /, and refuses the change if any of them is a data directory.
            while(pathToTest != null) {
                if(pathToTest.exists()) {
                    if(isExistingDataDirectory(pathToTest)) {
                        Dialogs.showMessageDialog("<html><b>The specified data location is within an existing data location.</b>" +
                                "<br><br>Choose a different data location which is not inside another one.</html>");
                        return false;
                    }
                }
                pathToTest = pathToTest.getParentFile();
            }

            if(newLocation.exists()) { //a folder was selected but it already exists. Need to see if it is an existing Geneious User folder and load the data/local dirs as the user data dir
                if(!newLocation.isDirectory()) {
                    Dialogs.showMessageDialog("The specified data storage location is not a directory. Please select a directory or a new location.", "Invalid Directory", parent, Dialogs.DialogIcon.ERROR);
                    return false;
                }
                boolean validOldUserDirectory = isExistingDataDirectory(newLocation);
                // Counts every entry, hidden ones included, so a folder holding only hidden files
                // is not empty.
                boolean empty = newLocation.listFiles().length == 0;
                if(!validOldUserDirectory && !empty) {
                    Dialogs.showMessageDialog("The specified data location must be empty or\nbe an existing Geneious data directory.", "Invalid Directory", parent, Dialogs.DialogIcon.ERROR);
                    return false;
                }

                // At this point a non-empty folder must be a recognised data directory, so its
                // data is loaded instead of copied over it.
                if(!empty) {
                    if(!Dialogs.showOkCancelDialog("The specified directory already contains " + Program.name() + " data. " +
                            "The data and preferences will be loaded. However, some preferences (such as window sizes) " +
                            "will not take effect unless you restart " + Program.name() + ".", "Data Already Exists", parent)) {
                        return false;
                    }
                    newLocationExistsAndIsValid = true;
                }

                if(!validateWritable(parent, newLocation)) {
                    return false;
                }
            }
            // Reached for a new folder or an empty one; the user, or the silent rule, decides
            // whether to copy, move or start empty.
            if(!newLocationExistsAndIsValid) {
                if(silent) {
                    moveDatabase = true;
                    copyDatabase = true;
                    copyPreference = true;
                } else {
                    Options copyOptions = new Options(GeneralPreferencePane.class);
                    copyOptions.addLabel("<html>The new location you have chosen doesn't contain any " + Program.name() + " data.<br>What would you like to do?</html>");
                    final Options.OptionValue clearDbOV = new Options.OptionValue("clearDatabase", "Create an empty database at the new location", "Create a new, empty data location - leaving the current data location as it is.");
                    final Options.OptionValue copyDbOV = new Options.OptionValue("copyDatabase", "Copy my documents to the new location", "Create a copy of the current data at the new location - essentially leaving a backup");
                    final Options.OptionValue moveDbOV = new Options.OptionValue("moveDatabase", "Move my documents to the new location", "Move all current data to the new location");
                    Options.RadioOption actionOption = (Options.RadioOption)copyOptions.addRadioOption("databaseAction", "",
                            new Options.OptionValue[]{copyDbOV, moveDbOV, clearDbOV}, copyDbOV, Options.Alignment.VERTICAL_ALIGN);
                    Options.BooleanOption preferenceOption = (Options.BooleanOption)copyOptions.addBooleanOption("copyPreferences", "Copy my preferences to the new location", true);

                    preferenceOption.setDescription("<html>Whether or not to copy/move all settings to the new location - this includes things like sequence view settings, window size etc.<br>" +
                            "If this is not selected, all preferences will be cleared for the new data location.</html>");
                    JPanel copyPanel = copyOptions.getPanel();
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Copy Old Data?", parent, Dialogs.DialogIcon.QUESTION);
                    Object okDialogMoveOldDataResult = Dialogs.showDialog(dialogOptions, copyPanel);
                    if(okDialogMoveOldDataResult.equals(Dialogs.CANCEL)) {
                        return false;
                    }
                    copyPreference = preferenceOption.getValue();
                    // Maps the choice to flags: "empty database" copies nothing, "copy" copies
                    // only, and "move" copies and then deletes the original, which is the only
                    // combination copyOrMoveData accepts with deleteOriginal set.
                    copyDatabase = !actionOption.getValue().equals(clearDbOV);
                    moveDatabase = actionOption.getValue().equals(moveDbOV);
                }
                // The folder is created only now, after the user has confirmed, so cancelling
                // earlier leaves the disk untouched.
                if(!newLocation.exists()) {
                    if(!newLocation.mkdirs()) {
                        Dialogs.showMessageDialog("Failed to create directory.\nCheck that the destination is not full and you have write access.", "Failed to create", parent, Dialogs.DialogIcon.ERROR);
                        return false;
                    }

                    if(!validateWritable(parent, newLocation)) {
                        return false;
                    }
                }
            }

            // The notice below is still shown when the switch fails, as long as the user declined
            // to copy preferences into a new or empty location.
            boolean switched = copyOrMoveData(parent, newLocation, copyDatabase, copyPreference, moveDatabase);
            if(!copyPreference && !newLocationExistsAndIsValid && !silent)
            {
                Dialogs.showMessageDialog("You chose not to copy preferences to the new location which means your preferences " +
                "have been restored to default settings. However, some preferences such as windows sizes require you to restart " +
                Program.name() + " now for them to take effect.", "Message",
                parent, Dialogs.DialogIcon.INFORMATION);
            }

            if(!switched) {
                return false;
            }
        }
        return true;
    }
    /**
     * Copies or moves the data and preferences into an existing, empty folder and then makes it
     * current. The file work runs in a callback after the main frame shuts down, while a delay
     * dialog is shown. Throws if asked to delete without copying or if the target is not an
     * existing directory.
     */
    static boolean copyOrMoveData(final JDialog parent, final File newDataDirectory, final boolean copyData, final boolean copyPreferences, final boolean deleteOriginal) {
        if(!copyData && deleteOriginal) {
            throw new IllegalArgumentException("Cannot delete data without copying it!");
        }
        // Atomic because it is written by the shutdown callback thread and read back here.
        final AtomicBoolean success = new AtomicBoolean(true);

        final DelayDialog delayDialog = new DelayDialog(parent, "Changing data location...");

        final File currentDataDirectory = DataDirectory.getUserDataDirectory();

        // Checked before shutting anything down, so a bad target fails without disturbing the
        // running application.
        if (!newDataDirectory.isDirectory() || !newDataDirectory.exists()) {
            throw new IllegalArgumentException("newDataDirectory must exist and be a directory");
        }

        // Runs off the event thread once shutdown has finished; its finally block always hides the
        // dialog and restarts the main frame, whether the copy succeeded or failed.
        Runnable shutdownComplete = new Runnable() {
            public void run() {
                Utils.assertIsNotDispatchThread();
                // Waits until the dialog is showing so that the later request to hide it cannot
                // run before the setVisible(true) call at the end of this method.
                while(!delayDialog.isVisible()) {
                    ThreadUtilities.sleep(50);
                }

                // Uses the plugin manager's owner class as the lock, so this file work does not
                // overlap with other code that holds the same monitor.
                synchronized (PluginManager.getOwnerClass()) {

                    try {
                        File newPreferences = new File(newDataDirectory, "user_preferences.xml");
                        File newLock = new File(newDataDirectory, "application.lock");
                        File currentPreferences = new File(currentDataDirectory, "user_preferences.xml");

                        if (copyPreferences) {
                            try {
                                // Flushing Java preferences first means the on-disk preference
                                // file being copied reflects the latest settings.
                                Preferences.userRoot().flush();
                            } catch (BackingStoreException e) {
                                e.printStackTrace();
                            }
                        }

                        if (copyData && currentDataDirectory.exists()) {

                            // Copying only into an empty folder keeps old and new data from being
                            // mixed; this throws inside the callback rather than returning false.
                            if (newDataDirectory.listFiles().length > 0) {
                                throw new IllegalArgumentException("copyData is not allowed if newDataDirectory is not empty");
                            }

                            try {
                                // The lock on the current directory is released before its files
                                // are moved or copied; switchDataDirectory later locks the new
                                // one.
                                DataDirectoryLock.releaseLock();
                                if (deleteOriginal) {
                                    // Removes the empty target so the rename can take its name; if
                                    // the rename fails (for example across file systems), the tree
                                    // is copied and the original deleted instead.
                                    newDataDirectory.delete();
                                    if (!currentDataDirectory.renameTo(newDataDirectory)) {
                                        FileUtilities.copyDirectory(currentDataDirectory, newDataDirectory, false, ProgressListener.EMPTY);
                                        FileUtilities.deleteDirectory(currentDataDirectory, ProgressListener.EMPTY);
                                    }
                                } else {
                                    FileUtilities.copyDirectory(currentDataDirectory, newDataDirectory, false, ProgressListener.EMPTY);
                                }
                                // The copied tree includes the old preference file, so it is
                                // deleted when the user asked for fresh preferences.
                                if (!copyPreferences) {  //the preference file came along with the copied data
                                    newPreferences.delete();
                                }
                                // Removes any lock file carried over so the new location can be
                                // locked by switchDataDirectory.
                                newLock.delete(); //just in case
                            } catch (IOException e) {
                                success.set(false);
                                Dialogs.showMessageDialog("Failed to copy data to new location.", "Copy failed", parent, Dialogs.DialogIcon.ERROR);
                                // Leaves the callback without switching directories; the finally
                                // block still hides the dialog and restarts the frame with the old
                                // location set.
                                return;
                            }
                        } else if (copyPreferences && currentDataDirectory.exists()) {
                            if (newDataDirectory.listFiles().length > 0) {
                                throw new IllegalArgumentException("copyPreferences is not allowed if newDataDirectory is not empty");
                            }
                            try {
                                // Fail is used if the target exists, but the emptiness check above
                                // means it does not; a copy error is reported but the switch still
                                // goes ahead with default preferences.
                                FileUtilities.copyFile(currentPreferences, newPreferences, FileUtilities.TargetExistsAction.Fail, ProgressListener.EMPTY);
                            } catch (IOException e) {
                                ErrorUtilities.displayTalkbackDialog(e);
                            }
                        }

                        // The frame is already shut down here, so the switch is asked not to shut
                        // it down again.
                        success.set(switchDataDirectory(newDataDirectory, false, parent));
                    } finally {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                delayDialog.setVisible(false);
                            }
                        });
                        ((ISeekFrame)GuiUtilities.getMainFrame()).startupAfterShutdown();
                    }
                }
            }
        };

        // If shutdown is refused, nothing has been copied and the current location stays in use.
        if(!((ISeekFrame)GuiUtilities.getMainFrame()).tryShutdown(false, false, shutdownComplete)) {
            return false;
        }
        delayDialog.setVisible(true);
        // Returns the flag last set by the callback; it begins as true.
        return success.get();
    }

    /**
     * @return success
     */
    public static boolean switchDataDirectory(final File newLocation, final boolean shutdownFirst, final Component parent) {
        // Atomic so the result can be set from the runnable, which runs either on this thread or
        // as a shutdown callback.
        final AtomicBoolean success = new AtomicBoolean(true);

        Runnable runnable = new Runnable() {
            public void run() {

                File currentLocation = DataDirectory.getUserDataDirectory();

                // The old lock is released and the new directory is set before locking, because
                // lockDataDirectory locks whatever DataDirectory currently points to.
                DataDirectoryLock.releaseLock();
                DataDirectory.setUserDataDirectory(newLocation);

                try {
                    DataDirectoryLock.LockResult lockResult = DataDirectoryLock.lockDataDirectory(true);

                    if (lockResult != DataDirectoryLock.LockResult.success) {
                        // A declined upgrade is the user's own choice, so only the other failure
                        // results show a message; every failure still falls back to the old
                        // directory below.
                        if (lockResult != DataDirectoryLock.LockResult.upgradeDeclined) {
                            String message = "Could not change database location. This may be because you do not have sufficient access to this location " +
                                    "or another copy of " + Program.name() + " is using the same location.\n\nPlease restart Geneious and try the change again.";

                            if (lockResult == DataDirectoryLock.LockResult.incompatibleVersion) {
                                message = "The selected " + Program.name() + " data location has been upgraded for" +
                                        " a newer version of " + Program.name() + " and can no longer be accessed by this version.\n\nPlease select a different location.";
                            }
                            Dialogs.showMessageDialog(message, "Could Not Change Database Location", parent, Dialogs.DialogIcon.ERROR);
                        }
                        //lock the old data directory again
                        DataDirectory.setUserDataDirectory(currentLocation);
                        // Re-locks the previous directory so the application keeps a locked data
                        // location; failing to do so is treated as fatal.
                        try {
                            DataDirectoryLock.lockDataDirectory(true);
                        } catch (IOException e1) {
                            throw new RuntimeException("Couldn't lock old data!", e1);
                        }
                        success.set(false);
                    }
                } catch (IOException e1) {
                    // An IOException during locking also goes back to the old directory, and the
                    // exception message is shown to the user.
                    restoreDataLocation(currentLocation, e1, parent);
                    success.set(false);
                } finally {
                    // Restarts the frame only when this method did the shutdown itself;
                    // copyOrMoveData restarts it in its own finally block.
                    if (shutdownFirst) {
                        ((ISeekFrame) GuiUtilities.getMainFrame()).startupAfterShutdown();
                    }
                }
            }
        };
        // With shutdownFirst, the runnable is queued as a shutdown callback; if shutdown is
        // refused, false is returned and no change is made.
        if (shutdownFirst) {
            if(!((ISeekFrame)GuiUtilities.getMainFrame()).tryShutdown(false, true, runnable)) {
                return false;
            }
        } else {
            runnable.run();
        }
        return success.get();
    }

    /**
     * Points DataDirectory back at the previous location, locks it, then reports the exception
     * text. A second locking failure throws instead of showing the dialog.
     */
    private static void restoreDataLocation(File currentLocation, Exception exception, Component parent) {
        //lock the old data directory again
        DataDirectory.setUserDataDirectory(currentLocation);
        try {
            DataDirectoryLock.lockDataDirectory(true);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't lock old data!", e);
        }
        Dialogs.showMessageDialog("The specified data directory could not be accessed:\n\n" + exception.getMessage(), "Invalid Data Location", parent, Dialogs.DialogIcon.ERROR);
    }

    /**
     * Recognises a data directory by layout: a subfolder named "local" or ".localDatabase" that
     * contains a "data" folder; for example, X/local/data qualifies, while X/local alone does not.
     * Throws if given something that is not a folder.
     */
    private static boolean isExistingDataDirectory(File newUserDirectory) {
        if (!newUserDirectory.isDirectory()) {
            throw new IllegalArgumentException("newUserDirectory must be a folder");
        }
        File[] dataDirs = newUserDirectory.listFiles(new FileFilter() {
            /**
             * Test whether the file specified by <code>pathname</code> should be included in a pathname list.
             *
             * @param pathname the File to test
             * @return {@code true} if <code>pathname</code> should be included; {@code false} otherwise
             */
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        File[] files = newUserDirectory.listFiles();
        // An empty or unreadable folder is not a data directory; this returns before the subfolder
        // list is scanned.
        if (files == null || files.length == 0) {
            return false;
        }


        boolean foundData = false;
        // Keeps scanning after a match; the result is true if any matching local folder holds a
        // "data" folder.
        for (File dataDir : dataDirs) {
            if (dataDir.getName().equals("local") || dataDir.getName().equals(".localDatabase")) {
                File[] localDataDirs = dataDir.listFiles(new FileFilter() {
                    /**
                     * Test whether the file specified by <code>pathname</code> should be included in a pathname list.
                     *
                     * @param pathname the File to test
                     * @return {@code true} if <code>pathname</code> should be included; {@code false} otherwise
                     */
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                    }
                });

                for (File localDataDir : localDataDirs) {
                    if (localDataDir.getName().equals("data")) {
                        foundData = true;
                    }
                }
            }
        }
        return foundData;
    }

    /**
     * Turns the selected connection mode into stored host, port and auto-config values and sets
     * the JVM's system proxy property. Returns false, after a message, when the auto-config file
     * cannot be used or the manual port is rejected.
     */
    private boolean saveProxySettings(JDialog parent, GeneralInfo info) {
        boolean useBrowserProxySettings = false;

        // Empty strings mean "leave the stored value as it is"; see the checks at the end of the
        // method.
        String proxy_host = "";
        String proxy_port = "";
        String auto_config = "";

        if(!connectionTypeCombo.getSelectedItem().equals("Use direct connection")) {
            if(connectionTypeCombo.getSelectedItem().equals("Use auto config file")) {
                String proxyType;
                try {
                    String auto_config_file = configFileField.getText();
                    if(auto_config_file.length() < 7 || !(auto_config_file.substring(0,7).contains(":"))) {
                        auto_config_file = "http://"+auto_config_file;
                        configFileField.setText(auto_config_file);
                    }
                  // Fetches the file and, on success, fills savedProxyHost and savedProxyPort, and
                  // returns "PROXY" or "SOCKS".
                  proxyType = fetchAutoConfigProxy(new URL(auto_config_file));
                }
                catch(MalformedURLException e) {
                    e.printStackTrace();
                    proxyType = null;
                }
                if(proxyType == null) {
                    Dialogs.showMessageDialog("Could not retrieve automatic configuration. Check your browser connection settings for correct settings.\n" +
                            "Note: this should be a .pac file on your local network.", "Failed to retrieve auto config", optionsPanel, Dialogs.DialogIcon.ERROR);
                    return false;
                }
                Logs.fine("proxy found: " + proxy_host + ":" + proxy_port);
                // The host and port found in the auto-config file are copied into the manual
                // fields, so the page now shows them.
                proxy_host = savedProxyHost;
                proxy_port = savedProxyPort+"";
                auto_config = configFileField.getText();
                proxyHostField.setText(proxy_host);
                proxyPortField.setText(proxy_port);
                // Swaps the combo to the proxy type found, so the connection type stored below is
                // HTTP or SOCKS rather than auto config; this selection also fires the item
                // listener.
                connectionTypeCombo.setSelectedItem(proxyType.equals("PROXY") ? "Use HTTP Proxy Server" : "Use SOCKS Proxy Server");
            } else if(connectionTypeCombo.getSelectedItem().equals("Use browser connection settings")) {
                useBrowserProxySettings = true;
            } else {
                //Use manual settings
                proxy_port = proxyPortField.getText();
                // Utils.validatePort returns null for an acceptable port and a message otherwise.
                String invalid = Utils.validatePort(proxy_port);
                if(invalid != null) {
                    Dialogs.showMessageDialog("The specified port is invalid. It must be a number between 0 and 9000", "Invalid Port", parent, Dialogs.DialogIcon.INFORMATION);
                    return false;
                }
                proxy_host = proxyHostField.getText();
            }
        }
        info.setConnectionType((String)connectionTypeCombo.getSelectedItem());
        try {
            // Java's useSystemProxies property is set to true only for the browser-settings mode
            // and to false for every other mode.
            System.setProperty("java.net.useSystemProxies", ""+useBrowserProxySettings);
        }
        catch (Exception e) {
            ErrorUtilities.displayExceptionMessage("Could not set Use browser connection settings\n\n" , e);
            return false;
        }
        // Blank values never overwrite what is stored, so choosing a direct connection keeps the
        // last proxy host, port and config file for later.
        if(!(proxy_host.equals(""))) info.setProxyHost(proxy_host);
        if(!(proxy_port.equals(""))) info.setProxyPort(proxy_port);
        if(!(auto_config.equals(""))) info.setAutoConfigFile(auto_config);
        return true;
    }

    /**
     * Checks a new memory limit and writes it to the VM options when accepted. Returns true when
     * the value is unchanged or applied, or when the user answers No to the warning, which keeps
     * the old value. Throws if the limit cannot be changed at all.
     */
    static boolean validateMaxMemory(JDialog parent, int newValue) {
        if(VmMemorySettings.getMaxMemory() == -1) {
            throw new IllegalArgumentException("changing max memory is not supported");
        }
        try {

            boolean applyChange = true;
            // Starts with the safety mode whenever the settings support it for this value; the
            // tests below may turn it off.
            boolean safetyEnabled = VmMemorySettings.supportsMaxMemory(newValue);
            if (newValue == VmMemorySettings.getMaxMemory()) {
                applyChange = false;
            } else {
                // The value is tested even before the 100 MB floor check below.
                VmMemorySettings.TestResult result = VmMemorySettings.testMaxMemory(newValue, safetyEnabled);

                // If the test fails with safety on, it is tried once more with safety off, and
                // that second result and mode are what count.
                if(result != VmMemorySettings.TestResult.pass && safetyEnabled) {
                    safetyEnabled = false;
                    result = VmMemorySettings.testMaxMemory(newValue, safetyEnabled);
                }

                // Values below 100 MB are always refused, whatever the test said.
                if(newValue < 100) {
                    Dialogs.showMessageDialog("The maximum memory value of " + newValue +
                                          "MB is too small. Please specify a value greater than " + 100 + "MB",
                                          "Invalid Maximum Memory",
                                          parent,
                                          Dialogs.DialogIcon.INFORMATION);
                    return false;
                }

                if(result == VmMemorySettings.TestResult.fail) {
                    Logs.info("Oh noes teh fails");
                    Dialogs.showMessageDialog("<html><b>Cannot set max memory to " + newValue + "MB</b>\n\n" +
                            "Specify a smaller value (eg less than 1500MB) or try using the 64-bit version of Geneious if your computer has " +
                    "lots of RAM and supports 64-bit.\n\n" +
                    "64-bit Geneious is available from the 64-bit section of our download page. " + Program.URLs.asLink(Program.URLs.website()) + "</html>",
                            "Invalid Maximum Memory",
                            parent,
                            Dialogs.DialogIcon.INFORMATION);
                    return false;
                }


                // When the test could not tell and the value is above 1000 MB, the user decides:
                // Yes applies it, No keeps the current value but still reports success, and Cancel
                // aborts the save.
                if(result == VmMemorySettings.TestResult.unknown && newValue > 1000) {
                    String filePath;
                    try {
                        filePath = VmMemorySettings.getVmOptionsFile().getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                        filePath = "unkown file";
                    }
                     String message = "Setting maximum memory greater than 1000 Megabytes may cause " + Program.name() + "" +
                     " to fail on start up.\n\n" +
                     "If this happens then you will have to modify the file \"" + filePath + "\" " +
                     "in a text editor. Find the text \"-Xmx\" and the number directly following this is the current " +
                     "setting. Change this to a smaller number, save the file and launch Geneious again. This information " +
                     "is also in the manual (available <a href=\"http://www.vendor.example/assets/documentation/manual/Manual.pdf\">here</a>)\n\n" +
                     "Are you sure you wish to use this value?";
                    Object memoryResult = Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.YES_NO_CANCEL, "Unsafe Memory Value", parent, Dialogs.DialogIcon.WARNING), message);
                    if(memoryResult.equals(Dialogs.NO)) {
                        applyChange = false;
                    } else if(memoryResult.equals(Dialogs.CANCEL)) {
                        return false;
                    }
                }
            }

            if(applyChange) {
                // setMaxMemory returns null on success or a message to show the user on failure.
                String failResult = VmMemorySettings.setMaxMemory(newValue, safetyEnabled);
                if(failResult != null) {
                    Dialogs.showMessageDialog(failResult, "Failed to Set Maximum Memory", parent, Dialogs.DialogIcon.ERROR);
                    return false;
                }
            }
        } catch(NumberFormatException e1) {
            Dialogs.showMessageDialog(newValue + " is not a valid number for Max memory setting", "Invalid Memory Value", parent, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        return true;
    }

    /**
     * Downloads an auto-config file and pulls out the last proxy entry. For example, the body
     * 'return "PROXY cache.local:3128; DIRECT";' gives host cache.local and port 3128 and returns
     * "PROXY". Returns null if the fetch fails, the body is empty or no host:port can be read; it
     * sets savedProxyHost before checking the port.
     */
    String fetchAutoConfigProxy(URL urlObject) {
        StringBuilder result = new StringBuilder();
        try {
            URLConnection con = urlObject.openConnection();
            // The connection attempt is limited to five seconds.
            con.setConnectTimeout(5000);
            InputStream is;
            try {
                is = con.getInputStream();
            } catch (IllegalArgumentException e) {
               Logs.temp("Illegal URL: " + e.getMessage());
               return null;
            }
            BufferedInputStream bs = new BufferedInputStream(is);

            int character;
            while ((character = bs.read()) != -1) {
                // Each byte is turned into one char, so the text is treated as single-byte
                // characters.
                result.append((char)character);
            }
        } catch(MalformedURLException ex) {
           Logs.temp("Invalid URL: " + ex.getMessage());
           return null;
        } catch(IOException e) {
            Logs.temp("I/O Error: " + e.getMessage());
            return null;
        }
        final String resultString = new String(result);

        if(resultString == null || resultString.equals("")) {
            return null;
        }

        // When neither keyword appears, the error dialog at the end is shown before null is
        // returned.
        if(resultString.contains("PROXY") || resultString.contains("SOCKS")) {
            String proxyTypeString;
            String section;
            int index;
            int socksIndex = resultString.lastIndexOf("SOCKS");
            int proxyIndex = resultString.lastIndexOf("PROXY");

            // The keyword that appears later in the text wins; if SOCKS is absent its index is -1,
            // so PROXY is used.
            if(socksIndex > proxyIndex) {
                // Five is the keyword length, so the host text starts right after PROXY or SOCKS.
                index = socksIndex + 5;
                proxyTypeString = "SOCKS";
            } else  {
                index = proxyIndex + 5;
                proxyTypeString = "PROXY";
            }
            String afterProxyTypeString = resultString.substring(index, resultString.length());

            int doubleQuoteIndex = afterProxyTypeString.indexOf("\"");
            int semicolonIndex = afterProxyTypeString.indexOf(";");
            // A missing delimiter is treated as infinitely far away, so the nearer of quote or
            // semicolon ends the entry; if neither exists, null is returned.
            if(doubleQuoteIndex == -1) doubleQuoteIndex = Integer.MAX_VALUE;
            if(semicolonIndex == -1) semicolonIndex = Integer.MAX_VALUE;
            int minIndex = Math.min(doubleQuoteIndex, semicolonIndex);
            if(minIndex == Integer.MAX_VALUE) {
                return null;
            }
            section = afterProxyTypeString.substring(0, minIndex).trim();
            // The entry is split at colons: the first part is the host and the second the port,
            // which must parse as an integer.
            String hostname = section.split(":")[0];
            savedProxyHost = hostname;
            String port = section.split(":")[1];
            try {
                Integer.parseInt(port);
            } catch (NumberFormatException e) {
                return null;
            }
            // The port is stored only after it parses, so a bad port leaves the earlier
            // savedProxyPort value in place.
            savedProxyPort = section.split(":")[1];
            return proxyTypeString;
        }

        Dialogs.showMessageDialog("The specified proxy configuration file does not appear to contain a valid" +
                      "proxy setup.\n\n" +
                      "If you are sure you should use a proxy configuration file then this probably means you should use \"Direct Connection\"", "Proxy Error", optionsPanel, Dialogs.DialogIcon.ERROR);
        return null;

    }

    /**
     * Filled by buildPanel from the stored info and replaced by fetchAutoConfigProxy;
     * saveProxySettings copies them into the fields for the auto-config mode.
     */
    private String savedProxyHost ="";
    private String savedProxyPort ="";
    
}
