package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorChooserComponentFactory;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.virion.jam.framework.AbstractFrame;

/**
 * Utilities for use in GUI situations
 */
public class GuiUtilities {

    private static String documentStyle = null;

    /**
     * On Mac the modifier and key names below are single glyphs and are joined with no delimiter;
     * elsewhere they are words joined with "+".
     */
    public static final char COMMAND_KEY_CHAR = '\u2318';
    public static final String ALT_KEY_STRING = SystemUtilities.isMac() ? '\u2387' + "" : "Alt";
    public static final String CTRL_KEY_STRING = SystemUtilities.isMac() ? '\u2303' + "" : "Ctrl";
    public static final String SHIFT_KEY_STRING = SystemUtilities.isMac() ? '\u21e7' + "" : "Shift";
    public static final String ENTER_KEY_STRING = SystemUtilities.isMac() ? '\u23ce' + "" : "Enter";
    public static final String META_KEY_STRING  = SystemUtilities.isMac() ? '\u2318' + "" : "Meta";
    public static final int MENU_MASK;
    static {
        int mask;
        try {
            // A headless toolkit throws here, so the class falls back to the Ctrl mask and can
            // still load without a display.
            mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        }
        catch(HeadlessException e) {
            mask = Event.CTRL_MASK;
        }
        MENU_MASK = mask;
    }

    /**
     * The cut, copy, paste and select-all keys are the action names that Swing's DefaultEditorKit
     * installs on text components, so putting under them replaces the built-in actions.
     */
    public static final String ACTION_MAP_KEY_CUT = "cut-to-clipboard";
    public static final String ACTION_MAP_KEY_COPY = "copy-to-clipboard";
    public static final String ACTION_MAP_KEY_PASTE = "paste-from-clipboard";
    public static final String ACTION_MAP_KEY_DELETE = "delete";
    public static final String ACTION_MAP_KEY_UNDO = "Undo";
    public static final String ACTION_MAP_KEY_REDO = "Redo";

    //ActionMap key used by tables for their select all action
    public static final String ACTION_MAP_KEY_SELECT_ALL_TABLE = "selectAll";
    public static final String ACTION_MAP_KEY_SELECT_ALL = "select-all";

    private GuiUtilities() {}

    /**
     * Read the file textual content and return the string
     *
     * @return the html stylesheet.
     */
    public synchronized static String getHtmlStylesheet() {
        // Read once and cached; synchronized so concurrent first callers read the file only once.
        if(documentStyle == null) {
            try {
                // CRLF is folded to LF so the stylesheet text is the same whichever line endings
                // the file has.
                documentStyle = FileUtilities.getTextFromFile(new File("resources" + File.separator + "documentStyle.css")).replace("\r\n", "\n");
            } catch (IOException e) {
                e.printStackTrace();
                // An unreadable file caches an empty stylesheet, so the read is not retried and
                // getHtmlHead still gives a well-formed head.
                documentStyle = "";
            }
        }
        return documentStyle;
    }

    public static String getHtmlHead() {
        StringBuilder html = new StringBuilder();
        html.append("<head>");
        html.append("<style type=\"text/css\">");
        html.append(GuiUtilities.getHtmlStylesheet());
        html.append("</style>");
        html.append("</head>");

        return html.toString();
    }

    /**
     * @return an html head whose body text uses the standard dialog font
     */
    public static String getDialogHtmlHead() {
        Font font = getStandardDialogFont();
        return "<head><style type=\"text/css\">body { font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; }</style></head>";
    }

    /**
     * @return how many device pixels the main screen draws for each user space pixel, e.g. 2 on a retina display
     */
    public static float getScaleFactor() {
        if (GraphicsEnvironment.isHeadless()) {
            return 1.0f;
        }
        return (float) GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getDefaultTransform().getScaleX();
    }

    private static Font dialogFont = null;

    public static synchronized Font getStandardDialogFont() {
        if(dialogFont == null) {
            // take the default font from a plain label
            dialogFont = new JLabel().getFont();
        }
        // Callers get a derived copy, not the cached instance.
        return dialogFont.deriveFont(dialogFont.getStyle());
    }

    public static Color getDisabledLabelForegroundColor() {
        Color disabledForeground = UIManager.getColor("Label.disabledForeground");
        return disabledForeground == null ? Color.GRAY : disabledForeground;
    }

