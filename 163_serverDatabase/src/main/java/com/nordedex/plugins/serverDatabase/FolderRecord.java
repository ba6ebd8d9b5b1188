/*
 * Holds one row of the folder table (id, name, owning group id, modification time) as an immutable
 * value, built either from the current row of a ResultSet or by querying one folder by id.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

class FolderRecord {
    final int id;
    final String name;
    final int groupId;
    final Timestamp modified;

    public FolderRecord(int id, String name, int groupId, Timestamp modified) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.modified = modified;
    }

    /**
     * Reads only the current row, so the caller must already have advanced rs with next().
     */
    static FolderRecord fromResultSet(ResultSet rs) throws SQLException {
        return new FolderRecord(rs.getInt("id"), rs.getString("name"), rs.getInt("g_group_id"), rs.getTimestamp("modified"));
    }

    static FolderRecord loadById(ManagedConnection connection, int id) throws SQLException {
        ResultSet rs = connection.executeQuery("SELECT id,name,g_group_id, modified FROM folder WHERE id = " + id);
        FolderRecord toReturn = null;
        // No matching row yields null rather than an exception, so callers must check for a
        // missing folder.
        if (rs.next()) {
            toReturn = fromResultSet(rs);
        }
        rs.close();
        return toReturn;
    }
}
