package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Program;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.prefs.Preferences;

/**
 * Generates and stores an install id (a random string).
 *
 */
public class InstallId {

    private String value;
    /**
     * One cached id for each value of the system flag.
     */
    private static Map<Boolean, InstallId> instances = new HashMap<Boolean, InstallId>();

    public static String getInstallId(boolean system) {
        InstallId instance = instances.get(system);
        if(instance == null) {
            instance = new InstallId(system);
            instances.put(system, instance);
        }
        return instance.value;
    }

    /**
     * @param requestSystem should the returned install id be system wide ie, go in system section of registry on windows
     */
    InstallId(boolean requestSystem) {
        // A system-wide request falls back to user preferences when the registry isn't available.
        boolean actualSystem = requestSystem && LicenseState.isRegistryAvailable();
        loadInstallId(actualSystem);
    }


    private final Random random = new Random();


    private synchronized void loadInstallId(boolean system) {
        final String key = "inst";
        // see if there is already a system install id in Preferences
        final Preferences systemPrefs = Preferences.systemRoot();

        String nodeName = PreferencesUtils.preferencesPathFor(Program.class);
        // An existing system id is always read first, so it wins even when a user id was
        // requested.
        if (PreferencesUtils.nodeExists(systemPrefs, nodeName)) {
            value = systemPrefs.node(nodeName).get(key, "");
        } else {
            value = "";
        }
        if (value.equals("")) {
            // attempt to use a system wide ID in the registry if that's what's requested
            if (system) {
                // A random 64-bit value in hex: up to 16 characters, with leading zeros dropped.
                value = Long.toHexString(random.nextLong());
                systemPrefs.node(nodeName).put(key, value);
            }
            else {
                // get user preferences
                Preferences userPrefs = Preferences.userNodeForPackage(Program.class);
                value = userPrefs.get(key, "");
                // The user id is created once and reused on later runs.
                if (value.equals("")) {
                    value = Long.toHexString(random.nextLong());
                    userPrefs.put(key, value);
                }
            }
        }
    }
}
