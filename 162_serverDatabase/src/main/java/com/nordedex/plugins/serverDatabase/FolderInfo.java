/*
 * Holds the id, name, group id and modification time of one folder row. fromResultSet reads these
 * columns by name from the current row. loadFolder fetches the folder with the given id, closes
 * the result set, and returns null when no row matches.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class FolderInfo {
    public final int folderId;
    public final String name;
    public final int groupId;
    public final Timestamp modified;

    public FolderInfo(int folderId, String name, int groupId, Timestamp modified) {
        this.folderId = folderId;
        this.name = name;
        this.groupId = groupId;
        this.modified = modified;
    }

    static FolderInfo fromResultSet(ResultSet resultSet) throws SQLException {
        return new FolderInfo(resultSet.getInt("id"), resultSet.getString("name"), resultSet.getInt("g_group_id"), resultSet.getTimestamp("modified"));
    }

    static FolderInfo loadFolder(Connection2 connection, int folderId) throws SQLException {
        final ResultSet results = connection.executeQuery("SELECT id,name,g_group_id, modified FROM folder WHERE id = " + folderId);
        FolderInfo folderInfo = results.next() ? fromResultSet(results) : null;
        results.close();
        return folderInfo;
    }
}
