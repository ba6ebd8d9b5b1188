/*
 * Manages server database accounts as child services. Their identifiers are kept in one
 * comma-joined preference, and each account's options are saved under its own identifier. At
 * startup, each stored account becomes either a connected ServerDatabaseService or a
 * DisconnectedServerDatabaseService. Connecting, disconnecting, editing and removing all swap
 * child services through the listener passed to initialize, so initialize must run first. New and
 * edited connections are attempted on separate threads behind a progress frame, and a retry thread
 * keeps reconnecting a disconnected account until an attempt succeeds or that child is no longer
 * disconnected.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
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
 * Represents a "server database", which is really just a singleton connection service that
 * creates child services which delegate to Geneious documents stored in a relational database.
 */
final class ServerDatabaseConnectionService extends GeneiousServiceWithPanel {
    /**
     * This is null until initialize runs, and every child service is added or removed through it.
     */
    private GeneiousServiceListener serviceListener;
    /**
     * This preferences node is shared; its lock guards each read-modify-write of the identifier
     * list.
     */
    private final Preferences preferences;
    private final File dataDirectory;
    /**
     * This validator accepts a proposed unique id only when no current child already uses it, so a
     * new account cannot duplicate an id.
     */
    private final ResultListener<String> uniqueIdValidator = new ResultListener<String>() {
        @Override
        public boolean resultAccepted(String url) {
            return !hasChildService(url);
        }
    };
    /**
     * It is handed to each DatabaseAccount so the account can call back into this service.
     */
    private ServerBackend callbacks = new ConnectionServiceCallbacks(this);

    /**
     * The id must name a disconnected child. That child is removed and a fresh one is built from
     * the same account; the result is null on success, or otherwise the account's error message,
     * in which case the new child is disconnected again.
     */
    final String reconnectService(final String databaseUniqueId) {
        DisconnectedServerDatabaseService disconnected = (DisconnectedServerDatabaseService) getChildServiceById(databaseUniqueId);
        DatabaseAccount account = disconnected.server;
        serviceListener.childServiceRemoved(disconnected);
        return createChildService(disconnected.getFolderName(), account);
    }

    final void disconnect(String id) {
        GeneiousService child = getChildServiceById(id);

        if (child instanceof ServerDatabaseService) {
            ServerDatabaseService service = (ServerDatabaseService)child;
            DatabaseAccount account = service.connectionService;
            // Locking the account makes the status change, shutdown and child swap one step for
            // that account.
            synchronized (account) {
                account.setStatus(ConnectionStatus.Disconnecting);
                service.shutdown();
                DisconnectedServerDatabaseService disconnectedChild = new DisconnectedServerDatabaseService(account, service.getFolderName(), "This account is currently disconnected.");
                serviceListener.childServiceRemoved(service);
                serviceListener.childServiceAdded(disconnectedChild);
            }
        } else if (!(child instanceof DisconnectedServerDatabaseService) && child != null) {
            throw new IllegalStateException("Service should have been a ServerDatabaseService or a DisconnectedServerDatabaseService");
        }
    }

    void retryConnectionInBackground(final String id, final long milliseconds) {
        // Disconnecting first means the loop starts from a disconnected child.
        disconnect(id);
        new Thread("Connection retry for server database: " + id) {
            @Override
            public void run() {
                String result;
                // Each failed attempt sleeps for the given milliseconds before trying again. The
                // loop ends on the first success, or as soon as the child is gone or no longer
                // disconnected.
                do {
                    GeneiousService child = getChildServiceById(id);
                    if (child instanceof DisconnectedServerDatabaseService) {
                        result = reconnectService(id);
                        if (result != null) {
                            ThreadUtilities.sleep(milliseconds);
                        }
                    } else {
                        result = null;
                    }
                } while (result != null);
            }
        }.start();
    }

    public ServerDatabaseConnectionService(Preferences preferences, File dataDirectory) {
        this.preferences = preferences;
        this.dataDirectory = dataDirectory;
    }

    public JPanel getPanel() {
        return new ServerDatabaseMainPanel(this);
    }

