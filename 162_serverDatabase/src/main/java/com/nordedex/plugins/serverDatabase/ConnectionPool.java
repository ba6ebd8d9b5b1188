/*
 * Pools JDBC connections from one driver and URL and gives each thread one wrapped connection,
 * which nested getConnection calls on that thread share through a per-thread count.
 * releaseConnection puts the underlying connection back on an idle list when the count reaches
 * zero, or closes it if it is not reusable. openConnection reuses idle connections first, discards
 * closed ones, and opens new ones up to maxConnections, polling every 200 ms while waiting.
 * allocateIds reserves blocks of row IDs through the next_table_id table, in its own transaction
 * on a separate connection, with up to three attempts. Each getConnection must be paired with a
 * releaseConnection on the same thread.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionPool {

    private String url;
    private Driver driver;
    private DatabaseVendor vendor;
    /**
     * Holds credentials for new connections; filled in only for values the URL does not already
     * carry.
     */
    private Properties connectionProperties = new Properties();
    /**
     * Raw JDBC connections ready for reuse, guarded by locking the list itself; taken from the
     * front and appended at the back.
     */
    private final List<Connection> idleConnections = new LinkedList<Connection>();

    /**
     * Counts physical connections that are open, whether idle or handed out; openConnection
     * compares it with maxConnections.
     */
    private AtomicInteger openCount = new AtomicInteger(0);

    /**
     * Wrappers handed out and not yet released; closeAll walks this set.
     */
    private final Set<Connection2> activeConnections = new HashSet<Connection2>();
    /**
     * The calling thread's shared wrapper and its nesting depth; both are set together and removed
     * together.
     */
    private final ThreadLocal<Connection2> currentConnection = new ThreadLocal<Connection2>();
    private final ThreadLocal<AtomicInteger> connectionCounts = new ThreadLocal<AtomicInteger>();


    private final int maxConnections;
    

    /**
     * Uses a pool size of 5.
     */
    public ConnectionPool(String username, String password, DatabaseVendor databaseVendor, String connectionUrl, Driver driver) {
        this(username, password, databaseVendor, connectionUrl, driver, 5);
    }
    
    public ConnectionPool(String username, String password, DatabaseVendor databaseVendor, String connectionUrl, Driver driver, int maximumPoolSize) {
        this.url = connectionUrl;
        this.vendor = databaseVendor;
        this.driver = driver;
        // If the URL already contains "user=" or "password=", that argument is ignored and the
        // driver uses the URL's value.
        if(!url.contains("user=")) {
            connectionProperties.put("user", username);
        }
        if(!url.contains("password=")) {
            connectionProperties.put("password", password);
        }
        // Only limits openConnection when it is asked to wait; allocateIds can open connections
        // past this limit.
        this.maxConnections = maximumPoolSize;
    }

    /**
     * Returns true if a connection can be getConnection to the database using the given credentials.
     *
     * If fails to connect will throw an exception.
     *
     * @param user The username for the connection
     * @param password The password for the connection
     * @return True if a connection can be getConnection.  If false will throw an exception instead.
     * @throws SQLException if failed to connection.
     */
    public boolean testConnection(String user, String password) throws SQLException {
        // Uses the given credentials rather than the pool's, and opens a one-off connection that
        // is not counted or pooled; it returns true or throws.
        Properties properties = new Properties();
        properties.put("user", user);
        properties.put("password", password);
        driver.connect(url, properties).close();
        return true;
    }

    /**
     * Reentrant per thread: the first call opens a connection with count 1, and later calls return
     * the same wrapper and increment the count. For example, two nested calls give a count of 2,
     * so two releases are needed before the connection goes back to the pool.
     */
    public synchronized Connection2 getConnection() throws CouldNotObtainConnectionException {
        Connection2 connection = currentConnection.get();

        if(connection == null) {
            try {
                connection = openConnection(true);
            } catch (SQLException e) {
                throw new CouldNotObtainConnectionException(e);
            }
            // A null result means driver.connect returned null, which under JDBC means the driver
            // does not accept this URL.
            if(connection == null) {
                throw new CouldNotObtainConnectionException("The driver you specified is not suitable for connecting to " + url);
            }

            currentConnection.set(connection);
            connectionCounts.set(new AtomicInteger(1));
        } else {
            connectionCounts.get().incrementAndGet();
        }
        connection.markInUse();
        return connection;
    }

    private synchronized Connection2 openConnection(boolean waitIfAtLimit) throws SQLException {
        if(!Program.isRunningFromADistribution()) {
            // Outside a distribution, this asserts it is not on the UI dispatch thread, because
            // this method can sleep while waiting for a free slot.
            Utils.assertIsNotDispatchThread();
        }
        Connection result = null;
        while(result == null) {
            // The list lock is held only for the removal, so the isClosed check and any new
            // connect happen outside it.
            synchronized (idleConnections) {
                if(!idleConnections.isEmpty()) {
                    result = idleConnections.remove(0);
                    assert result != null;
                }
            }
            if(result != null) {
                // A closed idle connection is dropped and the count lowered, so its slot can be
                // refilled on the next pass of the loop.
                if(result.isClosed()) {
                    openCount.decrementAndGet();
                    result = null;
                }
            } else {
                // This method is synchronized on the pool, so other getConnection callers block
                // while it sleeps. releaseConnection is not synchronized and can still return
                // connections to the idle list in the meantime.
                if(openCount.get() >= maxConnections && waitIfAtLimit) {
                    ThreadUtilities.sleep(200L);
                } else {
                    result = driver.connect(url, connectionProperties);
                    if(result == null) {
                        // Returns null without raising openCount, because nothing was opened.
                        return null;
                    }
                    try {
                        // Sets the vendor's isolation level on every new connection. If that
                        // fails, the connection is closed and never counted.
                        result.setTransactionIsolation(vendor.transactionIsolationLevel);
                    } catch(SQLException e) {
                        result.close();
                        throw e;
                    }
                    openCount.incrementAndGet();
                }
            }
        }
        // Creates a new wrapper each time, even when a pooled JDBC connection is reused.
        Connection2 connection2 = new Connection2(result);
        activeConnections.add(connection2);
        return connection2;
    }


    /**
     * Null is ignored, so callers can release from a finally block even when opening failed. A
     * connection that is not this thread's current one, such as those from allocateIds, is
     * returned or closed at once.
     */
    public void releaseConnection(Connection2 connection) {
        if(connection == null) {
            return;
        }
        if(connection == currentConnection.get()) {
            // While nested uses remain, this only marks one use released and keeps the connection
            // bound to the thread.
            if(connectionCounts.get().decrementAndGet() > 0) {
                connection.releaseUse();
                return;
            } else {
                connectionCounts.remove();
                currentConnection.remove();
            }
        }
        // Resets the wrapper before isReusable decides whether it is pooled or closed.
        connection.reset();
        if(connection.isReusable()) {
            synchronized (idleConnections) {
                idleConnections.add(connection.getJdbcConnection());
            }
        } else {
            // Closing a non-reusable connection frees its slot; a close failure is printed, not
            // thrown, and the count is already lowered.
            openCount.decrementAndGet();
            try {
                connection.getJdbcConnection().close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        activeConnections.remove(connection);
    }

    public void closeAll() throws SQLException {
        // Iterates over a copy because releaseConnection removes entries from activeConnections.
        // Each connection is released (which may put it on the idle list) and then closed, before
        // the idle list is emptied.
        for(Connection2 connection : new ArrayList<Connection2>(activeConnections)) {
            releaseConnection(connection);
            connection.getJdbcConnection().close();
        }
        idleConnections.clear();
    }

    public int nextId(String tableName) throws SQLException {
        // A block of size 1, so the single ID is the counter's new value.
        return allocateIds(tableName, 1).get(0);
    }

    /**
     * Internal method for getting multiple IDs for insertions of more than one row at a time.
     *
     * @param tableName The table to get IDs for
     * @param splitSize The number of IDs to get
     * @return The IDs
     * @throws SQLException If something went wrong
     */
    List<Integer> allocateIds(String tableName, final int splitSize) throws SQLException {
        // Ties the ID scheme to the isolation level that DatabaseVendor sets: serializable for
        // MySQL, read committed for the others.
        if (vendor != DatabaseVendor.MYSQL) {
            assert vendor.transactionIsolationLevel == Connection.TRANSACTION_READ_COMMITTED;
        } else {
            assert vendor.transactionIsolationLevel == Connection.TRANSACTION_SERIALIZABLE;
        }

        List<Exception> exceptionsDuringRetries = new ArrayList<Exception>();
        int retries = 0;
        final int maxAttempts = 3;
        // Up to three attempts; each one uses its own connection, released in the finally block.
        while(retries++ < maxAttempts) {
            Connection2 id_connection = null;
            try {
                // Passing false means ID allocation never waits for a free slot. Because this
                // connection is separate from the thread's current one, committing here does not
                // commit the caller's work.
                id_connection = openConnection(false);
                id_connection.startTransaction();
                // The UPDATE first bumps the counter by the whole block size. splitSize is an int,
                // so concatenating it into the SQL only adds digits.
                QueryStatement updateQuery = id_connection.prepareStatement("UPDATE next_table_id SET next_id = next_id + " + splitSize + " WHERE table_name = ?");
                updateQuery.setParameter(1, tableName);

                final int nextId ;
                // No row was updated, so the table has no counter yet. It is seeded from MAX(id)
                // if the table has an "id" column, otherwise from 0. For example, a max id of 41
                // with splitSize 3 gives nextId 44, which hands out IDs 42, 43 and 44.
                if(updateQuery.executeUpdate() == 0) {
                    int result = 0;
                    // This SELECT * is used only to read column names from the metadata.
                    ResultSet tables = id_connection.prepareStatement("SELECT * FROM " + tableName).executeQuery();
                    ResultSetMetaData metadata = tables.getMetaData();
                    int nColumns = metadata.getColumnCount();
                    for(int i = 1; i <= nColumns; i++) {
                        if(metadata.getColumnName(i).equals("id")) {
                            ResultSet maxIdResult = id_connection.prepareStatement("SELECT Max(id) FROM " + tableName).executeQuery();
                            if(maxIdResult.next()) {
                                result = maxIdResult.getInt(1);
                            }
                            maxIdResult.close();
                            break;
                        }
                    }
                    tables.close();
                    // nextId is always the last ID of the reserved block.
                    nextId = result + splitSize;
                    QueryStatement createStmt = id_connection.prepareStatement("INSERT INTO next_table_id VALUES(?,?)");
                    createStmt.setParameter(1, tableName);
                    createStmt.setParameter(2, nextId);
                    createStmt.executeUpdate();
                    id_connection.commitTransaction();
                } else {
                    QueryStatement nextItemStatement = id_connection.prepareStatement("SELECT next_id FROM next_table_id WHERE table_name = ?");
                    nextItemStatement.setParameter(1, tableName);
                    ResultSet nextIdResult = nextItemStatement.executeQuery();
                    if(!nextIdResult.next()) {
                        nextIdResult.close();
                        throw new SQLException("Updated next id for table " + tableName + ", but entry now missing from " + "next_table_id");
                    }
                    // Reads the counter back inside the same transaction as the update. For
                    // example, if next_id was 10 and splitSize is 5, it becomes 15 and the block
                    // is 11 to 15.
                    nextId = nextIdResult.getInt("next_id");
                    nextIdResult.close();
                    id_connection.commitTransaction();
                }
                // The list stores no elements and computes each ID as firstId + index. For
                // example, nextId 15 and splitSize 5 give firstId 11, so get(4) returns 15.
                return new AbstractList<Integer>() {
                    private final int firstId = nextId - splitSize + 1;
                    public Integer get(int index) {
                        if(index < 0 || index >= size()) {
                            throw new IndexOutOfBoundsException("Index: "+index+",Size: "+size());
                        }
                        return firstId + index;
                    }

                    public int size() {
                        return splitSize;
                    }
                };
            } catch(SQLException e) {
                // Only SQLExceptions are retried; any other exception propagates after the finally
                // block releases the connection.
                exceptionsDuringRetries.add(e);
            } finally {
                releaseConnection(id_connection);
            }
        }
        // Reached after three failed attempts; the message lists each attempt's error in order.
        StringBuilder message = new StringBuilder();
        message.append("Could not obtain the next id for ").append(tableName).append(" after ").append(maxAttempts).append(
                " attempts; It is likely that the connection was lost\n").append("The problems we ran into were: ");
        int n=1;
        for (Exception exception : exceptionsDuringRetries) {
            message.append("\nAttempt ").append(n++).append(": ");
            message.append(exception.getMessage());
        }
        throw new SQLException(message.toString());
    }

    public DatabaseVendor getVendor() {
        return vendor;
    }
}
