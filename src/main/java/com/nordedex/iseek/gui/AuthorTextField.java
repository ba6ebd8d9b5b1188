/*
 * Two side-by-side text fields, last name then initials, each showing a grey placeholder word
 * until the user types. Focus listeners implement the placeholder: gaining focus while marked
 * empty clears the field and turns the text black. Losing focus trims the text, records whether it
 * is blank and, if so, restores the grey placeholder. The anonymous listeners read and write the
 * panel's private state through the static accessors. Key listeners added to the panel go to both
 * fields.
 */
package com.nordedex.iseek.gui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * UI control that allows for the entry of an author's last name and initials.
 */

public class AuthorTextField extends JPanel {

    private JTextField txtLastname;
    private JTextField txtInitials;
    private JLabel emptyLabel =new JLabel();

    /**
     * True while the last-name field holds its placeholder rather than user text; starts true and
     * changes only when focus is lost.
     */
    private boolean lastNameEmpty;
    /**
     * The same flag for the initials field.
     */
    private boolean firstNameEmpty;
    private String lastNameLbl = "Last name";
    private String initialLbl = "Initials";

    /**
     * Returns the raw field text, so while the field is unfocused and left empty this is the
     * placeholder "Initials", not an empty string.
     */
    public final String getInitials() {
        return txtInitials.getText();
    }

    /**
     * Likewise returns "Last name" when nothing is entered and the field is unfocused.
     */
    public final String getLastName() {
        return txtLastname.getText();
    }

    public AuthorTextField() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        lastNameEmpty = true;
        txtLastname = new JTextField(lastNameLbl, 10);
        txtLastname.setForeground(Color.lightGray);
        txtLastname.addFocusListener(new FocusListener() {
            // The field is cleared only when the flag is set, so typed text survives a refocus.
            public void focusGained(FocusEvent e) {
                if (isLastNameEmpty(AuthorTextField.this)) {
                    getLastNameField(AuthorTextField.this).setText("");
                    getLastNameField(AuthorTextField.this).setForeground(Color.black);
                }
            }

            // Whitespace-only input counts as empty: "  " trims to length 0, so the flag is set
            // and the placeholder comes back.
            public void focusLost(FocusEvent focusEvent) {
                String lastName = getLastNameField(AuthorTextField.this).getText().trim();
                setLastNameEmpty(AuthorTextField.this, lastName.length() == 0);
                if (isLastNameEmpty(AuthorTextField.this)) {
                    getLastNameField(AuthorTextField.this).setForeground(Color.lightGray);
                    getLastNameField(AuthorTextField.this).setText(getLastNameLabel(AuthorTextField.this));
                }
            }
        });

        txtInitials = new JTextField(initialLbl, 10);
        firstNameEmpty = true;
        txtInitials.setForeground(Color.lightGray);
        txtInitials.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                if (isFirstNameEmpty(AuthorTextField.this)) {
                    getInitialsField(AuthorTextField.this).setText("");
                    getInitialsField(AuthorTextField.this).setForeground(Color.black);
                }
            }

            public void focusLost(FocusEvent focusEvent) {
                String firstName = getInitialsField(AuthorTextField.this).getText().trim();
                setFirstNameEmpty(AuthorTextField.this, firstName.length() == 0);
                if (isFirstNameEmpty(AuthorTextField.this)) {
                    getInitialsField(AuthorTextField.this).setForeground(Color.lightGray);
                    getInitialsField(AuthorTextField.this).setText(getInitialsLabel(AuthorTextField.this));
                }
            }
        });

        add(txtLastname);
        // The glue takes the leftover width between the two fields.
        add(Box.createHorizontalGlue());
        add(txtInitials);
        setOpaque(false);
    }

    /**
     * Key events come from either text field; the panel itself never registers the listener.
     */
    @Override
    public final void addKeyListener(KeyListener keyListener) {
        txtInitials.addKeyListener(keyListener);
        txtLastname.addKeyListener(keyListener);
    }

    public static boolean isLastNameEmpty(AuthorTextField field) {
        return field.lastNameEmpty;
    }

    public static JTextField getLastNameField(AuthorTextField field) {
        return field.txtLastname;
    }

    /**
     * Returns the value it stores so the call can be used as an expression.
     */
    public static boolean setLastNameEmpty(AuthorTextField field, boolean lastNameEmpty) {
        field.lastNameEmpty = lastNameEmpty;
        return lastNameEmpty;
    }

    public static String getLastNameLabel(AuthorTextField field) {
        return field.lastNameLbl;
    }

    public static boolean isFirstNameEmpty(AuthorTextField field) {
        return field.firstNameEmpty;
    }

    public static JTextField getInitialsField(AuthorTextField field) {
        return field.txtInitials;
    }

    public static boolean setFirstNameEmpty(AuthorTextField field, boolean firstNameEmpty) {
        field.firstNameEmpty = firstNameEmpty;
        return firstNameEmpty;
    }

    public static String getInitialsLabel(AuthorTextField field) {
        return field.initialLbl;
    }
}
