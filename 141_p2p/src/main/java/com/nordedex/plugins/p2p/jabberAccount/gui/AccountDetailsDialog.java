/*
 * Builds a non-modal form for Jabber account details, with username, password, confirmation, email
 * and connect-on-start in the main panel, and account name, server, service name and port behind
 * "more options". The two static entry points differ: showEditDialog fills the form from an
 * existing account, while showNewAccountDialog starts empty and wraps the handler in an
 * AccountCreator. Pressing OK runs submit, which validates the fields, builds a fresh
 * JabberAccount and passes it to the accountValidator callback. The callback's verdict becomes the
 * result of the dialog action. Picking a server from the list fills in that server's default port
 * and service name.
 */
package com.nordedex.plugins.p2p.jabberAccount.gui;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.p2p.global.InputValidator;
import com.nordedex.plugins.p2p.jabberAccount.DefaultAccounts;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.utilities.ItemCallback;
import com.nordedex.utilities.ItemHandler;
import com.nordedex.utilities.ValidationUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.jivesoftware.smack.XMPPException;

public class AccountDetailsDialog {
    private JComboBox serverBox = new GComboBox();
    private JTextField serviceNameField = new GTextField();
    private JFormattedTextField portField = new JFormattedTextField();
    private JTextField accountNameField = new GTextField();
    /**
     * LowerCaseDocument lowercases everything typed or pasted, so usernames and emails never hold
     * upper-case letters.
     */
    private JTextField usernameField = new GTextField(new LowerCaseDocument(), "", 0);
    private JPasswordField passwordField = new JPasswordField();
    private JPasswordField confirmPasswordField = new JPasswordField();
    private JTextField emailField = new GTextField(new LowerCaseDocument(), "", 0);
    private JLabel confirmPasswordLabel;
    private JLabel emailLabel;
    private JCheckBox connectOnStartBox = new JCheckBox("Connect every time I run " + ProductInfo.getProductName());

    /**
     * Copied into the built account only while the connection details match the original account;
     * starts false when no account is given.
     */
    private boolean connectedBefore;
    final Dialogs.DialogOptions optionsDialog;
    final GPanel mainPanel;
    final OptionsPanel advancedOptionsPanel;

    final JabberAccount account;

    /**
     * True if the account does not yet exist and this dialog is being used to collect details for a new account
     */
    boolean creatingNew;
    final Dialogs.DialogAction okAction;
    /**
     * When null, submit accepts any input that passes validation.
     */
    private ItemCallback<JabberAccount> accountValidator = null;
    final OptionsPanel optionsPanel;
    final boolean isEditing;
    final Preferences preferences;

