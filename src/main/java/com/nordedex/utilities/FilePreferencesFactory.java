package com.nordedex.utilities;

import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * The preferences factory the program installs (through the system property java.util.prefs.PreferencesFactory)
 * so that preferences are kept as {@link FilePreferences} files in the user data directory. Preferences that must
 * not move with the data directory, such as the data directory's own location, go through
 * {@link #ORIGINAL_PREFERENCES_FACTORY}, the platform's own store.
 */
public class FilePreferencesFactory implements PreferencesFactory {
    /**
     * How often the flushing timer writes all preferences to disk.
     */
    private static final long FLUSH_INTERVAL_MILLIS = 60 * 1000;

    /**
     * The platform's preferences factory, as used when no factory is set. Reaching it needs
     * --add-opens java.prefs/java.util.prefs=ALL-UNNAMED.
     */
    public static final PreferencesFactory ORIGINAL_PREFERENCES_FACTORY = createPlatformFactory();

    private static Timer flushingTimer;
    private static String dataDirectory;

    /**
     * While reading is off, nodes made stay empty; while writing is off, nothing is written to disk.
     * The data directory lock turns them off while it does not hold the data directory.
     */
    private static volatile boolean allowPreferenceReading = true;
    private static volatile boolean allowPreferenceWriting = true;
    private static volatile boolean loadedFromExistingUserRootPreferencesFile = false;

    public static boolean isAllowPreferenceReading() {
        return allowPreferenceReading;
    }

    public static void setAllowPreferenceReading(boolean allow) {
        allowPreferenceReading = allow;
    }

    public static boolean isAllowPreferenceWriting() {
        return allowPreferenceWriting;
    }

    public static void setAllowPreferenceWriting(boolean allow) {
        allowPreferenceWriting = allow;
    }

    /**
     * @return true if the root preferences node was read from a file that an earlier run wrote
     */
    public static boolean isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile() {
        return loadedFromExistingUserRootPreferencesFile;
    }

    static void setLoadedFromExistingUserRootPreferencesFile() {
        loadedFromExistingUserRootPreferencesFile = true;
    }

    public Preferences userRoot() {
        return FilePreferences.userRoot();
    }

    public Preferences systemRoot() {
        return FilePreferences.userRoot();
    }

    /**
     * Like {@link Preferences#userNodeForPackage}, but in the platform's own store.
     * @param c a class in the package whose node is wanted
     * @return the node for the package
     */
    public static Preferences originalPreferencesFactoryUserNodeForPackage(Class c) {
        String packageName = c.getPackage() == null ? "" : c.getPackage().getName();
        return ORIGINAL_PREFERENCES_FACTORY.userRoot().node(packageName.length() == 0 ? "<unnamed>" : "/" + packageName.replace('.', '/'));
    }

    /**
     * Starts writing all preferences to disk at regular intervals, so that few changes are lost if the program stops abruptly.
     */
    public static synchronized void startFlushingTimer() {
        if (flushingTimer != null) {
            return;
        }
        flushingTimer = new Timer("Preferences flushing", true);
        flushingTimer.schedule(new TimerTask() {
            public void run() {
                flushAll();
            }
        }, FLUSH_INTERVAL_MILLIS, FLUSH_INTERVAL_MILLIS);
    }

    /**
     * Stops the flushing timer and writes all preferences to disk. Called as the program exits.
     */
    public static synchronized void shutdown() {
        if (flushingTimer != null) {
            flushingTimer.cancel();
            flushingTimer = null;
        }
        flushAll();
    }

    /**
     * Called when the user data directory changes. The preferences already loaded are written into the new directory.
     * @param path the absolute path of the new user data directory
     */
    public static synchronized void setDataDirectory(String path) {
        if (path.equals(dataDirectory)) {
            return;
        }
        dataDirectory = path;
        flushAll();
    }

    private static void flushAll() {
        try {
            FilePreferences.saveAllNodes();
            ORIGINAL_PREFERENCES_FACTORY.userRoot().flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    private static PreferencesFactory createPlatformFactory() {
        String os = System.getProperty("os.name", "");
        String className = os.startsWith("Windows") ? "java.util.prefs.WindowsPreferencesFactory"
                : os.startsWith("Mac") ? "java.util.prefs.MacOSXPreferencesFactory"
                : "java.util.prefs.FileSystemPreferencesFactory";
        try {
            java.lang.reflect.Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return (PreferencesFactory) constructor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
