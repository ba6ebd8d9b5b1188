package com.nordedex.iseek.application;

import org.virion.jam.util.SimpleListener;

/**
 * Holds the license implementation that the public License API reports from. Until one is set,
 * asking for it throws.
 */
public final class LicenseImplementationSetter {
    private LicenseImplementationSetter() {
    }

    /**
     * What the public License API needs from a license implementation.
     */
    public interface LicenseImplementation {
        /**
         * Called once the implementation has been installed.
         */
        void initAfterBeingSet();

        boolean isProVersion();

        void addLicenseTypeChangeListener(SimpleListener listener);

        void removeLicenseTypeChangeListener(SimpleListener listener);

        void addWeakLicenseTypeChangeListener(SimpleListener listener);

        void removeWeakLicenseTypeChangeListener(SimpleListener listener);
    }

    private static volatile LicenseImplementation implementation;

    public static void setImplementation(LicenseImplementation licenseImplementation) {
        implementation = licenseImplementation;
        licenseImplementation.initAfterBeingSet();
    }

    /**
     * @throws IllegalStateException if no implementation has been set yet
     */
    public static LicenseImplementation getImplementation() {
        LicenseImplementation current = implementation;
        if (current == null) {
            throw new IllegalStateException("No license implementation has been set");
        }
        return current;
    }
}
