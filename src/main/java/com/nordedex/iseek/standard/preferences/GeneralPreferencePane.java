/*
 * Builds the General preferences pane (data storage location, look and feel, search history and
 * connection settings) and applies what the user edits there. buildPanel loads a GeneralInfo
 * through GeneralPreferences, fills the widgets from it and then wires listeners that enable the
 * proxy or auto-config fields and show a restart notice. applyChanges validates and possibly
 * relocates the data directory, then resolves the proxy host and port, reading them from a
 * downloaded .pac file through loadProxyFromPac where needed. It finally saves the GeneralInfo and
 * asks GeneralPreferences to apply it. The static changeDataLocation, copyOrMoveData and
 * switchDataDirectory form a separate path: they validate a new location, copy or move data while
 * the main frame is shut down, and relock the directory, restoring the old one on failure.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.iseek.standard.agents.AgentStore;
import com.nordedex.core.annotations.AnnotationStorage;
import com.nordedex.core.repository.LocalRepository;
import com.nordedex.geneious.common.GeneiousUtils;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DataDirectoryLock;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.gui.HelpFrame;
import com.nordedex.iseek.gui.HistorySearchField;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.GuiUtils;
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import jebl.util.ProgressListener;

import org.virion.jam.util.BrowserLauncher;

public class GeneralPreferencePane extends AbstractPreferencePane {

    public JTextField hostField;
    public JTextField portField;
    /**
     * Combo over lookNFeelModel; its selected index is compared with prevLooknFeel to decide
     * whether a restart notice is needed.
     */
    public JComboBox lookNFeelBox;
    private ComboBoxModel lookNFeelModel;
    /**
     * Red label at the bottom of the pane that shows the restart notice, or a single space when
     * none is needed.
     */
    private JLabel lnfLabel;

    /**
     * Holds the four connection-method labels; the selected label is stored in generalInfo.locale
     * and compared by exact string elsewhere, so the labels must match the strings tested in
     * addListeners, applyChanges and GeneralPreferences.
     */
    public JComboBox connectTypeCombo;
    /**
     * Starts with the current data directory path; applyChanges relocates only when this text
     * differs from it.
     */
    private JTextField databaseLocation;
    public JFileChooser fileChooser;

    /**
     * Loaded in buildPanel and then mutated and saved by applyChanges, so buildPanel must run
     * before applyChanges.
     */
    private GeneralInfo generalInfo;

    /**
     * Proxy host and port last taken from the saved settings or found by loadProxyFromPac;
     * applyChanges copies these fields into the result when the auto config file option is used.
     */
    private String proxyHost = "";
    private String proxyPort = "";
    private JTextField configFileField;

    /**
     * Look-and-feel combo index at build time or at the last successful apply; a different current
     * index triggers the restart notice.
     */
    private int prevLooknFeel;
    // whether browser connection settings were selected when the settings were last applied
    private boolean browserWasSelected;

    /**
     * Creates the general preferences pane
     */
    public GeneralPreferencePane() {
        this("General");
    }

    public GeneralPreferencePane(String optionsPaneName) {

        super(optionsPaneName);
    }

    public final Icon getIcon() {
        return null;
    }

    /**
     * Display names shown in the look-and-feel combo; they are also the keys of
     * lookAndFeelClassNames and the values saved as generalInfo.platform.
     */
    public static final String[] lookAndFeelNames = { "System", "Cross Platform", "Metal", "Motif", "GTK+"};

    /**
     * Maps each display name to a look-and-feel class name; GeneralPreferences resolves the saved
     * name through getLookAndFeelClassName.
     */
    public static Map lookAndFeelClassNames = new HashMap();

    static {
        // The first two entries are resolved from UIManager when the class loads, so they depend
        // on the running platform; the rest are fixed class names.
        lookAndFeelClassNames.put(lookAndFeelNames[0], UIManager.getSystemLookAndFeelClassName());
        lookAndFeelClassNames.put(lookAndFeelNames[1], UIManager.getCrossPlatformLookAndFeelClassName());
        lookAndFeelClassNames.put(lookAndFeelNames[2], "javax.swing.plaf.metal.MetalLookAndFeel");
        lookAndFeelClassNames.put(lookAndFeelNames[3], "com.sun.java.swing.plaf.motif.MotifLookAndFeel");
        lookAndFeelClassNames.put(lookAndFeelNames[4], "com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
    }

    /**
     * builds the components
     */
    public final void buildPanel() {
        // Clears earlier rows so the pane can be rebuilt without duplicating components.
        removeAll();
        addSectionHeader("General settings");
        fileChooser = new JFileChooser(Utils.getUserDataDirectory());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setApproveButtonText("Select");
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setDialogTitle("Select data storage location");
        // Reads the stored settings fresh on every build, so unapplied edits from an earlier build
        // are discarded.
        generalInfo = GeneralPreferences.loadPreferences();
        String[] values = { "Use direct connection", "Use browser connection settings", "Use Proxy Server", "Use auto config file" };
        connectTypeCombo = new JComboBox(values);
        // JComboBox only selects an item found in its list, so an unrecognised stored label leaves
        // the first option, direct connection, selected.
        connectTypeCombo.setSelectedItem(generalInfo.locale);
        // values[1] is the browser option; remembering it lets updateRestartMessage warn only when
        // browser settings are newly chosen.
        browserWasSelected = generalInfo.locale.equals(values[1]);
        databaseLocation = new JTextField(Utils.getUserDataDirectory().getAbsolutePath());
        JButton chooseDirectoryButton = new JButton("Browse");
        chooseDirectoryButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The chooser accepts directories only; the chosen path is just written into the
                // field, and all validation happens later in applyChanges.
                int returnVal = fileChooser.showOpenDialog(null);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    databaseLocation.setText(fileChooser.getSelectedFile().getAbsolutePath());
                }
            }

        });
        chooseDirectoryButton.setOpaque(false);
        JPanel databaseLocationPanel = new JPanel(new BorderLayout(3,0));
        databaseLocationPanel.setOpaque(false);
        databaseLocationPanel.add(databaseLocation, BorderLayout.CENTER);
        databaseLocationPanel.add(chooseDirectoryButton, BorderLayout.EAST);
        addLabeledComponent("Data Storage Location", databaseLocationPanel, true);
        lnfLabel = new JLabel("");
        lnfLabel.setForeground(Color.RED);
        lookNFeelModel = new DefaultComboBoxModel(lookAndFeelNames);
        lookNFeelBox = new JComboBox(lookNFeelModel);
        addLabeledComponent("Look & Feel", lookNFeelBox, false);
        // DefaultComboBoxModel accepts any object here, so a stored name not in lookAndFeelNames
        // gives a selected index of -1, which then becomes prevLooknFeel.
        lookNFeelModel.setSelectedItem(generalInfo.platform);
        // Captured after the stored value is selected, so the notice only appears once the user
        // picks something else.
        prevLooknFeel = lookNFeelBox.getSelectedIndex();
        updateRestartMessage();
        AbstractAction clearAction = new AbstractAction("Clear") {
            public void actionPerformed(ActionEvent e) {
                HistorySearchField.clearHistory();
            }
        };
        JButton clearHistoryButton = new JButton(clearAction);
        clearHistoryButton.setOpaque(false);
        addLabeledComponent("Search history", clearHistoryButton, false);
        addSectionHeader("Connection settings");
        addComponent(connectTypeCombo, false);
        // The proxy host lives in generalInfo.lastName, which GeneralPreferences saves under the
        // proxyServer key.
        hostField = new JTextField(generalInfo.lastName,  15);
        addLabeledComponent("Proxy host", hostField, false);
        portField = new JTextField();
        addLabeledComponent("Proxy port", portField, false);
        hostField.setMinimumSize(hostField.getPreferredSize());
        // The auto-config location lives in generalInfo.emailAddress, saved under
        // autoConfigFileLocation.
        configFileField = new JTextField(generalInfo.emailAddress,  15);
        addLabeledComponent("Config file location", configFileField, false);
        configFileField.setMinimumSize(configFileField.getPreferredSize());
        JButton helpButton = new JButton(new AbstractAction("Proxy Help...") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    // Treats the manual URL string as a path so that getParent drops its last
                    // segment; the troubleshooting page is then looked up as a sibling of the
                    // manual.
                    File manualDir = new File(HelpFrame.manualUrl.toString());
                    String manualFile = manualDir.getParent() + File.separator + "troubleshooting.html";
                    BrowserLauncher.openURL(manualFile);
                } catch (Exception e) {
                    Logs.logWarning("Invalid url");
                    e.printStackTrace();
                }
            }
        });
        helpButton.setOpaque(false);
        addComponent(helpButton, false);
        // The port lives in generalInfo.firstName; seeding proxyPort and proxyHost here lets
        // applyChanges reuse them when the config file location is left unchanged.
        portField.setText(generalInfo.firstName);
        proxyPort = generalInfo.firstName;
        proxyHost = generalInfo.lastName;
        portField.setColumns(4);
        portField.setMinimumSize(portField.getPreferredSize());
        // Host and port are editable only in proxy mode, and the config field only in auto-config
        // mode.
        setProxyFieldsEnabled(generalInfo.locale.equals("Use Proxy Server"), generalInfo.locale.equals("Use auto config file"));
        lnfLabel.setHorizontalAlignment(SwingConstants.CENTER);
        addFullWidthComponent(lnfLabel);
        // Listeners are attached last, so the programmatic selections made above do not fire them.
        addListeners();
    }

    private void addListeners() {
        connectTypeCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                // ItemListener fires for both deselection and selection; on deselection getItem is
                // the old item, and the selection event that follows sets the final enabled state.
                boolean shouldEnableProxy = evt.getItem().equals("Use Proxy Server");
                boolean shouldEnableAutoConfig = evt.getItem().equals("Use auto config file");
                setProxyFieldsEnabled(shouldEnableProxy, shouldEnableAutoConfig);
                // Switching connection method can show or clear the restart notice, because
                // choosing browser settings needs a restart.
                updateRestartMessage();
            }
        });
        lookNFeelBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                updateRestartMessage();
            }
        });
    }

    private void updateRestartMessage() {
        // A restart is needed when the look and feel differs from the last applied one, or when
        // browser settings are chosen and were not active before. For example, with prevLooknFeel
        // 0, picking Metal (index 2) shows the notice; moving away from browser settings never
        // does.
        if(prevLooknFeel != lookNFeelBox.getSelectedIndex() || (!browserWasSelected && connectTypeCombo.getSelectedIndex() == 1)) {
            lnfLabel.setText(Program.getProgramName() + " must be restarted for changes to take effect!");
        }else {
            // A space rather than an empty string keeps the label's height so the layout does not
            // jump.
            lnfLabel.setText(" ");
        }
    }

    /**
     * enable/disable fields as necessary
     * @param proxyState whether the proxy host and port fields are enabled
     * @param autoConfigState whether the config file location field is enabled
     */
    private void setProxyFieldsEnabled(boolean proxyState, boolean autoConfigState) {
        hostField.setEnabled(proxyState);
        portField.setEnabled(proxyState);
        configFileField.setEnabled(autoConfigState);
    }

    /**
     * Returns false, leaving the stored settings untouched, whenever validation fails or the user
     * cancels. Otherwise it saves generalInfo and returns the outcome of
     * GeneralPreferences.applySystemProxySettings.
     */
    public final boolean applyChanges() {
        boolean useBrowser = false;
        String proxyServer = "";
        // This local shadows the proxyPort field; the field is reached through this.proxyPort
        // further down.
        String proxyPort = "";
        String autoConfigurationFile = "";
        // Ends up stored as generalInfo.phoneNumber, the saved proxy type; it stays empty unless
        // the proxy host and port are unchanged.
        String lastName = "";
        // Assigned before any validation; an early return below does not undo it on the in-memory
        // object, though nothing is saved until savePreferences.
        generalInfo.locale = (String) connectTypeCombo.getSelectedItem();
        File newLocation = new File(databaseLocation.getText());
        File currentLocation = Utils.getUserDataDirectory();
        // Relocation only runs when the field's absolute path differs from the current data
        // directory.
        if(!newLocation.getAbsolutePath().equals(currentLocation.getAbsolutePath())) {
            // The location cannot be changed while LocalRepository reports nested access.
            if(LocalRepository.isNested()) {
                GuiUtils.showMessage(null,Program.getProgramName() + " is currently accessing your " +
                        "Local Documents" + " so your" +
                        "data location cannot be changed at this moment.\nPlease wait until it has finished and try again.",
                        "Local Documents in use", JOptionPane.WARNING_MESSAGE);
                return false;
            }

            if(!newLocation.exists()) {
                int result = JOptionPane.showConfirmDialog(null, "The specified data storage location does not exist. Do you wish to create this directory?", "Create Directory?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if(result != JOptionPane.YES_OPTION) {
                    return false;
                }
                if(!newLocation.mkdirs()) {
                    GuiUtils.showMessage(null, "Failed to create directory.\nCheck that the destination is not full and you have write access.", "Failed to create", JOptionPane.WARNING_MESSAGE);
                    return false;
                }
            }else if(newLocation.isDirectory()) {
                boolean isValid = false;
                File[] contents = newLocation.listFiles(new FileFilter(){
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                    }
                });

                if(contents.length == 0) { //allow empty directory
                    isValid = true;
                }else {
                    for(File f : contents) {
                        if(f.getName().equals("local")) {
                            File[] localContents = f.listFiles(new FileFilter() {
                                public boolean accept(File pathname) {
                                    return pathname.isDirectory();
                                }
                            });
                            for(File toCheck : localContents) {
                                if(toCheck.getName().equals("data")) {
                                    isValid = true;
                                }
                            }
                        }
                    }
                }
                if(!isValid) {
                    GuiUtils.showMessage(null, "The specified data location must be empty or\nbe an existing Geneious data directory.", "Invalid Directory", JOptionPane.WARNING_MESSAGE);
                    return false;
                }
            }
            // Reached for a path that exists but is not a directory, which neither branch above
            // handles.
            if(!newLocation.isDirectory()) {
                GuiUtils.showMessage(null, "The specified data storage location is not a directory. Please select a directory or a new location.", "Invalid Directory", JOptionPane.WARNING_MESSAGE);
                return false;
            }
            if(!newLocation.canWrite()) {
                GuiUtils.showMessage(null, "The specified data storage location doesnt have write access.\nPlease choose a location that does (eg. Users on MacOS or My Documents on Windows).", "Invalid Directory", JOptionPane.WARNING_MESSAGE);
                return false;
            }
            JPanel movePanel = new JPanel(new BorderLayout());
            movePanel.setOpaque(false);
            JLabel moveLabel = new JLabel("You have changed the data storage location. Do you wish to copy your existing data to the new location?");
            moveLabel.setOpaque(false);
            final JCheckBox deleteOldCheckBox = new JCheckBox("Delete data from current location");
            deleteOldCheckBox.setOpaque(false);
            movePanel.add(moveLabel, BorderLayout.CENTER);
            movePanel.add(deleteOldCheckBox, BorderLayout.SOUTH);
            // YES copies or moves the data, NO switches without copying, and CANCEL aborts.
            // Closing the dialog returns CLOSED_OPTION, which matches none of the branches below,
            // so only the reload calls at the end run.
            int result = JOptionPane.showConfirmDialog(null, movePanel, "Copy old data?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if(result == JOptionPane.YES_OPTION) {
                // Assumes the pane is hosted in a JDialog; any other parent makes this cast throw.
                JDialog rootPane = (JDialog)getRootPane().getParent();
                final DelayDialog dialog = new DelayDialog(rootPane, "Copying data...");
                // A one-element array lets the anonymous Runnable report failure; it starts true
                // and only an IOException clears it.
                final boolean[] copyCompleted = {true};
                Runnable copyRun = new Runnable() {
                    public void run() {
                        try {
                            // The worker waits 200 ms, releases the application lock and only then
                            // touches files.
                            Utils.sleepReturningInterrupted(200);
                            Utils.releaseApplicationLock();
                            if(deleteOldCheckBox.isSelected()) {
                                // The empty target is removed first so that renameTo can move the
                                // whole directory in one step; if the rename fails, the data is
                                // copied and then the old tree is deleted.
                                newLocation.delete();
                                boolean succeeded = currentLocation.renameTo(newLocation);
                                if(!succeeded) {
                                    Utils.copyDirectory(currentLocation, newLocation, false);
                                    Utils.deleteRecursively(currentLocation);
                                }
                            }else { //copy
                                Utils.copyDirectory(currentLocation, newLocation, false);
                            }
                            dialog.setVisible(false);
                        }catch(IOException e) {
                            copyCompleted[0] = false;
                            dialog.setVisible(false);
                        }
                    }
                };
                new Thread(copyRun).start();
                // copyCompleted is read as soon as this call returns, so it reflects the worker's
                // outcome only if setVisible(true) blocks until the worker hides the dialog.
                dialog.setVisible(true);
                if(!copyCompleted[0]) {
                    GuiUtils.showMessage(null, "Failed to copy data to new location.", "Copy failed", JOptionPane.WARNING_MESSAGE);
                    return false;
                }
            }

            if(result == JOptionPane.CANCEL_OPTION) {
                return false;
            }
            if(result == JOptionPane.YES_OPTION || result == JOptionPane.NO_OPTION) {
                // Both YES and NO point the application at the new directory; YES has already
                // copied the data at this point.
                Utils.setUserDataDirectory(newLocation);
                if(result == JOptionPane.NO_OPTION) {
                    // The NO branch releases the lock on a worker thread and, if the checkbox is
                    // ticked, deletes the old data without copying it.
                    JDialog rootPane = (JDialog)getRootPane().getParent();
                    final DelayDialog deleteDialog = new DelayDialog(rootPane, "Copying data...");
                    Thread deleteThread = new Thread(new Runnable() {
                        public void run() {
                            Utils.sleepReturningInterrupted(200);
                            try {
                                Utils.releaseApplicationLock();
                            } catch (IOException e) {
                                GuiUtils.showMessage(null, "Failed to delete data from old location", "Delete failed",  JOptionPane.WARNING_MESSAGE);
                            }
                            if(deleteOldCheckBox.isSelected()) {
                                Utils.deleteRecursively(currentLocation);
                            }
                            deleteDialog.setVisible(false);
                        }
                    });
                    deleteThread.start();
                    deleteDialog.setVisible(true);
                }
                // The lock is reacquired after the switch, which places it on the new directory.
                Utils.acquireApplicationLock();
            }
            // Plugins, agents and annotation storage are reloaded so they pick up the directory
            // now in effect.
            PluginManager.reloadPlugins();
            AgentStore.startOrReloadAgents();
            AnnotationStorage.reset();
        }
        if(!connectTypeCombo.getSelectedItem().equals("Use direct connection")) {
            if(connectTypeCombo.getSelectedItem().equals("Use Proxy Server")) {
                proxyPort = portField.getText();
                try {
                    // The port must parse as an int between 0 and 9000 inclusive; for example 8080
                    // is accepted, while 9001 or abc show the warning and abort.
                    int port = Integer.parseInt(proxyPort);
                    if(port < 0 || port > 9000) {
                        throw new NumberFormatException();
                    }

                } catch (NumberFormatException e2) {
                    GuiUtils.showMessage(null, "The specified port is invalid. It must be a number between 0 and 9000", "Invalid Port", JOptionPane.WARNING_MESSAGE);
                    return false;
                }
                proxyServer = hostField.getText();
            }else if(connectTypeCombo.getSelectedItem().equals("Use browser connection settings")) {
                useBrowser = true;
            }else {
                //grab proxy server and port number from an automatic configuration file.
                if(!configFileField.getText().equals(generalInfo.emailAddress)) {
                    boolean foundProxy;
                    try {
                        String urlString = configFileField.getText();
                        boolean hasProtocol = urlString.substring(0, Math.min(7, urlString.length())).contains(":");
                        if(!hasProtocol) {
                            urlString = "http://" + urlString;
                            configFileField.setText(urlString);
                        }
                        URL url = new URL(urlString);
                        foundProxy = loadProxyFromPac(url);
                    } catch (MalformedURLException e2) {
                        e2.printStackTrace();
                        foundProxy = false;
                    }
                    if(!foundProxy) {
                        GuiUtils.showMessage(this, "Could not retrieve automatic configuration. Check your browser connection settings for correct settings.\nNote: this should be a .pac file on your local network.",
                                "Failed to retrieve auto config", JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                }
                Logs.logFineSilently("proxy found: " + proxyServer + ":" + proxyPort);
                // Takes the host and port from the fields, which hold either the values
                // loadProxyFromPac just found or the ones seeded in buildPanel.
                proxyServer = proxyHost;
                proxyPort = "" + this.proxyPort;
                autoConfigurationFile = configFileField.getText();
                // Shows the resolved host and port in the disabled proxy fields.
                hostField.setText(proxyServer);
                portField.setText(proxyPort);
            }
        }
        // If the resolved host and port equal the saved ones, the saved proxy type (http or socks)
        // is kept. Otherwise it is cleared, which makes applySystemProxySettings probe again.
        if(proxyServer.equals(generalInfo.lastName) && proxyPort.equals(generalInfo.firstName)) {
            lastName = generalInfo.phoneNumber;
        }
        try {
            // Enables Java's system proxy lookup only in browser mode; every other mode sets it to
            // false.
            System.setProperty("java.net.useSystemProxies", useBrowser + "");
        } catch (Exception e) {
            GeneiousUtils.handleException("Could not set Use browser connection settings" + "\n\n", e);
            return false;
        }
        // Blank values never overwrite stored ones, so choosing direct connection keeps the
        // previously saved proxy host, port and config location.
        if(!proxyServer.equals("")) {
            generalInfo.lastName = proxyServer;
        }
        if(!proxyPort.equals("")) {
            generalInfo.firstName = proxyPort;
        }
        if(!autoConfigurationFile.equals("")) {
            generalInfo.emailAddress = autoConfigurationFile;
        }
        generalInfo.phoneNumber = lastName;
        String newLooknFeel = (String) lookNFeelModel.getSelectedItem();
        generalInfo.platform = newLooknFeel;
        // Records the state just applied so that updateRestartMessage stops warning about it.
        browserWasSelected = connectTypeCombo.getSelectedIndex() == 1;
        prevLooknFeel = lookNFeelBox.getSelectedIndex();
        GeneralPreferences.savePreferences(generalInfo);
        return GeneralPreferences.applySystemProxySettings();
    }

    /**
     * Downloads the specified .pac file and reads the proxy host and port from it
     * @param url the URL to read from
     * @return true if a proxy host and a numeric port were found
     */
    private boolean loadProxyFromPac(URL url) {
        // Rejects any URL whose path or query does not contain .pac.
        if(url.getFile().indexOf(".pac") == -1) {
            return false;
        }
        String result = "";
        StringBuilder autoConfigBuffy = new StringBuilder();
        try {
            URLConnection connection = url.openConnection();
            // Only a 5 second connect timeout is set; the read that follows has no timeout of its
            // own.
            connection.setConnectTimeout(5000);
            InputStream stream = connection.getInputStream();
            BufferedInputStream autoConfigStream = new BufferedInputStream(stream);
            int currChar;
            char c;
            // Each byte is cast straight to a char, so the script is read one byte per character.
            while((currChar = autoConfigStream.read()) != -1) {
                c = (char) currChar;
                autoConfigBuffy.append(c);
            }
        }catch(MalformedURLException e) {
            Logs.logFine("Invalid URL");
            return false;
        }catch(IOException ioe) {
            Logs.logFine("I/O Error - " + ioe);
            return false;
        }
        result = new String(autoConfigBuffy);
        if(result.equals("")) {
            return false;
        }
        int index = 0;
        // Each pass cuts the text just after a PROXY or SOCKS keyword, with SOCKS taking
        // precedence when both occur, until neither keyword remains. For example, PROXY
        // p.lan:8080; DIRECT becomes p.lan:8080; DIRECT.
        while(result.indexOf("PROXY") != -1 || result.indexOf("SOCKS") != -1 ) {
            if(result.indexOf("PROXY") != -1) {
                index = result.indexOf("PROXY") + 5;
            }
            if(result.indexOf("SOCKS") != -1) {
                index = result.indexOf("SOCKS") + 5;
            }
            result = result.substring(index).trim();
        }
        // Keeps everything up to four characters past the first colon, so p.lan:8080; DIRECT gives
        // p.lan:8080. A shorter port such as :80; gives 80; , which fails to parse and returns
        // false.
        String set = result.substring(0, result.indexOf(":") + 5);
        // proxyHost is updated before the port is validated, so it can change even when this
        // method returns false.
        proxyHost = set.split(":")[0];
        try {
            Integer.parseInt(set.split(":")[1]);
            proxyPort = set.split(":")[1];
        }catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns false after showing an error dialog whose suggested folder depends on the platform;
     * returns true when the location is writable.
     */
    private static boolean validateWritable(JDialog parent, File newLocation) {
        if(!newLocation.canWrite()) {
            String directory;
            switch (Utils.getPlatform()) {
                case WINDOWS:
                    directory = "My Documents";
                    break;
                case MACOS:
                    directory = "Users/[Your Name]";
                    break;
                case LINUX:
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
     * Must run on the event dispatch thread. Returns true if the location is unchanged or the
     * switch succeeds, and false if the user cancels or any check or the switch fails. With silent
     * set, a location without data gets its data and preferences moved there without asking.
     */
    public static boolean changeDataLocation(JDialog parent, File newLocation, boolean silent) {
        Utils.assertIsDispatchThread();

        File currentLocation = DataDirectory.getUserDataDirectory();
        boolean newLocationExistsAndIsValid = false;

        // Compares absolute paths first and then canonical paths, so two spellings of the same
        // directory count as no change; if canonicalisation fails, the absolute comparison stands.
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
            // A dataLocation system property fixes the location, so a change is refused.
            if(System.getProperty("dataLocation", null) != null) 
            {
                Dialogs.showMessageDialog("Data location cannot be changed because it has been set by a command line parameter. (Only happens in development version)");
                return false;
            }
            
            // always reject locations inside existing data directories
            File pathToTest = newLocation.getParentFile();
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
                // listFiles counts every entry, hidden files included, so only a truly empty
                // folder counts as empty here.
                boolean empty = newLocation.listFiles().length == 0;
                if(!validOldUserDirectory && !empty) {
                    Dialogs.showMessageDialog("The specified data location must be empty or\nbe an existing Geneious data directory.", "Invalid Directory", parent, Dialogs.DialogIcon.ERROR);
                    return false;
                }

                // Past the check above, a non-empty folder is a valid data directory; its data is
                // adopted after confirmation, and the copy prompt below is skipped.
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
            if(!newLocationExistsAndIsValid) {
                // Silent mode moves data and preferences without prompting, which copyOrMoveData
                // allows because moving also sets copyData.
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
                    // Maps the choice to flags: empty gives no copy and no move, copy gives copy
                    // only, and move gives both. This keeps to copyOrMoveData's rule that deleting
                    // requires copying.
                    copyDatabase = !actionOption.getValue().equals(clearDbOV);
                    moveDatabase = actionOption.getValue().equals(moveDbOV);
                }
                // Creates the folder only now, after the user has confirmed, because
                // copyOrMoveData requires it to exist.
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

            // When the location already held data, all three flags are false, so copyOrMoveData
            // only switches to it.
            boolean switched = copyOrMoveData(parent, newLocation, copyDatabase, copyPreference, moveDatabase);
            // This notice appears even when the switch itself failed.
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
     * Shuts the main frame down, performs the file work and the switch in the shutdown callback,
     * and returns whether they succeeded. Returns false if the shutdown is refused. deleteOriginal
     * without copyData is rejected up front.
     */
    static boolean copyOrMoveData(final JDialog parent, final File newDataDirectory, final boolean copyData, final boolean copyPreferences, final boolean deleteOriginal) {
        if(!copyData && deleteOriginal) {
            throw new IllegalArgumentException("Cannot delete data without copying it!");
        }
        final AtomicBoolean success = new AtomicBoolean(true);

        final DelayDialog delayDialog = new DelayDialog(parent, "Changing data location...");

        final File currentDataDirectory = DataDirectory.getUserDataDirectory();

        // The target must already exist as a directory; changeDataLocation creates it beforehand.
        if (!newDataDirectory.isDirectory() || !newDataDirectory.exists()) {
            throw new IllegalArgumentException("newDataDirectory must exist and be a directory");
        }

        // Runs off the event dispatch thread once the shutdown has finished, and restarts the
        // frame afterwards whether or not it succeeded.
        Runnable shutdownComplete = new Runnable() {
            public void run() {
                Utils.assertIsNotDispatchThread();
                // Polls every 50 ms because the caller only shows delayDialog after tryShutdown
                // returns.
                while(!delayDialog.isVisible()) {
                    ThreadUtilities.sleep(50);
                }

                // Holds the lock on PluginManager's owner class for the whole file operation and
                // switch.
                synchronized (PluginManager.getOwnerClass()) {

                    try {
                        File newPreferences = new File(newDataDirectory, "user_preferences.xml");
                        File newLock = new File(newDataDirectory, "application.lock");
                        File currentPreferences = new File(currentDataDirectory, "user_preferences.xml");

                        if (copyPreferences) {
                            try {
                                // Flushes the Java preferences so the preference file on disk is
                                // current before it is copied.
                                Preferences.userRoot().flush();
                            } catch (BackingStoreException e) {
                                e.printStackTrace();
                            }
                        }

                        if (copyData && currentDataDirectory.exists()) {

                            // Copying into a folder that already has content is refused;
                            // changeDataLocation only asks for copies into a new or empty
                            // location.
                            if (newDataDirectory.listFiles().length > 0) {
                                throw new IllegalArgumentException("copyData is not allowed if newDataDirectory is not empty");
                            }

                            try {
                                // The data lock is released before the directory is renamed or
                                // copied.
                                DataDirectoryLock.releaseDataLock();
                                if (deleteOriginal) {
                                    newDataDirectory.delete();
                                    if (!currentDataDirectory.renameTo(newDataDirectory)) {
                                        FileUtilities.copyDirectory(currentDataDirectory, newDataDirectory, false, ProgressListener.EMPTY);
                                        FileUtilities.deleteDirectory(currentDataDirectory, ProgressListener.EMPTY);
                                    }
                                } else {
                                    FileUtilities.copyDirectory(currentDataDirectory, newDataDirectory, false, ProgressListener.EMPTY);
                                }
                                // The preference file travels with the copied data, so it is
                                // deleted when the user chose not to keep preferences.
                                if (!copyPreferences) {  //the preference file came along with the copied data
                                    newPreferences.delete();
                                }
                                // Removes a lock file copied from the old directory so that
                                // switchDataDirectory can take a fresh lock.
                                newLock.delete(); //just in case
                            } catch (IOException e) {
                                success.set(false);
                                Dialogs.showMessageDialog("Failed to copy data to new location.", "Copy failed", parent, Dialogs.DialogIcon.ERROR);
                                return;
                            }
                        } else if (copyPreferences && currentDataDirectory.exists()) {
                            if (newDataDirectory.listFiles().length > 0) {
                                throw new IllegalArgumentException("copyPreferences is not allowed if newDataDirectory is not empty");
                            }
                            try {
                                FileUtilities.copyFile(currentPreferences, newPreferences, FileUtilities.TargetExistsAction.Fail, ProgressListener.EMPTY);
                            } catch (IOException e) {
                                ErrorUtilities.displayTalkbackDialog(e);
                            }
                        }

                        // Passes shutdownFirst as false because the frame is already shut down
                        // inside this callback.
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

        // A refused shutdown returns false with nothing changed.
        if(!((ISeekFrame)GuiUtilities.getMainFrame()).tryShutdown(false, false, shutdownComplete)) {
            return false;
        }
        delayDialog.setVisible(true);
        // success is read as soon as setVisible returns, so it holds the callback's outcome only
        // if that call blocks until the dialog is hidden.
        return success.get();
    }

    /**
     * @return success
     */
    public static boolean switchDataDirectory(final File newLocation, final boolean shutdownFirst, final Component parent) {
        // Releases the old lock, points DataDirectory at the new location and locks it; on any
        // failure it points back at the old location and relocks that one. With shutdownFirst set,
        // this runs as a tryShutdown callback and the frame is restarted afterwards.
        final AtomicBoolean success = new AtomicBoolean(true);

        Runnable runnable = new Runnable() {
            public void run() {

                File currentLocation = DataDirectory.getUserDataDirectory();

                DataDirectoryLock.releaseDataLock();
                DataDirectory.setUserDataDirectory(newLocation);

                try {
                    DataDirectoryLock.LockResult lockResult = DataDirectoryLock.lockDataDirectory(true);

                    if (lockResult != DataDirectoryLock.LockResult.success) {
                        // No error message is shown when the result is upgradeDeclined; every
                        // other failure shows one, with specific text for incompatibleVersion.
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
                        try {
                            DataDirectoryLock.lockDataDirectory(true);
                        } catch (IOException e1) {
                            // Failing to relock the old directory is unrecoverable here, so it is
                            // rethrown unchecked.
                            throw new RuntimeException("Couldn't lock old data!", e1);
                        }
                        success.set(false);
                    }
                } catch (IOException e1) {
                    restoreDataLocation(currentLocation, e1, parent);
                    success.set(false);
                } finally {
                    if (shutdownFirst) {
                        ((ISeekFrame) GuiUtilities.getMainFrame()).startupAfterShutdown();
                    }
                }
            }
        };
        // The result reflects the switch only if tryShutdown has run the callback by the time it
        // returns; without a shutdown, the switch runs synchronously.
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
     * Points DataDirectory back at the old location and relocks it before showing the exception
     * message; if relocking fails, it throws unchecked instead.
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
     * True only if the folder has a subdirectory named local or .localDatabase that itself
     * contains a subdirectory named data. Throws if the argument is not a directory.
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
        // The check for an empty folder uses all entries, not just the subdirectories listed
        // above.
        File[] files = newUserDirectory.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }


        boolean foundData = false;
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
     * Returns null for a name that is not in lookAndFeelNames.
     */
    public static String getLookAndFeelClassName(String name) {
        return (String) lookAndFeelClassNames.get(name);
    }

    @Override
    public final boolean isReadOnly() {
        return false;
    }
}
