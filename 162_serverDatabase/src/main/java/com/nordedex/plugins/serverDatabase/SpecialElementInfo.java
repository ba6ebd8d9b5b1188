/*
 * Reads the folder id, modification time and name of special element rows, either for one folder
 * or for the whole table. Both list methods take a connection, run their query, convert every row
 * through readSpecialElements and release the connection in finally. The return expression is
 * evaluated before finally runs, so the rows are read while the connection is still held.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class SpecialElementInfo {
    public final int folderId;
    public final Timestamp modified;
    public final String name;

    public SpecialElementInfo(int folderId, Timestamp modified, String name) {
        this.folderId = folderId;
        this.modified = modified;
        this.name = name;
    }

    static List<SpecialElementInfo> listSpecialElementsInFolder(
            ConnectionSource connectionSource, int folderId) throws SQLException {
        Connection2 connection = null;
        try {
            connection = connectionSource.getConnection();
            return readSpecialElements(prepareFolderElementsQuery(connection, folderId).executeQuery());
        }
        finally {
            connectionSource.releaseConnection(connection);
        }
    }

    private static QueryStatement prepareFolderElementsQuery(Connection2 connection, int folderId) throws SQLException {
        QueryStatement queryStatement = connection.prepareStatement(
                "SELECT folder_id, modified, xml, name FROM special_element WHERE folder_id = ?");
        // The folder id is bound as a statement parameter rather than joined into the SQL text.
        queryStatement.setParameter(1, folderId);
        return queryStatement;
    }

    static List<SpecialElementInfo> listAllSpecialElements(ConnectionSource connectionSource) throws SQLException {
        Connection2 connection = null;
        try {
            connection = connectionSource.getConnection();
            return readSpecialElements(prepareAllSpecialElementsQuery(connection).executeQuery());
        }
        finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Columns are looked up by name, so the two queries may list them in any order; a query with
     * no rows gives an empty list.
     */
    private static List<SpecialElementInfo> readSpecialElements(ResultSet results) throws SQLException {
        List<SpecialElementInfo> specialElements = new ArrayList<SpecialElementInfo>();
        while (results.next()) {
            specialElements.add(new SpecialElementInfo(
                    results.getInt("folder_id"),
                    results.getTimestamp("modified"),
                    results.getString("name")));
        }
        return specialElements;
    }

    private static QueryStatement prepareAllSpecialElementsQuery(Connection2 connection) throws SQLException {
        return connection.prepareStatement("SELECT folder_id, name, modified FROM special_element");
    }
}
