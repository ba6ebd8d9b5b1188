/*
 * Carries out the administration operations by running SQL directly against the g_user, g_group,
 * g_user_group_role, folder, annotated_document and document_read tables. Most methods borrow a
 * connection from the shared ConnectionPool and give it back in a finally block. The
 * ServiceExceptionHandler given at construction turns SQLExceptions into DatabaseServiceException.
 * Writes that span several statements begin a transaction and call private helpers, which borrow
 * their own connections and in two cases assert that a transaction is already open. They then
 * commit. Membership edits compare the stored roles with the requested ones and issue deletes,
 * updates and inserts to match.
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

public class DirectDatabaseAdmin implements com.nordedex.plugins.serverDatabase.DatabaseAdmin {

    /**
     * The logger is named after ServerDatabasePlugin rather than this class, so warnings appear
     * under the plugin's logger.
     */
    private Logger logger = Logger.getLogger(com.nordedex.plugins.serverDatabase.ServerDatabasePlugin.class.getName());
    /**
     * Supplies connections and new row ids through nextId. Every connection taken from it is
     * handed back through releaseConnection in a finally block.
     */
    private ConnectionPool connectionSource;
    /**
     * Converts each caught SQLException into the DatabaseServiceException that the interface
     * declares.
     */
    private ServiceExceptionHandler exceptionTranslator;

    public DirectDatabaseAdmin(ConnectionPool connectionSource,
                               ServiceExceptionHandler exceptionTranslator) {
        this.connectionSource = connectionSource;
        this.exceptionTranslator = exceptionTranslator;
    }

    /**
     * Looks up the username for an id with a bound parameter. When no row matches it returns null
     * rather than throwing.
     */
    public User getUser(int userId) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            // We are only interested in obtaining the user who has the given userId

            DatabaseStatement s = connection.prepareStatement("SELECT username FROM g_user WHERE id = ?");
            s.setParameter(1, userId);
            ResultSet result = s.executeQuery();
            if(!result.next()) {
                return null;
            }


            return new User(
                    result.getString("username"),

                    userId
            );
        } catch(SQLException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }


    /**
     * For an existing name, reads the id and primary group, then loads the group roles. For a new
     * name, inserts the user and one membership row. Example: an unknown name gets its id from
     * nextId("g_user"), primary_group_id Group.EVERYBODY.id, and a map with the single entry
     * EVERYBODY to EDIT.
     */
    public AccountDetails getOrCreateUser(String username) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            DatabaseStatement s = connection.prepareStatement("SELECT id, primary_group_id FROM g_user WHERE username = ?");
            s.setParameter(1, username);

            int userId, primaryGroupId;
            Map<Group, Role> groups = new HashMap<Group, Role>();
            ResultSet result = s.executeQuery();
            if(result.next()) {
                userId = result.getInt("id");
                assert userId != -1;
                primaryGroupId = result.getInt("primary_group_id");
                if(result.next()) { //shouldn't happen
                    logger.warning("More than one user with username: "+username);
                }
                // Closed before getUserGroupRoles runs, because that method borrows another
                // connection and runs its own query.
                result.close();
                groups.putAll(getUserGroupRoles(userId));
            } else {
                result.close();
                s = connection.prepareStatement("INSERT INTO g_user(id, primary_group_id, username) VALUES (?,?,?)");
                // The id is allocated by the pool before the insert and written explicitly into
                // the id column.
                userId = connectionSource.nextId("g_user");
                primaryGroupId = Group.EVERYBODY.id;
                s.setParameter(1, userId);
                s.setParameter(2, primaryGroupId);
                s.setParameter(3, username);
                s.executeUpdate();

                // No column list is given, so this relies on g_user_group_role's columns being
                // ordered user, group, role. updateGroupUsers uses the same positional insert.
                s = connection.prepareStatement("INSERT INTO g_user_group_role VALUES(?,?,?)");
                s.setParameter(1, userId);
                s.setParameter(2, Group.EVERYBODY.id);
                s.setParameter(3, Role.EDIT.id);
                s.executeUpdate();
                // Adds the inserted membership to the returned map, so the caller sees it without
                // querying again.
                groups.put(Group.EVERYBODY, Role.EDIT);
            }
            return new AccountDetails(
                userId, primaryGroupId, groups
            );
        } catch(SQLException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Joins the user's role rows to g_group to build a map from Group (name and id) to Role. A
     * user with no memberships yields an empty map. It throws plain SQLException, which its public
     * callers translate. userId is an int, so it is concatenated into the SQL rather than bound.
     */
    private Map<Group, Role> getUserGroupRoles(int userId) throws SQLException {
        Map<Group, Role> groups = new HashMap<Group, Role>();
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            String query =
                "SELECT name, g_group_id, g_role_id FROM " +
                "(SELECT * FROM g_user_group_role WHERE g_user_id = " + userId+") UGR " +
                "INNER JOIN g_group ON UGR.g_group_id = g_group.id";

            ResultSet result = connection.executeQuery(query);
            while(result.next()) {
                // Role.forId turns the stored role id back into the matching Role.
                groups.put(new Group(result.getString("name"), result.getInt("g_group_id")), Role.forId(result.getInt("g_role_id")));
            }
            result.close();
            return groups;
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * A row in document_read marks a document as unread for that user. read=true deletes the row
     * if present, and read=false inserts one if absent. Example: read=false with no row inserts
     * (userId, docId). read=false with a row already present changes nothing.
     */
    public void setDocumentRead(int userId, URN urn, boolean read) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            // The pooled connection must already be in a transaction. This method neither begins
            // nor commits one, and the check runs only when assertions are enabled.
            assert connection.isInTransaction();

            // findDocumentId returns -1 when no annotated_document row has this URN string. That
            // case is reported as a non-fatal service error.
            int docId = findDocumentId(connection, urn.toString());
            if(docId == -1) {
                throw new DatabaseServiceException("Tried to save "+urn.toString()+", but it does not exist in "+
                    "the database", false);
            }
            DatabaseStatement selectStatement = connection.prepareStatement("SELECT * FROM document_read " +
                    "WHERE annotated_document_id = ? AND g_user_id = ?");
            selectStatement.setParameter(1, docId);
            selectStatement.setParameter(2, userId);
            ResultSet result = selectStatement.executeQuery();
            // Only whether a row exists matters, so the result set is closed at once.
            boolean readInDatabase = result.next();
            result.close();

            if(read) {
                if(readInDatabase) {
                    DatabaseStatement deleteStatement = connection.prepareStatement(
                            "DELETE FROM document_read WHERE g_user_id = ? AND annotated_document_id = ?");
                    deleteStatement.setParameter(1, userId);
                    deleteStatement.setParameter(2, docId);
                    deleteStatement.executeUpdate();
                }
            } else {
                if(!readInDatabase) {
                    // No column list is given, so this relies on document_read's columns being
                    // ordered user id, then document id.
                    DatabaseStatement insertStatement = connection.prepareStatement("INSERT INTO document_read VALUES(?,?)");
                    insertStatement.setParameter(1, userId);
                    insertStatement.setParameter(2, docId);
                    insertStatement.executeUpdate();
                }
            }
        } catch(SQLException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * A user counts as an administrator when they hold the ADMIN role in the everybody group. Any
     * one matching row is enough.
     */
    private boolean isAdministrator(int userId) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            ResultSet result = connection.executeQuery("SELECT g_user_id FROM g_user_group_role WHERE " +
                    "g_user_id = "+userId+" AND g_group_id = "+Group.EVERYBODY.id+" AND g_role_id = "+Role.ADMIN.id);
            return result.next();
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Returns every group for an administrator. Otherwise it returns only the groups where the
     * user holds ADMIN. The group with id 2 is left out in both cases.
     */
    public List<Group> getGroups(int userId) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            String query = "SELECT id, name FROM g_group WHERE id != 2";
            // isAdministrator borrows a second connection from the pool while this one is still
            // held.
            if(!isAdministrator(userId)) {
                query += " AND id IN (SELECT g_group_id FROM g_user_group_role WHERE g_user_id = "+
                        userId+" AND g_role_id = "+ Role.ADMIN.id+")";
            }
            ResultSet result = connection.executeQuery(query);
            List<Group> groups = new ArrayList<Group>();
            while(result.next()) {
                groups.add(new Group(result.getString("name"), result.getInt("id")));
            }
            return groups;
        } catch(SQLException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Checks permissions on the whole folder tree before changing anything. It then sets each
     * chosen folder's group, stamps modified with CURRENT_TIMESTAMP, and reads the stamp back for
     * the result. Example: folder 5 with children 6 and 7, recursive=true, updates 5, 6 and 7 and
     * returns those three ids with their new timestamps. With recursive=false, only 5 is updated.
     */
    public Map<Integer/*folder_id*/, Timestamp> setFolderGroup(int userId, int folderId, int groupId, boolean recursive) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            connection.beginTransaction();
            // The tree is loaded through the pool from folderId downward. The permission check
            // always covers every descendant, even when recursive is false.
            FolderNode rootNode = FolderNode.loadRoot(connectionSource, folderId);
            // Fails when any folder in the tree belongs to a group the user cannot administer. It
            // throws before any update runs.
            if(!canAdministerFolders(userId, rootNode)) {
                throw new DatabaseServiceException("You do not have administration rights to all the folders you " +
                        "are trying to edit", false);
            }
            List<Integer> folderIds = new ArrayList<Integer>();
            if(recursive) {
                collectFolderIds(folderIds, rootNode);
            } else {
                folderIds.add(folderId);
            }

            Map<Integer, Timestamp> changedFolders = new HashMap<Integer, Timestamp>();
            // groupId is an int concatenated into the SQL; only the folder id is rebound for each
            // row.
            DatabaseStatement updateStatement = connection.prepareStatement("UPDATE folder SET g_group_id = "+groupId+
                    ", modified=CURRENT_TIMESTAMP WHERE id = ?");
            DatabaseStatement getTimestampStatement = connection.prepareStatement("SELECT modified FROM folder WHERE id = ?");
            for(int changedId : folderIds) {
                updateStatement.setParameter(1, changedId);
                int rowsAffected = updateStatement.executeUpdate();
                // The folder id is a key, so exactly one row is expected. Zero rows means the
                // folder is missing, and more than one is treated as an inconsistency.
                if(rowsAffected == 1) {
                    getTimestampStatement.setParameter(1, changedId);
                    ResultSet timeResult = getTimestampStatement.executeQuery();
                    if(timeResult.next()) {
                        Timestamp modified = timeResult.getTimestamp("modified");
                        // The commit is inside the loop, once per folder. Folders updated before a
                        // later exception keep their new group.
                        connection.commit();
                        changedFolders.put(changedId, modified);
                        timeResult.close();
                    } else {
                        throw new IllegalStateException("Folder with id = "+folderId+" was deleted while we had a " +
                                "write lock on it");
                    }
                } else if(rowsAffected == 0) {
                    throw new DatabaseServiceException("Folder did not exist", false);
                } else {
                    throw new IllegalStateException("Updated "+rowsAffected+" rows for unique id="+folderId);
                }
            }
            return changedFolders;
        } catch (SQLException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Walks the tree depth first, adding each folder's own id before its children's.
     */
    private void collectFolderIds(List<Integer> folderIds, FolderNode firstNode) {
        folderIds.add(firstNode.getFolder().id);
        for(FolderNode childNode : firstNode.getChildren()) {
            collectFolderIds(folderIds, childNode);
        }
    }

    // Collects the group ids of the folder and all its descendants
    private void collectFolderIdSet(Set<Integer> folderIds, FolderNode firstNode) {
        folderIds.add(firstNode.getFolder().groupId);
        for(FolderNode childNode : firstNode.getChildren()) {
            collectFolderIdSet(folderIds, childNode);
        }
    }

    /**
     * Returns true only when every group owning a folder in the tree appears in getGroups(userId).
     * Example: folders owned by groups {3, 4}, with only group 3 administrable, fail on 4. Since
     * getGroups never returns id 2, any tree holding a folder of group 2 fails.
     */
    private boolean canAdministerFolders(int userId, FolderNode firstNode) throws DatabaseServiceException {
        // A set, so each owning group is checked once, however many folders share it.
        Set<Integer> folderIds = new HashSet<Integer>();
        collectFolderIdSet(folderIds, firstNode);
        // getGroups translates SQL errors itself, which is why this method declares only
        // DatabaseServiceException.
        List<Group> groups = getGroups(userId);
        for(int id : folderIds) {
            boolean foundGroup = false;
            for(Group group : groups) {
                if(id == group.id) {
                    foundGroup = true;
                }
            }
            if(!foundGroup) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts a group under a pool-allocated id in its own transaction. It commits only when
     * exactly one row was inserted, and neither checks nor reuses existing names.
     */
    public void addGroup(String name) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            connection.beginTransaction();
            int nextId = connectionSource.nextId("g_group");
            DatabaseStatement insertStatement = connection.prepareStatement("INSERT INTO g_group(id, name) VALUES(?, ?)");
            insertStatement.setParameter(1, nextId);
            insertStatement.setParameter(2, name);
            int rowsAffected = insertStatement.executeUpdate();
            if(rowsAffected == 0) {
                throw new DatabaseServiceException("Could not add new group", false);
            } else if(rowsAffected > 1) {
                throw new IllegalStateException("Inserted "+rowsAffected+" rows when inserting a single group");
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * For each id, deletes the group's memberships, moves its folders to the everybody group, then
     * deletes the group row. Memberships and folders are cleared before the row goes, so nothing
     * refers to a removed group. An id with no group row is passed over without error. All
     * removals share one transaction, committed after the loop.
     */
    public void removeGroups(List<Integer> groupIds) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            connection.beginTransaction();
            DatabaseStatement removeInUserJoinTableStatement = connection.prepareStatement("DELETE FROM g_user_group_role WHERE g_group_id = ?");
            DatabaseStatement moveFolders = connection.prepareStatement("UPDATE folder SET g_group_id = "+
                    Group.EVERYBODY.id+" WHERE g_group_id = ?");
            DatabaseStatement removeStatement = connection.prepareStatement("DELETE FROM g_group WHERE id = ?");

            for(int groupId : groupIds) {
                removeInUserJoinTableStatement.setParameter(1, groupId);
                removeStatement.setParameter(1, groupId);
                moveFolders.setParameter(1, groupId);
                removeInUserJoinTableStatement.executeUpdate();
                moveFolders.executeUpdate();
                int rowsChanged = removeStatement.executeUpdate();
                if(rowsChanged > 1) {
                    throw new IllegalStateException("Removed "+rowsChanged+" rows for unique id="+groupId);
                }
            }
            connection.commit();
        } catch (SQLException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Runs one query per requested id. It left-joins the group to its role rows and those rows to
     * users, so a group with no members still yields one row with null user columns. Example: a
     * member-less group 7 maps to an empty user map, while an id with no group row is left out of
     * the result entirely.
     */
    public Map<Group, Map<User, Role>> getGroupUsers(List<Integer> groupIds) throws DatabaseServiceException {
        Map<Group, Map<User, Role>> groups = new HashMap<Group, Map<User, Role>>();
        final String query = "SELECT name,g_group_id,g_user_id,username,g_role_id FROM " +
                "(SELECT name, g_group_id, g_user_id, g_role_id FROM " +
                    "(SELECT * FROM g_group WHERE id = ?) G " +
                "LEFT OUTER JOIN g_user_group_role ON G.id = g_user_group_role.g_group_id) R " +
            "LEFT OUTER JOIN g_user ON R.g_user_id =g_user.id";

        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            DatabaseStatement statement = connection.prepareStatement(query);
            for(int id : groupIds) {
                statement.setParameter(1, id);
                ResultSet result = statement.executeQuery();
                Group foundGroup = null;
                Map<User, Role> roles = new HashMap<User, Role>();
                while(result.next()) {
                    // Every row repeats the group's name and id, so only the first row is used to
                    // build the Group.
                    if(foundGroup == null) {
                        foundGroup = new Group(result.getString("name"), result.getInt("g_group_id"));
                    }
                    String username = result.getString("username");
                    // A null username comes from an outer join finding no member or no matching
                    // user row. Such rows add no User.
                    if(username != null) {
                        roles.put(new User(username, result.getInt("g_user_id")), Role.forId(result.getInt("g_role_id")));
                    }
                }
                result.close();
                if(foundGroup != null) {
                    groups.put(foundGroup, roles);
                }
            }
        } catch(SQLException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            connectionSource.releaseConnection(connection);
        }
        return groups;
    }

    /**
     * Replaces one group's membership with newRoleMap inside a single transaction. When no group
     * has foreignGroup.id, a group with the same name is inserted under a fresh id, and every
     * requested member is inserted into it.
     */
    public void setGroupUsers(Group foreignGroup, Map<User, Role> newRoleMap) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            connection.beginTransaction();
            Map<Group, Map<User, Role>> existingGroups = getGroupUsers(Collections.singletonList(foreignGroup.id));
            if(existingGroups.isEmpty()) {
                foreignGroup = insertGroup(foreignGroup);
            }
            // After an insert this lookup yields null, because the new group was never in
            // existingGroups. updateGroupUsers treats null as a group with no existing members.
            Map<User, Role> existingRoles = existingGroups.get(foreignGroup);
            updateGroupUsers(foreignGroup.id, existingRoles, newRoleMap);
            connection.commit();
        } catch(SQLException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Inserts only the given group's name and returns a Group carrying the newly allocated id. The
     * passed-in id is used only in error messages.
     */
    private Group insertGroup(Group group) throws DatabaseServiceException, SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            DatabaseStatement insertGroupStatement = connection.prepareStatement("INSERT INTO g_group(id,name) VALUES(?,?)");
            int newGroupId = connectionSource.nextId("g_group");
            insertGroupStatement.setParameter(1, newGroupId);
            insertGroupStatement.setParameter(2, group.name);
            int rowsModified = insertGroupStatement.executeUpdate();
            if(rowsModified > 1) {
                throw new IllegalStateException("Inserted multiple groups for id="+group.id);
            } else if(rowsModified == 0) {
                throw new DatabaseServiceException("Failed to add new group "+group.name+" with id "+group.id, false);
            }
            return new Group(group.name, newGroupId);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Brings one group's role rows from oldRoles to newRoles. Users only in oldRoles are deleted,
     * users in both get their role updated, and users only in newRoles are inserted. Example: old
     * {a:EDIT, b:ADMIN} and new {b:EDIT, c:EDIT} delete a, update b to EDIT and insert c.
     */
    private void updateGroupUsers(int groupId, Map<User, Role> oldRoles, Map<User, Role> newRoles) throws SQLException, DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            assert connection.isInTransaction();
            //delete the old users in oldRoles not present in newRoles
            if(oldRoles == null) {
                oldRoles = Collections.emptyMap();
            }
            // This set difference and the containsKey check below depend on User's equals and
            // hashCode.
            Set<User> usersToDelete = new HashSet<User>(oldRoles.keySet());
            usersToDelete.removeAll(newRoles.keySet());
            DatabaseStatement deleteStatement =
                connection.prepareStatement("DELETE FROM g_user_group_role WHERE g_group_id = ? AND g_user_id = ?");
            deleteStatement.setParameter(1, groupId);
            for(User user : usersToDelete) {
                deleteStatement.setParameter(2, user.id);
                int rowsModified = deleteStatement.executeUpdate();
                if(rowsModified > 1) {
                    throw new IllegalStateException("Removed multiple rows for g_group_id="+groupId+", g_user_id="+
                            user.id);
                }
            }

            //now we insert all newRoles and update (overwriting) any that exist already
            DatabaseStatement inserter =
                connection.prepareStatement("INSERT INTO g_user_group_role VALUES(?,?,?)");
            DatabaseStatement updater =
                connection.prepareStatement("UPDATE g_user_group_role SET g_role_id = ? WHERE g_group_id = ? AND g_user_id = ?");

            // The group id is bound once before the loop; only the user and role parameters change
            // for each entry.
            inserter.setParameter(2, groupId);
            updater.setParameter(2, groupId);

            for(Map.Entry<User, Role> entry : newRoles.entrySet()) {
                User currentUser = entry.getKey();
                Role role = entry.getValue();
                int rowsModified;
                if(oldRoles.containsKey(currentUser)) {
                    updater.setParameter(1, role.id);
                    updater.setParameter(3, currentUser.id);
                    rowsModified = updater.executeUpdate();
                    if(rowsModified > 1) {
                        throw new IllegalStateException("Updated "+rowsModified+" rows for g_group_id="+groupId+", g_user_id="+currentUser.id);
                    }
                } else {
                    inserter.setParameter(1, currentUser.id);
                    inserter.setParameter(3, role.id);
                    rowsModified = inserter.executeUpdate();
                    // An insert must affect exactly one row. The update branch above rejects only
                    // counts above one, so zero rows passes there.
                    if(rowsModified != 1) throw new IllegalStateException("Inserted "+rowsModified+" rows instead of 1");
                }
            }
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Always false, so clients do not apply the privacy filtering described on the interface.
     */
    public boolean isRestricted() {
        return false;
    }

    /**
     * Sets the user's primary group, then replaces their group roles, in one transaction. A
     * missing user aborts before any role changes.
     */
    public void setUserPrimaryGroup(int userId, int groupId, Map<Group, Role> groups) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            connection.beginTransaction();
            int rowsChanged = connection.executeUpdate("UPDATE g_user SET primary_group_id = "+groupId+
                    " WHERE id = "+userId);
            if(rowsChanged == 0) {
                throw new DatabaseServiceException("User did not exist in database", false);
            } else if(rowsChanged > 1) {
                throw new IllegalStateException("Updated "+rowsChanged+" rows for user id = "+userId);
            }
            updateUserGroups(userId, groups);
            connection.commit();
        } catch(SQLException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Does the same comparison as updateGroupUsers, but keyed by Group for one user, with the old
     * roles read back through getUserGroupRoles. Groups missing from newGroups are deleted, and
     * the rest are updated or inserted. An update that changes no row falls back to an insert.
     */
    private void updateUserGroups(int userId, Map<Group, Role> newGroups) throws SQLException, DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            assert connection.isInTransaction();
            Map<Group, Role> oldGroups = getUserGroupRoles(userId);

            Set<Group> groupsToDelete = new HashSet<Group>(oldGroups.keySet());
            // Removing each new group leaves old minus new. This relies on Group's equals and
            // hashCode matching the Groups built from the database.
            for(Group group : newGroups.keySet()) {
                groupsToDelete.remove(group);
            }

            DatabaseStatement deleteStatement = connection.prepareStatement("DELETE FROM g_user_group_role WHERE g_user_id = ? AND g_group_id = ?");
            deleteStatement.setParameter(1, userId);
            for(Group group : groupsToDelete) {
                deleteStatement.setParameter(2, group.id);
                int rowsChanged = deleteStatement.executeUpdate();
                if(rowsChanged > 1) {
                    throw new IllegalStateException("Deleted "+rowsChanged+" group roles for user id = "+userId+" and " +
                            "group id = "+group.id);
                }
            }

            DatabaseStatement updateStatement = connection.prepareStatement(
                    "UPDATE g_user_group_role SET g_role_id = ? WHERE g_user_id = ? AND g_group_id = ?");
            // The user id is bound once for both statements; the group and role are rebound for
            // each entry.
            updateStatement.setParameter(2, userId);
            DatabaseStatement insertStatement = connection.prepareStatement(
                    "INSERT INTO g_user_group_role(g_user_id, g_group_id, g_role_id) VALUES(?,?,?)");
            insertStatement.setParameter(1, userId);
            for(Map.Entry<Group, Role> entry : newGroups.entrySet()) {
                Group group = entry.getKey();
                int roleId = entry.getValue().id;

                updateStatement.setParameter(3, group.id);
                insertStatement.setParameter(2, group.id);

                boolean needsInserting = !oldGroups.containsKey(group);
                if(!needsInserting) {
                    updateStatement.setParameter(1, roleId);
                    int rowsModified = updateStatement.executeUpdate();
                    if(rowsModified > 1) {
                        throw new IllegalStateException("Updated "+rowsModified+" rows for user id = "+userId+" and " +
                                "group id = "+group.id);
                    } else if(rowsModified == 0) {
                        //the role row is missing, so insert it instead
                        needsInserting = true;
                    }
                }
                if(needsInserting) {
                    insertStatement.setParameter(3, roleId);
                    int rowsModified = insertStatement.executeUpdate();
                    if(rowsModified == 0) {
                        throw new DatabaseServiceException("Could not update role for user", false);
                    } else if(rowsModified > 1) {
                        throw new IllegalStateException("Inserted "+rowsModified+" rows for a single role entry");
                    }
                }
            }
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Accounts cannot be created through this class; the call always throws.
     */
    public int createUser(String username, String password, int primaryGroupId, Map<Group, Role> groups) throws DatabaseServiceException {
        throw new UnsupportedOperationException("Cannot create users when using the Direct connection method");
    }

    /**
     * Always throws; accounts cannot be deleted through this class either.
     */
    public void deleteUsers(List<Integer> userIds) throws DatabaseServiceException {
        throw new UnsupportedOperationException("Cannot create users when using the Direct connection method");
    }

    /**
     * Uses the caller's connection rather than borrowing one. It returns -1 when no document has
     * the URN, and setDocumentRead checks for that value.
     */
    private static int findDocumentId(DatabaseConnection connection, String urn) throws SQLException {
        DatabaseStatement getIdStatement = connection.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
        getIdStatement.setParameter(1, urn);
        ResultSet idResult = getIdStatement.executeQuery();
        if(!idResult.next()) {
            idResult.close();
            return -1;
        }
        int id = idResult.getInt("id");
        idResult.close();
        return id;
    }

}
