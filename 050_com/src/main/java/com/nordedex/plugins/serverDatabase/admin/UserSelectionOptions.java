/*
 * Selection options over g values, with or without a default selection. The factory supplies a
 * UserListOption named "list" with no label, an empty possible-value list, the given defaults and
 * the multi-select flag.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.Collections;
import java.util.List;

/**
 * Options for selecting users from a list.
 */
class UserSelectionOptions extends ListSelectionOptions<g> {

    public UserSelectionOptions(String label, List<g> users, boolean multiSelect) {
        super(label, users, multiSelect);
    }

    public UserSelectionOptions(String label, List<g> users, List<g> defaultSelection, boolean multiSelect) {
        super(label, users, defaultSelection, multiSelect);
    }

    @Override
    ListOption<g> a(List<g> possibleValues, List<g> defaultValues, boolean multiSelect) {
        return new UserListOption("list", "", Collections.<g>emptyList(), defaultValues, multiSelect);
    }
}
