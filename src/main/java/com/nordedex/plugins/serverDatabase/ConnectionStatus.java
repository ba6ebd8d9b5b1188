package com.nordedex.plugins.serverDatabase;

/**
 * The status of a database connection.
 *
 */
enum ConnectionStatus {
    /**
     * The connection is not open and no connection attempt is in progress.
     */
    Disconnected,
    /**
     * The database is in the process of connecting.
     */
    Connecting,
    /**
     * A remote connection has been establish which can be used to send queries to the database.
     */
    Connected,
    /**
     * The connection is in the process of disconnecting.
     */
    Disconnecting
}
