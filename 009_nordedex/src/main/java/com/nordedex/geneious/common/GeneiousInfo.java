/*
 * Gathers static facts about the running application. These include version strings in several
 * formats, display names with optional license notes, help and web addresses read from a
 * configuration store, and distribution, developer-mode and sandbox status. Most methods derive
 * their result from getVersion, which a deprecated static override can replace, so every
 * version-derived string follows that override. URLs come from named configuration keys, and
 * malformed values are rethrown as unchecked exceptions.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.common.config.ConfigStore;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.VersionUtilities;
import com.nordedex.utilities.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Arrays;

/**
 * Provides information about the current version of Geneious.
 */
public final class GeneiousInfo {
    /**
     * When set, overrides the version returned by {@link #getVersion()}.
     */
    @SuppressWarnings("StaticNonFinalField")
    @Deprecated
    public static String versionOverride = null;

    private GeneiousInfo() {
    }

    public static String getVersion() {
        if (versionOverride != null) {
            return versionOverride;
        }
        return Geneious.getVersion();
    }

    public static String getShortVersion() {
        // Trims only a three-part version. "6.0.6" becomes "6.0", while a two-part or four-part
        // version is returned unchanged.
        if (getVersion().split("\\.").length == 3) {
            return getVersion().substring(0, getVersion().lastIndexOf('.'));
        }
        return getVersion();
    }

    public static int getMajorVersionNumber() {
        String version = getVersion();
        int pos = version.indexOf(".");
        // Returns the text before the first dot as an integer, so "6.0.6" gives 6. A version
        // without dots is parsed whole.
        return Integer.parseInt(pos == -1 ? version : version.substring(0, pos));
    }

    public static String getAppName() {
        return Geneious.getName();
    }

    public static String getProductId() {
        return "geneious";
    }

    public static String getNameAndVersion() {
        return getAppName() + " " + getVersion();
    }

    public static String getFullDisplayName(boolean includeTrademark) {
        // The ® mark is added only on request. When no license is active, the restricted-mode name
        // is appended in parentheses.
        return getAppName() + (includeTrademark ? '®' : "") + " " + getVersion() + (License.isLicensed() ? "" : " (" + License.restrictedName(true) + ")");
    }

    public static String getNameAndMinorVersion() {
        return Geneious.getName() + " " + getShortVersion();
    }

    public static String getNameAndMajorVersion() {
        return Geneious.getName() + " " + getMajorVersionNumber();
    }

    public static String getRestrictedMessage() {
        return "This feature is restricted because you don't have an active license. Use the Help menu " +
                "to buy online or activate a license.";

    }

    /**
     * Returns a representation of the version number for use in display.
     * If the major version number is less than 6 then this has "Geneious" added as a prefix.
     * @param version Version String to build display version from, e.g. 6.0.6.
     * @param showMinorVersion if true, only the first two components of a longer version are shown.
     * @return The display version, prefixed with the product name
     */
    public static String getDisplayVersion(String version, boolean showMinorVersion) {

        String[] versionComponents = version.split("\\.");

        /*
         * Major version 12 is displayed as 2019.
         */
        if("12".equals(versionComponents[0])) {
           versionComponents[0] = "2019";
        }

        String displayVersion;
        if (!showMinorVersion || versionComponents.length < 3) {
            // With only one component the first element is used as is. Otherwise all components
            // are joined back with dots.
            displayVersion = versionComponents.length > 1 ? String.join(".", Arrays.asList(versionComponents)) : versionComponents[0];
        } else {
            // With showMinorVersion and three or more parts, "6.0.6" shows as "6.0".
            displayVersion = versionComponents[0] + "." + versionComponents[1];
        }
        boolean isOlderThan6 = false;
        try {
            // A non-numeric first component is logged and treated as version 6 or later.
            isOlderThan6 = Integer.parseInt(versionComponents[0]) < 6;
        }catch (NumberFormatException e) {
           Logs.infoButNotToStandardOut("Version doesn't begin with a number: " + displayVersion);
        }

        // Versions before 6 display as 'Geneious <version>', later ones up to 12.0 as 'Geneious R<version>'
        if (isOlderThan6) {
            // For example, "5.6" with showMinorVersion false returns "Geneious 5.6".
            return "Geneious " + displayVersion;
        } else {
            Geneious.MajorVersion majorVersion = Geneious.MajorVersion.forVersion(displayVersion);
            // The "R" prefix applies only up to the Version12_0 constant. An unrecognised version,
            // for which forVersion returns null, falls back to the application name as a prefix.
            return majorVersion != null && majorVersion.ordinal() <= Geneious.MajorVersion.Version12_0.ordinal() ?
                    "Geneious R" + displayVersion : Geneious.getName() + " " + displayVersion;
        }
    }


    public static final class WebLinks {
        private WebLinks() {
        }

        public static String htmlAnchor(URL url) {
            String result = "<a href=\"";
            // An address containing '@' is treated as email and gets a mailto: prefix. The same
            // rule is repeated in the two methods below.
            if (url.toString().contains("@")) {
                result += "mailto:";
            }
            return result + url + "\">" + url + "</a>";
        }

        public static String htmlAnchorWithLabel(URL url, String label) {
            String result = "<a href=\"";
            if (url.toString().contains("@")) {
                result += "mailto:";
            }
            return result + url + "\">" + label + "</a>";
        }

