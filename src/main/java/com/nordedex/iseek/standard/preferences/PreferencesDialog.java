/*
 * Dialog that collects every pane from PreferencesManager into a PreferenceTabbedPane and runs
 * apply, cancel, refresh and restore-defaults across all of them. Static listener lists, shared by
 * all instances, let other code hear about applied changes and about the dialog closing. OK
 * applies every pane and closes only if all succeed. Cancel only remembers the selected tab before
 * closing. Restore defaults asks for confirmation, wipes the program's preference trees, and
 * rebuilds the panes so they show the cleared values.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.virion.jam.util.SimpleListener;

public class PreferencesDialog extends AdvanceDialog {
    public PreferenceTabbedPane tabbedPane;

    /**
     * Static raw lists shared by every dialog; access to the change list is synchronized on the
     * class.
     */
    private static ArrayList changeListeners = new ArrayList();
    private static ArrayList closeListeners = new ArrayList();

    public static synchronized void addChangeListener(SimpleListener s) {
        changeListeners.add(s);
    }

    public static synchronized void removeChangeListener(SimpleListener s) {
        changeListeners.remove(s);
    }

    private synchronized static void notifyChangeListeners() {
        Iterator i = changeListeners.iterator();
        while(i.hasNext()) {
            SimpleListener s = (SimpleListener)i.next();
            // Listeners run in registration order while the class lock is held.
            s.objectChanged();
        }
    }

    public static void addCloseListener(SimpleListener s) {
        closeListeners.add(s);
    }

    private static void notifyCloseListeners() {
        Iterator i = closeListeners.iterator();
        while(i.hasNext()) {
            SimpleListener s = (SimpleListener)i.next();
            s.objectChanged();
        }
    }

    public PreferencesDialog() {
        super(ISeekFrame.getInstance(), "Preferences");
        initTabs();
    }

    private void initTabs() {
        List<PreferencePane> panes = PreferencesManager.getAllPanes();
        for (PreferencePane pane : panes) {
            // Each panel is built before it is added as a tab, so tabs show filled content.
            pane.buildPanel();
        }

        // On first use tabbedPane is null and gets created; otherwise its tabs are replaced.
        if(tabbedPane == null) {
            tabbedPane = new PreferenceTabbedPane(panes);
        } else {
            tabbedPane.populateTabs(panes);
        }
    }

    @Override
    public final void show() {
        super.show();

        // The listener is attached after super.show(). Closing the window from its frame notifies
        // close listeners but neither applies changes nor saves the page.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public final void windowClosing(WindowEvent e) {
               PreferencesDialog.handleWindowClosing(PreferencesDialog.this);
            }
        });
    }


    public void open() {
        show();
    }

    /**
     * null until the dialog has been opened.
     */
    public Window getWindow() {
        return dialog;
    }

    public void selectPluginsPage() {
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            // Selects the first plugins page found; if there is none, the selection is unchanged.
            if (tabbedPane.getComponentAt(i) instanceof PluginsPreferencePane) {
                tabbedPane.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * this() fills the tabs first, so selectService has titles to match.
     */
    public PreferencesDialog(ServiceWrapper currentService) {
        this();

        //select the page for the current service
        tabbedPane.selectService(currentService);
    }

    @Override
    public final void onOk() {
        boolean done = applyChanges();
        // On failure the dialog stays open and close listeners are not told.
        if(done) {
            notifyCloseListeners();
            dialog.dispose();
        }
    }

    //close but do not save options
    @Override
    public final void onCancel() {
        tabbedPane.saveSelectedPage();
        notifyCloseListeners();
        super.onCancel();
    }

    @Override
    public final boolean applyChanges() {
        boolean fail = false;
        for(int i = 0; i < tabbedPane.getTabCount(); i++) {
            PreferencePane pane = (PreferencePane)tabbedPane.getComponentAt(i);
            // A pane's applyChanges returns true on success, so false marks failure. The loop
            // still applies every remaining pane after one fails.
            boolean thisFail = pane.applyChanges();
            if(!thisFail) fail = true;
        }

        // Change listeners and the saved page are updated even when some pane failed.
        notifyChangeListeners();
        tabbedPane.saveSelectedPage();
        if(fail) return false;
        else return true;
    }

    public final boolean refreshPanes() {
        for(int i = 0; i < tabbedPane.getTabCount(); i++) {
            // Every panel is rebuilt in place so it shows the current stored values.
            PreferencePane pane = (PreferencePane)tabbedPane.getComponentAt(i);
            pane.buildPanel();
        }
        tabbedPane.repaint();
        notifyChangeListeners();
        return true;
    }

    private void clearPreferences(Preferences prefs) throws BackingStoreException {
        // Clears this node's keys, then recurses into each child; the nodes themselves remain.
        if(prefs == null) return;
        prefs.clear();
        String[] children = prefs.childrenNames();
        for(String child : children) {
             clearPreferences(prefs.node(child));
        }
    }

    @Override
    public final boolean restoreDefaults() {
        // The user data directory is captured before the wipe so it can be set back afterwards.
        final File mirageDataDir = Utils.getUserDataDirectory();

        Logs.logFineSilently("requesting restore default");
        int result = JOptionPane.showConfirmDialog(null, "Are you sure you want to restore all default preferences?\nThis includes restoring window positions and sizes to their"
                + " original values.\nSome preferences may require restarting "+Program.getProgramName()+" to take effect.", "Restore default preferences",
                JOptionPane.OK_CANCEL_OPTION);

        // OK_OPTION and YES_OPTION share the value 0, so this test accepts OK and treats cancel or
        // closing the prompt as a refusal.
        if(result != JOptionPane.YES_OPTION) return false;
        Logs.logFineSilently("restoring defaults");
        boolean ok = true;
        // Three trees are reset: the program's node in java.util.prefs, the same path in
        // FilePreferences, and the tree-viewer node.
        Preferences geneiousUserPrefsRoot = Preferences.userRoot().node("/com/nordedex");

        Preferences geneiousUserVolatilePrefsRoot = FilePreferences.userRoot().node("/com/nordedex");

        Preferences geneiousTreeView = Preferences.userRoot().node("/jebl/gui/trees/treeviewer");

        try {
            // A BackingStoreException in any step skips the remaining steps and makes the method
            // return false.
            clearPreferences(geneiousUserVolatilePrefsRoot);
            clearPreferences(geneiousUserPrefsRoot);

            geneiousUserPrefsRoot.flush();
            Utils.setUserDataDirectory(mirageDataDir);
            Utils.restoreDefaults(true);

            // Panes are rebuilt after the program's preferences are cleared so their fields show
            // the restored defaults.
            refreshPanes();
            clearPreferences(geneiousTreeView);
            geneiousTreeView.flush();
        } catch(BackingStoreException ex) {
            ok = false;
        }
        return ok;
    }

    @Override
    public final Component createContent() {
        // The preferred size of 600 by 400 sets the dialog's initial content area.
        tabbedPane.setPreferredSize(new Dimension(600, 400));
        return tabbedPane;
    }

    public static void handleWindowClosing(final PreferencesDialog dlg) {
        // Only the close listeners are notified; no changes are applied and no page is saved.
        notifyCloseListeners();
    }

}
