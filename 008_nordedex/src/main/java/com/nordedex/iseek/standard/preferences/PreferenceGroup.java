/*
 * Keeps one process-wide registry of preference panes: the static root group holds a
 * duplicate-free list of panes in insertion order. When the class loads, it queues the creation of
 * a general pane and a plugins pane on the Swing event thread. registerPane keeps read-only panes
 * out of the group. addGeneiousPane wraps a GeneiousPreferences object in a pane and records it
 * under a string key in panesByKey, so unregisterPane can later find and remove it. buildPanes
 * asks each pane, in list order, to build its panel.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public class PreferenceGroup {
    /**
     * Raw list of PreferencePane objects; getPane casts each element back on read.
     */
    public List panes = new ArrayList();

    public final void addPane(PreferencePane pane) {
        // contains compares with equals, so adding the same pane again leaves a single entry.
        if(!panes.contains(pane)) {
            panes.add(pane);
        }
    }

    public final void removePane(PreferencePane pane) {
        // Removing an absent or null pane does nothing.
        if(panes.contains(pane)) {
            panes.remove(pane);
        }
    }

    public final int getPaneCount() {
        return panes.size();
    }

    public final PreferencePane getPane(int i) {
        return (PreferencePane)panes.get(i);
    }

    public final void buildPanes() {
        for(int i = 0; i < getPaneCount(); i++) {
            getPane(i).buildPanel();
        }
    }

    public static PreferenceGroup rootGroup = new PreferenceGroup("Preferences");

    public static PreferenceGroup getRootGroup() {
        return rootGroup;
    }

    public static void registerPane(PreferencePane pane) {
        // A pane that reports itself read-only never enters the root group.
        if(!pane.isReadOnly()) rootGroup.addPane(pane);
    }

    static {
        // invokeLater runs the pane construction on the event dispatch thread, so rootGroup has no
        // panes until the queued task runs; General is added before Plugins.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                PreferencePane gpane;
                registerPane( gpane = new GeneralPreferencePane("General") );

                PreferencePane pdpane;
                registerPane( pdpane = new PluginsPreferencePane("Plugins") );
            }
        });
    }


    public PreferenceGroup() {
    }

    public PreferenceGroup(String name) {
    }


   //optional panes

    public static Map panesByKey = new HashMap();

    public static void unregisterPane(String key) {
        // With an unknown key, get returns null and removePane(null) finds nothing, so the call
        // has no effect.
        PreferencePane pane = (PreferencePane) panesByKey.get(key);
        panesByKey.remove(key);
        rootGroup.removePane(pane);
    }

    public static void addGeneiousPane(final String title, final String key, final GeneiousPreferences preferences, final Icons icon) {
        // A key that already has a pane stops a second registration.
        if(panesByKey.get(key) != null) return;
        Utils.runOnSwingThread(new Runnable() {
            public void run() {
                // With null preferences nothing is recorded, so the key stays free for a later
                // call.
                if(preferences != null) {
                    Icons iconToUse;
                    // Without an icon, the bundled default preference image is used at 16-pixel
                    // size.
                    if(icon == null) {
                        iconToUse = GuiUtils.getIcon("defaultPreference.png");
                    } else {
                        iconToUse = icon;
                    }
                    GeneiousPreferencePane pane = new GeneiousPreferencePane(title, key, preferences, iconToUse.getIcon16());
                    panesByKey.put(key, pane);
                    rootGroup.addPane(pane);
                }
            }
        });
    }
}
