/*
 * Keeps one preference value scrambled with StringScrambler under a fixed key and seed, and
 * decodes it again on every read.
 */
package com.nordedex.iseek.license;

import java.util.prefs.Preferences;

final class EncryptedPreference {
    private final Preferences preferences;
    private final String key;
    private final int seed;

    EncryptedPreference(Preferences preferences, String key, int seed) {
        this.preferences = preferences;
        this.key = key;
        this.seed = seed;
    }

    void write(String value){
        preferences.put(key, StringScrambler.encode(value, seed));
    }

    String getValue(String defaultValue){
        // The default is encoded first so that decoding a missing entry returns the default
        // unchanged.
        return StringScrambler.decode(preferences.get(key, StringScrambler.encode(defaultValue, seed)), seed);
    }
}
