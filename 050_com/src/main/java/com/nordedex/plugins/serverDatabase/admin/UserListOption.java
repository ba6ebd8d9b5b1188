/*
 * Specialises ListOption for g values by supplying how one is built from an id and a name.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.List;

/**
 * List option for selecting users.
 */
class UserListOption extends ListOption<g> {
    protected UserListOption(String name, String label, List<g> possibleValues, List<g> defaultValues, boolean isMultiSelect) {
        super(name, label, possibleValues, defaultValues, isMultiSelect);
    }

    /**
     * Arguments go to the g constructor in name-then-id order.
     */
    @Override
    g a(int id, String name) {
        return new g(name, id);
    }
}
