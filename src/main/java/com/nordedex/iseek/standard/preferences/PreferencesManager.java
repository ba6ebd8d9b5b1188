/*
 * Keeps a static registry of the preference panes shown to the user, in three groups: built-in
 * panes, panes keyed by id, and panes keyed by a plugin preferences object. The built-in panes are
 * created in the static initializer through invokeNowOrLater, and none are created on a server.
 * The add methods build their panes through the same call, so a pane may enter the registry after
 * the add call has returned. getAllPanes returns a new list ordered as built-in panes, then
 * id-keyed panes, then plugin panes.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.standard.preferences.shortcuts.ShortcutPreferencePane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferencesManager {

    /**
     * Filled only by the static initializer. getAllPanes copies it, so callers never get this list
     * itself.
     */
    private static final List<PreferencePane> panes = new ArrayList<PreferencePane>();
    private static Map<String, PreferencePane> panesByName;
    private static Map<PluginPreferences, PreferencePane> pluginPanes;

    static {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                if (!Geneious.isServer()) {
                    panes.add(new GeneralPreferencePane());
                    panes.add(new PluginsPreferencePane("Plugins"));
                    panes.add(new ViewPreferencePane());
                    panes.add(new ShortcutPreferencePane());
                }
            }
        });
        panesByName = new HashMap<String, PreferencePane>();
        pluginPanes = new HashMap<PluginPreferences, PreferencePane>();
    }

    public static void removeGeneiousPane(String name, String id, GeneiousPreferences prefs, Icons icon) {
        // Only the id is used to find the pane to drop; the other arguments are ignored.
        panesByName.remove(id);
    }

    public static void addGeneiousPane(final String name, final String id, final GeneiousPreferences prefs, final Icons icon) {
        // An id that is already registered is ignored, so the first pane for an id wins. A null
        // prefs adds nothing.
        if(panesByName.get(id) != null) {
            return;
        }
        if (prefs != null) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    PreferencePane pane = new GeneiousPreferencePane(name, id, prefs, icon == null ? null : icon.getIcon16());
                    panesByName.put(id, pane);
                }
            });
        }
    }

    public static List<PreferencePane> getAllPanes() {
        List<PreferencePane> allPanes = new ArrayList<PreferencePane>();
        for(PreferencePane pane : panes) {
            allPanes.add(pane);
        }
        allPanes.addAll(panesByName.values());
        allPanes.addAll(pluginPanes.values());
        return allPanes;
    }

    public static void addPluginPane(final PluginPreferences pluginPreferences) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
           public void run() {
               PreferencePane pane = new PluginPreferencesPane(pluginPreferences);
               // Registering the same preferences object again replaces its earlier pane.
               pluginPanes.put(pluginPreferences, pane);
           }
        });
    }

    public static void removePluginPane(PluginPreferences pluginPreferences) {
        // Removal takes effect at once, while addition may be deferred.
        pluginPanes.remove(pluginPreferences);
    }
}