        public static String htmlAnchorForText(String url, String text) {
            String result = "<a href=\"";
            if (url.contains("@")) {
                result += "mailto:";
            }
            return result + url + "\">" + text + "</a>";
        }

        public static URL manualUrl() {
            try {
                // Versions below the fixed cutoff get a per-release manual path made from the
                // configured base plus the short version and index.html. Newer versions use a
                // single configured address.
                String manualUrlString = VersionUtilities.compare(Geneious.getVersion(), "2022.2.1") < 0 ?
                        ConfigStore.getInstance().getString("HTML_MANUAL") + "/" + getShortVersion() + "/index.html" :
                        ConfigStore.getInstance().getString("HTML_NEW_MANUAL");
                return new URL(manualUrlString);
            } catch (MalformedURLException ex) {
                // The checked exception is rethrown unchecked, so callers need no try block. The
                // original exception is not attached.
                throw new RuntimeException("Invalid manual URL");
            }
        }

        public static URL academyUrl() {
            try {
                String academyUrlString = ConfigStore.getInstance().getString("GENEIOUS_ACADEMY");
                return new URL(academyUrlString);
            } catch (MalformedURLException ex) {
                throw new RuntimeException("Invalid URL configured for Geneious Academy");
            }
        }

        public static URL quickstartVideoUrl() {
            try {
                String videoUrlString = ConfigStore.getInstance().getString("QUICKSTART_VIDEO");
                return new URL(videoUrlString);
            } catch (MalformedURLException ex) {
                throw new RuntimeException("Invalid video URL");
            }
        }

        public static URL tutorialsUrl() {
            // These config-backed getters delegate parsing and error handling to
            // ConfigStore.getUrl, unlike the methods above, which build the URL themselves.
            return ConfigStore.getInstance().getUrl("TUTORIALS");
        }

        public static URL websiteUrl() {
            return ConfigStore.getInstance().getUrl("WEBSITE");
        }

        public static URL userForumUrl() {
            return ConfigStore.getInstance().getUrl("USER_FORUM");
        }

        public static URL publicApiUrl() {
            return ConfigStore.getInstance().getUrl("PUBLIC_API");
        }

        public static URL pluginDevelopmentUrl() {
            return ConfigStore.getInstance().getUrl("PLUGIN_DEVELOPMENT");
        }

        public static URL javadocUrl() {
            try {
                return new URL(javadocBaseUrl() + "index.html");
            } catch (MalformedURLException ex) {
                throw new RuntimeException("Invalid Javadoc URL");
            }
        }

        /**
         * Returns the base URL for the javadoc documentation.
         *
         * @return full URL pointing to the javadoc website for the current version of Geneious
         */
        @SuppressWarnings({"deprecation", "StringConcatenationMissingWhitespace"})
        public static String javadocBaseUrl() {
            String version = Geneious.getVersion();
            // Outside a distribution, the minor number after "major." is decremented and floored
            // at 0. A version of "X.3" thus points at the "X.2" documentation, and "X.0" stays at
            // "X.0".
            if (!isDistribution()) {// Outside a distribution, use the previous minor version
                String majorVersion = Geneious.getMajorVersion().toString();
                int minorVersion = Integer.parseInt(version.substring(majorVersion.length() + 1)) - 1;
                if (minorVersion < 0) {
                    minorVersion = 0;
                }
                version = majorVersion + "." + minorVersion;
            }
            // The result always ends in a slash so that page names can be appended directly, as
            // javadocUrl does.
            return ConfigStore.getInstance().getString("PUBLIC_API_JAVADOC") + version + '/';
        }

        public static URL releaseNotesUrl() {
            // The version is appended as a "#v" fragment, so the notes page opens at that
            // release's anchor.
            return Utils.createUrl(ConfigStore.getInstance().getString("RELEASE_NOTES") + "#v" + GeneiousInfo.getVersion());
        }

        public static URL storeUrl() {
            return ConfigStore.getInstance().getUrl("STORE");
        }

        public static URL faqUrl() {
            return ConfigStore.getInstance().getUrl("FAQ");
        }

        public static URL licenseAgreementUrl() {
            return ConfigStore.getInstance().getUrl("LICENSE_AGREEMENT");
        }

        public static URL myAccountUrl() {
            return ConfigStore.getInstance().getUrl("MY_ACCOUNT");
        }
    }

    public static String getBuildTimestamp() {
        return "2026-10-02 23:26";
    }

    public static boolean isDistribution() {
        return PrivateApiUtilities.isRunningFromADistribution();
    }

    public static boolean isDevMode() {
        // Developer mode is on whenever the app runs outside a distribution. Inside one, it is on
        // only when the devForce system property is exactly "1".
        return !isDistribution() || "1".equals(System.getProperty("devForce"));
    }

    /**
     * The check runs once during class initialisation, and the cached result is reused by
     * isSandboxed.
     */
    private static final boolean sandboxed = detectSandbox();

    @SuppressWarnings("InstanceofCatchParameter")
    private static boolean detectSandbox() {
        try {
            // Reading the class path throws AccessControlException when a security manager denies
            // property access. That denial is taken as a sign of running sandboxed.
            System.getProperty("java.class.path");
            return false;
        } catch (AccessControlException e) {
            return true;
        }
    }

    public static boolean isSandboxed() { return sandboxed; }

}