    /**
     * Returns the location of a component relative to the root pane in which it lies.  Throws an IllegalArgumentException
     * if component has not been added to a root pane.
     *
     * @param component       Component whose position you wish to find
     */
    public static Point getLocationRelativeToRootPane(Component component) {
        JRootPane root = SwingUtilities.getRootPane(component);
        // A component outside any root pane is rejected rather than measured against a partial
        // ancestor chain.
        if(root == null) {
            throw new IllegalArgumentException("cannot get location relative to root because component has no root.\nthis function can only be called after component has been added to a root pane (normally in a frame or dialog)");
        }
        Point p = component.getLocation();
        Container parent = component.getParent();
        // Ancestor offsets are summed up to but excluding the root pane, so the result is in root
        // pane coordinates. Example: a component at (5,5) in a panel at (10,20) directly under the
        // root gives (15,25).
        while(parent != null && parent != root) {
            p = new Point(p.x + (int)parent.getLocation().getX(), p.y + (int)parent.getLocation().getY());
            parent = parent.getParent();
        }
        return p;
    }

    /**
     * Returns the bounds of the monitor that has the largest area of intersection with the given rectangle when all
     * monitors are drawn in an even flat layer in accordance with their coordinates.
     *
     * @param rectangle The rectangle to check to see what monitor it is mostly on.
     * @return A rectangle representing the bounds of the monitor that the input rectangle is predominantly in.
     */
    public static Rectangle getBoundsOfMonitorThatRectangleIsMostlyIn(Rectangle rectangle) {
        List<Rectangle> list = getBoundsOfAllMonitors();

        Rectangle bestRectangle = null;
        // Starting below zero means a monitor with no overlap can still win, so a rectangle lying
        // off every screen gets the first monitor; null only comes back when no monitors are
        // listed.
        double bestArea = -1;
        for (Rectangle monitorBounds : list) {
            Rectangle intersectingRectangle = rectangle.intersection(monitorBounds);

            // Non-overlapping rectangles intersect with negative width and height, whose product
            // would be positive; isEmpty keeps those at zero.
            double intersectingArea = (intersectingRectangle.isEmpty()) ? 0 : intersectingRectangle.getWidth() * intersectingRectangle.getHeight();

            if(intersectingArea > bestArea) {
                bestRectangle = monitorBounds;
                bestArea = intersectingArea;
                // Note that two monitors can share the same intersecting area; the first one found is kept.
            }
        }

        return bestRectangle;
    }

