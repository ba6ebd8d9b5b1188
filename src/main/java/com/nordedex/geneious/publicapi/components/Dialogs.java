package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Shows the program's dialogs: messages, questions with buttons, and options. Each method may be
 * called from any thread; the dialog is shown on the event dispatch thread and the call returns
 * when it is closed. When there is no screen (headless runs, the server) nothing is shown: the
 * message is written to the error stream and the dialog's cancel choice is returned.
 */
public class Dialogs {
    private Dialogs() {
    }

    /**
     * The icon shown at the left of a dialog.
     */
    public enum DialogIcon {
        INFORMATION("OptionPane.informationIcon"),
        WARNING("OptionPane.warningIcon"),
        QUESTION("OptionPane.questionIcon"),
        ERROR("OptionPane.errorIcon"),
        NO_ICON(null);

        private final String uiKey;

        DialogIcon(String uiKey) {
            this.uiKey = uiKey;
        }

        Icon getIcon() {
            return uiKey == null ? null : UIManager.getIcon(uiKey);
        }
    }

    /**
     * A dialog button. {@link #performed(GDialog)} is called when it is pressed and decides whether
     * the dialog closes.
     */
    public static class DialogAction {
        private final String name;
        private boolean enabled = true;
        private final List<JButton> buttons = new ArrayList<JButton>();

        public DialogAction(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * @param dialog the dialog the button was pressed in.
         * @return true (the default) to close the dialog.
         */
        public boolean performed(GDialog dialog) {
            return true;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            for (JButton button : buttons) {
                button.setEnabled(enabled);
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final DialogAction OK = new DialogAction("OK");
    public static final DialogAction CANCEL = new DialogAction("Cancel");
    public static final DialogAction YES = new DialogAction("Yes");
    public static final DialogAction NO = new DialogAction("No");

    public static final DialogAction[] OK_ONLY = {OK};
    public static final DialogAction[] OK_CANCEL = {OK, CANCEL};
    public static final DialogAction[] YES_NO = {YES, NO};

    /**
     * The buttons, title, owner and icon of a dialog, and how it behaves.
     */
    public static class DialogOptions {
        private final Object[] buttons;
        private final String title;
        private Component parent;
        private final DialogIcon icon;
        private Object defaultButton;
        private Object cancelButton;
        private Object closeAction;
        private boolean modal = true;
        private int maxWidth = 600;
        private int maxHeight = 700;
        private String moreOptionsText = "More Details";
        private String fewerOptionsText = "Fewer Details";

        /**
         * @param buttons strings or {@link DialogAction}s, shown from left to right; the dialog
         *                returns the one pressed.
         */
        public DialogOptions(Object[] buttons, String title) {
            this(buttons, title, null);
        }

        public DialogOptions(Object[] buttons, String title, Component parent) {
            this(buttons, title, parent, DialogIcon.INFORMATION);
        }

        public DialogOptions(Object[] buttons, String title, Component parent, DialogIcon icon) {
            this.buttons = buttons.clone();
            this.title = title;
            this.parent = parent;
            this.icon = icon;
            this.defaultButton = buttons.length > 0 ? buttons[0] : null;
        }

        public Object[] getButtons() {
            return buttons.clone();
        }

        public String getTitle() {
            return title;
        }

        public Component getParent() {
            return parent;
        }

        public DialogIcon getIcon() {
            return icon;
        }

        /**
         * @param defaultButton the button pressed by Enter (the first button if not set).
         */
        public void setDefaultButton(Object defaultButton) {
            this.defaultButton = defaultButton;
        }

        /**
         * @param cancelButton the button pressed by Escape or closing the window.
         */
        public void setCancelButton(Object cancelButton) {
            this.cancelButton = cancelButton;
        }

        /**
         * @param closeAction what the dialog returns when the window is closed instead of a button
         *                    being pressed.
         */
        public void setCloseAction(Object closeAction) {
            this.closeAction = closeAction;
        }

        /**
         * @param modal false to let the user carry on using other windows while the dialog shows;
         *              the call then returns at once.
         */
        public void setModal(boolean modal) {
            this.modal = modal;
        }

        public void setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
        }

        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }

        public Dimension getMaxDimensions() {
            return new Dimension(maxWidth, maxHeight);
        }

        /**
         * Sets the texts of the button that shows and hides the details of
         * {@link Dialogs#showMoreOptionsDialog(DialogOptions, String, String)}.
         */
        public void setMoreOptionsButtonText(String moreOptionsText, String fewerOptionsText) {
            this.moreOptionsText = moreOptionsText;
            this.fewerOptionsText = fewerOptionsText;
        }

        /**
         * @return what a closed window answers: the close action, else the cancel button, else the
         * last button.
         */
        Object getClosedResult() {
            if (closeAction != null) {
                return closeAction;
            }
            if (cancelButton != null) {
                return cancelButton;
            }
            return buttons.length > 0 ? buttons[buttons.length - 1] : null;
        }
    }

    //----- owners and the modal dialog showing

    private static Component defaultDialogOwner;
    private static Window currentModalDialog;

    /**
     * @param owner the window dialogs belong to when the caller gives none.
     */
    public static void setDefaultDialogOwner(Component owner) {
        defaultDialogOwner = owner;
    }

    /**
     * Records a modal dialog shown outside this class (e.g. a file chooser) so that other windows
     * wait for it.
     */
    public static void setCurrentModalDialog(Window dialog) {
        currentModalDialog = dialog;
    }

    /**
     * @return the modal dialog showing now, or null if there is none.
     */
    public static Window getCurrentModalDialog() {
        Window dialog = currentModalDialog;
        if (dialog != null && !dialog.isShowing()) {
            return null;
        }
        return dialog;
    }

    private static Window ownerWindow(Component parent) {
        Component owner = parent != null ? parent : getCurrentModalDialog();
        if (owner == null) {
            owner = defaultDialogOwner;
        }
        if (owner == null) {
            return null;
        }
        return owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
    }

    private static boolean isHeadless() {
        return Geneious.isHeadless() || GraphicsEnvironment.isHeadless();
    }

    private static void printHeadless(String title, Object message) {
        System.err.println((title == null ? "" : title + ": ") + (message instanceof Component ? "" : String.valueOf(message)));
    }

    private static <T> T onDispatchThread(final java.util.concurrent.Callable<T> callable) {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return callable.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        final AtomicReference<T> result = new AtomicReference<T>();
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        result.set(callable.call());
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        }
        return result.get();
    }

