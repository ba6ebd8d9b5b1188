package com.nordedex.utilities;

import com.nordedex.geneious.common.Program;

import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The data directory (the user's local database, preferences and plugins) and the version of the
 * program whose data it holds.
 */
public class DataLocations {

    private static final String VERSION_KEY = "dataVersion";

    public static File getDataDirectory() {
        return Utils.getUserDataDirectory();
    }

    public static File getDataFile(String name) {
        return Utils.getUserDataFile(name);
    }

    /**
     * Creates the directory if needed.
     * @return true if it is a directory that can be written to
     */
    public static boolean ensureDirectory(File directory) {
        directory.mkdirs();
        return directory.isDirectory() && directory.canWrite();
    }

    /**
     * Makes the directory the data directory from now on.
     */
    public static void markDirectory(File directory) {
        ensureDirectory(directory);
        Utils.setUserDataDirectory(directory);
        FilePreferencesFactory.setDataDirectory(directory.getAbsolutePath());
    }

    /**
     * @param hidden whether to give the name the leading dot of a hidden directory, as the default data
     * directory has on Linux
     * @return the name of the default data directory
     */
    public static String getDataDirectoryName(boolean hidden) {
        return hidden ? "." + Program.compactName() : Program.name();
    }

    /**
     * @return the version of the program that last used the data in the data directory, or null if none is recorded
     */
    public static String getStoredVersion() {
        return Preferences.userNodeForPackage(DataLocations.class).get(VERSION_KEY, null);
    }

    /**
     * Records the running version as the version of the data in the data directory.
     * @throws BackingStoreException if the preferences cannot be written
     */
    public static void storeVersion() throws BackingStoreException {
        Preferences preferences = Preferences.userNodeForPackage(DataLocations.class);
        preferences.put(VERSION_KEY, Program.version());
        preferences.flush();
    }
}
