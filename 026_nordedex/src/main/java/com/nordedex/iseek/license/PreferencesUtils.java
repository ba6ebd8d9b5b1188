package com.nordedex.iseek.license;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class PreferencesUtils {

    /**
     * Returns the relative path to the package-node with the specified name.
     * This method first converts the package name to a relative path-name
     * string by changing all of the element separator characters in the package
     * name to slash (<tt>/</tt>) characters, and prepending a slash to the
     * beginning of the string.  For example, the package name
     * <tt>com.sun.java</tt> is converted to the path name
     * <tt>/com/sun/java</tt>.  This is the absolute path name of the node
     * where the package is stored.
     *
     * @param pkgClass that is being discerned
     * @return A relative path-name that this package is to be stored under within
     *         a preferences root.
     */
    public static String preferencesPathFor(Class pkgClass) {
        if (pkgClass.isArray()) {
            throw new IllegalArgumentException(
                    "Arrays have no associated preferences node.");
        }
        String packageName = pkgClass.getName();
        int dotIndex = packageName.lastIndexOf('.');
        // Classes in the default package map to the fixed "/<unnamed>" node.
        if(dotIndex < 0) {
            return "/<unnamed>";
        }
        packageName = packageName.substring(0, dotIndex);
        return '/' + packageName.replace('.', '/');
    }

    /**
     * True when writing works or the node already exists, so a read-only store that already holds
     * data still qualifies.
     */
    public static boolean canStoreOrNodeExists(Preferences prefs, String root) {
        return canWritePreferences(prefs) || nodeExists(prefs, root);
    }

    public static boolean nodeExists(Preferences prefs, String root) {
        try {
            return prefs.nodeExists(root);
        } catch (BackingStoreException e) {
            return false;
        }
    }

    /**
     * Probes by writing and reading back a throwaway key. Any exception, including a security
     * refusal, is treated as not writable.
     */
    public static boolean canWritePreferences(Preferences prefs) {
        try {
            final String testKey = "geneiousTestWriteTo";
            prefs.put(testKey, "true");
            boolean success = ("true").equals(prefs.get(testKey, "false"));
            prefs.remove(testKey);
            return success;
        } catch (Exception e) {
            return false;
        }
    }
}
