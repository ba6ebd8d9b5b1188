/*
 * Implements ServerDatabaseAccess by running SQL directly against the g_user, g_group,
 * g_user_group_role, folder, annotated_document and document_read tables. Methods that touch the
 * database borrow a connection from the IdAllocator and release it in a finally block, and caught
 * SQLExceptions are rethrown as DatabaseServiceException through the converter. Several public
 * methods begin a transaction and commit at the end, while private helpers such as
 * updateGroupRoles and updateUserGroupRoles borrow their own connection and assert that it is
 * already in a transaction, so they must only be called from inside such a method. New row ids
 * come from the allocator's nextId rather than from the database.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.serverDatabase.admin.Group;
import com.nordedex.plugins.serverDatabase.admin.Role;
import com.nordedex.plugins.serverDatabase.admin.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class DirectAdminService implements ServerDatabaseAccess {
    private Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());
    /**
     * Source of connections and of fresh row ids through nextId(table); each borrowed connection
     * is handed back through releaseConnection in a finally block, which receives null if
     * getConnection itself threw.
     */
    private IdAllocator connectionProvider;
    /**
     * Turns each caught SQLException into the DatabaseServiceException that the public methods
     * rethrow.
     */
    private ServiceExceptionConverter exceptionFactory;

    public DirectAdminService(IdAllocator connectionProvider, ServiceExceptionConverter exceptionFactory) {
        this.connectionProvider = connectionProvider;
        this.exceptionFactory = exceptionFactory;
    }

    /**
     * Looks up one g_user row by id and wraps its username and that same id in a Group; returns
     * null when no row matches rather than throwing.
     */
    public Group getGroup(int id) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            StatementWrapper singleGroupQuery = connection.prepareStatement("SELECT username FROM g_user WHERE id = ?");
            singleGroupQuery.setParameter(1, id);
            ResultSet result = singleGroupQuery.executeQuery();
            if(!result.next()) {
                return null;
            }
            return new Group(result.getString("username"), id);
        } catch(SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * Finds the g_user row whose username equals the given string, or creates it, and returns its
     * id, primary group id and role map as a Database. For an existing row the roles are read
     * through getUserGroupRoles; for a new row the map holds just EVERYONE mapped to EDIT,
     * mirroring the role row inserted alongside it.
     */
    public Database findDatabase(String urn) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            StatementWrapper groupNumberQuery = connection.prepareStatement("SELECT id, primary_group_id FROM g_user WHERE username = ?");
            groupNumberQuery.setParameter(1, urn);
            int groupId;
            int primary;
            Map<User, Role> userGroupRoles = new HashMap<User, Role>();
            ResultSet result = groupNumberQuery.executeQuery();
            if(result.next()) { // User exists
                groupId = result.getInt("id");
                assert groupId != -1;
                primary = result.getInt("primary_group_id");
                // Usernames are not enforced unique here: if a second row matches, only a warning
                // is logged and the first row's id and primary group are used.
                if(result.next()) {
                    logger.warning("More than one user with username: " + urn);
                }
                // Closed before getUserGroupRoles runs, which borrows its own connection for a
                // second query.
                result.close();
                userGroupRoles.putAll(getUserGroupRoles(groupId));
            } else { // User doesn't exist
                result.close();
                StatementWrapper introduceNewGroup = connection.prepareStatement("INSERT INTO g_user(id, primary_group_id, username) VALUES (?,?,?)");
                // The id comes from the allocator, not from the database, and the new row's
                // primary group defaults to EVERYONE.
                groupId = connectionProvider.nextId("g_user");
                primary = User.EVERYONE.id;
                introduceNewGroup.setParameter(1, groupId);
                introduceNewGroup.setParameter(2, primary);
                introduceNewGroup.setParameter(3, urn);
                introduceNewGroup.executeUpdate();

                // Introduce the default permissions of everyone/everyone
                StatementWrapper introduceNewGroupPermission = connection.prepareStatement("INSERT INTO g_user_group_role VALUES(?,?,?)");
                // Positional insert: parameter 1 is the new g_user id, 2 is EVERYONE's group id
                // and 3 is EDIT's role id.
                introduceNewGroupPermission.setParameter(1, groupId);
                introduceNewGroupPermission.setParameter(2, User.EVERYONE.id);
                introduceNewGroupPermission.setParameter(3, Role.EDIT.id);
                introduceNewGroupPermission.executeUpdate();

                // Kept in step with the inserted row so the returned Database matches what
                // getUserGroupRoles would later read, provided EVERYONE has a g_group row for that
                // method's inner join.
                userGroupRoles.put(User.EVERYONE, Role.EDIT);
            }
            return new Database(groupId, primary, userGroupRoles);
        } catch(SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * Maps each g_group in which the given g_user id holds a role to that role, keyed by a User
     * built from the group's name and id. The inner join drops role rows whose group has no
     * g_group row, so the map can be smaller than the role table; an id with no rows gives an
     * empty map.
     */
    private Map<User, Role> getUserGroupRoles(int userId) throws SQLException {
        Map<User, Role> userGroupRoles = new HashMap<User, Role>();
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            ResultSet groupResult = connection.executeQuery("SELECT name, g_group_id, g_role_id FROM (SELECT * FROM g_user_group_role WHERE g_user_id = " + userId + ") UGR INNER JOIN g_group ON UGR.g_group_id = g_group.id");
            while(groupResult.next()) {
                userGroupRoles.put(new User(groupResult.getString("name"), groupResult.getInt("g_group_id")), Role.forId(groupResult.getInt("g_role_id")));
            }
            groupResult.close();
        } finally {
            connectionProvider.releaseConnection(connection);
        }
        return userGroupRoles;
    }

    /**
     * Adds or removes the document_read row for one g_user id and one document found by URN. The
     * connection must already be in a transaction, as the assertion checks, and an unknown URN
     * fails with a DatabaseServiceException. With read true an existing row is deleted; with read
     * false a row is inserted only if none exists, so repeating either call leaves the table
     * unchanged.
     */
    public void setDocumentState(int userId, URN urn, boolean read) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            assert connection.isInTransaction();

            int documentId = getDocumentId(connection, urn.toString());
            if(documentId == -1) {
                throw new DatabaseServiceException("Tried to save " + urn.toString() + ", but it does not exist in the database", false);
            }
            StatementWrapper checkForDocumentState = connection.prepareStatement("SELECT * FROM document_read WHERE annotated_document_id = ? AND g_user_id = ?");
            checkForDocumentState.setParameter(1, documentId);
            checkForDocumentState.setParameter(2, userId);
            // Are we already in read or not read?
            ResultSet result = checkForDocumentState.executeQuery();
            // Only whether at least one row exists matters; its columns are never read.
            boolean isInReadMode = result.next();
            result.close();
            if(read) {
                if(isInReadMode) {
                    StatementWrapper removeReadState = connection.prepareStatement("DELETE FROM document_read WHERE g_user_id = ? AND annotated_document_id = ?");
                    removeReadState.setParameter(1, userId);
                    removeReadState.setParameter(2, documentId);
                    removeReadState.executeUpdate();
                }
            } else {
                if(!isInReadMode) {
                    // Positional insert with the g_user id first and the document id second.
                    StatementWrapper markDocumentAsRead = connection.prepareStatement("INSERT INTO document_read VALUES(?,?)");
                    markDocumentAsRead.setParameter(1, userId);
                    markDocumentAsRead.setParameter(2, documentId);
                    markDocumentAsRead.executeUpdate();
                }
            }
        } catch(SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * True when the g_user id holds the ADMIN role on the EVERYONE group; one matching row is
     * enough. getUsers uses this to decide whether to list every group.
     */
    private boolean isAdmin(int userId) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            return connection.executeQuery("SELECT g_user_id FROM g_user_group_role WHERE g_user_id = " + userId + " AND g_group_id = " + User.EVERYONE.id + " AND g_role_id = " + Role.ADMIN.id).next();
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * Lists g_group rows as User objects built from name and id, always leaving out id 2. A caller
     * with ADMIN on EVERYONE sees every other group; anyone else sees only groups where they hold
     * ADMIN. Example: a non-admin with ADMIN on groups 4 and 7 and EDIT on 5 gets 4 and 7.
     */
    public List<User> getUsers(int userId) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
           String getUsersSql = "SELECT id, name FROM g_group WHERE id != 2";
            if(!isAdmin(userId)) {
                getUsersSql += " AND id IN (SELECT g_group_id FROM g_user_group_role WHERE g_user_id = " + userId + " AND g_role_id = " + Role.ADMIN.id + ")";
            }
            ResultSet result = connection.executeQuery(getUsersSql);
            List<User> users = new ArrayList<User>();
            while(result.next()) {
                users.add(new User(result.getString("name"), result.getInt("id")));
            }
            return users;
        } catch(SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * Reassigns folders to groupId: it sets g_group_id on the given folder, or on it and every
     * descendant when recursive, refreshes each folder's modified column and returns the new
     * modified value per folder id. All updates share one transaction committed only after every
     * folder succeeded, and nothing changes unless the user passes hasRightsToFolders for the
     * whole hierarchy, even when recursive is false.
     */
    public Map<Integer, Timestamp> getDocumentTimestamps(int userId, int folderId, int groupId, boolean recursive) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            connection.beginTransaction();

            // Built from folderId before any update, so the rights check and the recursive id list
            // walk the same tree.
            FolderHierarchy folder = FolderHierarchy.of(connectionProvider, folderId);

            // We have to make sure we have sufficient permissions on all folders involved
            if(!hasRightsToFolders(userId, folder)) {
                throw new DatabaseServiceException("You do not have administration rights to all the folders you are trying to edit", false);
            }

            List<Integer> folders = new ArrayList<Integer>();
            // Recursive mode lists the folder and its descendants depth-first, each parent before
            // its children; otherwise only folderId is touched.
            if(recursive) {
                collectFolderIds(folders, folder);
            } else {
                folders.add(folderId);
            }
            Map<Integer, Timestamp> timestampMap = new HashMap<Integer, Timestamp>();
            // Both statements are prepared once and re-bound per folder; the target group id is
            // fixed in the SQL text for the whole loop.
            StatementWrapper updateGroup = connection.prepareStatement("UPDATE folder SET g_group_id = " + groupId + ", modified=CURRENT_TIMESTAMP WHERE id = ?");
            StatementWrapper getModified = connection.prepareStatement("SELECT modified FROM folder WHERE id = ?");
            for(Integer folderToModify : folders) {
                updateGroup.setParameter(1, folderToModify);
                // Exactly one row must change per folder id: zero means the folder is missing and
                // aborts with DatabaseServiceException before commit, while more than one is
                // treated as an impossible state.
                int rowsAffected = updateGroup.executeUpdate();
                if(rowsAffected == 1) {
                    getModified.setParameter(1, folderToModify);
                    // Reads back the value the database just set with CURRENT_TIMESTAMP, so the
                    // returned map holds the database server's time.
                    ResultSet result = getModified.executeQuery();
                    if(result.next()) {
                        timestampMap.put(folderToModify, result.getTimestamp("modified"));
                        result.close();
                    } else {
                        throw new IllegalStateException("Folder with id = " + folderId + " was deleted while we had a write lock on it");
                    }
                } else if(rowsAffected == 0) {
                    throw new DatabaseServiceException("Folder with id = " + folderId + " did not exist", false);
                } else {
                    throw new IllegalStateException("Updated " + rowsAffected + " rows for unique id=" + folderId);
                }
            }
            connection.commit();
            return timestampMap;
        } catch(SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * Adds the folder ids of the hierarchy to the list, depth-first with each parent before its
     * children. The Set overload below collects group ids instead, and which one runs is chosen by
     * the type of collection passed.
     */
    private void collectFolderIds(List<Integer> ids, FolderHierarchy folder) {
        ids.add(folder.getFolder().id);
        for(FolderHierarchy childName : folder.getChildren()) {
            collectFolderIds(ids, childName);
        }
    }
    /**
     * Adds the g_group id of every folder in the hierarchy; the Set drops repeats so each group is
     * checked once.
     */
    private void collectFolderIds(Set<Integer> ids, FolderHierarchy folder) {
        ids.add(folder.getFolder().groupId);
        for(FolderHierarchy childName : folder.getChildren()) {
            collectFolderIds(ids, childName);
        }
    }

    /**
     * Returns true only if every group owning a folder in the hierarchy is among the groups
     * getUsers returns for this user. Example: folders owned by groups 3 and 5 and a visible list
     * of 3 and 4 yield false because 5 is missing. Since getUsers never lists id 2, a folder owned
     * by group 2 always fails the check.
     */
    private boolean hasRightsToFolders(int userId, FolderHierarchy folder) throws DatabaseServiceException {
        Set<Integer> ids = new HashSet<Integer>();
        collectFolderIds(ids, folder);
        // getUsers borrows its own connection and converts SQL errors itself, so failures surface
        // here as DatabaseServiceException.
        List<User> roles = getUsers(userId);
        for(Integer groupIdToCheck : ids) {
            boolean found = false;
            for(User userGroup : roles) {
                if(groupIdToCheck.intValue() == userGroup.id) {
                    found = true;
                }
            }
            if(!found) {
                return false;
            }
        }
        return true;
    }


    /**
     * Inserts a new g_group row with the given name and a freshly allocated id inside its own
     * transaction; the id is not returned to the caller. Zero inserted rows becomes a
     * DatabaseServiceException, more than one an impossible state.
     */
    public void dropDatabase(String name) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            connection.beginTransaction();
            int id = connectionProvider.nextId("g_group");
            StatementWrapper insertGroup = connection.prepareStatement("INSERT INTO g_group(id, name) VALUES(?,?)");
            insertGroup.setParameter(1, id);
            insertGroup.setParameter(2, name);
            int nRows = insertGroup.executeUpdate();
            if(nRows == 0) {
                throw new DatabaseServiceException("Could not add new group", false);
            } else if(nRows > 1) {
                throw new IllegalStateException("Inserted " + nRows + " rows when inserting a single group");
            }
            connection.commit();
        } catch(SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * Always throws UnsupportedOperationException without touching the database.
     */
    public void unlinkDocuments(List<Integer> folderIds) throws DatabaseServiceException {
        throw new UnsupportedOperationException("Cannot create users when using the Direct connection method");
    }

    /**
     * Treats each id in the list as a g_group id and removes that group in one transaction. An id
     * with no g_group row deletes nothing and does not fail; only deleting more than one row for
     * an id aborts.
     */
    public void deleteDocuments(List<Integer> docsToUnlink) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            connection.beginTransaction();
            StatementWrapper deleteRightsForGroup = connection.prepareStatement("DELETE FROM g_user_group_role WHERE g_group_id = ?");
            StatementWrapper setEveryoneRightsOnGroupFolders = connection.prepareStatement("UPDATE folder SET g_group_id = " + User.EVERYONE.id + " WHERE g_group_id = ?");
            StatementWrapper unintroduceGroup = connection.prepareStatement("DELETE FROM g_group WHERE id = ?");
            for(Integer docId : docsToUnlink) {
                deleteRightsForGroup.setParameter(1, docId);
                unintroduceGroup.setParameter(1, docId);
                setEveryoneRightsOnGroupFolders.setParameter(1, docId);

                // Role rows go first, then every folder the group owned is handed to EVERYONE, and
                // only then is the g_group row deleted, so no role row or folder still refers to
                // the group when its row goes.
                deleteRightsForGroup.executeUpdate();
                setEveryoneRightsOnGroupFolders.executeUpdate();
                int nRows = unintroduceGroup.executeUpdate();
                if(nRows > 1) {
                    throw new IllegalStateException("Removed " + nRows + " rows for unique id=" + docId);
                }
            }
            connection.commit();
        } catch(SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * For each g_group id, maps a User built from the group's name and id to the roles held in
     * that group, keyed by Group objects built from g_user username and id. Ids with no g_group
     * row produce no entry at all, which setUserPermissions relies on to detect a missing group.
     */
    public Map<User, Map<Group, Role>> getPermissions(List<Integer> groupId) throws DatabaseServiceException {
        Map<User, Map<Group, Role>> result = new HashMap<User, Map<Group, Role>>();
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            // The left joins keep one row for a group with no role rows, with null user columns; a
            // role row whose g_user id has no g_user row also arrives with a null username.
            StatementWrapper getPermissionDetails = connection.prepareStatement(
                "SELECT name,g_group_id,g_user_id,username,g_role_id FROM " +
                    "(SELECT name, g_group_id, g_user_id, g_role_id FROM " +
                        "(SELECT * FROM g_group WHERE id = ?) G LEFT OUTER JOIN g_user_group_role ON G.id = g_user_group_role.g_group_id" +
                    ") R LEFT OUTER JOIN g_user ON R.g_user_id =g_user.id"
            );
            for(Integer groupIdUnwrapped : groupId) {
                getPermissionDetails.setParameter(1, groupIdUnwrapped);
                ResultSet resultSet = getPermissionDetails.executeQuery();
                Map<Group, Role> read = null; // allows us to get the right group name both with and without permission set
                User user = null;
                while(resultSet.next()) {
                    // The first row of each result creates the key and an empty map, so a group
                    // with no roles still appears; for example group 9 with none gives User(name,
                    // 9) mapped to an empty map.
                    if(user == null) {
                        user = new User(resultSet.getString("name"), resultSet.getInt("g_group_id"));
                        read = new HashMap<Group, Role>();
                    }
                    String readUsername = resultSet.getString("username");
                    if(readUsername != null) { // Result could have been left joined with g_user_group_role with no values returned...
                        read.put(new Group(readUsername, resultSet.getInt("g_user_id")), Role.forId(resultSet.getInt("g_role_id")));
                    }
                }
                resultSet.close();
                // user stays null only when the group id matched no g_group row.
                if(user != null) {
                    result.put(user, read);
                }
            }
        } catch(SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionProvider.releaseConnection(connection);
        }
        return result;
    }



    /**
     * Makes the roles of one group match newPermissions in a single transaction. If oldUser.id
     * names no existing group, a group with oldUser's name and a newly allocated id is created
     * first; otherwise the current permissions from getPermissions are the baseline for the
     * difference.
     */
    public void setUserPermissions(User oldUser, Map<Group, Role> newPermissions) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            connection.beginTransaction();

            // First, we determine if the group is already present
            Map<User, Map<Group, Role>> permission = getPermissions(Collections.singletonList(oldUser.id));
            User newUser;
            if(permission.isEmpty()) {
                newUser = createGroup(oldUser);
            } else {
                newUser = oldUser;
            }
            // Then update permissions
            updateGroupRoles(newUser.id, permission.get(newUser), newPermissions);

            connection.commit();
        } catch(SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * Inserts a g_group row named after the given User but with an id from nextId, ignoring the
     * incoming id, and returns a new User carrying the new id. Uses a separately borrowed
     * connection and starts no transaction of its own.
     */
    private User createGroup(User newUser) throws DatabaseServiceException, SQLException {
        DatabaseConnection connection = null;
        // Insert with empty set
        try {
            connection = connectionProvider.getConnection();
            StatementWrapper introduceGroupStatement = connection.prepareStatement("INSERT INTO g_group(id,name) VALUES(?,?)");
            int newId = connectionProvider.nextId("g_group");
            introduceGroupStatement.setParameter(1, newId);
            introduceGroupStatement.setParameter(2, newUser.name);
            int nRows = introduceGroupStatement.executeUpdate();
            if(nRows > 1) {
                throw new IllegalStateException("Inserted multiple groups for id=" + newUser.id);
            } else if(nRows == 0) {
                throw new DatabaseServiceException("Failed to add new group " + newUser.name + " with id " + newUser.id, false);
            }
            newUser = new User(newUser.name, newId);
        } finally {
            connectionProvider.releaseConnection(connection);
        }
        return newUser;
    }

    /**
     * Applies the difference between two permission maps to the g_user_group_role rows of one
     * group: entries only in the old map are deleted, entries only in the new map inserted, and
     * entries in both get their role updated. Example: old {A: EDIT, B: EDIT} and new {B: ADMIN,
     * C: EDIT} delete A, update B to ADMIN and insert C. Must run inside the caller's open
     * transaction, as the assertion checks.
     */
    private void updateGroupRoles(int newGroupId, Map<Group, Role> oldPermissions, Map<Group, Role> newPermissions) throws SQLException, DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            assert connection.isInTransaction();

            // First of all, delete any permissions that were "removed" from list
            if(oldPermissions == null) {
                oldPermissions = Collections.emptyMap();
            }
            Set<Group> toRemove = new HashSet<Group>(oldPermissions.keySet());
            toRemove.removeAll(newPermissions.keySet());

            StatementWrapper removePermission = connection.prepareStatement("DELETE FROM g_user_group_role WHERE g_group_id = ? AND g_user_id = ?");
            // The group id never changes, so it is bound once and only the g_user id is re-bound
            // per row.
            removePermission.setParameter(1, newGroupId);
            for(Group permitted : toRemove) {
                removePermission.setParameter(2, permitted.id);
                int nRows = removePermission.executeUpdate();
                if(nRows > 1) {
                    throw new IllegalStateException("Removed multiple rows for g_group_id=" + newGroupId + ", g_user_id=" + permitted.id);
                }
            }

            // Insert new users
            StatementWrapper insertPermission = connection.prepareStatement("INSERT INTO g_user_group_role VALUES(?,?,?)");
            StatementWrapper updatePermission = connection.prepareStatement("UPDATE g_user_group_role SET g_role_id = ? WHERE g_group_id = ? AND g_user_id = ?");

            // Prepare statements a little
            insertPermission.setParameter(2, newGroupId);
            updatePermission.setParameter(2, newGroupId);

            for(Map.Entry<Group, Role> newPermission : newPermissions.entrySet()) {
                Group group = newPermission.getKey();
                Role role = newPermission.getValue();
                if(!oldPermissions.containsKey(group)) { // Permission doesn't exist yet, add it
                    insertPermission.setParameter(1, group.id);
                    insertPermission.setParameter(3, role.id);
                    int nRows = insertPermission.executeUpdate();
                    // An insert must add exactly one row, otherwise processing stops with an
                    // exception.
                    if(nRows != 1) {
                        throw new IllegalStateException("Inserted " + nRows + " rows instead of 1");
                    }
                } else { // Permission exists, need to just change the accessor tag
                    updatePermission.setParameter(1,  role.id);
                    updatePermission.setParameter(3, group.id);
                    int nRows = updatePermission.executeUpdate();
                    // Zero updated rows passes without error; only more than one row aborts.
                    if(nRows > 1) {
                        throw new IllegalStateException("Updated " + nRows + " rows for g_group_id=" + newGroupId + ", g_user_id=" + group.id);
                    }
                }
            }
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    public boolean isConnected() {
        return false;
    }

    /**
     * Sets one g_user row's primary group and then replaces its role set with groupRoles, both in
     * one transaction. A user id matching no row fails before any role is touched.
     */
    public void setGroupPermissions(int userId, int primaryGroupId, Map<User, Role> groupRoles) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            connection.beginTransaction();

            // first we change the primary group number
            int nRows = connection.executeUpdate("UPDATE g_user SET primary_group_id = " + primaryGroupId + " WHERE id = " + userId);
            if(nRows == 0) {
                throw new DatabaseServiceException("User did not exist in database", false);
            } else if(nRows > 1) {
                throw new IllegalStateException("Updated " + nRows + " rows for user id = " + userId);
            }

            // Now update and insert/remove group roles
            updateUserGroupRoles(userId, groupRoles);
            connection.commit();
        } catch(SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * Brings the g_user_group_role rows of one g_user id in line with groupRoles: roles for groups
     * absent from the map are deleted, known ones updated and new ones inserted. The current roles
     * come from getUserGroupRoles, whose inner join hides rows for groups without a g_group row,
     * so such rows are never deleted here. Requires an open transaction, as the assertion checks.
     */
    private void updateUserGroupRoles(int userId, Map<User, Role> groupRoles) throws SQLException, DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            assert connection.isInTransaction();

            // We need the current groups though
            Map<User, Role> oldRoles = getUserGroupRoles(userId);

            Set<User> toRemove = new HashSet<User>(oldRoles.keySet());
            for(User user : groupRoles.keySet()) {
                toRemove.remove(user);
            }
            // Now remove the old roles
            StatementWrapper deleteRole = connection.prepareStatement("DELETE FROM g_user_group_role WHERE g_user_id = ? AND g_group_id = ?");
            deleteRole.setParameter(1, userId);
            for(User group : toRemove) {
                deleteRole.setParameter(2, group.id);
                int nRows = deleteRole.executeUpdate();
                if(nRows > 1) {
                    throw new IllegalStateException("Deleted " + nRows + " group roles for user id = " + userId + " and group id = " + group.id);
                }
            }

            // now just straight update or insert the new groups
            StatementWrapper updateRole = connection.prepareStatement("UPDATE g_user_group_role SET g_role_id = ? WHERE g_user_id = ? AND g_group_id = ?");
            updateRole.setParameter(2, userId);

            StatementWrapper insertRole = connection.prepareStatement("INSERT INTO g_user_group_role(g_user_id, g_group_id, g_role_id) VALUES(?,?,?)");
            insertRole.setParameter(1, userId);

            for(Map.Entry<User, Role> newRole : groupRoles.entrySet()) {
                User group = newRole.getKey();
                int newRoleId = newRole.getValue().id;
                updateRole.setParameter(3, group.id);
                insertRole.setParameter(2, group.id);
                // A group already held is first updated; if the update finds no row it falls back
                // to an insert, so the role row ends up present either way. Example: oldRoles {G1:
                // EDIT} and groupRoles {G1: ADMIN, G2: EDIT} update G1 and insert G2.
                boolean shouldInsert = !oldRoles.containsKey(group);
                if(!shouldInsert) {
                    updateRole.setParameter(1, newRoleId);
                    int nRows = updateRole.executeUpdate();
                    if(nRows > 1) { // There were multiple updated members, this is disallowed!
                        throw new IllegalStateException("Updated " + nRows + " rows for user id = " + userId + " and group id = " + group.id);
                    } else if(nRows == 0) {
                        shouldInsert = true;
                    }
                }

                if(shouldInsert) { // We have established that we need to insert a row here
                    insertRole.setParameter(3, newRoleId);
                    int nRows = insertRole.executeUpdate();
                    if(nRows == 0) {
                        throw new DatabaseServiceException("Could not update role for user", false);
                    } else if(nRows > 1) {
                        throw new IllegalStateException("Inserted " + nRows + " rows for a single role entry");
                    }
                }
            }
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * Always throws UnsupportedOperationException; nothing is created through this class.
     */
    public int createDatabase(String groupName, String database, int serverId, Map<User, Role> permission) throws DatabaseServiceException {
        throw new UnsupportedOperationException("Cannot create users when using the Direct connection method");
    }

    /**
     * Returns the annotated_document id for a URN string, or -1 when none matches; with several
     * matches the first row returned wins. Uses the caller's connection instead of borrowing one,
     * so it shares whatever transaction that connection has open.
     */
    private static int getDocumentId(DatabaseConnection connection, String urn) throws SQLException {
        StatementWrapper queryForDocument = connection.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
        queryForDocument.setParameter(1, urn);
        ResultSet set = queryForDocument.executeQuery();
        if(!set.next()) {
            set.close();
            return -1;
        }
        int docId = set.getInt("id");
        set.close();
        return docId;
    }
}
