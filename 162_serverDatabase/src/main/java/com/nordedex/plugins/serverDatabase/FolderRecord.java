/*
 * Immutable row of the folder table, with a loader that reads every folder one account may see.
 * getFoldersForUser borrows a pooled connection, runs the prepared query, maps each row and
 * returns the connection to the pool in finally, also when the query throws.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class FolderRecord {

    public final int id, parentFolderId;

    public final String name;

    public final boolean hidden;

    public final int groupId;
    
    public final Timestamp modified;

    public FolderRecord(int id, int parentFolderId, String name, boolean hidden, int groupId, Timestamp modified) {
        this.id = id;
        this.parentFolderId = parentFolderId;
        this.name = name;
        this.hidden = hidden;
        this.groupId = groupId;
        this.modified = modified;
    }

    /**
     * The list keeps result-set order, since the query has no ORDER BY.
     */
    static List<FolderRecord> getFoldersForUser(ConnectionPool pool, int accountId) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = pool.getConnection();
            ResultSet resultSet = createFolderQuery(connection, accountId).executeQuery();
            List<FolderRecord> folders = new ArrayList<FolderRecord>();
            while (resultSet.next()) {
                // hidden is the negation of the visible column.
                folders.add(new FolderRecord(resultSet.getInt("id"), resultSet.getInt("parent_folder_id"), resultSet.getString("name"), !resultSet.getBoolean("visible"), resultSet.getInt("g_group_id"), resultSet.getTimestamp("modified")));
            }
            resultSet.close();
            return folders;
        } finally {
            pool.releaseConnection(connection);
        }
    }

    private static DatabaseStatement createFolderQuery(DatabaseConnection conn, int accountId) throws SQLException {
        // Excludes any folder listed in hidden_folder_to_user for some user other than accountId,
        // so a folder hidden only for this account still appears.
        String sql = "SELECT id, modified, name, parent_folder_id, g_group_id, visible FROM folder WHERE id NOT IN " +
                "(select hidden_folder_id from hidden_folder_to_user WHERE user_id != ?)";
        DatabaseStatement stmt = conn.prepareStatement(sql);
        stmt.setParameter(1, Integer.valueOf(accountId));
        return stmt;
    }
}
