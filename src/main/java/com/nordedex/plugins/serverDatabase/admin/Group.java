/*
 * Group row, with a helper that collects group ids in list order, keeping duplicates, and two
 * fixed shared instances.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.ArrayList;
import java.util.List;

public class Group extends DatabaseRow {
    public Group(String name, int id) {
        super(name, id);
    }

    static List<Integer> getGroupIds(List<Group> selectedGroups) {
        List<Integer> ids = new ArrayList<Integer>();
        for(Group group : selectedGroups) {
            ids.add(group.id);
        }
        return ids;
    }

    /**
     * Both constants compare equal to any Group that has the same name and id.
     */
    public static final Group EVERYBODY = new Group("Everybody", 1);
    public static final Group PRIVATE_GROUP = new Group("Private Group for Internal Geneious Server Use", -1);

}
