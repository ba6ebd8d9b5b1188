/*
 * Holds the settings for connecting straight to a database server over JDBC and turns them into a
 * loaded driver and a database accessor. The constructor builds the option fields and wires their
 * dependencies. A vendor listener pushes each vendor's default port, driver class and URL prefix
 * into the fields that apply while the custom toggles are off. Before connecting,
 * verifyOptionsAreValid or getDriver runs copyDriverIfNecessary, which may copy a user-supplied
 * driver jar into the driver directory and repoint the location option at the copy. getDriver then
 * loads the configured class from that jar, and createAccessorForOptions hands it to a new
 * connection pool along with the connection string and credentials.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.ResultListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Builds on ConnectionMethodOptions, whose host, user name and password options are reused here
 * alongside the fields below.
 */
final class DirectConnectionOptions extends ConnectionMethodOptions {

    private final Options.ComboBoxOption<DatabaseVendorOptionValue> vendorOption;
    protected final Options.StringOption databaseNameOption;
    private final Options.IntegerOption portOption;
    private final Options.BooleanOption useCustomPortOption;
    private final Options.BooleanOption useCustomDriverOption;
    private final Options.BooleanOption useCustomPrefixAndDriverClassNameOption;
    private final Options.StringOption urlPrefixOption;
    private final Options.StringOption driverClassNameOption;
    private final Options.FileSelectionOption customDriverLocationOption;
    private final Options.BooleanOption useCustomConnetionStringOption;
    private final Options.StringOption customConnectionStringOption;

    /**
     * Folder that custom driver jars are copied into; a jar whose stored path no longer exists is
     * also looked up here by file name.
     */
    private final File driverDirectory;
    /**
     * Optional. When it is null, verifyOptionsAreValid skips the duplicate-account check;
     * otherwise it rejects any unique id that the checker does not accept.
     */
    private final ResultListener<String> uniqueIdChecker;


    /**
     * Shown by the help button next to the custom-driver checkbox, and appended to the error when
     * a vendor that needs its own driver has no jar.
     */
    private static final String CUSTOM_DRIVER_REQUIRED_EXPLANATION = Program.name() + " comes bundled with drivers for all supported databases except, due to license constraints, MySQL. " +
            "To connect to a MySQL database, download and unpack Connector/J from " +
            "the <a href=\"http://www.mysql.com/products/connector/j/\">MySQL website</a>. " +
            "You need a file called <i>mysql-connector-java-5.1.0-bin.jar</i> or similar. " +
            "If you are using a driver other than Connector/J, you may also have to set a custom driver class name and URL prefix in the options below.";

    private static final String CUSTOM_CONNECTION_STRING_URL = Program.name() + " will normally use the host URL, port and database name to construct the connection URL " +
            "using the most common JDBC format.  However you may need to specify your own when using a custom driver.\n\n" +
            "This can also be done to take advantage of some of the advanced features of some JDBC drivers.  " +
            "See the driver documentation for more details.";

    /**
     * Same as the three-argument constructor with no unique-id checker, so duplicate accounts are
     * not detected.
     */
    public DirectConnectionOptions(String batchPassword, File driverDirectory) {
        this(batchPassword, driverDirectory, null);
    }
    
