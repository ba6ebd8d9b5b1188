/*
 * Implements user, group and role administration over the database web service. Each method makes
 * one call on the shared service proxy and converts between the admin model types (User, Group,
 * Role, AccountDetails) and the generated Remote stubs, in whichever direction that call needs.
 * Server-side RemoteDatabaseException_Exception and transport-level WebServiceException are both
 * passed to the ErrorHandler, and the DatabaseServiceException it returns is thrown, so callers
 * see a single exception type. The only state is the proxy and the handler given at construction.
 */
package com.nordedex.plugins.serverDatabase.webservice.client;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.serverDatabase.ErrorHandler;
import com.nordedex.plugins.serverDatabase.admin.Role;
import com.nordedex.plugins.serverDatabase.admin.DatabaseRow;
import com.nordedex.plugins.serverDatabase.admin.Group;
import com.nordedex.plugins.serverDatabase.admin.User;
import com.nordedex.plugins.serverDatabase.AccountDetails;
import com.nordedex.plugins.serverDatabase.DatabaseAdmin;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.GeneiousDatabaseWebService;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDatabaseException_Exception;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteGroup;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteGroupRoleEntry;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteIdTimestamp;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteRoleEntry;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteUser;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteUserDetails;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.WebServiceException;

/**
 * Uses a web service to view and change details about users, groups and roles
 */

class WebServiceUserAdmin implements DatabaseAdmin {

    /**
     * Proxy for the remote service. All operations go through it, so session and endpoint settings
     * made on it apply to every admin call.
     */
    private GeneiousDatabaseWebService service;
    /**
     * Supplies the exception the catch blocks throw. If it is null, every failure becomes a
     * NullPointerException instead.
     */
    private ErrorHandler errorHandler;

    WebServiceUserAdmin(GeneiousDatabaseWebService service, ErrorHandler errorHandler) {
        this.service = service;
        this.errorHandler = errorHandler;
    }

