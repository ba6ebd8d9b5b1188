/*
 * Collects static Swing helpers: finding a component's top-level container, a counted wait cursor
 * on the main frame, and message dialogs that are always shown on the event dispatch thread. It
 * also builds a bordered wrapper panel and popup menus, and keeps an icon cache keyed by name. The
 * main frame must be registered with setMainFrame before the wait cursor methods are used. Images
 * are loaded from a resources/images folder relative to the working directory.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.GeneiousAction;
import com.nordedex.geneious.publicapi.core.Icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.virion.jam.util.IconUtils;

public class GuiUtils {

    /**
     * Climbs getParent links until it reaches a container with no parent and returns that
     * container; returns null for a null argument.
     */
    public static Container getRootContainer(JComponent jComponent) {
        if (jComponent == null)
            return null;
        Container container = jComponent;
        while (container.getParent() != null) {
            container = container.getParent();
        }
        return container;
    }

    /**
     * Calls nest: each push raises busyCount and must be matched by one popWaitCursor, and both
     * methods synchronize on the class so concurrent callers keep the count consistent.
     */
    public static synchronized void pushWaitCursor() {
        busyCount++;
        mainFrame.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public static int busyCount = 0;

    public static synchronized void popWaitCursor() {
        busyCount--;
        // The default cursor returns only when the outermost push is popped; for example, two
        // pushes and one pop leave the wait cursor showing.
        if (busyCount == 0) {
            mainFrame.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    private static JFrame mainFrame;

    public static void setMainFrame(JFrame frame) {
        mainFrame = frame;
    }

    public static JFrame getMainFrame() {
        return mainFrame;
    }

    public static void showMessage(final Component parent, final String message, final String title, final int messageType) {
        final Runnable runnable = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(parent, message, title, messageType);
            }
        };
        // JOptionPane must run on the event dispatch thread; from any other thread the dialog is
        // queued and this method returns at once without waiting for the user.
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    public static void showHtmlMessage(final Component parent, final String message) {
        final Runnable runnable = new Runnable() {
            public void run() {
                JTextPane pane = new JTextPane();
                pane.setContentType("text/html");
                // Plain newlines become HTML line breaks, because HTML rendering would otherwise
                // fold them into spaces.
                String fixed = message.replaceAll("\n", "<br>");
                pane.setText("<html>" + fixed + "</html>");
                pane.setEditable(false);
                // Puts the caret at the start so the scroll pane opens at the top of long text.
                pane.setCaretPosition(0);
                JScrollPane jsp = new JScrollPane(pane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                Dimension scrollPanelPreferredSize = jsp.getPreferredSize();
                // Caps each preferred dimension at 500 pixels: a natural size of 800 by 300
                // becomes 500 by 300, and a vertical scroll bar appears as needed.
                jsp.setPreferredSize(new Dimension(((int) (scrollPanelPreferredSize.getWidth() > 500 ? 500 : scrollPanelPreferredSize.getWidth())), (int) (scrollPanelPreferredSize.getHeight() > 500 ? 500 : scrollPanelPreferredSize.getHeight())));
                JOptionPane.showMessageDialog(parent, jsp);
            }
        };
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }


    /**
     * Wraps the component in a single-cell GridBagLayout panel with a light gray matte border of
     * the given pixel widths and 3-pixel insets. The component always stretches horizontally, and
     * vertically only when fillVertically is true. generalHighlight adds a faint black tint with
     * alpha 15 of 255.
     */
    public static JPanel createBorderedPanel(final JComponent component, final int top, final int left, final int bottom, final int right, final boolean fillVertically, final boolean generalHighlight) {
        JPanel panel = new JPanel();

        if (generalHighlight) {
            panel.setBackground(new Color(0, 0, 0, 15));
        }
        panel.setBorder(BorderFactory.createMatteBorder(top, left, bottom, right, Color.lightGray));
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.weighty = fillVertically ? 1 : 0;
        c.insets = new Insets(3, 3, 3, 3);
        panel.add(component, c);
        return panel;
    }

    public static Border defaultBorder = new LineBorder(new Color(150, 150, 200));

    /**
     * Maps an icon name to its Icons wrapper; the static block preloads it and getIcon grows it
     * lazily.
     */
    private static Map iconCache = new HashMap();

    static {
        iconCache.put("plus", new Icons(loadImageIcon("plusOrange.png")));
        iconCache.put("minus", new Icons(loadImageIcon("minusOrange.png")));
        iconCache.put("delete", new Icons(loadImageIcon("deleteOrange.png")));
        iconCache.put("addNote", new Icons(loadImageIcon("addNoteOrange.png")));
        // The edit icon reuses the addNote image.
        iconCache.put("edit", new Icons(loadImageIcon("addNoteOrange.png")));
        iconCache.put("alignment", new Icons(loadImageIcon("alignmentOrange.png")));
        iconCache.put("tree", new Icons(loadImageIcon("treeOrange.png")));
        iconCache.put("preferences", new Icons(loadImageIcon("prefsOrange.png")));
        iconCache.put("help", new Icons(loadImageIcon("helpOrange.png")));
        iconCache.put("arrow", new Icons(loadImageIcon("arrowOrange.png")));
        iconCache.put("arrowLeft", new Icons(loadImageIcon("arrowOrangeLeft.png")));
        iconCache.put("defaultAction", new Icons(loadImageIcon("defaultActionOrange.png")));
    }

    /**
     * Returns the cached wrapper for the name; otherwise loads the file of that name from the
     * images folder, caches it and returns it, so later calls with the same name share one object.
     */
    public static Icons getIcon(String name) {
        Icons existingIcon = (Icons) iconCache.get(name);
        if (existingIcon != null) {
            return existingIcon;
        }

        ImageIcon imageIcon = loadImageIcon(name);
        Icons newIcon = new Icons(imageIcon);
        iconCache.put(name, newIcon);
        return newIcon;
    }

    /**
     * Not cached: each call builds a new wrapper around the icon that IconUtils looks up for the
     * class.
     */
    public static Icons getIconForClass(Class c, String name) {

        Icon icon = IconUtils.getIcon(c, name);
        return new Icons(icon);

    }

    private static ImageIcon loadImageIcon(String name) {
        // The path is relative to the working directory.
        return new ImageIcon(Toolkit.getDefaultToolkit().createImage("resources" + File.separator + "images" + File.separator + name));
    }


    public static Image loadImage(String name) {
        // Names that already contain a separator are used as given paths; bare names are looked up
        // in the images folder.
        if (!name.contains(File.separator)) {
            name = "resources" + File.separator + "images" + File.separator + name;
        }
        Image i = Toolkit.getDefaultToolkit().createImage(name);
        if (i == null) {
            Logs.logWarning("could not find image: " + name);
        }
        return i;
    }


    public static JPopupMenu createPopupMenu(List actions) {
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < actions.size(); i++) {
            GeneiousAction action = (GeneiousAction) actions.get(i);
            // Adds a separator before items 5, 10 and so on, so 12 actions give groups of 5, 5 and
            // 2.
            if (i % 5 == 0 && i != 0) menu.addSeparator();
            JMenuItem menuItem = new JMenuItem(action);
            // Tooltips are set only for actions with a non-empty description.
            if (action.getDescription().length() > 0) menuItem.setToolTipText(action.getDescription());
            menu.add(menuItem);
        }
        return menu;
    }
}
