/*
 * Adds a popup menu to a viewer tab pane that lets each document viewer factory be shown or
 * hidden, keeping the choice in user Java Preferences. Each factory's visibility is a boolean
 * keyed by its name under the visibleViewerFactories node, and it is true when unset. Toggling an
 * item flips that value and then runs the supplied reloader so the caller can rebuild its tabs.
 */
package com.nordedex.iseek.gui.tabs;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

public class ViewerTabMenu {

    /**
     * Listens on press, release and click because which of these reports isPopupTrigger differs by
     * platform.
     */
    public static void install(final JTabbedPane tabbedPane, final DocumentViewerFactory[] factories, final Runnable viewerReloader) {
        tabbedPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e, tabbedPane, factories, viewerReloader);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e, tabbedPane, factories, viewerReloader);
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e, tabbedPane, factories, viewerReloader);
                }
            }
        });
    }

    /**
     * The menu is rebuilt on each trigger, so its check marks show the currently stored values.
     */
    private static void showPopup(MouseEvent e, JTabbedPane tabbedPane, DocumentViewerFactory[] factories, final Runnable viewerReloader) {
        JPopupMenu menu = new JPopupMenu();
        for (final DocumentViewerFactory factory : factories) {
            GeneiousAction action = new GeneiousAction("Dev-Only: Show :" + factory.getName()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Reads the stored value again rather than the check box state, and runs the
                    // reloader only after the preference is written.
                    setViewerVisible(factory, !isViewerVisible(factory));
                    viewerReloader.run();
                }
            };
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
            item.setSelected(isViewerVisible(factory));
            menu.add(item);
        }
        menu.show(tabbedPane, e.getX(), e.getY());
    }

    private static Preferences getPreferences() {
        // Sub-node of the user preferences node for this class's package.
        return Preferences.userNodeForPackage(ViewerTabMenu.class).node("visibleViewerFactories");
    }

    public static boolean isViewerVisible(DocumentViewerFactory factory) {
        // Factories that share a name share one setting.
        return getPreferences().getBoolean(factory.getName(), true);
    }

    private static void setViewerVisible(DocumentViewerFactory factory, boolean value) {
        getPreferences().putBoolean(factory.getName(), value);
    }
}
