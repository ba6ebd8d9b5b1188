/*
 * Declares server database operations: looking up groups, users and databases by id or name,
 * creating and dropping databases, and setting a document's state. It also covers reading document
 * timestamps, deleting or unlinking documents by id, and reading or writing user and group
 * permissions. Every method can throw DatabaseServiceException, including the isConnected check.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.serverDatabase.admin.Role;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public interface ServerDatabaseAccess {
    com.nordedex.plugins.serverDatabase.admin.Group getGroup(int groupId) throws DatabaseServiceException;

    Database findDatabase(String name) throws DatabaseServiceException;

    void setDocumentState(int id, URN urn, boolean state) throws DatabaseServiceException;

    List<com.nordedex.plugins.serverDatabase.admin.User> getUsers(int groupId) throws DatabaseServiceException;

    Map<Integer, Timestamp> getDocumentTimestamps(int databaseId, int start, int end, boolean includeState) throws DatabaseServiceException;
    public void dropDatabase(String name) throws DatabaseServiceException;
    public void deleteDocuments(List<Integer> documentIds) throws DatabaseServiceException;
    /**
     * The result is keyed by user, then by group, giving each user's Role in each group.
     */
    public Map<com.nordedex.plugins.serverDatabase.admin.User, Map<com.nordedex.plugins.serverDatabase.admin.Group, Role>> getPermissions(List<Integer> documentIds) throws DatabaseServiceException;
    public void setUserPermissions(com.nordedex.plugins.serverDatabase.admin.User u, Map<com.nordedex.plugins.serverDatabase.admin.Group, Role> newPerms) throws DatabaseServiceException;
    /**
     * Assigns a Role per user for one database and group id; createDatabase takes the same map
     * shape.
     */
    void setGroupPermissions(int databaseId, int currentGroup, Map<com.nordedex.plugins.serverDatabase.admin.User, Role> userRoleMap) throws DatabaseServiceException;

    boolean isConnected() throws DatabaseServiceException;

    int createDatabase(String s, String s1, int currentGroup, Map<com.nordedex.plugins.serverDatabase.admin.User, Role> userRoleMap) throws DatabaseServiceException;
    public void unlinkDocuments(List<Integer> documentIds) throws DatabaseServiceException;
}