    private List<String> getExistingIdentifiers() {
        synchronized (preferences) {
            String databases = preferences.get("existing_identifiers", "");
            // An empty stored string means no identifiers; without this check, split would yield
            // one empty id. For example, "a,b" yields [a, b]. The list has a fixed size, so
            // callers copy it before changing it.
            List<String> identifiers = databases.equals("") ? Collections.<String>emptyList() : Arrays.asList(databases.split(Pattern.quote(",")));
            return identifiers;
        }
    }

    private void saveExistingIdentifiers(Iterable<String> identifiers) {
        for (String identifier : identifiers) {
            // A comma is the separator, so an id such as "a,b" would read back as two ids; the
            // check throws before anything is written.
            if (identifier.contains(",")) {
                throw new IllegalArgumentException("Identifier must not contain ,, but got " + identifier);
            }
        }
        synchronized (preferences) {
            preferences.put("existing_identifiers", StringUtilities.join(",", identifiers));
        }
    }

    private String normaliseIdentifier(String identifierToNormalise) {
        return identifierToNormalise;
    }

    private String addExistingIdentifier(String identifier) {
        synchronized (preferences) {
            // A LinkedHashSet keeps the stored order and drops duplicates, and the list is
            // rewritten only when the id is new.
            Set<String> existing = new LinkedHashSet<String>(getExistingIdentifiers());
            if (!existing.contains(identifier)) {
                existing.add(identifier);
                saveExistingIdentifiers(existing);
            }
        }
        return identifier;
    }

    private List<ConnectionOptions> loadAllConnectionOptions() {
        synchronized (preferences) {
            Set<String> existingIdentifiers = new LinkedHashSet<String>(getExistingIdentifiers());
            List<ConnectionOptions> result = new LinkedList<ConnectionOptions>();
            List<String> identifiersToRemove = new LinkedList<String>();
            for (String idv : existingIdentifiers) {
                final String identifier = normaliseIdentifier(idv);
                if (identifier == null) {
                    identifiersToRemove.add(idv);
                } else {
                    // A stored id is kept only if the options restored under it report that same
                    // unique id; otherwise it is queued for removal.
                    ConnectionOptions options = restoreConnectionOptions(identifier, null);
                    if (options.getDatabaseUniqueId().equals(idv)) {
                        result.add(options);
                    } else {
                        identifiersToRemove.add(idv);
                    }
                }
            }

            // The identifier list is rewritten only when at least one id was dropped.
            if (existingIdentifiers.removeAll(identifiersToRemove)) {
                saveExistingIdentifiers(existingIdentifiers);
            }
            return result;
        }
    }

    private void saveConnectionOptions(ConnectionOptions options) {
        String id = options.getDatabaseUniqueId();
        synchronized (preferences) {
            // The id is added to the stored list before the options are written under it.
            options.savePreferences(addExistingIdentifier(id));
        }
        try {
            // A failed flush only means the details will not survive a restart; the account stays
            // usable now, so the user gets an information dialog rather than an error.
            preferences.flush();
        } catch (BackingStoreException ex) {
            ex.printStackTrace();
            Dialogs.showMessageDialog(
                    Program.name() + " was unable to save the details of the "
                            + "database.  This will mean that you will have to enter these details in again the next time "
                            + "you wish to use this database, however you can still use it now without any problems.",
                    "Could not save database details",
                    GuiUtilities.getMainFrame(),
                    Dialogs.DialogIcon.INFORMATION
            );
        }
    }

