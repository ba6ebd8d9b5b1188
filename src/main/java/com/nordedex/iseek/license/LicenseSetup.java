package com.nordedex.iseek.license;

/**
 * Brings the license state up when the data location is accepted without the upgrade prompt.
 */
public final class LicenseSetup {
    private LicenseSetup() {
    }

    /**
     * Resolves the active license (on first use of the facade) and tells its listeners.
     */
    public static void initialize() {
        LicenseFacade.refresh();
    }
}
