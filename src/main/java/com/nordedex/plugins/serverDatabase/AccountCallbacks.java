package com.nordedex.plugins.serverDatabase;

/**
 * Callback interface for objects related to an account.
 *
 */
interface AccountCallbacks {
    /**
     * Connect to the database
     * @param databaseUniqueId the unique key for the database
     */
    void connect(String databaseUniqueId);

    /**
     * Edit database account details
     * @param databaseUniqueId the unique key for the database
     */
    String editAccount(String databaseUniqueId);

    /**
     * Disconnect from the database
     * @param databaseUniqueId the unique key for the database
     */
    void disconnect(String databaseUniqueId);

    /**
     * Extend the timeout for the connection
     * @param databaseUniqueId the unique key for the database
     * @param timeout how long to extend the timeout for
     */
    void extendTimeout(String databaseUniqueId, long timeout);

    /**
     * @param databaseUniqueId The unique id of the database to remove
     */
    void removeDatabase(String databaseUniqueId);
}
