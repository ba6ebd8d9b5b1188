/*
 * Boolean held in memory and mirrored to a Preferences key. It is read once at construction and
 * written back only when setEnabled changes it.
 */
package com.nordedex.iseek.license;

import java.util.prefs.Preferences;

class PersistentFlag {

    private final Preferences preferences;
    private boolean enabled;
    private final String preferenceKey;

    PersistentFlag(Preferences preferences, String preferenceKey, boolean defaultValue) {
        this.preferences = preferences;
        enabled = preferences.getBoolean(preferenceKey, defaultValue);
        this.preferenceKey = preferenceKey;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Setting the current value again skips the write. Changes made to the preference
        // elsewhere after construction are never seen here.
        if (enabled != this.enabled) {
            this.enabled = enabled;
            preferences.putBoolean(preferenceKey, enabled);
        }
    }
}
