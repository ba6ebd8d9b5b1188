package com.nordedex.iseek.license;

/**
 * Start-up flags read while the data location is locked.
 */
public final class LicenseFlags {
    private LicenseFlags() {
    }

    /**
     * When set, the data location is accepted without comparing its version and no upgrade prompt
     * is shown. Nothing sets it by default.
     */
    public static boolean skipUpgradePrompt = false;
}