    public DirectConnectionOptions(String batchPassword, File driverDirectory, ResultListener<String> uniqueIdChecker) {
        super(batchPassword);
        this.driverDirectory = driverDirectory;
        this.uniqueIdChecker = uniqueIdChecker;

        databaseNameOption = addStringOption("databaseName", "Database Name:", "");

        beginAlignHorizontally("Port:", false);
        // The range 0 to 65535 covers every TCP port. The field is tied to the Custom box below;
        // while it is off, the field carries the vendor default set by the listener.
        portOption = addIntegerOption("port", "", 0, 0, 65535);
        useCustomPortOption = addBooleanOption("custom_port", "Custom", false);
        endAlignHorizontally();
        useCustomPortOption.addDependent(portOption, true);

        // Adds one combo entry per DatabaseVendor constant, each obtained through instanceOf, so
        // setVendor later supplies the same cached objects.
        List<DatabaseVendorOptionValue> vendorOptionValues = new ArrayList<DatabaseVendorOptionValue>();
        for (DatabaseVendor vendor : DatabaseVendor.values()) {
            vendorOptionValues.add(DatabaseVendorOptionValue.instanceOf(vendor));
        }
        vendorOption = addComboBoxOption("databaseVendor", "Database Vendor:", vendorOptionValues, DatabaseVendorOptionValue.instanceOf(DatabaseVendor.getDefault()));

        beginAlignHorizontally("", false);
        useCustomDriverOption = addBooleanOption("useDifferentDriver", "Use your own driver", false);
        useCustomDriverOption.setAdvanced(true);
        // Paired with setEnabled in the listener: for vendors that require a custom driver, the
        // checkbox is disabled and takes this value of true.
        useCustomDriverOption.setDisabledValue(true);
        addCustomComponent(createShowHelpButton("Custom driver required for MySQL", CUSTOM_DRIVER_REQUIRED_EXPLANATION)).setAdvanced(true);
        endAlignHorizontally();

        customDriverLocationOption = addFileSelectionOption("customDriverLocation", "Driver .jar file:", "");
        customDriverLocationOption.setSelectionType(0);
        customDriverLocationOption.setAdvanced(true);
        // An empty disabled value means the jar path reads as blank while the custom-driver box is
        // off.
        customDriverLocationOption.setDisabledValue("");

        useCustomPrefixAndDriverClassNameOption = addBooleanOption("useCustomClassAndPrefix", "Custom class name & URL prefix", false);
        useCustomPrefixAndDriverClassNameOption.setAdvanced(true);
        // The class-name-and-prefix toggle only applies while a custom driver is chosen.
        useCustomDriverOption.addDependent(useCustomPrefixAndDriverClassNameOption, true);

        driverClassNameOption = addStringOption("customDriverClassName", "Driver Class Name:", "");
        driverClassNameOption.setAdvanced(true);
        urlPrefixOption = addStringOption("customConnectionPrefix", "Connection URL Prefix:", "");
        urlPrefixOption.setAdvanced(true);
        
        useCustomPrefixAndDriverClassNameOption.addDependent(driverClassNameOption, true);
        useCustomPrefixAndDriverClassNameOption.addDependent(urlPrefixOption, true);
        // With the toggle off, the class name and prefix fall back to their disabled values, which
        // the listener sets to the vendor defaults.
        useCustomPrefixAndDriverClassNameOption.setDisabledValue(false);

        final SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Runs on every vendor change and once below. It refreshes the disabled port,
                // driver class and prefix values to the new vendor's defaults, and locks the
                // custom-driver box for a vendor that cannot work without its own driver.
                DatabaseVendor vendor = getVendor();
                portOption.setDisabledValue(vendor.defaultPort);
                driverClassNameOption.setDisabledValue(vendor.defaultDriverClassName);
                urlPrefixOption.setDisabledValue(vendor.defaultPrefix);
                useCustomDriverOption.setEnabled(!vendor.requiresCustomDriver);

            }
        };
        vendorOption.addChangeListener(listener);
        // Called once by hand so the defaults match the initial vendor before any change event
        // fires.
        listener.objectChanged();

        useCustomDriverOption.addDependent(customDriverLocationOption, true);

        beginAlignHorizontally("", false);
        useCustomConnetionStringOption = addBooleanOption("useCustomUrl", "Specify a custom connection URL", false);
        useCustomConnetionStringOption.setAdvanced(true);
        useCustomConnetionStringOption.setDisabledValue(false);
        useCustomDriverOption.addDependent(useCustomConnetionStringOption, true);
        addCustomComponent(createShowHelpButton("Using a custom connection string", CUSTOM_CONNECTION_STRING_URL)).setAdvanced(true);
        endAlignHorizontally();
        customConnectionStringOption = addStringOption("customUrl", "Connection URL:", "");
        customConnectionStringOption.setAdvanced(true);
        useCustomConnetionStringOption.addDependent(customConnectionStringOption, true);
        // These false dependents are the reverse of the true ones above. Prefix, host, port,
        // database name and vendor make up the built URL, so they are tied to the unchecked state,
        // since a custom URL replaces them all.
        useCustomConnetionStringOption.addDependent(urlPrefixOption, false);
        useCustomConnetionStringOption.addDependent(hostOption, false);
        useCustomConnetionStringOption.addDependent(portOption, false);
        useCustomConnetionStringOption.addDependent(useCustomPortOption, false);
        useCustomConnetionStringOption.addDependent(databaseNameOption, false);
        useCustomConnetionStringOption.addDependent(vendorOption, false);
    }

    /**
     * Builds a help-icon button that opens an information dialog with the given title and message;
     * it is used for both explanation texts.
     */
    private JButton createShowHelpButton(final String title, final String message) {
        JButton button = new JButton(StandardIcons.help.getIcons().getIcon16());
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog(message, title, null, Dialogs.DialogIcon.INFORMATION);
            }
        });
        return button;
    }

    private boolean isUseCustomDriver() {
        return useCustomDriverOption.getValue();
    }

    String getUserName() {
        return (String) userNameOption.getValue();
    }

    /**
     * Ticks both custom toggles and stores the class name, prefix and jar path. It then calls
     * getDriver to copy and load the driver at once; if that throws DriverLoadException, the
     * option values stay as set.
     */
    void setCustomDriver(final String driverClassName, final String urlPrefix, final String driverLocation) throws DriverLoadException {
        useCustomDriverOption.setValue(true);
        useCustomPrefixAndDriverClassNameOption.setValue(true);
        urlPrefixOption.setValue(urlPrefix);
        driverClassNameOption.setValue(driverClassName);
        customDriverLocationOption.setValue(driverLocation);
        getDriver();
    }

    void setUserName(String defaultUser) {
        userNameOption.setValue(defaultUser);
    }

    String getPassword() {
        return passwordOption.getPassword();
    }

    void setPassword(String password) {
        passwordOption.setPassword(password);
    }

    DatabaseVendor getVendor() {
        return ((DatabaseVendorOptionValue)vendorOption.getValue()).databaseVendor;
    }

    void setVendor(DatabaseVendor databaseVendor) {
        vendorOption.setValue(DatabaseVendorOptionValue.instanceOf(databaseVendor));
    }

    @Override
    public String getConnectionString() {
        if (useCustomConnetionStringOption.getValue()) {
            return customConnectionStringOption.getValue();
        } else {
            return urlPrefixOption.getValue() + hostOption.getValue() + ":" + getPort() + "/"  + databaseNameOption.getValue();
        }
    }

    @Override
    protected String getNiceNameForUsers() {
        // Users see this account under its database name.
        return getDatabaseName();
    }

    @Override
    public RemoteDatabaseApi createAccessorForOptions(ServiceExceptionHandler exceptionHandler) throws DatabaseServiceException {
        try {
            // getDriver may copy the jar and load its class before the pool is built; a
            // DriverLoadException is rethrown as a DatabaseServiceException.
            return new FolderDocumentDatabase(new ConnectionPool(getUserName(), getPassword(), getVendor(), getConnectionString(), getDriver()), exceptionHandler);
        } catch (DriverLoadException e) {
            throw new DatabaseServiceException(e, "Could not load driver", false);
        }
    }

    private String getDriverClassName() {
        return (String) driverClassNameOption.getValue();
    }

    private String getDriverLocation() {
        // The jar path counts only while the custom-driver box is on; otherwise this returns the
        // empty string.
        return isUseCustomDriver() ? (String) customDriverLocationOption.getValue() : "";
    }

    private ClassLoader getDriverClassLoader() {
        // Starts with this class's own loader. When the jar path converts to a URL, it swaps in a
        // URLClassLoader over that single jar with the same loader as parent. On a
        // MalformedURLException, the stack trace is printed and the plain loader is kept.
        ClassLoader classLoader = getClass().getClassLoader();
        try {
            URL url = new File(getDriverLocation()).toURL();
            classLoader = new URLClassLoader(new URL[]{url}, getClass().getClassLoader());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return classLoader;
    }

    /**
     * Returns null on success, or else a message for the user, and does nothing unless a custom
     * driver is chosen. An empty path gives a vendor-specific message. A path that does not exist
     * is retried by file name inside driverDirectory; if the jar is found there, the option is
     * repointed and preferences are saved. A jar stored elsewhere is copied into driverDirectory,
     * overwriting any file of the same name, and the option is repointed to the copy.
     */
    private String copyDriverIfNecessary() {
        if(isUseCustomDriver()) {
            if(getDriverLocation().equals("")) {
                DatabaseVendor vendor = getVendor();
                if(vendor.requiresCustomDriver) {
                    return "To connect to a " + vendor.description + " database, you must supply a driver in the advanced options. " + CUSTOM_DRIVER_REQUIRED_EXPLANATION;
                } else {
                    return "You have selected to use a custom driver, but haven't supplied a driver .jar file.";
                }

            }
            File driverFile = new File(getDriverLocation());
            if(!driverFile.exists()) {
                File fileInDriverDirectory = new File(driverDirectory, driverFile.getName());
                if (fileInDriverDirectory.exists()) {
                    customDriverLocationOption.setValue(fileInDriverDirectory.getAbsolutePath());
                    savePreferences();
                    return null;
                }
                return "The specified driver file doesn't exist: " + driverFile;
            }
            // Comparing absolute parent folders skips the copy when the jar already sits in the
            // driver directory.
            if(!driverFile.getParentFile().getAbsoluteFile().equals(driverDirectory.getAbsoluteFile())) {
                if(!driverDirectory.exists()) {
                    driverDirectory.mkdir();

                }
                File copiedFile = new File(driverDirectory.getAbsolutePath() + File.separator + driverFile.getName());
                try {
                    FileUtilities.copyFile(driverFile, copiedFile, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                } catch (IOException e) {
                    return "Error loading driver from " + copiedFile + ": " + e.getMessage();
                }
                customDriverLocationOption.setValue(copiedFile.getAbsolutePath());
            }
        }
        return null;
    }

    @Override
    public String verifyOptionsAreValid() {
        // Returns null when valid, or else the first problem found as a message. The required
        // fields depend on the mode: only the URL when a custom connection string is used,
        // otherwise user name, host and database name. A value that is blank after trimming counts
        // as missing.
        List<String> missingOptions = new LinkedList<String>();
        Options.StringOption[] requiredOptions;
        if(useCustomConnetionStringOption.getValue()) {
            requiredOptions = new Options.StringOption[]{customConnectionStringOption};
        } else {
            requiredOptions = new Options.StringOption[]{userNameOption, hostOption, databaseNameOption};
        }

        for (Options.StringOption requiredOption : requiredOptions) {
            if (requiredOption.getValue().trim().length() == 0) {
                missingOptions.add(requiredOption.getLabel());
            }
        }
        if (!missingOptions.isEmpty()) {
            // Labels are joined with commas and the verb follows the count; for example, a blank
            // database name alone gives "The following required field is missing: Database Name:."
            return "The following required field" + (missingOptions.size() == 1 ? " is" : "s are") + " missing: " + StringUtilities.join(", ", missingOptions) + ".";
        }
        if(uniqueIdChecker != null && !uniqueIdChecker.resultAccepted(getDatabaseUniqueId())) {
            return "You have already set up this account.";
        }
        // Validation ends by running the driver copy, so a passing check can move the jar and
        // change the stored path.
        return copyDriverIfNecessary();
    }

    Driver getDriver() throws DriverLoadException {
        // The jar must be in place before the class loader is built from its path.
        String copyDriverError = copyDriverIfNecessary();
        if(copyDriverError != null) {
            throw new DriverLoadException("Error copying driver file: " + copyDriverError);
        }
        ClassLoader classLoader = getDriverClassLoader();
        try {
            // Loads and initializes the configured class through the jar's loader and creates an
            // instance with its no-argument constructor. Any failure, including a class that is
            // not a Driver, is wrapped in a DriverLoadException.
            return (Driver) Class.forName(getDriverClassName(), true, classLoader).newInstance();
        } catch (Exception e) {
            throw new DriverLoadException("Error loading driver", e);
        }
    }

    String getHost() {
        return (String) hostOption.getValue();
    }

    void setHost(String host) {
        hostOption.setValue(host);
    }

    private int getPort() {
        // Unboxes the option value; while the Custom box is off, this is the vendor default port.
        return (Integer)portOption.getValue();
    }

    void setCustomPrefix(String customUrlPrefix) {
        urlPrefixOption.setValue(customUrlPrefix);
    }

    String getDatabaseName() {
        return (String) databaseNameOption.getValue();
    }

    void setDatabaseName(String databaseName) {
        databaseNameOption.setValue(databaseName);
    }

    /**
     * Combo-box entry wrapping a DatabaseVendor, labelled with the vendor's short name and
     * description.
     */
    private static class DatabaseVendorOptionValue extends Options.OptionValue {
        private final DatabaseVendor databaseVendor;
        /**
         * Holds one entry per vendor and is shared by every options instance.
         */
        private static final Map<DatabaseVendor, DatabaseVendorOptionValue> instances = new HashMap<DatabaseVendor, DatabaseVendorOptionValue>();

        static DatabaseVendorOptionValue instanceOf(DatabaseVendor databaseVendor) {
            // Synchronized, so concurrent callers asking for the same vendor get one object.
            // Repeated calls return that same object, which matches the entries in the combo list.
            synchronized (instances) {
                if(!instances.containsKey(databaseVendor)) {
                    instances.put(databaseVendor, new DatabaseVendorOptionValue(databaseVendor));
                }
                return instances.get(databaseVendor);
            }
        }

        private DatabaseVendorOptionValue(DatabaseVendor databaseVendor) {
            super(databaseVendor.shortName, databaseVendor.description);
            this.databaseVendor = databaseVendor;
        }
    }


    @Override
    public String toString() {
        // The account's unique id serves as its string form.
        return getDatabaseUniqueId();
    }
}