    //----- the dialog itself

    /**
     * Shows a dialog with a message (a string, possibly HTML, or a component), any extra components
     * below it and the buttons of the options.
     *
     * @return the button pressed (a string or DialogAction from the options), or the options'
     * closed result if the window was closed. A non-modal dialog returns null at once.
     */
    @SuppressWarnings("unchecked")
    public static <T> T showDialog(final DialogOptions options, final Object message, final JComponent... extraComponents) {
        if (isHeadless()) {
            printHeadless(options.getTitle(), message);
            return (T) options.getClosedResult();
        }
        return (T) onDispatchThread(new java.util.concurrent.Callable<Object>() {
            public Object call() {
                return showDialogOnDispatchThread(options, message, null, extraComponents);
            }
        });
    }

    private static Object showDialogOnDispatchThread(final DialogOptions options, Object message, JComponent details, JComponent... extraComponents) {
        final GDialog dialog = new GDialog(ownerWindow(options.getParent()), options.getTitle());
        final AtomicReference<Object> result = new AtomicReference<Object>(options.getClosedResult());

        JPanel content = new GPanel(new BorderLayout(12, 12));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        Icon icon = options.getIcon() == null ? null : options.getIcon().getIcon();
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(JLabel.TOP);
            content.add(iconLabel, BorderLayout.WEST);
        }

