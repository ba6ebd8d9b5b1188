package com.nordedex.geneious.publicapi.plugin;

import java.util.prefs.Preferences;

/**
 * Class to retrieve a java.util.prefs.Preferences object that can be modified by the user
 * Provided to stop developers colliding with plugins which are configurable by the user
 *
 */
public class UserEditablePreferences {

    /**
     * get the all user editable preferences in a single place
     *
     * @return the preferences for the user editable preferences in Geneious
     */
    public static Preferences getUserEditablePreferences(){
        // All user-editable settings share the node
        // com/nordedex/geneious/userEditablePreferences under the user root.
        return Preferences.userRoot()
                .node("com")
                .node("nordedex")
                .node("geneious")
                .node("userEditablePreferences");
    }

    /**
     *
     * @param key preference to retrieve
     * @param defaultValue defaultValue to store and return if the user hasn't edited this
     * @return the user configured preference
     */
    public static int getIntSettingIfNotPresent(String key, int defaultValue){
        Preferences preferences = getUserEditablePreferences();
        // A null raw value means the key is absent; the default is then stored so it persists and
        // shows as the current value.
        if (preferences.get(key, null) == null){
            preferences.putInt(key, defaultValue);
        }
        // getInt still falls back to defaultValue if the stored text is not a valid int.
        return preferences.getInt(key, defaultValue);
    }

    /**
     *
     * @param key preference to retrieve
     * @param defaultValue defaultValue to store and return if the user hasn't edited this
     * @return the user configured preference
     */
    public static boolean getBooleanSettingIfNotPresent(String key, boolean defaultValue){
        Preferences preferences = getUserEditablePreferences();
        if (preferences.get(key, null) == null){
            preferences.putBoolean(key, defaultValue);
        }
        // getBoolean falls back to defaultValue unless the stored text is "true" or "false",
        // ignoring case.
        return preferences.getBoolean(key, defaultValue);
    }
}
