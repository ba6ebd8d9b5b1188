/*
 * Caches the user id, group id and group-to-role ids of one account, which reload fetches from the
 * admin service. Every query except the group 2 checks in canEdit and hasRole waits in awaitLoaded
 * until reload has run at least once. So reload must have run on some thread before those queries
 * can return. The role map is guarded by its own lock, and the loaded flag is atomic so the
 * polling threads see it once set.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.admin.Group;
import com.nordedex.plugins.serverDatabase.admin.Role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple class for keeping information on which roles/groups the current user has.
 */
public final class AccountRoles {
    private final String accountName;
    private int userId;
    private int groupId;
    /**
     * Maps group id to role id; reload clears and refills it under this map's lock.
     */
    private final Map<Integer, Integer> roles = new HashMap<Integer, Integer>();
    /**
     * Set at the end of reload whether or not the fetch succeeded, so a failed reload still
     * releases every waiting query.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);
    private DatabaseAdmin service;

    public AccountRoles(String accountName, DatabaseAdmin adminService) {
        this.accountName = accountName;
        this.service = adminService;
    }

    public boolean canEdit(int groupId) {
        // group 2 is editable without any role
        if (groupId == 2) {
            return true;
        }
        awaitLoaded();
        synchronized(roles) {
            // Any role other than VIEW allows editing; a group with no entry gives no edit rights.
            Integer role = roles.get(groupId);
            return role != null && role != Role.VIEW.id;
        }
    }

    public boolean hasRole(int groupId) {
        // Group 2 always reports no role and returns without waiting for the load.
        if (groupId == 2) {
            return false;
        }
        awaitLoaded();
        synchronized (roles) {
            return roles.get(groupId) != null;
        }
    }

    public boolean isAdmin(int groupId) {
        awaitLoaded();
        synchronized(roles) {
            Integer role = roles.get(groupId);
            return role != null && role == Role.ADMIN.id;
        }
    }

    /**
     * Gathers every group id whose role is ADMIN into a new list built under the lock, so the
     * caller gets a separate snapshot.
     */
    public List<Integer> getAdminIds() {
        awaitLoaded();
        List<Integer> groupIds = new ArrayList<Integer>();
        synchronized(roles) {
            for(Map.Entry<Integer, Integer> entry : roles.entrySet()) {
                if(entry.getValue() == Role.ADMIN.id) {
                    groupIds.add(entry.getKey());
                }
            }
        }
        return groupIds;
    }

    public int getUserId() {
        awaitLoaded();
        return userId;
    }

    public int getGroupId() {
        awaitLoaded();
        return groupId;
    }

    public void reload() throws DatabaseServiceException {
        try {
            // If this call throws, userId, groupId and the role map keep their previous values,
            // yet the finally block still marks the roles as loaded.
            AccountDetails accountDetails = service.getOrCreateUser(accountName);
            userId = accountDetails.userId;
            groupId = accountDetails.groupId;
            synchronized (roles) {
                roles.clear();
                for(Map.Entry<Group, com.nordedex.plugins.serverDatabase.admin.Role> entry : accountDetails.roles.entrySet()) {
                    roles.put(entry.getKey().id, entry.getValue().id);
                }
            }
        } finally {
            loaded.set(true);
        }
    }

    public boolean isLoaded() {
        return loaded.get();
    }

    /**
     * Polls every 100 ms and returns only once the flag is set; there is no timeout.
     */
    public void awaitLoaded() {
        while(!isLoaded()) {
            ThreadUtilities.sleep(100);
        }
    }

}
