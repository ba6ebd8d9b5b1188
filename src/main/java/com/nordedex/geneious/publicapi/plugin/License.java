package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.iseek.application.LicenseImplementationSetter;

import org.virion.jam.util.SimpleListener;

/**
 * Tells plugins and the program whether the current license unlocks the Pro features, and gives
 * the names used for the Pro and free versions. The answers come from the license implementation
 * the program installs through {@link LicenseImplementationSetter}; until one is installed every
 * query throws IllegalStateException.
 */
public final class License {
    private License() {
    }

    private static final String PRO_SUFFIX = "Pro";
    private static final String FREE_SUFFIX = "Free";

    private static LicenseImplementationSetter.LicenseImplementation implementation() {
        return LicenseImplementationSetter.getImplementation();
    }

    /**
     * @return true if the current license unlocks the Pro features.
     * @throws IllegalStateException if no license implementation has been installed yet.
     */
    public static boolean isProVersion() {
        return implementation().isProVersion();
    }

    /**
     * @return true if the program runs under an active license rather than in restricted mode.
     */
    public static boolean isLicensed() {
        return isProVersion();
    }

    /**
     * @return the word that marks the Pro version, e.g. "Pro".
     */
    public static String proVersionSuffix() {
        return PRO_SUFFIX;
    }

    /**
     * @return the word that marks the free version.
     */
    public static String freeVersionSuffix() {
        return FREE_SUFFIX;
    }

    /**
     * @return the program name followed by the Pro suffix.
     */
    public static String proVersionName() {
        return Geneious.getName() + " " + proVersionSuffix();
    }

    /**
     * @return the program name followed by the free suffix.
     */
    public static String freeVersionName() {
        return Geneious.getName() + " " + freeVersionSuffix();
    }

    /**
     * @param capitalized true for use at the start of a sentence or in a title.
     * @return the word describing how features behave without an active license.
     */
    public static String restrictedName(boolean capitalized) {
        return capitalized ? "Restricted" : "restricted";
    }

    /**
     * @param name the label of a Pro-only feature.
     * @return the label unchanged under a Pro license, otherwise followed by "(Pro only)".
     */
    public static String proOnlyName(String name) {
        if (isProVersion()) {
            return name;
        }
        return name + " (" + proVersionSuffix() + " only)";
    }

    /**
     * The shorter form of {@link #proOnlyName(String)} for buttons.
     *
     * @param name the button text of a Pro-only feature.
     * @return the text unchanged under a Pro license, otherwise followed by "(Pro)".
     */
    public static String proOnlyButtonName(String name) {
        if (isProVersion()) {
            return name;
        }
        return name + " (" + proVersionSuffix() + ")";
    }

    /**
     * The listener is told whenever the license type changes, e.g. between Pro and free.
     */
    public static void addLicenseTypeChangeListener(SimpleListener listener) {
        implementation().addLicenseTypeChangeListener(listener);
    }

    public static void removeLicenseTypeChangeListener(SimpleListener listener) {
        implementation().removeLicenseTypeChangeListener(listener);
    }

    /**
     * Like {@link #addLicenseTypeChangeListener(SimpleListener)} but the listener is only weakly
     * referenced, so the caller must keep it reachable for as long as it should be told.
     */
    public static void addWeakLicenseTypeChangeListener(SimpleListener listener) {
        implementation().addWeakLicenseTypeChangeListener(listener);
    }

    public static void removeWeakLicenseTypeChangeListener(SimpleListener listener) {
        implementation().removeWeakLicenseTypeChangeListener(listener);
    }
}
