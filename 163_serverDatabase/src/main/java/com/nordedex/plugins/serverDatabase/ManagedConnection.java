/*
 * Wraps one JDBC connection, records every statement and result set opened through it, and tracks
 * whether a manual transaction is open. Callers bracket work with markResources and
 * releaseResources, which close only what was opened since the matching mark, so marks nest like a
 * stack. closeResources closes everything at once. beginTransaction turns auto-commit off, and
 * committing or rolling back turns it on again. Outside a distribution build, the query methods
 * assert they are not on the dispatch thread, and a sixteenth open statement throws.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.utilities.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a database connection and tracks its open statements and result sets so they can be closed together.
 */
class ManagedConnection {
    private final Connection connection;
    private final ResourceTracker resources;
    /**
     * Set by beginTransaction and cleared by commit or rollback; beginning twice without finishing
     * throws.
     */
    private AtomicBoolean inTransaction = new AtomicBoolean(false);

    public ManagedConnection(Connection connection) {
        this.connection = connection;
        this.resources = new ResourceTracker();
    }

    /**
     * @param sql SQL for the statement. With indexed parameters.
     * @return A statement wrapper whose statement is tracked by this connection.
     * @throws SQLException
     */
    public StatementWrapper prepareStatement(String sql) throws SQLException {
        // Tracked so a later releaseResources or closeResources closes it.
        PreparedStatement stmt = connection.prepareStatement(sql);
        resources.addStatement(stmt);
        
        return new StatementWrapper(this, stmt);
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        if(!Program.isRunningFromADistribution()) {
            Utils.assertIsNotDispatchThread();
        }
        // Both the statement and the result set stay open for the caller to read; the next release
        // or closeResources closes them.
        Statement stmt = connection.createStatement();
        resources.addStatement(stmt);
        ResultSet rs = stmt.executeQuery(sql);
        resources.addResultSet(rs);
        return rs;
    }

    public int executeUpdate(String sql) throws SQLException {
        if(!Program.isRunningFromADistribution()) {
            Utils.assertIsNotDispatchThread();
        }
        // An update returns no result set, so this statement is closed at once and never tracked.
        Statement stmt = connection.createStatement();
        try {
            return stmt.executeUpdate(sql);
        }
        finally {
            stmt.close();
        }
    }

    public void beginTransaction() throws SQLException {
        if(inTransaction.get()) {
            throw new IllegalStateException("Tried to begin a new transaction before finishing the last one.");
        }
        connection.setAutoCommit(false);
        inTransaction.set(true);
    }

    public void commitTransaction() throws SQLException {
        // After the commit, auto-commit is turned back on so later statements commit one at a
        // time.
        connection.commit();
        resetAutoCommit();
    }

    private void resetAutoCommit() throws SQLException {
        connection.setAutoCommit(true);
        inTransaction.set(false);
    }

    /**
     * Does nothing and returns true when no transaction is open. Returns false only if the
     * rollback or the auto-commit reset throws, and prints that error.
     */
    public boolean rollbackTransaction() {
        try {
            if(connection != null && inTransaction.get()) {
                connection.rollback();
                resetAutoCommit();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    Connection getConnection() {
        return connection;
    }

    void closeResources() {
        resources.closeAll();
    }

    ResourceTracker getResources() {
        return resources;
    }

    void markResources() {
        resources.mark();
    }

    void releaseResources() {
        resources.releaseToMark();
    }

    /**
     * Each mark pushes the current sizes of both lists, and releaseToMark pops them and closes
     * whatever was added since. Example: with 2 statements open, mark, open 3 more, then release
     * closes those 3 and keeps the first 2.
     */
    static final class ResourceTracker {
        private final List<ResultSet> resultSets = new ArrayList<ResultSet>();
        private final List<Statement> statements = new ArrayList<Statement>();
        private final LinkedList<Integer> resultSetMarks = new LinkedList<Integer>();
        private final LinkedList<Integer> statementMarks = new LinkedList<Integer>();

        synchronized ResultSet addResultSet(ResultSet rs) {
            resultSets.add(rs);
            return rs;
        }

        synchronized Statement addStatement(Statement stmt) {
            statements.add(stmt);
            // The 15-statement limit is checked only outside a distribution build, and the
            // statement is already in the list when the exception is thrown.
            if(!Program.isRunningFromADistribution() && statements.size() > 15) {
                throw new IllegalStateException("Too many statements have been opened for this connection!  Maybe you should be creating a PreparedStatement and reusing it.");
            }
            return stmt;
        }

        synchronized void mark() {
            resultSetMarks.addLast(resultSets.size());
            statementMarks.addLast(statements.size());
        }

        synchronized void releaseToMark() {
            if(resultSetMarks.isEmpty()) {
                throw new IllegalStateException("release() called without a corresponding acquire().");
            }
            // Result set and statement marks are always pushed and popped together, so checking
            // one list is enough.
            closeResultSetsFrom(resultSetMarks.removeLast());
            closeStatementsFrom(statementMarks.removeLast());
        }

        synchronized void closeAll() {
            closeResultSetsFrom(0);
            closeStatementsFrom(0);
            statementMarks.clear();
            resultSetMarks.clear();
        }

        private synchronized void closeResultSetsFrom(int from) {
            // subList is a view, so clearing it removes the closed entries from the backing list.
            // Close errors are ignored so that every entry is still tried.
            List<ResultSet> toClose = resultSets.subList(from, resultSets.size());
            for(ResultSet rs : toClose) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    //do nothing
                }
            }
            toClose.clear();
        }

        private synchronized void closeStatementsFrom(int from) {
            // Same as above for statements; closing statements after their result sets matches the
            // order used by releaseToMark and closeAll.
            List<Statement> toClose= statements.subList(from, statements.size());
            for(Statement stmt : toClose) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    //do nothing
                }
            }
            toClose.clear();
        }
    }

    boolean isInTransaction() {
        return inTransaction.get();
    }
}
