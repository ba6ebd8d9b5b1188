/*
 * A non-modal search dialog that looks for text in whichever component is the current target,
 * either a Findable or a JTextPane. resolveTargetType picks that target from the focused component
 * or from the frame's exportable component, and stores it in findable or textPane and its kind in
 * lastComponentType. When the dialog itself has focus, the earlier choice is kept. find(start,
 * forward) either searches the pane's plain text and selects the match, or hands the options to
 * the Findable. It then saves the search string, sets the status label and chooses which button
 * Enter will press. The public actions let menus open the dialog and repeat searches, and
 * updateFindActions enables them only when a target exists.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.Findable;
import com.nordedex.geneious.publicapi.core.GeneiousAction;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.MenuHelper;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.virion.jam.framework.AbstractFrame;

public class FindDialog extends JDialog {
    /**
     * The key "findDialog" is the same one used to record history after each search.
     */
    private HistorySearchField findText = new HistorySearchField("findDialog");
    private JCheckBox caseSensitiveChkbx = new JCheckBox("Case Sensitive");

    private JTextPane textPane = null;
    private Findable findable = null;
    private JLabel findLbl = new JLabel("Enter search text");

    /**
     * Under the key "previousFindText" this node keeps the last search string between sessions,
     * and the constructor reads it back.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(FindDialog.class);

    public JButton findBtn;
    /**
     * The Find button always searches forward from the start of the document.
     */
    private Action findBtnAction = new AbstractAction("Find") {
        public void actionPerformed(ActionEvent e) {
            find(true, true);
        }
    };
    public JButton findNextBtn;
    public JButton findPrevBtn;

    /**
     * Keeps the search buttons enabled only while the field holds text. It also makes Find the
     * default button again after any edit, so pressing Enter with a new string starts from the
     * top.
     */
    public CaretListener caretListener = new CaretListener() {
        public void caretUpdate(CaretEvent e) {
            boolean enabled = findText.getText().length() > 0;
            findBtnAction.setEnabled(enabled);
            findNextBtn.setEnabled(enabled);
            findPrevBtn.setEnabled(enabled);
            getRootPane().setDefaultButton(findBtn);
        }
    };

    public Action findAction = new AbstractAction("Find in Document...") {
        public void actionPerformed(ActionEvent e) {
            showDialog();
        }
    };

    /**
     * Find Next continues forward from the current match; the shortcut is G with the platform menu
     * modifier.
     */
    public GeneiousAction findNextAction = new GeneiousAction("Find Next", KeyStroke.getKeyStroke(KeyEvent.VK_G,
            MenuHelper.menuShortcutMask)) {
        public void actionPerformed(ActionEvent e) {
            find(false, true);
        }
    };

    /**
     * Find Previous searches backward from the current match; the shortcut adds Shift to the Find
     * Next keys.
     */
    public GeneiousAction findPrevAction = new GeneiousAction("Find Previous", KeyStroke.getKeyStroke(KeyEvent.VK_G,
            MenuHelper.menuShortcutMask | KeyEvent.SHIFT_MASK)) {
        public void actionPerformed(ActionEvent e) {
            find(false, false);
        }
    };


    public FindDialog(Frame owner) {
        super(owner);
        findText.setColumns(20);
        findText.setText(prefs.get("previousFindText", ""));
        // Selecting the restored text means typing replaces it.
        findText.selectAll();

        findText.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                // Enter is handled on key release. It clicks whatever the current default button
                // is, which is Find or Find Next depending on the last result, but only when the
                // field reports no selection.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (!findText.hasSelection()) {
                        JButton defaultButton = getRootPane().getDefaultButton();
                        defaultButton.doClick();
                    }
                }
            }
        });

        // Non-modal, so the user can keep working in the document while the dialog stays open.
        setModal(false);
        setTitle("Find in Document...");

        // The buttons must exist before caretListener can run, because it enables them directly;
        // the listener is added only later, in showDialog.
        buildLayout();

        setLocation(300, 100);
        pack();

        setResizable(false);

        // When the dialog gains focus, the opposite window is the one that just lost focus, and
        // that window is used to choose the search target.
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent event) {
                resolveTargetType(event.getOppositeWindow());
            }

            public void windowLostFocus(WindowEvent event) {
            }
        });
    }

    private void buildLayout() {
        findPrevBtn = new JButton(findPrevAction);
        findPrevBtn.setMnemonic('p');
        findBtn = new JButton(findBtnAction);
        findBtn.setMnemonic('f');
        findNextBtn = new JButton(findNextAction);
        findNextBtn.setMnemonic('n');
        final JButton cancelBtn = new JButton("Done");
        cancelBtn.setMnemonic('d');
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        });


        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog from any component in it, by
        // clicking Done.
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "closeFindDialog");
        findText.getActionMap().put("closeFindDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancelBtn.doClick();
            }
        });


        // These bindings also apply anywhere in the dialog: F3 or the G shortcut runs Find Next,
        // and adding Shift runs Find Previous.
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "findNext");
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_G,
                MenuHelper.menuShortcutMask), "findNext");
        findText.getActionMap().put("findNext", findNextAction);
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3,
                KeyEvent.SHIFT_MASK), "findPrevious");
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_G,
                MenuHelper.menuShortcutMask | KeyEvent.SHIFT_MASK), "findPrevious");
        findText.getActionMap().put("findPrevious", findPrevAction);


        // If there is no text in the find field, disable the buttons.
        if (findText.getText().length() < 1) {
            findBtnAction.setEnabled(false);
            findNextBtn.setEnabled(false);
            findPrevBtn.setEnabled(false);
        }

        getRootPane().setDefaultButton(findBtn);

        // Changing case sensitivity makes Find the default button again, so the next Enter starts
        // a fresh search from the top.
        caseSensitiveChkbx.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getRootPane().setDefaultButton(findBtn);
            }
        });

        getContentPane().setLayout(new BorderLayout());


        // setup findLbl
        findLbl.setBorder(BorderFactory.createEtchedBorder());
        findLbl.setHorizontalAlignment(JLabel.CENTER);


        // center panel
        JPanel centerPnl = new JPanel();
        centerPnl.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.weightx = 1;
        gc.weighty = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        // REMAINDER ends the row after each component, so the field, the checkbox and the label
        // stack vertically.
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.insets = new Insets(0, 15, 0, 15);
        centerPnl.add(findText, gc);
        centerPnl.add(caseSensitiveChkbx, gc);
        centerPnl.add(findLbl, gc);


        // Panel2 - contains the buttons on the right
        JPanel buttonPnl = new JPanel();
        buttonPnl.setLayout(new BorderLayout());
        buttonPnl.add(findBtn, BorderLayout.NORTH);
        JPanel subPanel = new JPanel(new BorderLayout());
        subPanel.add(findNextBtn, BorderLayout.CENTER);
        subPanel.add(findPrevBtn, BorderLayout.SOUTH);
        buttonPnl.add(subPanel, BorderLayout.CENTER);
        buttonPnl.add(cancelBtn, BorderLayout.SOUTH);

        // add default button to dialog
        getRootPane().setDefaultButton(findBtn);

        getContentPane().add(centerPnl, BorderLayout.CENTER);
        getContentPane().add(buttonPnl, BorderLayout.EAST);
    }

    public final void showDialog() {
        // Removing the listener first keeps it registered only once, since it is added again at
        // the end of each call.
        findText.removeCaretListener(caretListener);

        int targetType = resolveTargetType(null);
        // When no target can be found, the dialog is not shown at all.
        if (targetType == 0) return;

        findText.selectAll();
        if (textPane != null) {
            textPane.requestFocusInWindow();
        }
        if (findable != null && findable instanceof JComponent) {
            ((JComponent) findable).requestFocusInWindow();
        }

        requestFocus();

        setVisible(true);

        findText.requestFocusInWindow();
        // The listener is added only after the field is selected and focused, so those caret moves
        // do not trigger it.
        findText.addCaretListener(caretListener);
    }

    public final void closeDialog() {
        // The dialog is only hidden, so its text, target and listeners stay ready for the next
        // showDialog.
        setVisible(false);
    }

    /**
     * 0 means no target. TEXTPANE and FINDABLE tell whether the textPane field or the findable
     * field is the current one, because neither field is ever cleared.
     */
    private int lastComponentType = 0;
    final static int TEXTPANE = 1;
    final static int FINDABLE = 2;

    /**
     * Copies the pane's markup into a new HTML pane and selects all of it, so the returned string
     * is the rendered text without tags. find measures its match offsets against this text.
     */
    private static String toPlainText(JTextPane textPane) {
        JTextPane textPane2 = new JTextPane();
        textPane2.setContentType("text/html");
        textPane2.setText(textPane.getText());
        textPane2.selectAll();
        return textPane2.getSelectedText();
    }

    /**
     * Determines the target component to search in. If given a window, that will be used;
     * if not and this dialog is focused, the previous target type is returned.
     *
     * @return the type of the target component found (0, 1, or 2).
     */
    private int resolveTargetType(Window window) {
        // While the dialog has focus, the focused component is part of the dialog, so the previous
        // target is reused.
        if (window == null && isFocused()) return lastComponentType;
        Window win = (window != null) ? (Window) window :
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        // A window of another kind falls back to the application's main frame instance.
        AbstractFrame frame = (win instanceof AbstractFrame) ? (AbstractFrame) win : (AbstractFrame) ISeekFrame.getInstance();

        // The focused component is checked before the frame's exportable component, and at each
        // level a Findable is preferred over a JTextPane.
        JComponent focusedComponent = MenuHelper.getFocusedComponent();
        if (focusedComponent instanceof Findable) {
            findable = (Findable) focusedComponent;
            lastComponentType = FINDABLE;
            return FINDABLE;
        }

        else if (focusedComponent instanceof JTextPane) {
            textPane = (JTextPane) focusedComponent;
            lastComponentType = TEXTPANE;
            return TEXTPANE;
        }

        else if (frame.getExportableComponent() instanceof Findable) {
            findable = (Findable) frame.getExportableComponent();
            lastComponentType = FINDABLE;
            return FINDABLE;
        }

        else if (frame.getExportableComponent() instanceof JTextPane) {
            textPane = (JTextPane) frame.getExportableComponent();
            lastComponentType = TEXTPANE;
            return TEXTPANE;
        }

        else {
            // The fields keep their old components; only this type code marks that there is no
            // target.
            lastComponentType = 0;
            return 0;
        }
    }

    /**
     * This method searches through the current Findable representation and does the actual
     * find in document functionality
     *
     * @param start   start searching from the beginning of the document
     * @param forward search forward, otherwise backward
     */
    private void find(boolean start, boolean forward) {

        // The target is checked again on every search, so a focus change since the last search
        // takes effect.
        int targetType = resolveTargetType(null);
        String findStr = findText.getText();
        boolean foundLocation = false;

        if (targetType == TEXTPANE) {
            textPane.requestFocusInWindow();
            String textPaneText = toPlainText(textPane);
            int lengthDifference = 0;

            // For a case-insensitive search, both the text and the search string are lowercased,
            // so the offsets stay the same.
            if (!caseSensitiveChkbx.isSelected()) {
                textPaneText = textPaneText.toLowerCase();
                findStr = findStr.toLowerCase();
            }

            // For Next or Previous, the search is narrowed only when the selection equals the
            // search string. Otherwise the whole text is searched. For example, in "abcabc" with
            // "abc" selected at 0..3, a forward search looks in substring(3), finds it at 0, and
            // selects 3..6.
            if (!start) {
                // check to ensure that the selection is actually the current find string.
                String selection = textPane.getSelectedText();
                if (selection != null && !caseSensitiveChkbx.isSelected()) selection = selection.toLowerCase();
                if ((selection != null) && selection.equals(findStr)) {
                    if (forward) {
                        // This offset is added back when selecting, because indexOf measures from
                        // the cut point.
                        lengthDifference = textPane.getSelectionEnd();
                        textPaneText = textPaneText.substring(lengthDifference);
                    } else {
                        // Backward searches keep only the text before the selection. The prefix
                        // starts at 0, so no offset is needed.
                        textPaneText = textPaneText.substring(0, textPane.getSelectionStart());
                    }
                }
            }

            int location = -1;
            if (forward) {
                location = textPaneText.indexOf(findStr);
            } else {
                location = textPaneText.lastIndexOf(findStr);
            }

            if (location != -1) {
                foundLocation = true;

                textPane.requestFocusInWindow();

                textPane.select(location + lengthDifference,
                        location + lengthDifference + findStr.length());
            }
        } else if (targetType == FINDABLE) {
            if (findable instanceof JComponent) {
                ((JComponent) findable).requestFocusInWindow();
            }
            // The Findable applies the options itself and reports whether it found a match.
            foundLocation = findable.find(new Findable.DefaultFindOptions(
                    findStr,
                    caseSensitiveChkbx.isSelected(),
                    start, forward));
        } else {
            // Without a target, nothing is saved and the label stays unchanged.
            return;
        }

        // The string is saved to preferences and history only after a search attempt.
        prefs.put("previousFindText", findStr);
        HistorySearchField.addHistoryEntry("findDialog", findStr);

        JButton defaultButton;
        // After a hit, Enter continues with Find Next. After a miss, Enter runs Find from the top,
        // and the label says whether the whole document missed or only the rest in that direction.
        if (foundLocation) {
            findLbl.setText('\"' + findStr + '\"' + " found");
            defaultButton = findNextBtn;
        } else {
            String message;
            if (start) message = '\"' + findStr + '\"' + " not found";
            else if (forward) message = "end of document";
            else message = "start of document";
            findLbl.setText(message);

            defaultButton = findBtn;
        }
        getRootPane().setDefaultButton(defaultButton);
    }

    public final void updateFindActions() {
        // When the dialog has focus, this reuses the last target type, so the actions stay enabled
        // while it is open.
        int targetType = resolveTargetType(null);
        if (targetType == 0) {
            Logs.logFineSilently("find disable");
            findAction.setEnabled(false);
            findNextAction.setEnabled(false);
            findPrevAction.setEnabled(false);
        } else {
            Logs.logFineSilently("find enable");
            findAction.setEnabled(true);
            findNextAction.setEnabled(true);
            findPrevAction.setEnabled(true);
        }
    }
}
