/*
 * Declares the administration operations a server-database client needs: finding or creating
 * accounts, marking documents read or unread, managing groups and each member's role, moving
 * folders between groups, and setting a user's primary group. Every method reports failure as
 * DatabaseServiceException. Folder reassignment returns the new modification time of each changed
 * folder.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.serverDatabase.admin.Group;
import com.nordedex.plugins.serverDatabase.admin.Role;
import com.nordedex.plugins.serverDatabase.admin.User;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public interface DatabaseAdmin {
    User getUser(int userId) throws DatabaseServiceException;

    /**
     * Returns the account's id, primary group and group roles. In DirectDatabaseAdmin an unknown
     * name is inserted as a new user whose primary group is the everybody group, holding the edit
     * role there.
     */
    AccountDetails getOrCreateUser(String username) throws DatabaseServiceException;

    void setDocumentRead(int userId, URN urn, boolean read) throws DatabaseServiceException;

    List<Group> getGroups(int userId) throws DatabaseServiceException;

    Map<Integer/*folder_id*/, Timestamp> setFolderGroup(int userId, int nodeId, int groupId, boolean recursive) throws DatabaseServiceException;

    void addGroup(String newName) throws DatabaseServiceException;

    void removeGroups(List<Integer> selectedIds) throws DatabaseServiceException;

    Map<Group, Map<User, Role>> getGroupUsers(List<Integer> groupId) throws DatabaseServiceException;

    void setGroupUsers(Group group, Map<User, Role> userRoles) throws DatabaseServiceException;

    void setUserPrimaryGroup(int userId, int groupId, Map<Group, Role> groups) throws DatabaseServiceException;
    
    /**
     * @return true if the client should enforce privacy and only show the user values they have access to
     */
    boolean isRestricted()  throws DatabaseServiceException;

    /**
     * DirectDatabaseAdmin supports neither this nor deleteUsers; both throw
     * UnsupportedOperationException there.
     */
    int createUser(String username, String password, int primaryGroup, Map<Group, Role> groupRoles) throws DatabaseServiceException;

    void deleteUsers(List<Integer> userIds) throws DatabaseServiceException;
}
