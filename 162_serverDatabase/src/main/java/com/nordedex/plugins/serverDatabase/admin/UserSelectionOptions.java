/*
 * User-typed selection options. Both constructors pass straight to ListSelectionOptions, and the
 * only added behavior is building a UserListOption for the list.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.Collections;
import java.util.List;

class UserSelectionOptions extends ListSelectionOptions<User> {

    public UserSelectionOptions(String actionName, List<User> optionValues, boolean allowMultiple) {
        super(actionName, optionValues, allowMultiple);
    }

    public UserSelectionOptions(String actionName, List<User> availableOptionValues, List<User> optionValues, boolean allowMultiple) {
        super(actionName, availableOptionValues, optionValues, allowMultiple);
    }

    @Override
    ListOption<User> createListOption(List<User> availableOptions, List<User> selected, boolean allowMultiple) {
        return new UserListOption("list", "", Collections.<User>emptyList(), selected, allowMultiple);
    }
}