    public User getUser(int userId) throws DatabaseServiceException {
        try {
            // A single lookup that keeps only the remote user's name and id.
            RemoteUser remoteUser = service.getUserFromDatabaseById(userId);
            return new User(remoteUser.getName(), remoteUser.getId());
        } catch (RemoteDatabaseException_Exception e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Builds AccountDetails from one remote call: the user id, the primary group id, and a role
     * for each group the reply lists.
     */
    public AccountDetails getOrCreateUser(String userName) throws DatabaseServiceException {
        try {
            RemoteUserDetails userDetails = service.getUserDetailsAndAddToDatabaseIfNecessary(userName);
            //noinspection unchecked
            List<RemoteRoleEntry> groupsToRoles = userDetails.getGroupsToRole();
            // The map is presized to the entry count. Each remote entry becomes a Group key with
            // its Role looked up by id, and an entry whose Group equals an earlier one replaces
            // that entry's role.
            HashMap<DatabaseRow, Role> groupsToRolesMap = new HashMap<DatabaseRow, Role>(groupsToRoles.size());
            for (RemoteRoleEntry entry : groupsToRoles) {
                groupsToRolesMap.put(new Group(entry.getEntityName(), entry.getEntityId()), Role.forId(entry.getRoleId()));
            }
            return new AccountDetails(userDetails.getUserId(), userDetails.getPrimaryGroupId(), groupsToRolesMap);
        } catch (RemoteDatabaseException_Exception e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    public void setDocumentRead(int databaseId, URN urn, boolean isRead) throws DatabaseServiceException {
        try {
            // The URN is sent in its string form.
            service.saveDocumentReadStatus(urn.toString(), isRead);
        } catch (RemoteDatabaseException_Exception e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    public List<Group> getGroups(int userId) throws DatabaseServiceException {
        try {
            // The server chooses which groups to return. Each one is copied into a new Group in
            // the order received, and an empty reply gives an empty list.
            List<RemoteGroup> groups = service.getGroupsUserIsAdminFor();
            List<Group> result = new ArrayList<Group>();
            for (RemoteGroup group : groups) {
                result.add(new Group(group.getName(), group.getId()));
            }
            return result;
        } catch (RemoteDatabaseException_Exception e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * This implementation disregards ownerId.
     */
    public Map<Integer, Timestamp> setFolderGroup(int ownerId, int folderId, int groupId, boolean includeDocumentsFromSubfolders) throws DatabaseServiceException {
        try {
            // Each returned pair becomes one map entry, and a repeated id keeps the last
            // timestamp.
            List<RemoteIdTimestamp> idTimestamps = service.setFolderGroup((int) folderId, (int) groupId, includeDocumentsFromSubfolders);
            Map<Integer, Timestamp> result = new HashMap<Integer, Timestamp>(idTimestamps.size());
            for (RemoteIdTimestamp remoteIdTimestamp : idTimestamps) {
                // The remote timestamp is passed to the long constructor of java.sql.Timestamp, so
                // it is read as milliseconds since the epoch.
                result.put(remoteIdTimestamp.getId(), new java.sql.Timestamp(remoteIdTimestamp.getTimestamp()));
            }
            return result;
        } catch (RemoteDatabaseException_Exception e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    public void addGroup(String groupName) throws DatabaseServiceException {
        try {
            service.addGroup(groupName);
        } catch (RemoteDatabaseException_Exception e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    public void removeGroups(List<Integer> groupIds) throws DatabaseServiceException {
        try {
            // The group ids go to the server unchanged, with no checks made here.
            service.removeGroups(groupIds);
        } catch (RemoteDatabaseException_Exception e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    public Map<Group, Map<User, Role>> getGroupUsers(List<Integer> integers) throws DatabaseServiceException {
        try {
            // The reply is flat, with one row per group and user pair, and the loop regroups it
            // into one map per group.
            List<RemoteGroupRoleEntry> remoteValues = service.getUserRolesForGroups(integers);
            Map<Group, Map<User, Role>> result = new HashMap<Group, Map<User, Role>>(remoteValues.size());
            for (RemoteGroupRoleEntry remoteValue : remoteValues) {
                RemoteGroup remoteGroup = remoteValue.getGroup();
                Group groupKey = new Group(remoteGroup.getName(), remoteGroup.getId());
                User userKey = new User(remoteValue.getRole().getEntityName(), remoteValue.getRole().getEntityId());
                Role role = Role.forId(remoteValue.getRole().getRoleId());
                // Rows for the same group must find the map created for the first such row, so
                // this relies on Group equality. For example, rows (G, A, r1) and (G, B, r2) yield
                // {G: {A: r1, B: r2}}.
                Map<User, Role> usersAndRoles = result.get(groupKey);
                if (usersAndRoles == null) {
                    usersAndRoles = new HashMap<User, Role>();
                    result.put(groupKey, usersAndRoles);
                }
                usersAndRoles.put(userKey, role);
            }
            return result;
        } catch (RemoteDatabaseException_Exception e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    public void setGroupUsers(Group group, Map<User, Role> map) throws DatabaseServiceException {
        try {
            // A new RemoteGroup that carries only the id and name of the group being edited.
            RemoteGroup remoteGroup = new RemoteGroup();
            remoteGroup.setId(group.id);
            remoteGroup.setName(group.name);
            // The whole user-to-role map is converted and sent in a single call together with the
            // group.
            service.applyUserGroupRoleSettings(remoteGroup, toRemoteRoleEntries(map));
        } catch (RemoteDatabaseException_Exception e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    public void setUserPrimaryGroup(int user, int primaryGroupId, Map<Group, Role> rolesForUser) throws DatabaseServiceException {
        try {
            // The primary group and all group roles are sent in one editUser call, with the map
            // flattened by toRemoteRoleEntries.
            service.editUser(user, primaryGroupId, toRemoteRoleEntries(rolesForUser));
        } catch (RemoteDatabaseException_Exception e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    public boolean isRestricted() throws DatabaseServiceException {
        try {
            return service.supportsCreatingRemovingUsers();
        } catch (RemoteDatabaseException_Exception e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    public int createUser(String userName, String password, int primaryGroupId, Map<Group, Role> entityToRole) throws DatabaseServiceException {
        try {
            // Returns the int id from the server's reply, with the role map flattened the same way
            // as for edits.
            return service.createUser(userName, password, primaryGroupId, toRemoteRoleEntries(entityToRole));
        } catch (RemoteDatabaseException_Exception e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Works for any DatabaseRow key, so User maps and Group maps both use it, and only the name,
     * the id and the role's id are copied. Entries come out in the map's iteration order, and an
     * empty map gives an empty list. A null role makes entry.getValue().id throw
     * NullPointerException.
     */
    private static<T extends DatabaseRow> List<RemoteRoleEntry> toRemoteRoleEntries(Map<T, Role> map) {
        List<RemoteRoleEntry> result = new ArrayList<RemoteRoleEntry>();
        for (Map.Entry<T, Role> entry : map.entrySet()) {
            DatabaseRow row = entry.getKey();
            RemoteRoleEntry newEntry = new RemoteRoleEntry();
            newEntry.setEntityName(row.name);
            newEntry.setEntityId(row.id);
            newEntry.setRoleId(entry.getValue().id);
            result.add(newEntry);
        }
        return result;
    }

    public void deleteUsers(List<Integer> users) throws DatabaseServiceException {
        try {
            // The id list is passed to the server as given, with no local check for empty or
            // duplicate ids.
            service.removeUsers(users);
        } catch (RemoteDatabaseException_Exception e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }
}
