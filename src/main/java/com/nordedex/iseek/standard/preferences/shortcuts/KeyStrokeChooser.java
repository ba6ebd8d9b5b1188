/*
 * Lets the user pick a keyboard shortcut for an action in a modal dialog. A read-only text field
 * captures the next key press, shows it, and enables OK only when the stroke is valid. On OK, the
 * alreadyInUse map is checked, and if another action owns the stroke the user must confirm taking
 * it over. The dialog returns the chosen stroke, or null when cancelled. setOkAction must be
 * called before any key press, because the key listener enables or disables that action.
 */
package com.nordedex.iseek.standard.preferences.shortcuts;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class KeyStrokeChooser {
    /**
     * The map is only read here; reassigning a stroke taken from another action is left to the
     * caller.
     */
    public static KeyStroke showKeyStrokeDialog(Component parent, final Map<KeyStroke, GeneiousActionOptions> alreadyInUse, final GeneiousActionOptions action) {
        final KeyStrokeCapturer capturer = new KeyStrokeCapturer(alreadyInUse);
        Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
            public boolean performed(GDialog d) {
                KeyStroke newKeyStroke = capturer.getCurrentKeyStroke();
                GeneiousActionOptions currentAction = alreadyInUse.get(newKeyStroke);
                // An unassigned stroke, or one already held by this same action, closes the dialog
                // without asking.
                if (currentAction == null || action.getIdentifier().equals(currentAction.getIdentifier())) {
                    return true;
                }
                String okStr = "Continue";
                Object option = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{okStr, "Cancel"},
                        "Shortcut Already Assigned", d, Dialogs.DialogIcon.INFORMATION), "The shortcut " + GuiUtilities.getStringForKeyStroke(newKeyStroke) + " is already assigned to the action " + currentAction.getName() + ". If you choose to continue the shortcut will no longer be assigned to the other action.");

                // Returning false keeps the capture dialog open, so the user can press another
                // key.
                return okStr.equals(option);
            }
        };
        // Must come before showDialog: it disables OK until a valid stroke has been captured.
        capturer.setOkAction(okAction);
        Object invocation = Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL}, "Choose Shortcut Key", parent, Dialogs.DialogIcon.NO_ICON), capturer);
        // Any result other than CANCEL is taken as acceptance of the current stroke.
        if (!Dialogs.CANCEL.equals(invocation)) {
            return capturer.getCurrentKeyStroke();
        }
        return null;
    }

    /**
     * A JTextfield which sits and waits for a key stroke and displays it once seen. Once it has seen a keystroke
     * you may retrieve it using {@link #getCurrentKeyStroke()}
     */
    private static class KeyStrokeCapturer extends JTextField {
        private KeyStroke currentKeyStroke = null;
        private Dialogs.DialogAction okAction;
        /**
         * Modifier name used in the "too simple" hint.
         */
        private static final String MENU_MASK_STRING = SystemUtilities.isMac() ? "⌘" : "Ctrl";
        private final Map<KeyStroke, GeneiousActionOptions> alreadyInUse;

        private KeyStrokeCapturer(Map<KeyStroke, GeneiousActionOptions> alreadyInUse) {
            this.alreadyInUse = alreadyInUse;
            setEditable(false);
            setForeground(Color.gray);
            setText("    Press desired key combination on keyboard             ");
            setSelectionColor(Color.white);
            setSelectedTextColor(Color.blue);
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    int code = e.getKeyCode();
                    // Presses with neither a character nor a key code are ignored.
                    if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED && code == KeyEvent.VK_UNDEFINED) {
                        // CMD-tab, etc, etc...
                        return;
                    }
                    if (e.getModifiers() == 0) {
                        if (code == KeyEvent.VK_ESCAPE || code == KeyEvent.VK_ENTER) {
                            // don't capture and assign escape or enter, unless there is a modifier
                            return;
                        }
                    }
                    // A bare modifier press leaves the field as it is, so the user can hold Ctrl
                    // or Shift before pressing the main key.
                    if (code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_META || code == KeyEvent.VK_ALT) {
                        return;
                    }
                    // consume the key so it isn't processed further
                    e.consume();
                    // Combines the key code with the held modifiers, e.g. S with Ctrl held.
                    KeyStroke keyStroke = KeyStroke.getKeyStroke(code, e.getModifiers());

                    // set text
                    setText("    " + GuiUtilities.getStringForKeyStroke(keyStroke));

                    // set state
                    if ((e.getModifiers() == 0) && ((code < KeyEvent.VK_F1) || (code > KeyEvent.VK_F12)) && ((code < KeyEvent.VK_F13) || (code > KeyEvent.VK_F24))) {
                        invalidShortcutPressed(" - shortcut too simple, hold " + MENU_MASK_STRING + " or similar");
                    } else {
                        setForeground(Color.blue);
                        if (alreadyInUse.containsKey(keyStroke)) {
                            setText(getText() + " - currently assigned to " + alreadyInUse.get(keyStroke).getName());
                        }
                        currentKeyStroke = keyStroke;
                        okAction.setEnabled(true);
                    }

                    // Keeps the start of the text in view after it has changed.
                    setCaretPosition(0);
                }
            });
            addHierarchyListener(new HierarchyListener() {
                @Override
                public void hierarchyChanged(HierarchyEvent e) {
                    // Asks for focus each time the hierarchy changes, such as when the dialog
                    // displays the field, so key presses reach it without a click.
                    requestFocusInWindow();
                }
            });
        }

        /**
         * Disabling OK here is what stops the dialog from being confirmed before any stroke is
         * captured.
         */
        public void setOkAction(Dialogs.DialogAction okAction) {
            this.okAction = okAction;
            this.okAction.setEnabled(false);
        }

        /**
         * Handy method so we can easily change the text, state and current key stroke
         * with a single call.
         *
         * @param msg text to append to the current text.
         */
        private void invalidShortcutPressed(String msg) {
            // Clearing the stroke as well as disabling OK means an earlier valid stroke cannot be
            // returned after an invalid press.
            setForeground(Color.red);
            setText(getText() + msg);
            currentKeyStroke = null;
            okAction.setEnabled(false);
        }

        public KeyStroke getCurrentKeyStroke() {
            return currentKeyStroke;
        }
    }
}
