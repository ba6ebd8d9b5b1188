/*
 * Specialises ListOption for l values by supplying how one is built.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.List;

/**
 * @see UserListOption
 */
class GroupListOption extends ListOption<l> {
    protected GroupListOption(String name, String label, List<l> possibleValues, List<l> defaultValues, boolean isMultiSelect) {
        super(name, label, possibleValues, defaultValues, isMultiSelect);
    }

    /**
     * Arguments go to the l constructor in name-then-id order.
     */
    @Override
    l a(int id, String name) {
        return new l(name, id);
    }
}
