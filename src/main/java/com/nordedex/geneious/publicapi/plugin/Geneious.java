package com.nordedex.geneious.publicapi.plugin;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Geneious {

    /**
     * Runs once at class load, so isServer never changes afterwards.
     */
    private static boolean serverPresent = detectServer();

    /**
     * @return "Geneious" or "Geneious Prime"
     */
    public static String getName() {
        // " Prime" is dropped if hideNewName.txt exists in the user's home directory or when
        // running headless, which includes a server.
        return "Geneious" + (Files.exists(Paths.get(System.getProperty("user.home"), "hideNewName.txt")) || isHeadless() ? "" : " Prime");
    }

    private static String versionOverride = null;
    static void setVersionOverride(String version) {
        Geneious.versionOverride = version;
    }

    /**
     * @return The Geneious version string. May be 2020.0.4 for example
     */
    public static String getVersion() {
        if(versionOverride != null) {
            return versionOverride;
        }
        return "2020.0.4";
    }

    /**
     * Enumeration of all the major version of Geneious. Used for doing version comparison.
     * Use the {@link #forVersion(String)} method to find the version for a version string
     */
    public enum MajorVersion {
        /**
         * Constants must stay in ascending release order. max and min compare ordinals, and
         * getMajorVersion takes the first prefix match.
         */
        Version6_0("6.0"), Version6_1("6.1"), Version7_0("7.0"), Version7_1("7.1"), Version8_0("8.0"), Version8_1("8.1"), Version9_0("9.0"), Version9_1("9.1"), Version10_0("10.0"), Version10_1("10.1"), Version10_2("10.2"), Version11_0("11.0"), Version11_1("11.1"), Version12_0("12.0"), Version2019_0("2019.0"), Version2019_1("2019.1"), Version2019_2("2019.2"), Version2020_0("2020.0");

        private String versionString;

        /**
         *
         * @param version  The Geneious version string. May be 2020.0.4 for example
         * @return The MajorVersion fo the version string. If version is null or this method doesn't know about the MajorVersion then it returns null.
         */
        public static MajorVersion forVersion(String version) {
            if(version == null) {
                return null;
            }
            for(MajorVersion majorVersion : values()) {
                // Accepts "2020.0", "Version2020_0" or a full string such as "2019.1.3". The
                // trailing "." keeps "10.1" from matching "10.10.2".
                if(majorVersion.toString().equals(version) || majorVersion.name().equals(version) || version.startsWith(majorVersion.versionString + ".")) {
                    return majorVersion;
                }
            }
            // The bare name "Version6" matches no constant, so it maps to Version6_0 here.
            if(version.equals("Version6")) {
                return MajorVersion.Version6_0;
            }
            return null;
        }

        MajorVersion(String versionString) {
            this.versionString = versionString;
        }

        /**
         * Returns the MajorVersion with the highest ordinal
         * @param versions The versions to choose from
         * @return The maximum value MajorVersion
         */
        public static MajorVersion max(MajorVersion... versions) {
            // With no arguments this returns Version6_0, the lowest constant.
            MajorVersion max = Version6_0;
            for (MajorVersion major : versions) {
                if (major.ordinal() > max.ordinal()) {
                    max = major;
                }
            }
            return max;
        }

        public static MajorVersion min(MajorVersion... versions) {
            // The start value is the current major version, so the result is never above it. With
            // no arguments it returns the current version, and it throws if the version is
            // unknown.
            MajorVersion min = getMajorVersion();
            for (MajorVersion major : versions) {
                if (major.ordinal() < min.ordinal()) {
                    min = major;
                }
            }
            return min;
        }

        @Override
        public String toString() {
            return versionString;
        }
    }

    /**
     * @return The {@link MajorVersion} of the current version
     */
    public static MajorVersion getMajorVersion() {
        for (MajorVersion majorVersion : MajorVersion.values()) {
            // Prefix match with no "." separator, so the first constant in declaration order wins.
            // "2020.0.4" gives Version2020_0.
            if (getVersion().startsWith(majorVersion.versionString)) {
                return majorVersion;
            }
        }
        // This is reached when an override set through setVersionOverride matches no constant.
        throw new UnsupportedOperationException("Unsupported major version " + getVersion() + ". It probably needs to be added to the MajorVersion enumeration.");
    }

    /**
     * Gets the API version of the current version
     * @return API version in the form "MajorApiVersion.MinorApiVersion"
     * @see #getMajorApiVersion()
     * @see #getMinorApiVersion()
     */
    public static String getApiVersion() {
        // For example "4.202004".
        return getMajorApiVersion() + "." + getMinorApiVersion();
    }

    public static int getMajorApiVersion() {
        return 4;
    }

    public static int getMinorApiVersion() {
        return 202004;
    }

    /**
     *
     * @return True if this is a normal Geneious desktop app running in GUI mode
     */
    public static boolean isClient() {
        return !isServer() && TestGeneious.isRunningApplication();
    }

    /**
     *
     * @return True if this is a headless Geneious server
     */
    public static boolean isServer() {
        return serverPresent;
    }

    public static URL getServerResource(String resource) {
        try {
            return Class.forName("com.nordedex.geneiousserver.GeneiousServer").getResource(resource);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static boolean detectServer() {
        try {
            Class.forName("com.nordedex.geneiousserver.GeneiousServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean headless = false;
    /**
     * Geneious is running in headless mode if there are no GUI components.
     * A Geneious server always counts as headless.
     * @return True if running in headless mode
     */
    public static boolean isHeadless() {
        return headless || isServer();
    }

    private static AtomicBoolean headlessSet = new AtomicBoolean(false);
    // May only be called once
    static void setHeadless(boolean set) {
        // getAndSet makes any second call throw, even under concurrent calls.
        if(headlessSet.getAndSet(true)) {
            throw new IllegalStateException("Headless mode should only be set once");
        }
        headless = set;
    }
}
