package com.nordedex.geneious.publicapi.plugin;

/**
 * Class used to store settings in preferences which are also user editable in the preferences panel.
 */
public class UserEditablePreferences {

    /**
     * Returns the preferences node used to store user editable settings.
     *
     * @return the preferences
     */
    public static java.util.prefs.Preferences getUserEditablePreferences() {
        // Node path under the user root: com/nordedex/geneious/userEditablePreferences.
        return java.util.prefs.Preferences.userRoot().node("com").node("nordedex").
                node("geneious").node("userEditablePreferences");
    }

    /**
     * Gets a String setting from the user editable preferences which is trimmed of all blank space
     * before and after
     * @param key the setting key
     * @param defaultValue the default to use if one cant be found
     * @return the trimmed value of the setting, empty if the setting is missing and the default was null.
     */
    public static String getStringSettingIfNotPresent(final String key, final String defaultValue)  {
        java.util.prefs.Preferences settings = getUserEditablePreferences();
        String val = settings.get(key, null);
        // Any trimmed length is at least 0, so -1 never matches and a missing value is always
        // written back.
        int len = -1; // -1 so that a missing value is always stored
        if (val == null) {
            if (defaultValue == null) {
                val = "";
            } else {
                val = defaultValue;
            }
        } else {
            len = val.length();
        }
        val = val.trim();
        // A stored "  abc " has length 6 and trims to "abc" of length 3, so the trimmed form is
        // written back. A value with no surrounding blanks is left untouched.
        if (val.length() != len) { // store the value if it was missing or has been trimmed
            settings.put(key, val);
        }
        return val;
    }

    /**
    * Helper method for retrieving a integer from settings that you know might not be in there.
    *
    * Will store that default automatically if it is missing.
    *
    * @param key name used
    * @param defaultValue value to save/return if key cannot be found
    * @return either the value from settings or the default value
    */
    public static int getIntSettingIfNotPresent(final String key, final int defaultValue) {
        java.util.prefs.Preferences settings = getUserEditablePreferences();
        // Tests the raw string rather than getInt, which would also return the default for an
        // unparseable value. An existing non-integer entry is left in place and the default is
        // returned.
        if(settings.get(key, null) == null) {
            settings.putInt(key, defaultValue);
        }
        return(settings.getInt(key, defaultValue));
    }

    /**
    * Helper method for retrieving a boolean from settings that you know might not be in there.
    *
    * Will store that default automatically if it is missing.
    *
    * @param key name used
    * @param defaultValue value to save/return if key cannot be found
    * @return either the value from settings or the default value
    */
    public static boolean getBooleanSettingIfNotPresent(final String key, final boolean defaultValue) {
        java.util.prefs.Preferences settings = getUserEditablePreferences();
        // Tests the raw string, so an existing value that is not a boolean is kept and the default
        // is returned.
        if(settings.get(key, null) == null) {
            settings.putBoolean(key, defaultValue);
        }
        return(settings.getBoolean(key, defaultValue));
    }

}
