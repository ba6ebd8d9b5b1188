package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.agents.AgentStore;
import com.nordedex.core.annotations.AnnotationStorage;
import com.nordedex.core.repository.LocalRepository;
import com.nordedex.geneious.common.GeneiousUtils;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.iseek.gui.HelpFrame;
import com.nordedex.iseek.gui.HistorySearchField;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.virion.jam.util.BrowserLauncher;

/**
 * Preferences pane for the data storage location, look and feel, search history and connection
 * settings. The values come from GeneralPreferences and are written back in applyChanges.
 */
public class GeneralPreferencePane extends AbstractPreferencePane {

    public JTextField hostField;
    public JTextField portField;
    public JComboBox lookNFeelBox;
    private ComboBoxModel lookNFeelModel;
    private JLabel lnfLabel;

    public JComboBox connectTypeCombo;
    private JTextField databaseLocation;
    public JFileChooser fileChooser;

    private GeneralInfo generalInfo;

    private String proxyHost = "";
    private String proxyPort = "";
    private JTextField configFileField;

    private int prevLooknFeel;
    // whether browser connection settings were selected when the settings were last applied
    private boolean browserWasSelected;

    /**
     * Creates the general preferences pane
     */
    public GeneralPreferencePane(String optionsPaneName) {

        super(optionsPaneName);
    }

    public final Icon getIcon() {
        return null;
    }

    /**
     * The display names are also the keys of lookAndFeelClassNames and the values stored as
     * platform, so renaming an entry breaks lookup of saved choices.
     */
    public static final String[] lookAndFeelNames = { "System", "Cross Platform", "Metal", "Motif", "GTK+"};

    public static Map lookAndFeelClassNames = new HashMap();

