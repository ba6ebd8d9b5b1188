package com.nordedex.iseek.license;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class PreferencesUtils {
    /**
     * Builds the node path from the package name, for example "com.example.Foo" gives
     * "/com/example".
     */
    public static String preferencesPathFor(Class type) {
        if (type.isArray()) {
            throw new IllegalArgumentException("Arrays have no associated preferences node.");
        }
        final String className = type.getName();
        final int lastDot = className.lastIndexOf('.');
        // Classes in the unnamed package have no dot in their name.
        if (lastDot < 0) {
            // The class is in the unnamed package so use the package
            // name that the FileSystemPreferences uses.
            return "/<unnamed>";
        }
        final String packageName = className.substring(0, lastDot);
        return '/' + packageName.replace('.', '/');
    }

    /**
     * A preferences node can be modified if its parent is writable.  Otherwise, it can't be modified!
     */
    public static boolean canUseNode(Preferences parentNode, String nodeName) {
        // An existing node counts as usable even when its parent can't be written.
        return isWritable(parentNode) || nodeExists(parentNode, nodeName);
    }

    public static boolean nodeExists(Preferences parentNode, String nodeName) {
        try {
            return parentNode.nodeExists(nodeName);
        } catch(BackingStoreException e) {
            // A backing store failure is treated as if the node were absent.
            return false;
        }
    }

    /**
     * This tries to put a preference to see if the backing store is writable
     */
    public static boolean isWritable(Preferences prefs) {
        // Writes a probe key, reads it back and removes it. Any exception means the node is not
        // writable.
        try {
            String key = "geneiousTestWriteTo";
            prefs.put(key, "true");
            boolean result = "true".equals(prefs.get(key, "false"));
            prefs.remove(key);
            return result;
        } catch(Exception e) {
            return false;
        }
    }
}
