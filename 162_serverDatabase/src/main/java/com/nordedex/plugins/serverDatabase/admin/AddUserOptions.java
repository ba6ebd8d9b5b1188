/*
 * Defines the add-user dialog: a repeatable block holding a username and, when the backend can
 * store accounts, a password, followed by a primary-group combo box and a table of group roles.
 * getNewUsers turns each filled block into a NewUser. verifyOptionsAreValid rejects blank entries,
 * and createPanel places an explanatory notice above the options when accounts cannot be created
 * through this dialog.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.PasswordOption;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

@SuppressWarnings("UnusedDeclaration")
class AddUserOptions extends Options {

    Options.ComboBoxOption<GroupOptionValue> primaryGroupOption;

    RoleAssigningOption<Group> rolesOption;

    private MultipleOptions perUserOptions;

    boolean supportsAddingUsersToBackend;

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    AddUserOptions(List<Group> groups, boolean supportsAddingUsersToBackend) {
        this.supportsAddingUsersToBackend = supportsAddingUsersToBackend;
        Options singleEntryOptions = new Options(AddUserOptions.class);
        singleEntryOptions.addStringOption(USERNAME, "Username:", "");
        // Without this field each entry has no password value, a case that both fromOptions and
        // verifyOptionsAreValid test for as null.
        if(supportsAddingUsersToBackend) {
            singleEntryOptions.addCustomOption(new PasswordOption("password", "Password:", false));
        }
        singleEntryOptions.addLabel(" ");
        this.perUserOptions = addMultipleOptions("perUser", singleEntryOptions, false);

        List<GroupOptionValue> groupOptionValues = new ArrayList<GroupOptionValue>();
        for (Group group : groups) {
            groupOptionValues.add(new GroupOptionValue(group));
        }
        // The first group is the default choice, so groups must not be empty: an empty list makes
        // get(0) throw IndexOutOfBoundsException.
        primaryGroupOption = addComboBoxOption("primaryGroup", "Primary group:", groupOptionValues, groupOptionValues.get(0));

        addLabel(" ");
        addDivider("Groups and Roles");
        rolesOption = (RoleAssigningOption<Group>)addCustomOption(new RoleAssigningOption<Group>(
                "roles", "", Collections.<Group, Role>emptyMap(), groups, true));
        setHorizontallyCompact(true);
    }

    public List<NewUser> getNewUsers() {
        List<NewUser> users = new ArrayList<NewUser>();
        for (Options singleUserOptions : perUserOptions.getValues()) {
            users.add(NewUser.fromOptions(singleUserOptions));
        }
        return users;
    }

    /**
     * Holds one entry's username and password; password is null when the password field was not
     * added.
     */
    static class NewUser {
        String username;
        String password;

        private NewUser(String username, String password) {
            this.username = username;
            this.password = password;
        }

        static NewUser fromOptions(Options singleUsersOptions) {
            String password = null;
            PasswordOption passwordOption = (PasswordOption)singleUsersOptions.getOption(PASSWORD);
            if(passwordOption != null) {
                password = passwordOption.getPassword();
            }
            // The username is taken as entered, through toString, with no trimming.
            return new NewUser(singleUsersOptions.getValue(USERNAME).toString(), password);
        }
    }

    @Override
    public String verifyOptionsAreValid() {
        for (Options singleEntryOption : perUserOptions.getValues()) {
            String username = singleEntryOption.getValue(USERNAME).toString();
            // Whitespace-only names count as empty: for example "  " trims to length 0 and is
            // rejected with this message.
            if (username.trim().length() == 0) {
                return "Cannot create user with an empty username";
            }
            Object password = singleEntryOption.getValue(PASSWORD);
            // Checked only when a password value exists, that is, when the password field was
            // added.
            if(password != null) {
                String passwordString = password.toString();
                if(passwordString.trim().isEmpty()) {
                    return "Password must not be empty";
                }
            }
        }
        // The per-user checks run first; the inherited checks apply only when every entry passes.
        return super.verifyOptionsAreValid();
    }

    @Override
    protected JPanel createPanel() {
        GPanel mainPanel = new GPanel(new BorderLayout());
        // The notice sits in the north of a BorderLayout panel, with the standard options panel in
        // the centre.
        if(!supportsAddingUsersToBackend) {
            GEditorPane notice = new GEditorPane("text/html", getAddNotSupportedText());
            notice.setEditable(false);
            notice.setOpaque(false);
            mainPanel.add(notice, BorderLayout.NORTH);
        }
        mainPanel.add(super.createPanel(), BorderLayout.CENTER);
        return mainPanel;
    }


    /**
     * Static, so the same HTML notice can be obtained without an instance.
     */
    public static String getAddNotSupportedText() {
        return "<font size=\"3\"><b>Note:</b>The authentication method being used does does not support adding users through Geneious.  This operation will only register new users and their roles but will not add the user to the underlying authentication system.  For example if you are using LDAP then you will also need to add the user in the LDAP directory in addition to using this operation.</font>";
    }
}