    static {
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
        removeAll();
        addSectionHeader("General settings");
        // The chooser opens in the current data directory and allows only directories, because the
        // data location must be a directory.
        fileChooser = new JFileChooser(Utils.getUserDataDirectory());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setApproveButtonText("Select");
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setDialogTitle("Select data storage location");
        generalInfo = GeneralPreferences.loadPreferences();
        String[] values = { "Use direct connection", "Use browser connection settings", "Use Proxy Server", "Use auto config file" };
        connectTypeCombo = new JComboBox(values);
        // The connection choice is stored as one of the combo strings, and the comparisons
        // throughout this class match those exact strings.
        connectTypeCombo.setSelectedItem(generalInfo.locale);
        // Records the starting state so the restart notice appears only when browser settings are
        // newly chosen.
        browserWasSelected = generalInfo.locale.equals(values[1]);
        databaseLocation = new JTextField(Utils.getUserDataDirectory().getAbsolutePath());
        JButton chooseDirectoryButton = new JButton("Browse");
        chooseDirectoryButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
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
        lookNFeelModel.setSelectedItem(generalInfo.platform);
        // Recording the starting index before updateRestartMessage keeps the notice blank when the
        // pane first opens.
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
        hostField = new JTextField(generalInfo.lastName,  15);
        addLabeledComponent("Proxy host", hostField, false);
        portField = new JTextField();
        addLabeledComponent("Proxy port", portField, false);
        hostField.setMinimumSize(hostField.getPreferredSize());
        configFileField = new JTextField(generalInfo.emailAddress,  15);
        addLabeledComponent("Config file location", configFileField, false);
        configFileField.setMinimumSize(configFileField.getPreferredSize());
        JButton helpButton = new JButton(new AbstractAction("Proxy Help...") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    // The troubleshooting page is expected beside the manual, so only the manual
                    // URL's parent path is kept and the file name is appended to it.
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
        portField.setText(generalInfo.firstName);
        proxyPort = generalInfo.firstName;
        proxyHost = generalInfo.lastName;
        portField.setColumns(4);
        portField.setMinimumSize(portField.getPreferredSize());
        // Host and port are editable only for "Use Proxy Server", and the config file field only
        // for "Use auto config file".
        setProxyFieldsEnabled(generalInfo.locale.equals("Use Proxy Server"), generalInfo.locale.equals("Use auto config file"));
        lnfLabel.setHorizontalAlignment(SwingConstants.CENTER);
        addFullWidthComponent(lnfLabel);
        // Listeners are attached last, so setting the initial selections above fires no change
        // handling.
        addListeners();
    }

    private void addListeners() {
        connectTypeCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                boolean shouldEnableProxy = evt.getItem().equals("Use Proxy Server");
                boolean shouldEnableAutoConfig = evt.getItem().equals("Use auto config file");
                setProxyFieldsEnabled(shouldEnableProxy, shouldEnableAutoConfig);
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
        // The restart notice is shown when the look and feel differs from the last applied one, or
        // when browser settings are chosen after a different method had been applied.
        if(prevLooknFeel != lookNFeelBox.getSelectedIndex() || (!browserWasSelected && connectTypeCombo.getSelectedIndex() == 1)) {
            lnfLabel.setText(Program.getProgramName() + " must be restarted for changes to take effect!");
        }else {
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
     * Returns false and leaves the stored preferences unchanged whenever a check fails or the user
     * cancels. The data location is handled first, then the connection settings, and nothing is
     * saved until all of these steps have passed.
     */
    public final boolean applyChanges() {
        boolean useBrowser = false;
        String proxyServer = "";
        String proxyPort = "";
        String autoConfigurationFile = "";
        String lastName = "";
        generalInfo.locale = (String) connectTypeCombo.getSelectedItem();
        File newLocation = new File(databaseLocation.getText());
        File currentLocation = Utils.getUserDataDirectory();
        // Paths are compared as absolute strings, so two different spellings of the same directory
        // count as a change.
        if(!newLocation.getAbsolutePath().equals(currentLocation.getAbsolutePath())) {
            if(LocalRepository.isNested()) {
                GuiUtils.showMessage(null,Program.getProgramName() + " is currently accessing your " +
                        "Local Documents" + " so your" +
                        "data location cannot be changed at this moment.\nPlease wait until it has finished and try again.",
                        "Local Documents in use", JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // A missing location is created only with the user's consent. Once created, it passes
            // the checks below as a new, empty directory.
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

                // Only subdirectories are counted, so a directory that holds just plain files
                // still passes as empty. Any other directory is accepted only if it contains
                // local/data.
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
            // This also catches an existing path that is a plain file.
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
            int result = JOptionPane.showConfirmDialog(null, movePanel, "Copy old data?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if(result == JOptionPane.YES_OPTION) {
                // This assumes the pane sits inside a JDialog. The cast fails if it does not.
                JDialog rootPane = (JDialog)getRootPane().getParent();
                final DelayDialog dialog = new DelayDialog(rootPane, "Copying data...");
                // The result is held in a one-element array so the worker thread can report back.
                // It starts as true, so only an IOException marks the copy as failed.
                final boolean[] copyCompleted = {true};
                Runnable copyRun = new Runnable() {
                    public void run() {
                        try {
                            Utils.sleepReturningInterrupted(200);
                            // The application lock is released before any files are moved, and it
                            // is taken again further down once the new directory is set.
                            Utils.releaseApplicationLock();
                            if(deleteOldCheckBox.isSelected()) {
                                // The new directory is removed first so the rename can take its
                                // place. If the rename fails, for example across file systems, the
                                // data is copied and then the old copy is deleted.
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
                // The worker hides this dialog when it finishes, and copyCompleted is read only
                // after setVisible returns.
                dialog.setVisible(true);
                if(!copyCompleted[0]) {
                    GuiUtils.showMessage(null, "Failed to copy data to new location.", "Copy failed", JOptionPane.WARNING_MESSAGE);
                    return false;
                }
            }

            if(result == JOptionPane.CANCEL_OPTION) {
                return false;
            }
            // Both YES and NO switch to the new location. With NO nothing is copied, but the
            // delete checkbox is still honoured.
            if(result == JOptionPane.YES_OPTION || result == JOptionPane.NO_OPTION) {
                Utils.setUserDataDirectory(newLocation);
                if(result == JOptionPane.NO_OPTION) {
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
                // The lock is acquired only after setUserDataDirectory, so it is taken for the new
                // location.
                Utils.acquireApplicationLock();
            }
            // Plugins, agents and annotation storage are reloaded after any change of data
            // location.
            PluginManager.reloadPlugins();
            AgentStore.reloadAgents();
            AnnotationStorage.reset();
        }
        if(!connectTypeCombo.getSelectedItem().equals("Use direct connection")) {
            if(connectTypeCombo.getSelectedItem().equals("Use Proxy Server")) {
                proxyPort = portField.getText();
                try {
                    int port = Integer.parseInt(proxyPort);
                    // Accepts 0 to 9000 inclusive. For example, "8080" passes, while "9001" or
                    // "abc" is rejected.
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
                proxyServer = proxyHost;
                // this.proxyPort is the field, filled from saved preferences or by
                // loadProxyFromPac, not the local variable of the same name.
                proxyPort = "" + this.proxyPort;
                autoConfigurationFile = configFileField.getText();
                hostField.setText(proxyServer);
                portField.setText(proxyPort);
            }
        }
        // The saved proxyType is kept only when host and port are unchanged. Otherwise it is reset
        // to "", which makes applySystemProxySettings probe HTTP and then SOCKS again.
        if(proxyServer.equals(generalInfo.lastName) && proxyPort.equals(generalInfo.firstName)) {
            lastName = generalInfo.phoneNumber;
        }
        try {
            // useSystemProxies is true only for browser settings and is set to false for every
            // other method.
            System.setProperty("java.net.useSystemProxies", useBrowser + "");
        } catch (Exception e) {
            GeneiousUtils.handleException("Could not set Use browser connection settings" + "\n\n", e);
            return false;
        }
        // Empty values do not overwrite saved ones, so choosing a direct connection keeps the
        // previous host, port and config file.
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
        // The new values become the baseline for the restart notice.
        browserWasSelected = connectTypeCombo.getSelectedIndex() == 1;
        prevLooknFeel = lookNFeelBox.getSelectedIndex();
        GeneralPreferences.savePreferences(generalInfo);
        // The saved settings are reloaded and applied, so this returns false if neither HTTP nor
        // SOCKS works with a new proxy.
        return GeneralPreferences.applySystemProxySettings();
    }

    /**
     * Downloads the specified .pac file and reads the proxy host and port from it
     * @param url the URL to read from
     * @return true if a proxy host and a numeric port were found
     */
    private boolean loadProxyFromPac(URL url) {
        // Any URL whose file part lacks ".pac" is rejected without connecting.
        if(url.getFile().indexOf(".pac") == -1) {
            return false;
        }
        String result = "";
        StringBuilder autoConfigBuffy = new StringBuilder();
        try {
            URLConnection connection = url.openConnection();
            // The timeout applies to connecting only. No read timeout is set.
            connection.setConnectTimeout(5000);
            InputStream stream = connection.getInputStream();
            BufferedInputStream autoConfigStream = new BufferedInputStream(stream);
            int currChar;
            char c;
            while((currChar = autoConfigStream.read()) != -1) {
                // Each byte becomes one char, so multi-byte text is not decoded.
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
        // Each pass cuts the text just after a PROXY or SOCKS keyword, with SOCKS winning when
        // both occur. The loop ends with the text that follows the last keyword reached.
        while(result.indexOf("PROXY") != -1 || result.indexOf("SOCKS") != -1 ) {
            if(result.indexOf("PROXY") != -1) {
                index = result.indexOf("PROXY") + 5;
            }
            if(result.indexOf("SOCKS") != -1) {
                index = result.indexOf("SOCKS") + 5;
            }
            result = result.substring(index).trim();
        }
        // The port is taken as exactly the four characters after the first colon. For example,
        // "host:8080; DIRECT" gives "host:8080", and anything non-numeric in those four characters
        // returns false.
        String set = result.substring(0, result.indexOf(":") + 5);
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
     * Returns null for a name that is not one of lookAndFeelNames.
     */
    public static String getLookAndFeelClassName(String name) {
        return (String) lookAndFeelClassNames.get(name);
    }

    @Override
    public final boolean isReadOnly() {
        return false;
    }
}
