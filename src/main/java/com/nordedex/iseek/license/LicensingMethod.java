package com.nordedex.iseek.license;

import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * The ways a license can be obtained. The user's preferred method is kept in the preferences and
 * listeners are told when it changes.
 */
public enum LicensingMethod {
    Geneious,
    Sassafras,
    Flexnet_local,
    Flexnet_server,
    Flexnet_borrowed,
    Geneious_queueing_for_flexnet,
    Geneious_waiting_for_flexnet,
    Geneious_wishing_it_were_flexnet,
    Geneious_waiting_for_sassafras,
    Geneious_wishing_it_were_sassafras;

    private static final String PREFERRED_METHOD_KEY = "preferredLicensingMethod";
    private static final String FIRST_TIME_KEY = "firstLicensingAttempt";
    private static final SimpleListenerManager preferredMethodListeners = new SimpleListenerManager();

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(LicensingMethod.class);
    }

    /**
     * Geneious when no method has been stored, or the stored name is not a known method.
     */
    public static LicensingMethod getPreferredLicensingMethod() {
        String name = getPreferences().get(PREFERRED_METHOD_KEY, Geneious.name());
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return Geneious;
        }
    }

    /**
     * Listeners are only told when the stored method actually changes.
     */
    public static void setPreferredLicensingMethod(LicensingMethod method) {
        if (method == getPreferredLicensingMethod()) {
            return;
        }
        getPreferences().put(PREFERRED_METHOD_KEY, method.name());
        preferredMethodListeners.fire();
    }

    public static void addPreferredMethodListener(SimpleListener listener) {
        preferredMethodListeners.add(listener);
    }

    /**
     * True until setNotFirstTime has been called on this installation.
     */
    public static boolean isFirstTime() {
        return getPreferences().getBoolean(FIRST_TIME_KEY, true);
    }

    public static void setNotFirstTime() {
        getPreferences().putBoolean(FIRST_TIME_KEY, false);
    }
}