    /**
     * Returns upper left corner and size bounds of all monitors connected to the computer.
     *
     * @return a list of rectangles representing the corners and bounds of all monitor screens.
     */
    private static List<Rectangle> getBoundsOfAllMonitors() {
        List<Rectangle> results = new ArrayList<Rectangle>();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        for (GraphicsDevice gd : gs) {
            GraphicsConfiguration graphicsConfiguration = gd.getDefaultConfiguration();
            Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration); //The inset of the monitor away from the taskbar and from the edge of the whole screen
            Rectangle screenRectangle = graphicsConfiguration.getBounds();
            // Bounds are shrunk by the screen insets so the result is the usable area. Example: a
            // 1920x1080 screen at (0,0) with a 40 pixel bottom inset gives 1920x1040.
            screenRectangle.setBounds(screenRectangle.x + screenInsets.left, screenRectangle.y + screenInsets.top,
                    screenRectangle.width - screenInsets.left - screenInsets.right,
                    screenRectangle.height - screenInsets.top - screenInsets.bottom);
            results.add(screenRectangle);
        }
        return results;
    }

    /**
     * Checks if the given window is currently on the screen.  If it is not on the screen it will be moved (and resized
     * if needed) so that it lies within the monitor it is mostly on.
     *
     * @param window The window to check if it is visible
     */
    public static void ensureWindowIsOnScreen(Window window) {
        Rectangle maximumBounds = getBoundsOfMonitorThatRectangleIsMostlyIn(window.getBounds());
        Rectangle newBounds = ensureRectangleIsWithinBounds(window.getBounds(), maximumBounds);
        // setBounds is skipped when nothing moved, so an on-screen window gets no move or resize.
        if(!window.getBounds().equals(newBounds)) {
            window.setBounds(newBounds);
        }
    }

    /**
     * Ensures that the input rectangle is entirely within the bounds specified.  If the rectangle does not fit into
     * the bounds then the rectangle will be resized and then the position will be moved.
     *
     * @param rectangle The rectangle whose position and possibly size you want to change.
     * @param maximumBounds The bounds that the rectangle should fit into.
     * @return A new rectangle that has been moved and possibly resized so that it is entirely within the bounds provided.
     */
    public static Rectangle ensureRectangleIsWithinBounds(Rectangle rectangle, Rectangle maximumBounds) {
        // Size is clamped first, and on the passed rectangle itself, so the caller's rectangle is
        // resized in place; the position is then computed for the clamped size.
        if(rectangle.getWidth() > maximumBounds.getWidth()) {
            rectangle.setSize((int)maximumBounds.width, rectangle.height);
        }

        if(rectangle.getHeight() > maximumBounds.getHeight()) {
            rectangle.setSize(rectangle.width, (int)maximumBounds.height);
        }

        Point existingLocation = rectangle.getLocation();
        Point newLocation = rectangle.getLocation();
        // Overhanging bottom and right edges are pulled back inside first; the top and left checks
        // below run afterwards so the top-left edge wins. Example: bounds (0,0,100,100) and
        // rectangle (50,-10,80,30) give x 20, then y 0, so (20,0,80,30).
        if(existingLocation.getY() + rectangle.getHeight() > maximumBounds.getY() + maximumBounds.getHeight()) {
            newLocation.y = (int)(maximumBounds.getY() + maximumBounds.getHeight()) - rectangle.height;
        }
        if(existingLocation.getX() + rectangle.getWidth() > maximumBounds.getX() + maximumBounds.getWidth()) {
            newLocation.x = (int) (maximumBounds.getX() + maximumBounds.getWidth()) - rectangle.width;
        }
        if(existingLocation.y < maximumBounds.y || newLocation.y < maximumBounds.y ) {
            newLocation.y = (int)maximumBounds.y;
        }
        if(existingLocation.x < maximumBounds.x || newLocation.x < maximumBounds.x ) {
            newLocation.x = (int)maximumBounds.x;
        }
        return new Rectangle(newLocation, rectangle.getSize());
    }

    /**
     * Adds undo/redo support for the given text component.  Call
     * a la:
     * <pre>
     * {
     *   JTextField textfield = new JTextField( "Here is some text" );
     *   GuiUtilities.addUndoSupport( textfield );
     *   ...
     * }
     * </pre>
     *
     * @param component Component to add undo support to.
     */
    public static void addUndoSupport(final JTextComponent component) {
        Document doc = component.getDocument();
        final UndoManager undo = new UndoManager();
        doc.addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent evt) {
                // Every document edit goes to the one UndoManager shared by the undo and redo
                // actions below; UndoManager keeps 100 edits by default.
                undo.addEdit(evt.getEdit());
            }
        });

        component.getActionMap().put(ACTION_MAP_KEY_UNDO, new AbstractAction(ACTION_MAP_KEY_UNDO) {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (undo.canUndo()) {
                        undo.undo();
                        // Undo can change the selection, so caret listeners are fired to refresh
                        // the cut and copy enabled state.
                        fireCaretListeners(component);
                    }
                } catch (CannotUndoException e) {
                    Dialogs.showMessageDialog("Cannot undo:\n"+e.getMessage());
                }
            }
        });

        component.getActionMap().put(ACTION_MAP_KEY_REDO, new AbstractAction(ACTION_MAP_KEY_REDO) {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (undo.canRedo()) {
                        undo.redo();
                        fireCaretListeners(component);
                    }
                } catch (CannotRedoException e) {
                    Dialogs.showMessageDialog("Cannot redo:\n"+e.getMessage());
                }
            }
        });
        // Undo is the menu shortcut mask with Z and redo adds Shift; the bindings only apply while
        // the component has focus.
        component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, MENU_MASK), ACTION_MAP_KEY_UNDO);
        component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, MENU_MASK | InputEvent.SHIFT_MASK), ACTION_MAP_KEY_REDO);
    }

    /**
     * Wraps cut, copy, paste and select-all so the caret listeners run after each, and keeps cut
     * and copy enabled only while text is selected.
     */
    public static void addEditMenuSupport(final JTextComponent component) {
        final ActionMap actionMap = component.getActionMap();

        final Action cutAction = actionMap.get(ACTION_MAP_KEY_CUT);
        actionMap.put(ACTION_MAP_KEY_CUT, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cutAction.actionPerformed(e);
                fireCaretListeners(component);
            }
        });

        final Action copyAction = actionMap.get(ACTION_MAP_KEY_COPY);
        if(copyAction != null) {
            actionMap.put(ACTION_MAP_KEY_COPY, new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    copyAction.actionPerformed(e);
                }
            });
        }

        final Action pasteAction = actionMap.get(ACTION_MAP_KEY_PASTE);
        if(pasteAction != null) {
            actionMap.put(ACTION_MAP_KEY_PASTE, new AbstractAction() {
                public void actionPerformed(ActionEvent arg0) {
                    component.paste();
                    fireCaretListeners(component);
                }
            });
        }

        final Action selectAllAction = actionMap.get(ACTION_MAP_KEY_SELECT_ALL);
        if(selectAllAction != null) {
            actionMap.put(ACTION_MAP_KEY_SELECT_ALL, new AbstractAction() {
                public void actionPerformed(final ActionEvent e1) {
                    // Without focus, select-all asks for focus and selects when focus arrives; if
                    // the request is refused, nothing is selected.
                    if (component.isFocusOwner()) {
                        selectAllAction.actionPerformed(e1);
                        fireCaretListeners(component);
                    } else {
                        if(component.requestFocusInWindow()) {
                            component.addFocusListener(new FocusAdapter() {
                                @Override
                                public void focusGained(FocusEvent e) {
                                    final FocusAdapter thisAdapter = this;
                                    EventQueue.invokeLater(new Runnable() {  //remove this one-shot listener once the current event has been handled
                                        public void run() {
                                            component.removeFocusListener(thisAdapter);
                                        }
                                    });
                                    selectAllAction.actionPerformed(e1);
                                    fireCaretListeners(component);
                                }
                            });
                        }
                    }
                }
            });
        }

        // Copy is enabled only for a non-empty selection. Cut follows it only on editable
        // components, so on a read-only one it keeps the disabled state set below.
        component.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                String selectedText = component.getSelectedText();
                boolean enable = selectedText != null && selectedText.length() > 0;
                actionMap.get(ACTION_MAP_KEY_COPY).setEnabled(enable);
                if(component.isEditable())
                    actionMap.get(ACTION_MAP_KEY_CUT).setEnabled(enable);
            }
        });

        // Keyboard selection changes are refreshed on key release as well.
        component.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                fireCaretListeners(component);
            }
        });
        // Nothing is selected at start, so cut and copy begin disabled.
        actionMap.get(ACTION_MAP_KEY_COPY).setEnabled(false);
        actionMap.get(ACTION_MAP_KEY_CUT).setEnabled(false);

    }

    /**
     * Sends a synthetic event reporting dot 0 and mark at the text length, not the real caret; the
     * listener added in addEditMenuSupport reads the selection directly and ignores these values.
     */
    private static void fireCaretListeners(JTextComponent component) {
        for (final CaretListener listener : component.getCaretListeners()) {
            listener.caretUpdate(new CaretEvent(component) {
                public int getDot() {
                    return 0;
                }

                public int getMark() {
                    return component.getText().length();
                }
            });
        }
    }

    /**
     * Adds a transient popup menu that has the edit menu options
     * (e.g., as used on Windows) to the given component.
     *
     * @param comp Component to add popup edit options to.
     */
    public static void addPopupEditMenu(final JTextComponent comp) {
        comp.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                // The popup trigger is checked on both press and release because platforms differ
                // on which mouse event is the trigger.
                if(evt.isPopupTrigger()) {
                    doEditPopup(comp, evt.getX(), evt.getY());
                }
            }

            public void mousePressed(MouseEvent evt) {
                if(evt.isPopupTrigger()) {
                    doEditPopup(comp, evt.getX(), evt.getY());
                }
            }
        });
    }

    /**
     * Items are only added for actions present in the component's ActionMap; the separator appears
     * only when an undo action exists.
     */
    private static void doEditPopup(JComponent component, int x, int y) {
        JPopupMenu popup = new GPopupMenu();
        ActionMap actionMap = component.getActionMap();
        Action action = actionMap.get(ACTION_MAP_KEY_CUT);
        JMenuItem item;

        if(action != null) {
            item = new JMenuItem(action);
            item.setText("Cut");
            popup.add(item);
        }
        action = actionMap.get(ACTION_MAP_KEY_COPY);

        if(action != null) {
            item = new JMenuItem(action);
            item.setText("Copy");
            popup.add(item);
        }

        action = actionMap.get(ACTION_MAP_KEY_PASTE);
        if(action != null) {
            item = new JMenuItem(action);
            item.setText("Paste");
            popup.add(item);
        }

        action = actionMap.get(ACTION_MAP_KEY_SELECT_ALL);
        if(action != null) {
            item = new JMenuItem(action);
            item.setText("Select All");
            popup.add(item);
        }

        action = actionMap.get(ACTION_MAP_KEY_UNDO);
        if(action != null) {
            popup.addSeparator();
            item = new JMenuItem(action);
            item.setText("Undo");
            popup.add(item);
        }

        action = actionMap.get(ACTION_MAP_KEY_REDO);
        if(action != null) {
            item = new JMenuItem(action);
            item.setText("Redo");
            popup.add(item);
        }

        popup.show(component, x, y);
    }

    private static AbstractFrame mainFrame = null;

    public static void setMainFrame(AbstractFrame mainFrame) {
        // Outside tests the main frame can be set only once; a second call throws.
        if (GuiUtilities.mainFrame != null && !TestGeneious.isRunningTest()) {
            throw new IllegalStateException("Main frame has already been set. Plugins should not call this method.");
        }
        GuiUtilities.mainFrame = mainFrame;
    }

    /**
     * <b>NOTE: Plugins should never access the main GUI frame.</b>
     */
    public static AbstractFrame getMainFrame() {
        return mainFrame;
    }

    /**
     * Null gives an empty string. Modifiers are listed in the fixed order Ctrl, Alt, Shift, Meta,
     * followed by the key name.
     */
    public static String getStringForKeyStroke(KeyStroke shortcut) {
        String shortcutString = "";
        if(shortcut != null) {
            String delimiter = "+";
            if(SystemUtilities.isMac()) {
                delimiter = "";
            }
            boolean addedModifier = false;
            if((shortcut.getModifiers() & KeyEvent.CTRL_DOWN_MASK) != 0) {
                shortcutString += CTRL_KEY_STRING;
                addedModifier = true;
            }
            if((shortcut.getModifiers() & KeyEvent.ALT_DOWN_MASK) != 0) {
                if(addedModifier) {
                    shortcutString += delimiter;
                }
                shortcutString += ALT_KEY_STRING;
                addedModifier = true;
            }
            if((shortcut.getModifiers() & KeyEvent.SHIFT_DOWN_MASK) != 0) {
                if(addedModifier) {
                    shortcutString += delimiter;
                }
                shortcutString += SHIFT_KEY_STRING;
                addedModifier = true;
            }

            if((shortcut.getModifiers() & KeyEvent.META_DOWN_MASK) != 0) {
                if(addedModifier) {
                    shortcutString += delimiter;
                }
                shortcutString += META_KEY_STRING;
            }

            // A delimiter separates the modifiers from the key name.
            if(addedModifier) {
                shortcutString += delimiter;
            }

            // The key name is the last word of the KeyStroke text. Example: "ctrl pressed
            // OPEN_BRACKET" gives "open_bracket", then "Open_bracket", then "Open bracket", then
            // "[".
            String[] shortcutStringWords = shortcut.toString().toLowerCase().split(" ");
            String keyString = shortcutStringWords[shortcutStringWords.length - 1];
            keyString = keyString.substring(0, 1).toUpperCase() + keyString.substring(1);
            shortcutString += keyString;
            // The replacements below are case-sensitive and run over the whole string, modifiers
            // included; multi-word names keep their later words in lower case, as in "Page up",
            // which is what they must match.
            shortcutString = shortcutString.replace("_", " ");
            shortcutString = shortcutString.replace("Open bracket", "[");
            shortcutString = shortcutString.replace("Close bracket", "]");
            shortcutString = shortcutString.replace("Period", ".");
            shortcutString = shortcutString.replace("Comma", ",");
            shortcutString = shortcutString.replace("Slash", "/");
            shortcutString = shortcutString.replace("Back slash", "\\");
            shortcutString = shortcutString.replace("Quote", "'");
            shortcutString = shortcutString.replace("Semicolon", ";");
            shortcutString = shortcutString.replace("Equals", "=");
            shortcutString = shortcutString.replace("Minus", "-");
            shortcutString = shortcutString.replace("Decimal", "Numpad.");
            shortcutString = shortcutString.replace("Add", "Numpad+");
            shortcutString = shortcutString.replace("Divide", "Numpad/");
            shortcutString = shortcutString.replace("Multiply", "Numpad*");
            shortcutString = shortcutString.replace("Enter", ENTER_KEY_STRING);
            shortcutString = shortcutString.replace("Page up", "PageUp");
            shortcutString = shortcutString.replace("Page down", "PageDown");
            shortcutString = shortcutString.replace("Escape", "Esc");
        }
        return shortcutString;
    }

    /**
     * Retrieves a colour from the user using a JColorChooser.
     *
     * @param initialColor The colour that is currently selected and should be loaded by default into the colour chooser.
     * @param preview      A component that is drawn with the colour to preview.
     * @param dialogTitle  The title for the dialog, if any.
     *
     * @return The colour selected by the user, or null if no colour was selected.
     */
    public static Color getUserSelectedColor(Color initialColor, JComponent preview, String dialogTitle) {
        // Throws when called off the event dispatch thread rather than showing a dialog from
        // another thread.
        if(!EventQueue.isDispatchThread()) {
            throw new RuntimeException("AWT operations should be run in the dispatch thread. \nTo fix this, surround code with SwingUtilities.invokeLater(new Runnable() {...}).\n\n");
        }

        // A null initial colour starts the chooser at black.
        if (initialColor == null) {
            initialColor = Color.black;
        }
        final JColorChooser chooser = new JColorChooser(initialColor);

        if (preview != null) {
            preview.setSize(preview.getPreferredSize());
            preview.setBorder(BorderFactory.createLineBorder(Color.gray));
            chooser.setPreviewPanel(preview);
        }
        
        // replace the default chooser panels
        AbstractColorChooserPanel[] existingPanels = chooser.getChooserPanels();
        // All default panels are removed so the custom panel is added first and becomes the first
        // tab; two of the default panels are then added back after it.
        for (AbstractColorChooserPanel panel : existingPanels) {
            chooser.removeChooserPanel(panel);
        }
        chooser.addChooserPanel(new ColorChooserPanel(new Runnable() {
            public void run() {
                // Clicks the dialog's default button so the panel can accept the dialog as if OK
                // were pressed; it relies on the chooser already being in a root pane with a
                // default button.
                chooser.getRootPane().getDefaultButton().doClick();
            }
        }));
        chooser.addChooserPanel(ColorChooserComponentFactory.getDefaultChooserPanels()[1]);
        chooser.addChooserPanel(ColorChooserComponentFactory.getDefaultChooserPanels()[2]);        
        // Cancel returns null rather than the initial colour.
        if (Dialogs.showOkCancelDialog(chooser, dialogTitle == null ? "Choose a color..." : dialogTitle, null, Dialogs.DialogIcon.NO_ICON)) {
            return chooser.getColor();
        } else {
            return null;
        }
    }

    /**
     * Creates a cursor from the specified icon.  If the icon is not the best cursor size, it is centred in an image
     * of the best cursor size and the hotspot is shifted accordingly.
     *
     * @param icon The icon to use for the cursor
     * @param name The name of the cursor
     * @param hotspotx The x coordinate of the hotspot within the icon
     * @param hotspoty The y coordinate of the hotspot within the icon
     * @return the custom cursor object.
     */
    public static Cursor createCustomCursor(Icon icon, String name, int hotspotx, int hotspoty) {
        int h = icon.getIconHeight();
        int w = icon.getIconWidth();

        Dimension bestCursorSize = Toolkit.getDefaultToolkit().getBestCursorSize(w, h);
        int bestHeight = (int)bestCursorSize.getHeight();
        int bestWidth = (int)bestCursorSize.getWidth();

        // An icon already at the best cursor size is drawn at the origin and the hotspot is used
        // unchanged.
        if(bestHeight == h && bestWidth == w) {
            BufferedImage cursorImage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            Graphics g = cursorImage.getGraphics();
            icon.paintIcon(null, g, 0, 0);
            return Toolkit.getDefaultToolkit().createCustomCursor(cursorImage, new Point(hotspotx, hotspoty), name);
        } else {
            //Enlarge the image to the best cursor size and centre the icon in it
            int x = (bestWidth / 2) - (w / 2);
            int y = (bestHeight / 2) - (h / 2);
            BufferedImage enlargedImage = new BufferedImage(bestWidth, bestHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics graphics = enlargedImage.getGraphics();
            icon.paintIcon(new JLabel(), graphics, x, y);
            graphics.dispose();
            Point hotspot = new Point(x + hotspotx, y + hotspoty);
            return Toolkit.getDefaultToolkit().createCustomCursor(enlargedImage, hotspot, name);
        }
    }
}
