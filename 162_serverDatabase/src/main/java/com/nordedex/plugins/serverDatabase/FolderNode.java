package com.nordedex.plugins.serverDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents the hierarchy of folder and its children.  Can be loaded from the database with the loadRoot method.
 *
 */
public class FolderNode {
    private final FolderInfo folder;
    private final List<FolderNode> children;


    /**
     * Create a new folder node containing the given children
     *
     * @param folder The folder for which this node is being created
     * @param children The children of the folder
     */
    public FolderNode(FolderInfo folder, List<FolderNode> children) {
        this.folder = folder;
        // Children are copied and wrapped, so later changes to the caller's list do not show here.
        this.children = Collections.unmodifiableList(new ArrayList<FolderNode>(children));
    }

    /**
     * Loads the children of {@code parent} using the specified {@code loadChildrenStmt}.  The {@code loadChildrenStmt}
     * must be a prepared statement with two query parameters.  The first parameter being the folder id of the parent,
     * the second being a boolean indicating whether it is query for visible or invisible nodes.
     */
    private static FolderNode loadChildren(FolderInfo parent, QueryStatement loadChildrenStmt) throws SQLException {
        // The same statement is re-executed at each level, so its results are read fully and
        // closed before recursing.
        loadChildrenStmt.setParameter(1, parent.folderId);
        // Only visible folders are loaded.
        loadChildrenStmt.setParameter(2, true);
        ResultSet resultSet = loadChildrenStmt.executeQuery();
        List<FolderInfo> children = new ArrayList<FolderInfo>();
        while(resultSet.next()) {
            children.add(FolderInfo.fromResultSet(resultSet));
        }
        resultSet.close();
        ArrayList<FolderNode> grandChildren = new ArrayList<FolderNode>(children.size());
        for (FolderInfo childInfo : children) {
            // Depth first; the parent links must form a tree, as a cycle would recurse without
            // end.
            FolderNode child = loadChildren(childInfo, loadChildrenStmt);    
            grandChildren.add(child);
        }
        return new FolderNode(parent, grandChildren);
    }


    /**
     * Load all the folders in the database as the child of the folder specified with the rootFolderId
     *
     * @param connectionPool The connection pool to obtain a connection from
     * @param rootFolderId The root folder from which all other folders descend
     * @return A FolderNode representing the root folder and all it's children
     * @throws SQLException If there is a problem retrieving the folders from the database
     */
    static FolderNode loadRoot(ConnectionPool connectionPool, int rootFolderId) throws SQLException {
        Connection2 con = null;
        try {
            // May reuse this thread's current connection, so it is released in the finally block
            // rather than closed.
            con = connectionPool.getConnection();
            FolderInfo root = FolderInfo.loadFolder(con, rootFolderId);
            if(root == null) {
                throw new SQLException("Root folder doesn't exist");
            }
            QueryStatement loadChildrenStmt = con.prepareStatement("SELECT id,name,g_group_id, modified FROM folder WHERE parent_folder_id = ? AND visible=?");
            return loadChildren(root, loadChildrenStmt);
        } finally {
            if(con != null) {
                connectionPool.releaseConnection(con);
            }
        }
    }

    /**
     * @return This {@link FolderNode}'s folder info
     */
    public FolderInfo getFolder() {
        return folder;
    }

    /**
     * @return This {@link FolderNode}'s children (immediate level only) as an unmodifiable list.
     */
    public List<FolderNode> getChildren() {
        return children;
    }
}
