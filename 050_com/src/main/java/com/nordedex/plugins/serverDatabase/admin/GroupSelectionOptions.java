/*
 * Selection options over l values. The factory supplies a GroupListOption named "list" with no
 * label, an empty possible-value list, the given defaults and the multi-select flag.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.Collections;
import java.util.List;

/**
 * @see UserSelectionOptions
 */
class GroupSelectionOptions extends ListSelectionOptions<l> {

    public GroupSelectionOptions(String label, List<l> groups, boolean multiSelect) {
        super(label, groups, multiSelect);
    }

    @Override
    ListOption<l> a(List<l> possibleValues, List<l> defaultValues, boolean multiSelect) {
        return new GroupListOption("list", "", Collections.<l>emptyList(), defaultValues, multiSelect);
    }
}
