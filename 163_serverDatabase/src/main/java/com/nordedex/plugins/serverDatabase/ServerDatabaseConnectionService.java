/*
 * Keeps one child service per stored server database account and swaps each between a connected
 * ServerDatabaseService and a DisconnectedServerDatabaseService through the listener given to
 * initialize. Account identifiers are stored as a comma-joined list under "existing_identifiers"
 * in the shared preferences node, and each identifier also keys that account's stored connection
 * options. At startup, initialize loads every stored account and connects it. Connecting acquires
 * a connection and checks the schema, setting it up or upgrading it if needed; any error message
 * it records decides which kind of child service is added. Each DatabaseAccount gets the callbacks
 * object so it can ask the service to connect, edit, disconnect, retry or remove it.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.ResultListener;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Service for all server database operations
 *
 */
final class ServerDatabaseConnectionService extends GeneiousServiceWithPanel {
    /**
     * Set by initialize. Every child-service add or remove goes through it, so account methods
     * must not run before initialize.
     */
    private GeneiousServiceListener listener;
    /**
     * Shared node; identifier reads and read-modify-writes synchronize on it so concurrent
     * registers and removes don't lose each other's changes.
     */
    private final Preferences preferences;
    private final File dataFolder;
    /**
     * Passed to checkSchema on each connection attempt.
     */
    private final File setupScriptsFolder;

    /**
     * Accepts a proposed identifier only when no current child service already has it, so a new
     * account cannot share an ID with an existing one.
     */
    private final ResultListener<String> uniqueIdentifierListener = new ResultListener<String>() {
        public boolean resultAccepted(String result) {
            return !hasChildService(result);
        }
    };

