/*
 * Holds one static current License, with volatile flags recording whether licensing was enabled
 * and checked.
 */
package com.nordedex.iseek.license;

import com.sassafras.License;

public class LicenseHolder {

    public static License createLicense() {
        return new License(1073755648, "Geneious");
    }

    public static volatile boolean licenseEnabled = false;

    public static volatile boolean licenseChecked = false;

    public static void setCurrent(License l) {
        // Only clearing with null releases the previous license. Replacing it with another
        // non-null license does not release the old one.
        if (l == null && current != null) {
            current.release();
        }
        current = l;
    }

    private static volatile License current = null;

    public static void releaseCurrent() {
        if (current != null) {
            current.release();
        }
    }

    public static boolean isCurrentValid() {
        // Requires a non-null current license, otherwise this throws NullPointerException.
        return current.valid();
    }
}