    private AccountDetailsDialog(ItemCallback<JabberAccount> accountValidator, JabberAccount account, boolean creatingNew,
                                 Preferences preferences) {
        // Editing means an account was passed in; a null account means a new entry.
        isEditing = account != null;
        this.account = account;
        this.preferences = preferences;

        this.connectedBefore = account != null && account.connectedBefore;

        this.accountValidator = accountValidator;
        this.creatingNew = creatingNew;


        optionsPanel = new OptionsPanel(false, false);

        // The new/existing choice is offered only when adding an account; an edited account keeps
        // creatingNew as false.
        if(!isEditing) {
            ButtonGroup buttonGroup = new ButtonGroup();
            final JRadioButton newAccountButton = new JRadioButton("Create a new account on the server", true);
            final JRadioButton existingAccountButton = new JRadioButton("This account already exists, just connect", false);
            buttonGroup.add(newAccountButton);
            buttonGroup.add(existingAccountButton);
            GPanel buttonPanel = new GPanel(new BorderLayout());
            buttonPanel.add(newAccountButton, BorderLayout.NORTH);
            buttonPanel.add(existingAccountButton, BorderLayout.SOUTH);
            optionsPanel.addSpanningComponent(buttonPanel, false, 10);
            optionsPanel.addGap();

            // Selecting "create new" passes false as isExisting, so creatingNew becomes true and
            // the confirmation and email fields are enabled.
            newAccountButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setCreatingNew(!newAccountButton.isSelected());
                }
            });

            // Selecting "already exists" passes true, which disables confirmation and email and
            // clears creatingNew.
            existingAccountButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setCreatingNew(existingAccountButton.isSelected());
                }
            });
        }

        final String okLabel = isEditing ? "Save" : "OK";

        if (isEditing) {
            // The username identifies the account on the server, so it cannot be changed while
            // editing.
            usernameField.setEnabled(false);
        }
        optionsPanel.addComponentWithLabel("Username", usernameField, true);
        optionsPanel.addComponentWithLabel("Password", passwordField, true);
        if (creatingNew) {
            // Runs before confirmPasswordLabel and emailLabel are assigned; setCreatingNew skips
            // those null labels and only enables the fields and sets tooltips.
            setCreatingNew(false);
        }
        confirmPasswordLabel = optionsPanel.addComponentWithLabel("Confirm password", confirmPasswordField, true);
        GButton helpButton = new GButton();
        helpButton.setAction(new AbstractAction(null, StandardIcons.help.getIcons().getIcon16()) {
            public void actionPerformed(ActionEvent e) {
                StringBuilder msg = new StringBuilder("An email address is not required ");
                msg.append("to use collaboration.  However, if you forget the password ");
                msg.append("for your account, we can only reset it for you ");
                msg.append("if there is an email address associated with the account. ");
                msg.append("Since your account can be used from any computer running Geneious, ");
                msg.append("your email address is the only way we have of knowing ");
                msg.append("that the request to change the password ");
                msg.append("came from the real owner of the account. ");
                Dialogs.showMessageDialog(msg.toString(), "Why supply your email address?",
                        GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            }
        });
        GPanel emailWithHelp = new GPanel(new BorderLayout());
        emailWithHelp.add(emailField, BorderLayout.CENTER);
        emailWithHelp.add(helpButton, BorderLayout.EAST);
        emailLabel = optionsPanel.addComponentWithLabel("Email address (optional)", emailWithHelp, true);


        GPanel serverPanel = new GPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets(0, 0, 0, 5);
        serverPanel.add(serverBox, gbc);
        GButton b = new GButton("", StandardIcons.help.getIcons().getIcon16());
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                StringBuilder welcomeMessage = new StringBuilder();
                welcomeMessage.append("Collaboration uses Jabber to let you share files with other users of Geneious.<br><br>");
                welcomeMessage.append("To  add an account, enter a username and password then click ").append(okLabel).append(".<br><br>");
                welcomeMessage.append("If your account does not already exist on the server you will be prompted to create the<br>");
                welcomeMessage.append("account on the server automatically.  If the account already exists it will connect.<br><br>");
                welcomeMessage.append("Check the box to connect every time Geneious starts.<br><br><br>");
                welcomeMessage.append("<b>MORE OPTIONS</b><br><br>");
                welcomeMessage.append("If you wish to use a different server (on your local network for example) click more<br>");
                welcomeMessage.append("options.  You can then edit the server name, the service name (required for some<br>");
                welcomeMessage.append("services) and the port number.  Consult your Jabber service provider for the correct<br>");
                welcomeMessage.append("values for these.<br><br>");
                welcomeMessage.append("Account Name is simply the name you see in the sevice tree on the left hand side of<br>");
                welcomeMessage.append(ProductInfo.getProductName()).append(".<br><br>");
                welcomeMessage.append("Some ").append(ProductInfo.getProductName()).append(" Collaboration features may not work with third party service providers.</b><br><br>");
                Dialogs.showMessageDialog(welcomeMessage.toString(), "Account Help", null, Dialogs.DialogIcon.NO_ICON);
            }
        });

        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        optionsPanel.addComponent(connectOnStartBox, true);

        advancedOptionsPanel = new OptionsPanel(false, false);
        advancedOptionsPanel.setVisible(false);
        advancedOptionsPanel.addComponentWithLabel("Account Name", accountNameField, true);
        advancedOptionsPanel.addComponentWithLabel("Server", serverBox, true);
        advancedOptionsPanel.addComponentWithLabel("Jabber Service Name", serviceNameField, true);
        advancedOptionsPanel.addComponentWithLabel("Port Number", portField, true);

        // Default servers are listed first in the defaults map's order. Their names are removed
        // from allNames so the remaining known servers, added next in alphabetical order, never
        // repeat them.
        Set allNames = JabberAccount.getKnownServers();
        for (String name : DefaultAccounts.getDefaults().keySet()) {
            serverBox.addItem(name);
            allNames.remove(name);
        }
        {
            List <String> theRest = new LinkedList<String>(allNames);
            Collections.sort(theRest);
            for (String name : theRest) {
                serverBox.addItem(name);
            }
        }
        // Called before the listener is added, so the initially selected server's defaults are
        // applied once here.
        applyServerDefaults();

        serverBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                applyServerDefaults();
            }
        });

        // Editable so a server not in the list can be typed; for such a name applyServerDefaults
        // finds no default and leaves port and service unchanged.
        serverBox.setEditable(true);
        // The port shows 5222 unless populateFields below puts in the edited account's own port.
        portField.setText(Integer.toString(5222));

        // An edited account always gets the edit title, whatever creatingNew holds.
        String title = isEditing ? "Edit Account Details" : creatingNew ? "Add New Account" : "Register Existing Account";
        // Runs after the server list is filled, so the account's server can be added if missing
        // and then selected.
        populateFields(account);

        mainPanel = new GPanel(new BorderLayout());
        mainPanel.add(optionsPanel, BorderLayout.CENTER);

        // The dialog action's result is whatever submit returns: false when validation fails or
        // the callback rejects the account.
        okAction = new Dialogs.DialogAction(okLabel) {
            public boolean performed(GDialog dialog) {
                return submit();
            }
        };

        updateTooltips();
        confirmPasswordField.setToolTipText("Verification of password above");
        emailField.setToolTipText("To recover your password, should you ever lose it.");
        accountNameField.setToolTipText("Name by which you want to know this account");
        portField.setToolTipText("Port to connect to (usually 5222)");
        serverBox.setToolTipText("Host to connect to; can be any public jabber server or your own");
        serviceNameField.setToolTipText("Only required if different from host name; Leave blank when using "
                + JabberAccount.DEFAULT_SERVER);

        optionsDialog = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL},
                title, GuiUtilities.getMainFrame());

        optionsDialog.setModal(false);

    }

    /**
     * Shows the main panel with the advanced panel as its expandable "more options" section.
     */
    public void show() {
        Dialogs.showMoreOptionsDialog(optionsDialog, mainPanel, advancedOptionsPanel);
    }

    /**
     * Opens the form filled from the given account, with creatingNew false.
     */
    public static void showEditDialog(ItemCallback<JabberAccount> accountler, JabberAccount acnItm, Preferences prefed) {
        AccountDetailsDialog newDialog = new AccountDetailsDialog(accountler, acnItm, false, prefed);
        newDialog.show();
    }

    /**
     * Walks the cause chain and returns the first non-null message, or null if no exception in the
     * chain has one. For XMPPException the wrapped throwable is followed instead of getCause. For
     * example, an XMPPException with no message wrapping an exception whose message is "Connection
     * refused" yields "Connection refused".
     */
    static String getErrorMessage(Throwable t) {
        while (true) {
            String message = t.getMessage();
            if (message != null) {
                return message;
            }

            Throwable wrapped;
            if (t instanceof XMPPException) {
                wrapped = ((XMPPException) t).getWrappedThrowable();
            } else {
                wrapped = t.getCause();
            }
            if (wrapped == null) {
                return null;
            }
            t = wrapped;
        }
    }

    /**
     * Shows a dialog box to create a new account (which means it will connect with this details)  Provides an option
     * if the user actually wants to connect to an account that already exists.
     *
     * @param delegate callback to check the details on.
     */
    public static void showNewAccountDialog(ItemHandler<JabberAccount> delegate, Preferences prefed) {
        // The AccountCreator becomes the dialog's accountValidator, so pressing OK checks the
        // account, registers or connects it, and reports the outcome.
        AccountCreator accountCreator = new AccountCreator(delegate);
        AccountDetailsDialog newDialog = new AccountDetailsDialog(accountCreator, null, true, prefed);
        newDialog.show();
    }

    /**
     * The account is built only after validation succeeds, which is what makes the port parse in
     * buildAccount sound.
     */
    private boolean submit() {
        if (!validateInput()) {
            return false;
        }

        final JabberAccount newAccount = buildAccount(preferences);

        return accountValidator == null || accountValidator.accept(newAccount);

    }

    /**
     * Tooltips depend on creatingNew, so setCreatingNew calls this after every change to that
     * flag.
     */
    private void updateTooltips() {
        if (creatingNew) {
            usernameField.setToolTipText("Pick a login name for authentication with the server.  Letters must be lower case.");
            passwordField.setToolTipText("A password of your choosing for authentication with the server");
        } else {
            usernameField.setToolTipText("Your login name on the server");
            passwordField.setToolTipText("Your password on the server");
        }
    }

    public void populateFields(JabberAccount jAccount) {

        // A null account leaves the defaults in place, including connectedBefore as false.
        if (jAccount == null) {
            return;
        }
        usernameField.setText(jAccount.getUsername());
        passwordField.setText(jAccount.getPassword());
        confirmPasswordField.setText(jAccount.getPassword());
        emailField.setText(jAccount.getEmail());
        accountNameField.setText(jAccount.getAccountName());
        portField.setText(Integer.toString(jAccount.getPort()));
        // A non-default server is added to the list so setSelectedItem can pick it.
        if (!DefaultAccounts.getDefaults().containsKey(jAccount.getServer())) {
            serverBox.addItem(jAccount.getServer());
        }
        serverBox.setSelectedItem(jAccount.getServer());
        // Set after the server is selected, so any service-name default applied by the item
        // listener is replaced by the account's own value.
        serviceNameField.setText(jAccount.getServiceName());
        connectOnStartBox.setSelected(jAccount.isConnectOnStartup());
        // Overwrites the value set in the constructor with the flag read from the account.
        connectedBefore = jAccount.hasConnectedBefore();
    }

    /**
     * The server name is lowercased, while the username and email are already lower case because
     * of their documents. The port is parsed from text that validateInput has already checked.
     */
    private JabberAccount buildAccount(Preferences prefed) {
        String username = usernameField.getText();
        String password = new String(passwordField.getPassword());

        String email = emailField.getText().length() == 0 ? "" : emailField.getText();
        String server = ((String) serverBox.getSelectedItem()).toLowerCase();
        String service = serviceNameField.getText();
        int port = Integer.parseInt(portField.getText());
        String accName = accountNameField.getText();

        // connectedBefore is only true when an account was supplied, so isModified is never
        // reached with a null account. Changing any connection detail, such as the port from 5222
        // to 5223, resets the flag to false.
        JabberAccount newAccount = new JabberAccount(username, password, email, server, service, port, accName,
                connectOnStartBox.isSelected(), connectedBefore && !isModified(account), prefed);
        // Tells AccountCreator whether to register the account on the server before connecting.
        newAccount.setNewAccount(creatingNew);
        return newAccount;
    }

    /**
     * Checks whether the connection details in the GUI differ from those of the given account.
     */
    public boolean isModified(JabberAccount oldAcnItm) {
        // Returns true at the first difference. Both password fields must equal the stored
        // password. The port is compared as text, so an account port of 5222 against a field of
        // "5223" counts as modified. The server name is compared without lowercasing. Email,
        // account name and connect-on-start are not compared.
        String user = usernameField.getText();
        String pass = new String(passwordField.getPassword());
        if (!GeneralUtilities.safeEquals(user, oldAcnItm.getUsername())) {
            return true;
        }
        if (!GeneralUtilities.safeEquals(pass, oldAcnItm.getPassword())) {
            return true;
        }
        pass = new String(confirmPasswordField.getPassword());
        if (!GeneralUtilities.safeEquals(pass, oldAcnItm.getPassword())) {
            return true;
        }
        String ports = Integer.toString(oldAcnItm.getPort());
        if (!GeneralUtilities.safeEquals(portField.getText(), ports)) {
            return true;
        }
        if (!GeneralUtilities.safeEquals((String) serverBox.getSelectedItem(), oldAcnItm.getServer())) {
            return true;
        }
        return !GeneralUtilities.safeEquals(serviceNameField.getText(), oldAcnItm.getServiceName());
    }

    private boolean validateInput() {
        // Every problem is collected into one HTML list, so the user sees all missing or invalid
        // fields in a single message instead of one at a time.
        StringBuilder errorMessage = new StringBuilder("You have not entered some required information:<ul class=\"noBullet\">");
        boolean invalidInput = false;

        if (null == usernameField.getText()) {
            invalidInput = true;
            errorMessage.append("<li>A username</li>");
        } else if (!InputValidator.isValidUsername(usernameField.getText())) {
            invalidInput = true;
            errorMessage.append("<li>Username must be composed of number and letters</li>");
        }

        if (null == serverBox.getSelectedItem()) {
            invalidInput = true;
            errorMessage.append("<li>A server</li>");
        } else if (!InputValidator.isValidServerName((String) serverBox.getSelectedItem())) {
            invalidInput = true;
            errorMessage.append("<li>Server name is invalid</li>");
        }

        if (portField.getText() == null || "".equals(portField.getText())) {
            invalidInput = true;
            errorMessage.append("<li>A port number</li>");
        } else {
            // A non-null string from getPortNumberError is the error text and is added to the list
            // as-is.
            String portNumberError = ValidationUtilities.getPortNumberError(portField.getText());
            if (portNumberError != null) {
                invalidInput = true;
                errorMessage.append("<li>").append(portNumberError).append("</li>");
            }
        }


        if (passwordField.getPassword() == null || passwordField.getPassword().length == 0) {
            invalidInput = true;
            errorMessage.append("<li>A password</li>");
        }

        // The confirmation must match only when creating a new account or editing one; registering
        // an existing account skips this check because the confirmation field is disabled in that
        // mode.
        if (creatingNew || isEditing) {
            if (confirmPasswordField.getPassword() == null || !Arrays.equals(confirmPasswordField.getPassword(), passwordField.getPassword())) {
                invalidInput = true;
                errorMessage.append("<li>The passwords you entered do not match</li>");
            }
        }

        errorMessage.append("</ul>");

        if (invalidInput) {
            Dialogs.showMessageDialog(errorMessage.toString(), "Invalid Account Details", null,
                    Dialogs.DialogIcon.INFORMATION);
        }

        return !invalidInput;
    }

    /**
     * If the user chooses a jabber server from the list the default values are entered for that server.
     */
    private void applyServerDefaults() {
        // The lookup uses the selected item, typed or chosen; an unknown or null server finds no
        // default, and the fields are left as they are.
        JabberAccount defaultAccount = DefaultAccounts.getDefaults().get(serverBox.getSelectedItem());
        if (null != defaultAccount) {
            portField.setText(Integer.toString(defaultAccount.getPort()));
            serviceNameField.setText(defaultAccount.getServiceName());
        }
    }

    /**
     * Lowercases each character before inserting it, which covers typed and pasted text alike;
     * null input is ignored.
     */
    private static class LowerCaseDocument extends PlainDocument {

        public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
            if (str == null)
                return;
            char[] strChars = str.toCharArray();
            for (int i = 0; i < strChars.length; i++) {
                strChars[i] = Character.toLowerCase(strChars[i]);
            }
            super.insertString(offset, new String(strChars), attr);
        }
    }


    /**
     * The argument is named isExisting, so creatingNew is set to its negation. The confirmation
     * and email fields and their labels are enabled only when a new account is being created. The
     * null check covers labels not yet created during construction.
     */
    private void setCreatingNew(boolean isExisting) {
        for (Component c : new Component[]{confirmPasswordField, emailField, confirmPasswordLabel, emailLabel}) {
            if (c != null) {
                c.setEnabled(!isExisting);
            }
        }
        this.creatingNew = !isExisting;
        updateTooltips();
    }
}
