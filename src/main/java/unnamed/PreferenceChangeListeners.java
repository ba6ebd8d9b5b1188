package unnamed;

import com.nordedex.iseek.standard.preferences.PreferencesDialog;

import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListenerManager;

/**
 * Told whenever the user changes preferences in the preferences dialog, so cached preference values can be reloaded.
 */
public class PreferenceChangeListeners {

    public static final SimpleListenerManager listeners = new SimpleListenerManager();

    static {
        PreferencesDialog.addChangeListener(listeners);
    }

    /**
     * @return the node of the program's general preferences
     */
    public static Preferences getPreferences() {
        return Preferences.userNodeForPackage(PreferencesDialog.class);
    }
}