    protected void initialize(final GeneiousServiceListener serviceListener) {
        this.serviceListener = serviceListener;
        List<ConnectionOptions> databases = loadAllConnectionOptions();
        List<String> toRemove = new ArrayList<String>();
        if (!databases.isEmpty()) {
            // Only accounts that connect on startup count as progress subtasks. Accounts that do
            // not connect at startup still pass through connectDatabase, which gives them a
            // disconnected child.
            int total = 0;
            for (ConnectionOptions db : databases) {
                if (db.isConnectOnInitialisation()) total++;
            }
            ProgressFrame progressFrame = new ProgressFrame("Connecting to Server Databases", "", 3000, true);

            CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, total);
            for (final ConnectionOptions value : databases) {
                // Cancelling skips every remaining account, so those accounts get no child service
                // in this session.
                if (progressListener.isCanceled()) {
                    break;
                }
                if (value.isConnectOnInitialisation()) {
                    progressListener.beginSubtask("Connecting to " + value.getNiceNameForUsers());
                }
                try {
                    connectDatabase(value);
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.displayExceptionMessage("Could not set up Server Database for " + value.getNiceNameForUsers() + ".  This will be removed." + "\n\nReason: " + e.getMessage(), e);
                    toRemove.add(value.getDatabaseUniqueId());
                }
            }
            // The current list is re-read, and only the accounts whose setup threw are dropped
            // from it.
            List<String> updated = new ArrayList<String>(getExistingIdentifiers());
            updated.removeAll(toRemove);
            saveExistingIdentifiers(updated);
            progressFrame.setComplete();
        }
    }

    /**
     * The method is synchronized so two threads cannot both pass the duplicate-id check for the
     * same account. An id that is already present returns null, which callers treat as success.
     */
    private synchronized String connectDatabase(final ConnectionOptions options) throws DatabaseServiceException {
        if (hasChildService(options.getDatabaseUniqueId())) {
            return null;
        }

        String errorMessage = null;
        DatabaseAccount account = new DatabaseAccount(options, callbacks);
        if (options.isConnectOnInitialisation()) {
            errorMessage = createChildService(options.getNiceNameForUsers(), account);
        } else {
            DisconnectedServerDatabaseService disconnectedChild = new DisconnectedServerDatabaseService(account, options.getNiceNameForUsers(), "This account isn't configured to connect on startup.");
            serviceListener.childServiceAdded(disconnectedChild);
        }
        return errorMessage;
    }

    private String createChildService(String serviceName, DatabaseAccount account) {
        // The accessor's error message decides the child type. The child is added either way, so a
        // failing account still appears as a disconnected entry that shows the error text.
        String errorMessage = account.accessor.getErrorMessage();
        GeneiousService service;
        if (errorMessage == null) {
            service = new ServerDatabaseService(account, serviceName);
        } else {
            service = new DisconnectedServerDatabaseService(account, serviceName, errorMessage);
        }
        serviceListener.childServiceAdded(service);
        return errorMessage;
    }

    @Override
    public String getUniqueID() {
        return "ServerDatabaseConnectionService";
    }

    @Override
    public String getName() {
        return "Server Databases";
    }

    public String getDescription() {
        return "Store your documents in a relational database instead of on your hard drive.";
    }

    String getSetupInstructions() {
        List<String> databaseDescriptions = new LinkedList<String>();
        // Every DatabaseVendor value contributes its description to the list of supported systems.
        for (DatabaseVendor vendor : DatabaseVendor.values()) {
            databaseDescriptions.add(vendor.description);
        }
        
        return "<ol><li>Install your desired database system; " + Program.name() + " supports " + StringUtilities.humanJoin(databaseDescriptions) + " database systems.</li>" +
                "<li>Create your database using the database system you installed. The charset used by the database must be UTF-8.</li>" +
                "<li>You can now use the \"Connect to a database\" button and " +
                "enter your details to start using the database.  If your database has not been set up, " +
                Program.name() + " will ask if you want to set up the database.  In order for this to succeed you must have CREATE rights on the database." +
                "<li>The database is now set up for your own use.  However if you want other users to use it to you will need to " +
                "set up a database user account for each person who should get access to your database.  " +
                "Each user must have SELECT, UPDATE, INSERT and DELETE rights on all tables.</li>" +
                "</ol>";
    }

    public String getHelp() {
        return 
        "Server Databases allows you to store your documents in any number of relational (SQL) databases.  To enable " + Program.name() + " to use a relational database follow these steps:" +
        getSetupInstructions() +
        "For more information on how to use the various features of this plugin please see the manual.";
    }

    public Icons getIcons() {
        return StandardIcons.database.getIcons();
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * A thrown DatabaseServiceException is shown in a dialog on a client and only logged
     * otherwise. The result is true only when no error message came back.
     */
    private boolean connectWithProgress(ConnectionOptions options, ProgressListener progressListener) {
        progressListener.setIndeterminateProgress();
        String message;
        try {
            message = connectDatabase(options);
        } catch (DatabaseServiceException e) {
            if (Geneious.isClient()) {
                ErrorUtilities.displayExceptionMessage(e.getMessage(), e);
            } else {
                Logs.info(e.getMessage());
            }
            message = e.getMessage();
        }
        progressListener.setProgress(1.0);
        return message == null;
    }

    private boolean hasChildService(final String uniqueID) {
        // This is a linear scan that compares unique ids exactly.
        for (GeneiousService child : getChildServices()) {
            if (child.getUniqueID().equals(uniqueID)) {
                return true;
            }
        }
        return false;
    }

    public List<GeneiousAction> getActionsAlwaysEnabled() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(new GeneiousAction("Connect to a set up database", "Create a connection to a new relational database", null, null, null, true, false, null) {
            public void actionPerformed(ActionEvent e) {
                showNewConnectionDialog();
            }
        });
        return actions;
    }

    String editConnectionOptions(final String uniqueId) {
        // This validator lets the account keep its own current id, or take any id that no other
        // child uses.
        ResultListener<String> uniqueIdValidator = new ResultListener<String>() {
            @Override
            public boolean resultAccepted(String newValue) {
                return uniqueId.equals(newValue) || ServerDatabaseConnectionService.this.uniqueIdValidator.resultAccepted(newValue);
            }
        };
        final ConnectionOptions options = restoreConnectionOptions(normaliseIdentifier(uniqueId), uniqueIdValidator);
        if (Dialogs.showOptionsDialog(options, "Server Database Account", false)) {
            try {
                // The old child and its stored id are removed before the edited options are saved,
                // so a changed id does not leave the old entry behind.
                removeDatabase(uniqueId);
                saveConnectionOptions(options);
                final ProgressFrame progressFrame = new ProgressFrame("Connecting to " + options.getNiceNameForUsers() + " with edited details", "Connecting with edited details...", 1000, true);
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
        // After OK, this is the edited id; if the dialog was cancelled, it is the id restored from
        // preferences.
        return options.getDatabaseUniqueId();
    }

    private ConnectionOptions restoreConnectionOptions(String identifier, ResultListener<String> uniqueIdValidator) {
        ConnectionOptions options = new ConnectionOptions("", dataDirectory, uniqueIdValidator);
        options.restorePreferences(identifier, true);
        // When the restored host is empty, the nested active options are restored under the same
        // identifier.
        if (options.getHost().length() == 0) {
            options.getActiveOptions().restorePreferences(identifier, true);
        }
        return options;
    }

    /**
     * This returns the first child with exactly this unique id, or null when there is none.
     */
    private GeneiousService getChildServiceById(final String ID) {
        GeneiousService toDelete = null;
        for (GeneiousService service : getChildServices()) {
            if (service.getUniqueID().equals(ID)) {
                toDelete = service;
                break;
            }
        }
        return toDelete;
    }

    public void removeDatabase(String databaseId) throws BackingStoreException {
        GeneiousService toDelete = getChildServiceById(databaseId);
        if (toDelete == null) {
            // An unknown id throws before any preference is touched.
            throw new IllegalArgumentException("Tried to remove nonexistent child service with unique ID " + databaseId);
        }
        synchronized (preferences) {
            Set<String> existing = new LinkedHashSet<String>(getExistingIdentifiers());
            existing.remove(databaseId);
            saveExistingIdentifiers(existing);
            // The flush runs before shutdown and removal, so a flush failure leaves the child in
            // place.
            preferences.flush();
            // Only a connected child has anything to shut down; a disconnected one is just
            // removed.
            if (toDelete instanceof ServerDatabaseService) {
                ServerDatabaseService databaseService = (ServerDatabaseService) toDelete;
                databaseService.shutdown();
            }
            serviceListener.childServiceRemoved(toDelete);
        }
    }

    void showNewConnectionDialog() {
        // The shared validator rejects any id already used by a child.
        final ConnectionOptions options = new ConnectionOptions("", dataDirectory, uniqueIdValidator);
        if (Dialogs.showOptionsDialog(options, "Set up a new database connection", true)) {
            final ProgressFrame progressFrame = new ProgressFrame("Connecting to ", "Connecting...", 1000, true);
            new Thread("Create new server database") {
                @Override
                public void run() {
                    connectWithProgress(options, progressFrame);
                    // The options are saved even when the connection attempt fails, so the account
                    // is remembered and listed again at the next startup.
                    saveConnectionOptions(options);
                }
            }.start();
        }
    }
}
