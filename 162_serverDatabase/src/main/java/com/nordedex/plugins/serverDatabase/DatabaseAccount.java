/*
 * Holds one remote database's account state: its unique id, the API accessor, the loaded roles,
 * and a DatabaseMonitor and DocumentCountCache built on that same accessor and those roles.
 * Permission checks delegate to the roles. Connect, disconnect and the menu actions go to the
 * ServerBackend, keyed by the database id. setService hands the service to both helpers. login
 * loads the roles once, and any other caller waits for that load.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DatabaseAccount {
    private ServerBackend accountManager;
    private ServerDatabaseService service;
    private final String databaseUniqueId;
    /**
     * Built from the user name and the accessor's current user; the permission checks,
     * hasCredentials and login all read or reload it.
     */
    private final AccountRoles credentials;
    private final DatabaseMonitor cache;
    private final DocumentCountCache refresher;
    /**
     * Starts as Disconnected and changes only through setStatus; nothing else in this class
     * updates it.
     */
    private ConnectionStatus status = ConnectionStatus.Disconnected;

    private final ServiceExceptionHandler statusListener;

    RemoteDatabaseApi accessor;

    /**
     * Builds the accessor from the options, with a ConnectionLostHandler bound to this account as
     * its exception handler. The order matters: credentials need the accessor's current user, and
     * the monitor and count cache need both the accessor and the credentials.
     */
    DatabaseAccount(ConnectionOptions options, ServerBackend backend) throws DatabaseServiceException {
        this.databaseUniqueId = options.getDatabaseUniqueId();
        statusListener = new ConnectionLostHandler(this);
        accessor = options.createAccessorForOptions(statusListener);
        credentials = new AccountRoles(options.getUserName(), accessor.getCurrentUser());
        cache = new DatabaseMonitor(accessor, options.getDatabaseUniqueId(), credentials);
        accountManager = backend;
        refresher = new DocumentCountCache(accessor, credentials);
    }

    /**
     * Takes a ready accessor and exception handler instead of building them from options, then
     * derives the credentials, monitor and count cache from them in the same order.
     */
    public DatabaseAccount(String databaseUniqueId, String userName, RemoteDatabaseApi accessor, ServiceExceptionHandler errorStream, ServerBackend accountManager) {
        this.databaseUniqueId = databaseUniqueId;
        this.statusListener = errorStream;
        this.accessor = accessor;
        credentials = new AccountRoles(userName, accessor.getCurrentUser());
        cache = new DatabaseMonitor(accessor, databaseUniqueId, credentials);
        this.accountManager = accountManager;
        refresher = new DocumentCountCache(accessor, credentials);
    }

    public void setStatus(ConnectionStatus status) {
        this.status = status;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    /**
     * Also gives the service to the monitor and the count cache, so all three refer to the same
     * service.
     */
    public void setService(ServerDatabaseService service) {
        this.service = service;
        cache.setService(service);
        refresher.setService(service);
    }

    public DatabaseMonitor getCache() {
        return cache;
    }

    public ServerDatabaseService getService() {
        return service;
    }

    public String getDatabaseUniqueId() {
        return databaseUniqueId;
    }

    public int getSessionCount() {
        return credentials.getUserId();
    }

    public int getMaxSessions() {
        return credentials.getGroupId();
    }

    public void disconnect() {
        accountManager.deleteItem(databaseUniqueId);
    }

    public void connect() {
        accountManager.updateModified(databaseUniqueId, 60000L);
    }

    public DocumentCountCache getRefresher() {
        return refresher;
    }

    List<GeneiousAction> createActions(boolean connected) {
        // The holder starts with this database's id. Edit Account Details replaces it with the
        // backend's item id, and Remove Database clears whatever the holder holds at that moment,
        // so the two actions share state for as long as this action list lives.
        final AtomicReference<String> databaseUniqueIdHolder = new AtomicReference<String>(getDatabaseUniqueId());
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(new GeneiousAction("Edit Account Details...", "Edit Account Details") {

            public void actionPerformed(ActionEvent e) {
                databaseUniqueIdHolder.set(accountManager.getItemId(getDatabaseUniqueId()));
            }
        }.setInPopupMenu(true, 0.61));

        actions.add(new GeneiousAction("Remove Database", "Removes this remote database from your service tree") {

            public void actionPerformed(ActionEvent e) {
                accountManager.clearItem(databaseUniqueIdHolder.get());
            }
        }.setInPopupMenu(true, 0.62));

        // Exactly one of Disconnect or Connect is added, chosen by the flag. Both sit at popup
        // position 0.6, ahead of Edit (0.61) and Remove (0.62).
        if(connected) {
            GeneiousAction disconnectAction = new GeneiousAction("Disconnect", "Disconnects this database account") {
                public void actionPerformed(ActionEvent e) {
                    accountManager.deleteItem(getDatabaseUniqueId());
                }
            };
            disconnectAction.getOptions().setToolbarName("Disconnect Database");
            actions.add(disconnectAction.setInPopupMenu(true, 0.6));
        } else {
            actions.add(new GeneiousAction("Connect", "Attempts to connect this database account") {
                public void actionPerformed(ActionEvent e) {
                    accountManager.createItem(getDatabaseUniqueId());
                }
            }.setInPopupMenu(true, 0.6));
        }

        return actions;
    }

    boolean canRead(int folderId) {
        return credentials.hasRole(folderId);
    }

    boolean canWrite(int folderId) {
        return credentials.canEdit(folderId);
    }

    boolean canDelete(int folderId) {
        return credentials.isAdmin(folderId);
    }

    /**
     * True when the loaded roles contain at least one admin id.
     */
    boolean hasCredentials() {
        return !credentials.getAdminIds().isEmpty();
    }

    /**
     * Set by the first login call and never cleared here, so every later call takes the waiting
     * branch.
     */
    private final AtomicBoolean loggingIn = new AtomicBoolean(false);

    /**
     * The first caller reloads the roles. Every other caller polls isLoaded once a second and
     * returns only once it reports true.
     */
    void login() throws DatabaseServiceException {
        if(loggingIn.getAndSet(true)) {  // another caller is already logging in; wait until the roles are loaded
            while(!credentials.isLoaded()) {
                ThreadUtilities.sleep(1000);
            }
        } else {
            credentials.reload();
        }
    }

}
