/*
 * Works out where user data lives and keeps that choice in preferences. getUserDataDirectory
 * caches the result of resolveUserDataDirectory, which checks, in order, a dataLocation system
 * property, a one-time move of an old "local" folder, the stored preference for the current
 * version and mode, and then keys left by earlier versions. The setters store a new directory and
 * clear the cache so the next read resolves again. Separate methods record and read the last
 * program version that touched the data, copy a readme into the directory and create its temp
 * folder.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

public class DataDirectory {
    public static final String LOCAL_DATABASE_NAME = "Local Documents";
    /**
     * Every directory key and the "movedOldLocal" flag go through this one node; the
     * version-tracking methods below open their own nodes from userRoot instead.
     */
    private static final Preferences preferences = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(Utils.class);

    // The key is computed on each call rather than stored in a constant.
    private static String getDataDirectoryPreferenceKey() {
        // With majorVersion() returning "7.2" outside server mode this gives
        // "userDataDirectory_7.2", so each major version and mode keeps its own stored directory.
        return (Geneious.isServer() ?  "serverDataDirectory" : "userDataDirectory") + "_" + Program.majorVersion();
    }

    private static File cachedUserDataDirectory = null;
    /**
     * Synchronized so that concurrent first callers resolve once; the value stays until
     * clearDataDirectoryCache or setUserDataDirectoryPreference sets it back to null.
     */
    public synchronized static File getUserDataDirectory() {
        if(cachedUserDataDirectory == null) {
            cachedUserDataDirectory = resolveUserDataDirectory();
        }

        return cachedUserDataDirectory;
    }
    
    private synchronized static File resolveUserDataDirectory() {
        // A dataLocation property wins outright: no preference is read and the old-folder move is
        // not attempted.
        String userDataDirectoryOverride = System.getProperty("dataLocation", null);
        if(userDataDirectoryOverride != null) {
            return new File(userDataDirectoryOverride).getAbsoluteFile();
        }

        // Passing true gives the name without a version, so an existing unversioned folder in the
        // home directory is preferred over the versioned one under getDataDirectoryRoot.
        String newDataDirName = System.getProperty("user.home") + File.separator + getDefaultDataDirectoryName(true);
        if(!new File(newDataDirName).exists()) {
            newDataDirName = getDataDirectoryRoot() + File.separator + getDefaultDataDirectoryName(false);
        }

        String result = newDataDirName;
        // This runs on every resolve but only acts once, and when it moves data it returns the
        // relative name "data", which replaces the default.
        String path = moveOldLocalDatabase();
        if(path != null) {
            result = path;
        }

        // With no key for this version, earlier versions' keys are searched, and the computed
        // default is only the last fallback.
        if(preferences.get(getDataDirectoryPreferenceKey(), null) == null) {
            // If we haven't set the dir yet, make sure we haven't been run before and tell us where our data is
            return findPreviousVersionDataDirectory(new File(result));
        }

        // The key is known to exist here, so the stored path is what gets returned.
        String dir = preferences.get(getDataDirectoryPreferenceKey(), result);

        return new File(dir);
    }

    static String getDataDirectoryRoot() {
        String rawDataRoot = System.getProperty("dataDirectoryRoot");
        if(rawDataRoot != null) {
            // Expands $NAME$ pairs from left to right, e.g. "$HOME$/d" with HOME set to /h becomes
            // "/h/d"; a lone "$" with no closing partner stops expansion and stays in the text.
            while(rawDataRoot.contains("$")) {
                int dollarIndex = rawDataRoot.indexOf('$');
                int secondDollar = rawDataRoot.indexOf('$', dollarIndex + 1);
                if(secondDollar == -1) {
                    break;
                }
                String start = rawDataRoot.substring(0, dollarIndex);
                String middle = rawDataRoot.substring(dollarIndex + 1, secondDollar);
                String end = rawDataRoot.substring(secondDollar + 1);
                String middleReplacement;
                if(middle.equals("JAVA_USER_HOME")) {
                    middleReplacement = System.getProperty("user.home");
                }
                else {
                    middleReplacement = System.getenv(middle);
                }
                if(middleReplacement == null) {
                    // An unset variable leaves a visible marker in the path, such as
                    // "undefined_var-FOO", rather than an empty segment.
                    middleReplacement = "undefined_var-" + middle;
                }
                rawDataRoot = start + middleReplacement + end;
            }

            try {
                return new File(rawDataRoot).getCanonicalPath();
            }
            catch (IOException e) {
                // When canonicalizing fails, the expanded but non-canonical string is used as is.
                return rawDataRoot;
            }
        }

        return System.getProperty("user.home");
    }

    public static String getDefaultDataDirectoryName(boolean includeVersion) {
        Utils.Platform platform = Utils.getPlatform();
        switch(platform) {
            case MACOS :
            case WINDOWS : {
                // With compactName "X" and majorVersion "7", passing false gives ".X7data", or
                // ".XServer7data" in server mode; other platforms would give name() + " 7 Data".
                return "." + Program.compactName() + (Geneious.isServer() ? "Server" : "") +
                        (includeVersion ? "" : Program.majorVersion() + "data");
            }
            default :
                return Program.name() + (Geneious.isServer() ? "Server" : "") + (includeVersion ? "" : " " + Program.majorVersion() + " Data");
        }
    }

    // Try to deal with finding user data directory for existing installs
    static File findPreviousVersionDataDirectory(File defaultDataDirectory) {
        int majorVersion, minorVersion;
        try {
            String[] splitted = Program.majorVersion().split("\\.");
            majorVersion = Integer.parseInt(splitted[0]);
            // Only a "major.minor" string yields a minor number; a single part, or any other count
            // of parts, gives -1, which stands for the key without a minor part.
            minorVersion = splitted.length == 2 ? Integer.parseInt(splitted[1]) : -1;
        } catch (NumberFormatException e) {
            // A non-numeric version part aborts resolution entirely instead of falling back to the
            // default.
            throw new RuntimeException("Couldn't parse major version number: " + Program.majorVersion());
        }
        // Walks downward from the current version, e.g. from "4.1" it checks keys 4.1, 4.0 and 4,
        // then 3.99 down to 3.5, then stops; versions below 3.5 and plain "3" are never looked up.
        while(majorVersion >= 3) {
            while(minorVersion >= -1) {
                if(majorVersion <= 3 && minorVersion < 5) {
                    break;
                }
                String majorPart = "" + majorVersion;
                String minorPart = minorVersion == -1 ? "" : ("." + minorVersion);

                // The prefix is always the non-server one, whatever the current mode is.
                String previousDataDirectoryKey = "userDataDirectory_" + majorPart + minorPart;
                String previousDataDirectoryName = preferences.get(previousDataDirectoryKey, null);
                if(previousDataDirectoryName != null) {
                    return new File(previousDataDirectoryName);
                }
                --minorVersion;
            }
            --majorVersion;
            // Each lower major version is scanned from minor 99 down to its unsuffixed key.
            minorVersion = 99;
        }
        // The unsuffixed legacy key, which moveOldLocalDatabase also writes, is the last stored
        // place checked.
        String oldPref = preferences.get("userDataDirectory", null);
        if(oldPref != null) {
            return new File(oldPref);
        }
        return defaultDataDirectory;
    }

    private static String moveOldLocalDatabase() {
        String dataDirectoryName = null;
        // Both this path and "data" are relative, so they resolve against the process working
        // directory.
        File oldLocalDataDirectory = new File("local");
        boolean checkedForOldDatabase = preferences.getBoolean("movedOldLocal", false);
        if(!checkedForOldDatabase && oldLocalDataDirectory.exists()) {
            Logs.fine("old database exists, moving to /data/ subfolder.");
            dataDirectoryName = "data";
            File dataDirectory = new File(dataDirectoryName);
            if(!dataDirectory.exists()) {
                dataDirectory.mkdir();
            }
            if(oldLocalDataDirectory.renameTo(new File(dataDirectoryName + File.separator + "local"))) {
                // Moving old database succeeded
            }
            else {
                // On failure the user is told, but the "data" path is still stored and returned.
                ErrorUtilities.displayExceptionMessage("Failed to copy old local data to new location. Your old data will remain inside the " +
                        Program.name() + " installation directory as \"Local\". You may wish to try moving this folder to your new data location to recover it.\n\n", new Throwable(""));
            }
            preferences.put("userDataDirectory", dataDirectory.getAbsolutePath());
        }
        checkedForOldDatabase = true;
        // The flag is written whether or not anything moved, so later resolves skip the check.
        preferences.putBoolean("movedOldLocal", checkedForOldDatabase);
        return dataDirectoryName;
    }

    public static void setCheckedForOldDatabase(boolean check) {
        // Passing false makes the next resolve look for the old "local" folder again.
        preferences.putBoolean("movedOldLocal", check);
    }

    public static File getFileInUserDataDirectory(String filename) {
        return new File(getUserDataDirectory(), filename);
    }

    /**
     * Updates the user data directory preference.
     *
     * @param dataDirectory the new data directory.  It's up to clients of this call to ensure that the database is
     * copied, etc.
     */
    public static void setUserDataDirectory(File dataDirectory) {
        setUserDataDirectoryPreference(dataDirectory);
        // If the preference step throws, the preferences factory is never pointed at the new
        // directory.
        FilePreferencesFactory.setDataDirectory(dataDirectory.getAbsolutePath());
    }

    /**
     * Set the user data directory preference.
     */
    public synchronized static void setUserDataDirectoryPreference(File dataDirectory) {
        // The cache is cleared before validation, so even a rejected directory forces the next
        // getUserDataDirectory call to resolve again.
        clearDataDirectoryCache();
        if (!dataDirectory.exists()) {
            throw new IllegalArgumentException("user data directory doesnt exist: " + dataDirectory);
        }
        if(!dataDirectory.canWrite()) {
            throw new IllegalArgumentException("user data directory isnt writable: " + dataDirectory);
        }


        // Stored under the current version and mode key, which resolveUserDataDirectory reads back
        // directly.
        preferences.put(getDataDirectoryPreferenceKey(), dataDirectory.getAbsolutePath());
    }

    /**
     * Clears the data directory cache.
     */
    public synchronized static void clearDataDirectoryCache() {
        cachedUserDataDirectory = null;
    }

    public static void setCurrentVersionAsLatestToAccessCurrentData() throws BackingStoreException {
        Preferences prefs = Preferences.userRoot().node("com/nordedex/utilities/Utils");
        prefs.put(Geneious.isServer() ?  "latestVersionThatHasAccessedServerData" : "latestVersionThatHasAccessedThisData", Program.version());
        // The flush pushes the value to the backing store now, and this is where
        // BackingStoreException can come from.
        prefs.flush();
    }

    public static String getLatestVersionThatAccessedCurrentData() {
        // "3.0.6" is the value returned when no version has been recorded.
        String result = Preferences.userRoot().node("com/nordedex/utilities/Utils").get(Geneious.isServer() ?  KEY_LATEST_VERSION_ACCESSED_SERVER_DATA : KEY_LATEST_VERSION_ACCESSED_THIS_DATA, "3.0.6");

        // For runs outside a distribution that set dataLocation, the running version is reported,
        // so the data is treated as already upgraded.
        if(!Program.isRunningFromADistribution() && System.getProperty("dataLocation") != null) {
            if(!result.equals(Program.version())) {
                Logs.warning("Auto-upgrading data location defined in VM options " + System.getProperty("dataLocation") + " from " + result + " to " + Program.version());
                result = Program.version();
            }
        }
        // Still at the default means nothing was found, so the parent node is checked with the
        // same key and the same default.
        if(result.equals("3.0.6")) {
            // Preferences may have been saved under the old node name, so check there too
            result = Preferences.userRoot().node("com/nordedex/utilities").get(Geneious.isServer() ?  KEY_LATEST_VERSION_ACCESSED_SERVER_DATA : KEY_LATEST_VERSION_ACCESSED_THIS_DATA, "3.0.6");
        }
        return result;
    }

    public static final String KEY_LATEST_VERSION_ACCESSED_THIS_DATA = "latestVersionThatHasAccessedThisData";
    public static final String KEY_LATEST_VERSION_ACCESSED_SERVER_DATA = "latestVersionThatHasAccessedServerData";

    public static void copyDataDirectoryReadme() {
        File readme = getFileInUserDataDirectory("DATA README.txt");
        File dataReadmeDefault = new File("resources" + File.separator + "DATA README.txt");
        // An existing readme is never overwritten, and a missing bundled copy under the working
        // directory's resources folder is skipped silently.
        if (dataReadmeDefault.exists()&&!readme.exists()) {
            try {
                FileUtilities.copyFile(dataReadmeDefault, readme, FileUtilities.TargetExistsAction.Skip, ProgressListener.EMPTY);
            }
            catch (IOException e) {
                // A copy failure is only printed; the caller is not told.
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the $USER_DATA/temp directory used by Geneious (for temporary files)
     * 
     * @return the $USER_DATA/temp directory used by Geneious
     */
    public static File getGeneiousUserDataDirectoryTempFolder() {
        File tempDirectory = new File(getUserDataDirectory(), "temp");
        if(!tempDirectory.exists()) {
            // mkdirs also creates any missing parent folders, including the data directory itself.
            tempDirectory.mkdirs();
        }
        return tempDirectory;
    }
}
