/*
 * Returns the hex form of the SHA digest of a license's key, or null when the license has no key.
 */
package com.nordedex.iseek.license;

import com.nordedex.utilities.Utils;

public final class LicenseKeyHasher {

    public static String licenseKeyHash(License2 license) {
        assert license != null;
        if (!license.hasKey()) {
            return null;
        } else {
            return Utils.bytesToHexStringSlow(Utils.sha(license.getKey()));
        }
    }
}