    /**
     * Handed to every DatabaseAccount made in connect; these methods let an account drive its own
     * connect, edit, disconnect, retry and removal.
     */
    private AccountCallbacks callbacks = new AccountCallbacks() {
        public void connect(String name) {
            ProgressFrame progressFrame = new ProgressFrame("Connecting to Server Database", "Connecting...", 1000, true);
            // Connecting runs on its own thread and reports to a new cancellable progress frame,
            // keeping the caller free.
            new AccountConnectThread(this, "Connecting " + name, progressFrame, name).start();
        }

        public String editAccount(String accountName) {
            return ServerDatabaseConnectionService.this.editAccount(accountName);
        }

        public void disconnect(String accountName) {
            ServerDatabaseConnectionService.this.disconnect(accountName);
        }

        public void extendTimeout(String accountName, long timeToWaitTilRetry) {
            // Disconnects now and keeps retrying in the background, waiting timeToWaitTilRetry
            // between failed attempts.
            scheduleRetry(accountName, timeToWaitTilRetry);
        }

        public void removeDatabase(String accountName) {
            // If updating or flushing the identifier list fails, removeAccount throws before the
            // listener is told, so the child service stays listed.
            try {
                removeAccount(accountName);
            } catch (BackingStoreException e) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Could not remove database");
            }
        }
    };

    /**
     * Replaces the disconnected child service named name with a fresh connection attempt; returns
     * null on success or the error message, which then appears on the replacement disconnected
     * service.
     */
    final String reconnect(String name) {
        ServerDatabaseConnectionOptions options = new ServerDatabaseConnectionOptions("", dataFolder);
        options.restorePreferences(toStoredKey(name), true);
        // The cast needs the current child to be a disconnected service; scheduleRetry checks this
        // before calling.
        DisconnectedServerDatabaseService disconnectedService = (DisconnectedServerDatabaseService)getChildService(name);
        DatabaseAccount account = disconnectedService.server;
        // The old placeholder is removed before connectAccount adds its replacement, so only one
        // child for this account is added back, whether connected or not.
        listener.childServiceRemoved(disconnectedService);
        return connectAccount(disconnectedService.getFolderName(), account);
    }

    /**
     * Precondition: the child under name is a connected ServerDatabaseService, otherwise the cast
     * fails.
     */
    final void disconnect(String name) {
        ServerDatabaseService service = (ServerDatabaseService)getChildService(name);
        DatabaseAccount serviceContext = service.serviceContext;
        // Locking the account makes the status change, commit and service swap one step for any
        // other code synchronized on the same account.
        synchronized (serviceContext) {
            serviceContext.setConnectionStatus(ConnectionStatus.Disconnecting);
            // Pending changes are committed before the connected service is removed from the
            // listener.
            service.commitChanges();
            // The placeholder keeps the same account and folder name so reconnect can later
            // rebuild the connected service from it.
            DisconnectedServerDatabaseService disconnectedService = new DisconnectedServerDatabaseService(serviceContext, service.getFolderName(), "This account is currently disconnected.");
            listener.childServiceRemoved(service);
            listener.childServiceAdded(disconnectedService);
        }
    }

    private void scheduleRetry(final String accountName, final long timeToWait) {
        disconnect(accountName);
        new Thread("Connection retry for server database: " + accountName) {
            @Override
            public void run() {
                String errorMessage;
                do {
                    // Loop ends once the account no longer has a disconnected child: it was
                    // reconnected, removed or replaced elsewhere; getChildService returns null for
                    // a removed account, so instanceof is false. Example: first reconnect fails,
                    // sleep timeToWait, second succeeds and returns null, loop ends.
                    if(getChildService(accountName) instanceof DisconnectedServerDatabaseService) {
                        errorMessage = reconnect(accountName);
                        if (errorMessage != null) {
                            ThreadUtilities.sleep(timeToWait);
                        }
                    } else {
                        errorMessage = null;
                    }
                } while(errorMessage != null);
            }
        }.start();
    }

    /**
     * Only stores its arguments; connections start in initialize.
     */
    public ServerDatabaseConnectionService(final Preferences preferences, final File dataFolder, final File setupScriptsFolder) {
        this.preferences = preferences;
        this.dataFolder = dataFolder;
        this.setupScriptsFolder = setupScriptsFolder;
    }

    /**
     * A new panel is built on every call.
     */
    public JPanel getPanel() {
        return new ServerDatabaseMainPanel(this);
    }

    /**
     * Retrieves the identifiers stored in {@link #preferences}.
     *
     * @return a List containing an identifier for each server database account previously
     *         attached.  This List may be empty but if it is not it will contain no nulls.
     */

    private List<String> loadIdentifiers() {
        synchronized(preferences) {
            String identifierLine = preferences.get("existing_identifiers", "");
            // Without this check, splitting "" would yield one empty identifier instead of none.
            if(identifierLine.equals("")) {
                return Collections.emptyList();
            }
            // Example: "a,b" gives [a, b]. Arrays.asList is fixed-size, so callers copy into a
            // LinkedHashSet before changing it.
            return Arrays.asList(identifierLine.split(Pattern.quote(",")));
        }
    }

    private void saveIdentifiers(Iterable<String> identifiers) {
        // All identifiers are checked before anything is written, so a bad one leaves the stored
        // list unchanged.
        for (String identifier : identifiers) {
            // Comma is the separator, so an identifier "a,b" would load back as two identifiers.
            if(identifier.contains(",")) {
                throw new IllegalArgumentException("Identifier must not contain ,, but got " + identifier);
            }
        }
        synchronized(preferences) {
            preferences.put("existing_identifiers", StringUtilities.join(",", identifiers));
        }
    }

    /**
     * The preferences key for an account is its identifier unchanged.
     */
    private String toStoredKey(String uniqueIdentifier) {
        return uniqueIdentifier;
    }

    /**
     * Stores the unique identifier in {@link #preferences}.
     *
     * @param uniqueIdentifier the unique identifier to store.
     * @return The uniqueIdentifier parameter.
     */
    private String registerIdentifier(String uniqueIdentifier) {
        synchronized(preferences) {
            // LinkedHashSet keeps stored order and ignores duplicates; the list is rewritten only
            // when the identifier is new.
            Set<String> identifiers = new LinkedHashSet<String>(loadIdentifiers());
            if(!identifiers.contains(uniqueIdentifier)) {
                identifiers.add(uniqueIdentifier);
                saveIdentifiers(identifiers);
            }
            return uniqueIdentifier;
        }
    }

    /**
     * Reads all the stored {@link ServerDatabaseConnectionOptions} from {@link #preferences}
     *
     * @return A List, possibly empty, containing all server database accounts stored in the preferences.
     */
    private List<ServerDatabaseConnectionOptions> loadAllOptions() {
        synchronized(preferences) {
            // The whole load-and-prune pass holds the preferences lock so no other thread changes
            // the list midway.
            Set<String> identifiers = new LinkedHashSet<String>(loadIdentifiers());
            List<ServerDatabaseConnectionOptions> toReturn = new LinkedList<ServerDatabaseConnectionOptions>();
            List<String> toDelete = new LinkedList<String>();
            for (String identifier : identifiers) {
                String key = toStoredKey(identifier);
                if(key == null) {
                    toDelete.add(identifier);
                    continue;
                }
                ServerDatabaseConnectionOptions optionsForIdentifier = new ServerDatabaseConnectionOptions(key, dataFolder);
                optionsForIdentifier.restorePreferences();
                // Options stored under an identifier must report that same unique ID; otherwise
                // the identifier is dropped from the list.
                if(optionsForIdentifier.getDatabaseUniqueId().equals(identifier)) {
                    toReturn.add(optionsForIdentifier);
                } else {
                    // we clearly have a bad identifier
                    toDelete.add(identifier);
                }
            }
            // removeAll returns true only if something was dropped, so the list is rewritten only
            // after pruning.
            if(identifiers.removeAll(toDelete)) {
                saveIdentifiers(identifiers);
            }
            return toReturn;
        }
    }

    private void saveOptions(ServerDatabaseConnectionOptions options) {
        String uniqueId = options.getDatabaseUniqueId();
        synchronized(preferences) {
            // Registering and saving happen under one lock so the identifier list and options stay
            // in step for other readers.
            uniqueId = registerIdentifier(uniqueId);
            options.savePreferences(uniqueId);
        }
        try {
            // A failed flush is reported as information only; the account can still be used in
            // this session.
            preferences.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog(Program.name() + " was unable to save the details of the " +
                    "database.  This will mean that you will have to enter these details in again the next time " +
                    "you wish to use this database, however you can still use it now without any problems.",
                    "Could not save database details", GuiUtilities.getMainFrame(),
                    Dialogs.DialogIcon.INFORMATION
            );
        }
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        // Stored first because connect adds child services through the listener.
        this.listener = listener;
        final List<ServerDatabaseConnectionOptions> allDatabases = loadAllOptions();
        if(!allDatabases.isEmpty()) {
            final ProgressFrame progressFrame = new ProgressFrame("Connecting to Server Databases", "", 2000, true);
            // Progress is split into one subtask per stored account.
            final CompositeProgressListener allProgress = new CompositeProgressListener(progressFrame, allDatabases.size());
            for (ServerDatabaseConnectionOptions options : allDatabases) {
                // Cancelling skips the remaining accounts; accounts already connected stay
                // connected.
                if(allProgress.isCanceled()) {
                    break;
                }
                allProgress.beginSubtask("Connecting to " + options.getDatabaseName() + " on " + options.getHost());
                try {
                    connect(options, options.getDriver());
                } catch (DriverLoadException e) {
                    Dialogs.showMessageDialog("Error loading driver: " + e.getMessage(), "Error initializing database " + options.getDatabaseName(), null, Dialogs.DialogIcon.WARNING);
                }
            }
            progressFrame.setComplete();
        }
    }

    /**
     * Synchronized so the duplicate check and the child-service addition happen as one step
     * relative to other connect calls. Returns null, treated as success, when the account is
     * already present.
     */
    private synchronized String connect(ServerDatabaseConnectionOptions details, Driver driver) {
        if(hasChildService(details.getDatabaseUniqueId())) {
            return null;
        }
        String errorMessage = null;
        DatabaseAccount server = new DatabaseAccount(details, driver, callbacks);
        // Accounts not set to connect at startup get a disconnected placeholder and no error
        // message.
        if(details.isConnectOnInitialisation()) {
            errorMessage = connectAccount(details.getDatabaseName(), server);
        } else {
            DisconnectedServerDatabaseService disconnectedService = new DisconnectedServerDatabaseService(server, details.getDatabaseName(), "This account isn't configured to connect on startup.");
            listener.childServiceAdded(disconnectedService);
        }
        return errorMessage;
    }

    /**
     * Always adds exactly one child service: a connected service when errorMessage ends up null,
     * otherwise a disconnected one showing the message. The message is also returned.
     */
    private String connectAccount(String name, DatabaseAccount accountBase) {
        String errorMessage = null;
        ManagedConnection connection = null;
        try {
            connection = accountBase.getConnection().acquireConnection();
            if(checkSchema(name, accountBase.getVendor(), connection, setupScriptsFolder)) {
                // A schema that passes the check can still yield an incompatible-version message,
                // which blocks the connection.
                errorMessage = SchemaUpgrader.getIncompatibleVersionMessage(connection, name);
            } else {
                errorMessage = "Your database " + name + " is not set up correctly for use with " + Program.nameAndVersion() + ".";
            }
        } catch (SQLException e) {
            errorMessage = "An error occurred while connecting this account: " + e.getMessage();
        } finally {
            // Runs even when acquireConnection threw, in which case connection is still null.
            accountBase.getConnection().releaseConnection(connection);
        }
        GeneiousService service;
        if(errorMessage == null) {
            service = new ServerDatabaseService(accountBase, name);
        } else {
            service = new DisconnectedServerDatabaseService(accountBase, name, errorMessage);
        }
        listener.childServiceAdded(service);

        return errorMessage;
    }

    /**
     * Checks that the database is set up for use, setting up an empty database or upgrading an existing one if needed.
     *
     * @param name               name of the database account.
     * @param vendor             Vendor type of the database.
     * @param connection         connection to the database.
     * @param setupScriptsFolder folder containing the database setup scripts.
     * @return true if the database is ready for use (either it was already suitably set up or was successfully
     *         set up or upgraded).  False otherwise.
     * @throws SQLException if there is a problem communicating with the database.
     */
    private static boolean checkSchema(String name, DatabaseVendor vendor, ManagedConnection connection, File setupScriptsFolder) throws SQLException {
        try {
            String currentVersion = SchemaUpgrader.getSchemaVersion(connection);
            // A null schema version means the database is empty, so the user is told and setup
            // runs.
            if(currentVersion == null) {
                Dialogs.showMessageDialog(Program.name() + " has detected that the database you are connecting to " +
                        "is empty.  The database will now be set up for use with " + Program.name() + ".", Program.name() + " Server Database Setup", null,
                        Dialogs.DialogIcon.QUESTION
                );
                return setUpDatabase(vendor, connection);
            } else {
                return SchemaUpgrader.upgradeDatabaseIfNeeded(name, currentVersion, vendor, connection);
            }
        } catch (UnknownSchemaVersionException e) {
            Dialogs.showMessageDialog("Unknown Schema: The following required tables are missing from your database: " +
                    StringUtilities.humanJoin(e.namesOfMissingTables) + ". This should never happen. If it is " +
                    "acceptable to you to lose your data, you can let the administrator reset the database. " +
                    "Otherwise, contact " + Program.errorEmail() + " for help, specifying this error " +
                    "message and the versions of " + Program.name() + " from which you have recently upgraded.",
                    "Tables Missing from Database", null, Dialogs.DialogIcon.WARNING);
            return false;
        }
    }

    /**
     * Runs the vendor's setup script and returns true. An IOException is reported in a dialog and
     * returns false, while an SQLException passes to connectAccount.
     */
    private static boolean setUpDatabase(DatabaseVendor vendor, ManagedConnection connection) throws SQLException {
        try {
            SqlScriptRunner.runScript(connection, new File(ServerDatabasePlugin.getSetupScriptsFolder(), getSetupScriptName(vendor)), false);
            return true;
        } catch (IOException e) {
            // For a missing file the exception's own message is shown; other read errors get a
            // generic retry message.
            String message = (e instanceof FileNotFoundException ? e.getMessage() : "There was a problem while reading the database setup scripts.  Please try again.");
            message +=  "  Contact " + Program.supportEmail() + " for help resolving this issue.";
            Dialogs.showMessageDialog(message, "Database setup failed", null, Dialogs.DialogIcon.INFORMATION);
        }
        return false;
    }

     /**
      * Maps each of four vendors to its script file name; any other vendor throws a
      * RuntimeException that setUpDatabase and connectAccount do not catch.
      */
     static String getSetupScriptName(DatabaseVendor vendor) {
         if(vendor.equals(DatabaseVendor.MYSQL)) {
            return "db_mysql.sql";
        }
        if(vendor.equals(DatabaseVendor.POSTGRESQL)) {
            return "db_postgresql.sql";
        }
        if(vendor.equals(DatabaseVendor.SQL_SERVER)) {
            return "db_sqlServer.sql";
        }
        if(vendor.equals(DatabaseVendor.ORACLE)) {
            return "db_oracle.sql";
        }
        throw new RuntimeException("Unsupported vendor selected");
    }


    @Override
    public String getUniqueID() {
        // Fixed ID for the parent service; child services are matched by their own IDs.
        return "ServerDatabaseConnectionService";
    }

    public String getName() {
        return "Server Databases";
    }

    public String getDescription() {
        return "Store your documents in a relational database instead of on your hard drive.";
    }


    String getSetupInstructions() {
        List<String> vendorsSupported = new LinkedList<String>();
        // The supported-vendor list is built from every DatabaseVendor's description, so it
        // follows the enum.
        for(DatabaseVendor vendor : DatabaseVendor.values()) {
            vendorsSupported.add(vendor.description);
        }
        return
            "<ol>" +
            "<li>Install your desired database system; " + Program.name() + " supports " +
                    StringUtilities.humanJoin(vendorsSupported) + " database systems.</li>" +
            "<li>Create your database using the database system you installed. The charset used by the database must be UTF-8.</li>" +
            "<li>You can now use the \"Connect to a database\" button and " +
                    "enter your details to start using the database.  If your database has not been set up, " + Program.name() + " will ask if you want to set up the database.  In order for this to succeed you must have CREATE rights on the database." +
            "<li>The database is now set up for your own use.  However if you want other users to use it to you will need to " +
                   "set up a database user account for each person who should get access to your database.  " +
                   "Each user must have SELECT, UPDATE, INSERT and DELETE rights on all tables.</li>" +
            "</ol>";
    }

    /**
     * Wraps the HTML setup steps in introductory and closing sentences.
     */
    public String getHelp() {
        return "Server Databases allows you to store your documents in any number of relational (SQL) databases.  To enable " + Program.name() + " to use a relational database follow these steps:"
                + getSetupInstructions()
                + "For more information on how to use the various features of this plugin please see the manual.";
    }

    public Icons getIcons() {
        return StandardIcons.database.getIcons();
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * Returns true when connect gave no error, including when the account was already present.
     * Progress goes from indeterminate straight to complete, and any error is shown in a dialog.
     */
    private boolean connectWithProgress(final ServerDatabaseConnectionOptions details, ProgressListener progressListener) {
        progressListener.setIndeterminateProgress();
        String error = null;
        try {
            error = connect(details, details.getDriver());
        } catch (DriverLoadException e) {
            error = "Error loading driver: " + e.getMessage();
        }
        progressListener.setProgress(1.0);
        if (error != null) {
            Dialogs.showMessageDialog(error, "Error Connecting to Database", null, Dialogs.DialogIcon.WARNING);
        }
        return error == null;
    }

    /**
     * Linear scan comparing each child's unique ID.
     */
    private boolean hasChildService(String uniqueID) {
        for(GeneiousService child : getChildServices()) {
            if(child.getUniqueID().equals(uniqueID)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<GeneiousAction> getActionsAlwaysEnabled() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // The only action, available in every state, opens the new-account dialog.
        actions.add(new GeneiousAction("Connect to a set up database", "Create a connection to a new relational database", null, null, null, true, false, null) {
            public void actionPerformed(ActionEvent e) {
                addAccount();
            }
        });
        return actions;
    }

    String editAccount(final String uniqueID) {
        // Lets the edited account keep its own ID while still rejecting IDs used by other
        // children.
        ResultListener<String> editingListener = new ResultListener<String>() {
            public boolean resultAccepted(String result) {
                return uniqueID.equals(result) ||
                        uniqueIdentifierListener.resultAccepted(result);
            }
        };
        final ServerDatabaseConnectionOptions options = new ServerDatabaseConnectionOptions("", dataFolder, editingListener);
        options.restorePreferences(toStoredKey(uniqueID), true);

        if(Dialogs.showOptionsDialog(options, "Server Database Account", false)) {
            try {
                // Throws IllegalArgumentException if no child has uniqueID. The old entry is
                // removed before the edited options are saved under their possibly new ID.
                removeAccount(uniqueID);
                saveOptions(options);

                final ProgressFrame progressFrame = new ProgressFrame("Connecting to " + options.getDatabaseName() + " with edited details", "Connecting with edited details...", 1000, true);
                // Reconnecting with the edited details runs off the dialog's thread.
                new Thread("Connecting server database with new details") {
                    @Override
                    public void run() {
                        connectWithProgress(options, progressFrame);
                    }
                }.start();
            } catch (BackingStoreException e) {
                ErrorUtilities.displayExceptionMessage("Error saving account details to preferences.", e);
            }
        }
        // Returns the options' ID after the dialog: the edited ID if changed, the restored one if
        // cancelled.
        return options.getDatabaseUniqueId();
    }

    /**
     * Returns the first child with a matching ID, or null when none matches.
     */
    private GeneiousService getChildService(String uniqueID) {
        GeneiousService toReturn = null;
        for(GeneiousService child : getChildServices()) {
            if(child.getUniqueID().equals(uniqueID)) {
                toReturn = child;
                break;
            }
        }
        return toReturn;
    }

    public void removeAccount(String uniqueID) throws BackingStoreException {
        GeneiousService service = getChildService(uniqueID);
        if(service == null) {
            throw new IllegalArgumentException("Tried to remove nonexistent child service with unique ID " + uniqueID);
        }
        // The identifier is removed and flushed before the service is committed and removed, so a
        // flush failure throws and leaves the service listed.
        synchronized(preferences) {
            Set<String> identifiers = new LinkedHashSet<String>(loadIdentifiers());
            identifiers.remove(uniqueID);
            saveIdentifiers(identifiers);
            preferences.flush();
            if (service instanceof ServerDatabaseService) {
                ((ServerDatabaseService)service).commitChanges();
            }
            listener.childServiceRemoved(service);
        }
    }

    void addAccount() {
        // Starts from empty options and uses uniqueIdentifierListener so the new ID cannot clash
        // with an existing child.
        final ServerDatabaseConnectionOptions options = new ServerDatabaseConnectionOptions("", dataFolder, uniqueIdentifierListener);

        if(Dialogs.showOptionsDialog(options, "Set up a new database connection", true)) {
            final ProgressFrame progressFrame = new ProgressFrame("Connecting to " + options.getDatabaseName(), "Connecting...", 1000, true);
            new Thread("Create new server database") {
                @Override
                public void run() {
                    // Options are saved after the attempt whatever its outcome. On a driver load
                    // failure no child service is added, yet the account is still stored for the
                    // next start.
                    connectWithProgress(options, progressFrame);
                    saveOptions(options);
                }
            }.start();
        }
    }


}
