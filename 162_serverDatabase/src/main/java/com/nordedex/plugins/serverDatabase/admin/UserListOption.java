/*
 * List option over users that turns each numeric id and its option text into a User named by that
 * text.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.List;

class UserListOption extends ListOption<User> {
    protected UserListOption(String name, String label, List<User> available, List<User> selected, boolean single) {
        super(name, label, available, selected, single);
    }


    @Override
    User create(int id, String optionText) {
        return new User(optionText, id);
    }
}
