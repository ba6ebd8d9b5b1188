/*
 * Bundles the per-account pieces built from one set of connection options: a connection pool,
 * credentials, a session monitor, a search indexer and a document count cache, all sharing one
 * pool. The constructor builds the pool first so each later piece can receive it. setService must
 * then be called, since it pushes the service into the monitor and the count cache. Connection
 * status is a plain field that callers set and read. Disconnect, keep-alive and the user actions
 * are forwarded to the AccountCallbacks with this account's unique id.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.event.ActionEvent;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Contains component objects needed to work with a local connection to the database.
 * 
 */
final class DatabaseAccount {
    private final String databaseUniqueId;
    private final ConnectionPool connection;
    private final Credentials credentials;
    private final ServerDatabaseMonitor sessionManager;
    private final SearchIndexer documentStore;
    private final DatabaseVendor vendor;
    private final DocumentCountCache documentCounts;
    
    /**
     * Receives every user action and lifecycle request; each call passes a database unique id.
     */
    private AccountCallbacks callbacks;
    /**
     * Null until setService is called.
     */
    private ServerDatabaseService service;

    /**
     * Starts as Disconnected; only setConnectionStatus changes it.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;

    DatabaseAccount(ServerDatabaseConnectionOptions connectionOptions, Driver driver, AccountCallbacks callbacks) {
        this.databaseUniqueId = connectionOptions.getDatabaseUniqueId();
        this.credentials = new Credentials(connectionOptions.getUserName(), connectionOptions.getPassword());
        vendor = connectionOptions.getVendor();
        // Built before the monitor, indexer and count cache because each of them takes this pool
        // in its constructor.
        connection = new ConnectionPool(credentials, vendor, connectionOptions.getConnectionString(), driver);
        sessionManager = new ServerDatabaseMonitor(connection, connectionOptions.getDatabaseUniqueId(), credentials, callbacks);
        documentStore = new SearchIndexer(connection);
        this.callbacks = callbacks;
        documentCounts = new DocumentCountCache(connection);
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public ConnectionPool getConnection() {
        return connection;
    }

    /**
     * Also hands the service to the session monitor and count cache, so replacing it here keeps
     * all three holding the same service.
     */
    public void setService(ServerDatabaseService service) {
        this.service = service;
        sessionManager.setServerDatabase(service);
        documentCounts.setService(service);
    }

    public ServerDatabaseMonitor getSessionManager() {
        return sessionManager;
    }

    public ServerDatabaseService getService() {
        return service;
    }

    public SearchIndexer getDocumentStore() {
        return documentStore;
    }

    public String getDatabaseUniqueId() {
        return databaseUniqueId;
    }

    public DatabaseVendor getVendor() {
        return vendor;
    }

    public int getCredentialsIndex() {
        return credentials.getIndex();
    }

    public void disconnect() {
        callbacks.disconnect(databaseUniqueId);
    }

    public void keepAlive() {
        // Each call requests the same fixed extension of 60000L; callers cannot choose another
        // length.
        callbacks.extendTimeout(databaseUniqueId, 60000L);
    }

    @SuppressWarnings({"NullableProblems"})
    List<GeneiousAction> createActions(boolean connected) {
        // The holder starts with the current id and is overwritten with whatever editAccount
        // returns, so a Remove run after an Edit passes the id that edit returned. Disconnect and
        // Connect instead read getDatabaseUniqueId() each time they run.
        final AtomicReference<String> databaseUniqueIdHolder = new AtomicReference<String>(getDatabaseUniqueId());
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(new GeneiousAction("Edit Account Details...", "Edit Account Details", null, null, null, true, false, null) {
            public void actionPerformed(ActionEvent evt) {
                databaseUniqueIdHolder.set(callbacks.editAccount(getDatabaseUniqueId()));
            }
        });
        actions.add(new GeneiousAction("Remove Database", "Removes this remote database from your service tree", null, null, null, true, false, null) {
            public void actionPerformed(ActionEvent evt) {
                callbacks.removeDatabase(databaseUniqueIdHolder.get());
            }
        });
        if(connected) {
            GeneiousAction disconnectAction = new GeneiousAction("Disconnect", "Disconnects this database account", null, null, null, true, false, null) {
                public void actionPerformed(ActionEvent evt) {
                    callbacks.disconnect(getDatabaseUniqueId());
                }
            };
            // Only the Disconnect action gets a toolbar name.
            disconnectAction.getOptions().setToolbarName("Disconnect Database");
            actions.add(disconnectAction);
        }
        else {
            actions.add(new GeneiousAction("Connect", "Attempts to connect this database account", null, null, null, true, false, null) {
                public void actionPerformed(ActionEvent evt) {
                    callbacks.connect(getDatabaseUniqueId());
                }
            });
        }
        return actions;
    }

    DocumentCountCache getDocumentCounts() {
        return documentCounts;
    }
}