        JPanel center = new GPanel();
        center.setLayout(new javax.swing.BoxLayout(center, javax.swing.BoxLayout.Y_AXIS));
        if (message instanceof Component) {
            center.add((Component) message);
        } else if (message != null) {
            center.add(createTextComponentForDialog(String.valueOf(message), true, options));
        }
        for (JComponent extra : extraComponents) {
            if (extra != null) {
                extra.setAlignmentX(Component.LEFT_ALIGNMENT);
                center.add(extra);
            }
        }
        if (details != null) {
            final JComponent detailsComponent = details;
            detailsComponent.setVisible(false);
            final JButton moreButton = new GButton(options.moreOptionsText);
            moreButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    boolean show = !detailsComponent.isVisible();
                    detailsComponent.setVisible(show);
                    moreButton.setText(show ? options.fewerOptionsText : options.moreOptionsText);
                    dialog.pack();
                }
            });
            JPanel morePanel = new GPanel(new FlowLayout(FlowLayout.LEFT, 0, 4));
            morePanel.add(moreButton);
            morePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            center.add(morePanel);
            detailsComponent.setAlignmentX(Component.LEFT_ALIGNMENT);
            center.add(detailsComponent);
        }
        content.add(center, BorderLayout.CENTER);

        JPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton defaultJButton = null;
        for (final Object button : options.getButtons()) {
            final JButton jButton = new GButton(button.toString());
            if (button instanceof DialogAction) {
                ((DialogAction) button).buttons.add(jButton);
                jButton.setEnabled(((DialogAction) button).isEnabled());
            }
            jButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    boolean close = true;
                    if (button instanceof DialogAction) {
                        close = ((DialogAction) button).performed(dialog);
                    }
                    if (close) {
                        result.set(button);
                        dialog.dispose();
                    }
                }
            });
            if (button == options.defaultButton || (button != null && button.equals(options.defaultButton))) {
                defaultJButton = jButton;
            }
            buttonPanel.add(jButton);
        }
        content.add(buttonPanel, BorderLayout.SOUTH);
        dialog.getContentPane().add(content);
        if (defaultJButton != null) {
            dialog.getRootPane().setDefaultButton(defaultJButton);
        }
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        }, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        for (Object button : options.getButtons()) {
            if (button instanceof DialogAction) {
                final DialogAction action = (DialogAction) button;
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        action.buttons.clear();
                    }
                });
            }
        }
        dialog.pack();
        Dimension size = dialog.getSize();
        Dimension max = options.getMaxDimensions();
        int width = Math.min(size.width, Math.max(max.width, 300));
        int height = Math.min(size.height, Math.max(max.height, 150));
        if (width != size.width || height != size.height) {
            dialog.setSize(width, height);
        }
        dialog.setLocationRelativeTo(dialog.getOwner());
        if (!options.modal) {
            dialog.setModalityType(java.awt.Dialog.ModalityType.MODELESS);
            dialog.setVisible(true);
            return null;
        }
        Window previousModalDialog = currentModalDialog;
        currentModalDialog = dialog;
        try {
            dialog.setVisible(true);
        } finally {
            currentModalDialog = previousModalDialog;
        }
        return result.get();
    }

    /**
     * @param text          the text, HTML if it starts with "&lt;html&gt;" or holds HTML tags.
     * @param selectable    true to let the user select and copy the text.
     * @param dialogOptions gives the width the text wraps at.
     * @return a component showing the text as dialogs do.
     */
    public static JComponent createTextComponentForDialog(String text, boolean selectable, DialogOptions dialogOptions) {
        JTextPane pane = new JTextPane();
        String lowerCase = text.trim().toLowerCase();
        // Callers also pass HTML fragments without the <html> wrapper, such as "<b>Title</b><br>text".
        boolean html = lowerCase.startsWith("<html>") || lowerCase.matches("(?s).*<(br|b|i|p|a|ul|li|font)[ />].*");
        if (html && !lowerCase.startsWith("<html>")) {
            text = "<html>" + text + "</html>";
        }
        pane.setContentType(html ? "text/html" : "text/plain");
        pane.putClientProperty(JTextPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.setFont(UIManager.getFont("Label.font"));
        pane.setText(text);
        pane.setEditable(false);
        pane.setFocusable(selectable);
        pane.setOpaque(false);
        pane.setBorder(null);
        if (html) {
            pane.addHyperlinkListener(new DefaultHyperlinkListener());
        }
        int maxWidth = dialogOptions == null ? 600 : dialogOptions.getMaxDimensions().width;
        pane.setSize(new Dimension(maxWidth, Integer.MAX_VALUE));
        Dimension preferred = pane.getPreferredSize();
        pane.setPreferredSize(new Dimension(Math.min(maxWidth, preferred.width), preferred.height));
        pane.setAlignmentX(Component.LEFT_ALIGNMENT);
        return pane;
    }

    //----- messages

    public static void showMessageDialog(String message) {
        showMessageDialog(message, "", null, DialogIcon.INFORMATION);
    }

    public static void showMessageDialog(String message, String title) {
        showMessageDialog(message, title, null, DialogIcon.INFORMATION);
    }

    public static void showMessageDialog(String message, String title, Component parent, DialogIcon icon) {
        showDialog(new DialogOptions(OK_ONLY, title, parent, icon), message);
    }

    /**
     * Shows a message with the details hidden behind a button.
     *
     * @return the button pressed.
     */
    public static Object showMoreOptionsDialog(final DialogOptions options, final String brief, final String details) {
        if (isHeadless()) {
            printHeadless(options.getTitle(), brief + (details == null ? "" : "\n" + details));
            return options.getClosedResult();
        }
        return onDispatchThread(new java.util.concurrent.Callable<Object>() {
            public Object call() {
                JComponent detailsComponent = null;
                if (details != null) {
                    JComponent text = createTextComponentForDialog(details, true, options);
                    JScrollPane scroll = new JScrollPane(text);
                    scroll.setPreferredSize(new Dimension(options.getMaxDimensions().width, Math.min(300, text.getPreferredSize().height + 10)));
                    detailsComponent = scroll;
                }
                return showDialogOnDispatchThread(options, brief, detailsComponent);
            }
        });
    }

    /**
     * @return true if the user pressed Yes.
     */
    public static boolean showYesNoDialog(String message, String title, Component parent, DialogIcon icon) {
        Object result = showDialog(new DialogOptions(YES_NO, title, parent, icon), message);
        return YES == result;
    }

    /**
     * @return true if the user pressed Continue.
     */
    public static boolean showContinueCancelDialog(String message, String title, Component parent, DialogIcon icon) {
        String continueButton = "Continue";
        Object result = showDialog(new DialogOptions(new Object[]{continueButton, "Cancel"}, title, parent, icon), message);
        return continueButton == result;
    }

    /**
     * Shows a component with OK and Cancel buttons.
     *
     * @return true if the user pressed OK.
     */
    public static boolean showOkCancelDialog(JComponent component, String title, Component parent) {
        return showOkCancelDialog(component, title, parent, DialogIcon.NO_ICON);
    }

    public static boolean showOkCancelDialog(JComponent component, String title, Component parent, DialogIcon icon) {
        Object result = showDialog(new DialogOptions(OK_CANCEL, title, parent, icon), component);
        return OK == result;
    }

    /**
     * Shows a message with OK and Cancel buttons.
     *
     * @return true if the user pressed OK.
     */
    public static boolean showOkCancelDialog(String message, String title, Component parent) {
        return showOkCancelDialog(message, title, parent, DialogIcon.NO_ICON);
    }

    public static boolean showOkCancelDialog(String message, String title, Component parent, DialogIcon icon) {
        Object result = showDialog(new DialogOptions(OK_CANCEL, title, parent, icon), message);
        return OK == result;
    }

    /**
     * Shows a message with components for the user to fill in, and OK and Cancel buttons.
     *
     * @return true if the user pressed OK.
     */
    public static boolean showInputDialog(String message, String title, Component parent, JComponent[] components) {
        Object result = showDialog(new DialogOptions(OK_CANCEL, title, parent, DialogIcon.QUESTION), message, components);
        return OK == result;
    }

    /**
     * Asks the user for a line of text.
     *
     * @return the text entered, or null if the user cancelled.
     */
    public static String showTextFieldDialog(String label, String defaultText, String title, Component parent) {
        final JTextField field = new GTextField(defaultText, 25);
        JPanel panel = new GPanel(new BorderLayout(5, 0));
        panel.add(new JLabel(label), BorderLayout.WEST);
        panel.add(field, BorderLayout.CENTER);
        if (isHeadless()) {
            printHeadless(title, label);
            return null;
        }
        Object result = showDialog(new DialogOptions(OK_CANCEL, title, parent, DialogIcon.NO_ICON), panel);
        if (OK == result) {
            return field.getText();
        }
        return null;
    }

    /**
     * Shows options with OK (and Cancel) buttons. When OK is pressed the values are checked with
     * {@link Options#verifyOptionsAreValid()} (the dialog stays open while they are not valid) and
     * saved as the user's preferences.
     *
     * @return true if the user pressed OK.
     */
    public static boolean showOptionsDialog(Options options, String title, boolean showCancelButton) {
        return showOptionsDialog(options, title, showCancelButton, null);
    }

    public static boolean showOptionsDialog(final Options options, String title, boolean showCancelButton, Component parent) {
        if (options == null) {
            return true;
        }
        if (isHeadless()) {
            printHeadless(title, "options can't be shown without a screen");
            return false;
        }
        DialogAction ok = new DialogAction("OK") {
            @Override
            public boolean performed(GDialog dialog) {
                String problem = options.verifyOptionsAreValid();
                if (problem != null) {
                    showMessageDialog(problem, "Invalid Options", dialog, DialogIcon.WARNING);
                    return false;
                }
                return true;
            }
        };
        DialogAction[] buttons = showCancelButton ? new DialogAction[]{ok, CANCEL} : new DialogAction[]{ok};
        DialogOptions dialogOptions = new DialogOptions(buttons, title, parent, DialogIcon.NO_ICON);
        dialogOptions.setMaxWidth(900);
        dialogOptions.setMaxHeight(800);
        dialogOptions.setCloseAction(showCancelButton ? CANCEL : ok);
        Object result = showDialog(dialogOptions, options.getPanel());
        if (ok == result) {
            options.savePreferences();
            return true;
        }
        return false;
    }

    //----- remembered answers

    private static Preferences getDialogPreferences() {
        return Preferences.userNodeForPackage(Dialogs.class).node("dialogs");
    }

    /**
     * Like {@link #showDialog} with a "don't show again" box. Once ticked, the dialog is not shown
     * for this key and the button then pressed is returned straight away.
     */
    @SuppressWarnings("unchecked")
    public static <T> T showDialogWithDontShowAgain(DialogOptions options, Object message, String key, String dontShowAgainText) {
        return (T) showDialogRememberingChoice(options, message, key, dontShowAgainText);
    }

    /**
     * Like {@link #showDialogWithDontShowAgain}, with the box worded as remembering the choice.
     */
    public static Object showDialogWithRememberMyPreference(DialogOptions options, Object message, String key, String rememberText) {
        return showDialogRememberingChoice(options, message, key, rememberText);
    }

    private static Object showDialogRememberingChoice(DialogOptions options, Object message, String key, final String checkBoxText) {
        Object[] buttons = options.getButtons();
        int remembered = getDialogPreferences().getInt(key, -1);
        if (remembered >= 0 && remembered < buttons.length) {
            return buttons[remembered];
        }
        // The box is a Swing component, so it is made on the event thread like the dialog.
        final JCheckBox checkBox = (JCheckBox) onDispatchThread(new java.util.concurrent.Callable<Object>() {
            public Object call() {
                return new GCheckBox(checkBoxText);
            }
        });
        Object result = showDialog(options, message, (JComponent) checkBox);
        if (checkBox.isSelected()) {
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] == result) {
                    getDialogPreferences().putInt(key, i);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Shows a message with an OK button and a "don't show again" box.
     */
    public static void showOkDialogWithDontShowAgain(Component parent, String key, String message, String title) {
        showDialogWithDontShowAgain(new DialogOptions(OK_ONLY, title, parent, DialogIcon.INFORMATION), message, key, "Don't show this again");
    }

    /**
     * Shows the dialog for the key again the next time it is asked for.
     */
    public static void resetDialogPreference(String key) {
        getDialogPreferences().remove(key);
    }

    /**
     * Shows every dialog again that the user asked not to be shown.
     */
    public static void resetAllDialogPreferences() {
        try {
            getDialogPreferences().clear();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }
}
