package com.nordedex.geneious.common;

import com.nordedex.geneious.common.links.ProgramLinks;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;

/**
 * This is a class to allow a wrapper for the Geneious API for defining the name, version etc and verifying restricted functionality.
 *
 */
public final class Geneious2 {
    
    /**
     * When set, reported in place of the application version.
     */
    public static String versionOverride = null;

    /**
     * No need to instantiate this class.
     */
    private Geneious2() {
    }

    /**
     * Every version-derived method here goes through this, so setting versionOverride changes them
     * all. The one exception is getJavadocBaseUrl, which reads the application version directly.
     */
    public static String getVersion() {
        if(versionOverride != null) {
            return versionOverride;
        }

        return com.nordedex.geneious.publicapi.plugin.Geneious.getVersion();
    }

    public static String getShortVersion() {
        if (getVersion().split("\\.").length == 3)   //checks there are only two periods in the version i.e. '7.0.0'
            return getVersion().substring(0, getVersion().lastIndexOf('.'));
        return getVersion();
    }

    /**
     * Returns the part before the first period, parsed as an int: "11.1.2" gives 11. A version
     * with no period is parsed whole. A non-numeric prefix throws NumberFormatException.
     */
    public static int getMajorVersionNumber() {
        String version = getVersion();
        int firstPeriod = version.indexOf(".");
        String majorVersionString = firstPeriod == -1 ? version : version.substring(0, firstPeriod);
        return Integer.parseInt(majorVersionString);
    }

    /**
     * @return simply the name of the application, e.g., for use in window titles and error messages. If you want the
     * version, use {@link #getNameAndVersion()}.
     */
    public static String getAppName() {
        return com.nordedex.geneious.publicapi.plugin.Geneious.getName();
    }

    /**
     * @return the simple, lower-case name of the application, useful for naming files in a folders; includes no whitespace.
     */
    public static String getInternalName() {
        return "geneious";
    }

    public static String getNameAndVersion() {
        return getAppName() + " " + getVersion();
    }

    /**
     * @param registered whether or not to show the registered symbol(®)
     * @return the user facing name of the application with version and restriction status.
     */
    public static String getDisplayName(boolean registered) {
        // The restriction suffix is appended only when License.isProVersion() is false. The
        // registered mark goes directly after the name, with no space.
        return getAppName() + (registered ? '®' : "") + " " + getVersion() +
               (License.isProVersion() ? "" : " (" + License.restrictedName(true) + ")");
    }

    public static String getNameWithShortVersion() {
        return com.nordedex.geneious.publicapi.plugin.Geneious.getName() + " " + getShortVersion();
    }

    public static String getNameWithMajorRelease() {
        return com.nordedex.geneious.publicapi.plugin.Geneious.getName() + " R" + getMajorVersionNumber();
    }

    public static String getRestrictedFeatureMessage() {
        return "This feature is restricted because you don't have an active license. Use the Help menu to buy online or activate a license.";
    }

    /**
     * Contains links to help content and certain other online resources.
     */
    public final static class HelpUrls {
        private HelpUrls() {
        }

        /**
         * Converts given URL to an html anchor element
         *
         * @param url the URL to convert
         * @return the html anchor element for the given URL
         */
        public static String toHtmlLink(URL url) {
            String html = "<a href=\"";
            // Any URL whose text contains "@" gets a mailto: prefix in the href. The visible link
            // text stays unprefixed.
            if(url.toString().contains("@")) {
                html += "mailto:";
            }
            html += url.toString() + "\">" + url.toString() + "</a>";
            return html;
        }

        public static URL getManualUrl() {
            try {
                String urlStr = ProgramLinks.getInstance().getString("MANUAL");
                // A trailing ".pdf" is cut off so the short version can be placed before the
                // extension. For example, "manual.pdf" with version 11.1 becomes "manual11.1.pdf".
                if(urlStr.endsWith(".pdf")) {
                    urlStr = urlStr.substring(0, urlStr.length()-4);
                }
                return new URL(urlStr + Geneious2.getShortVersion() + ".pdf");
            } catch(MalformedURLException e) {
                // The checked exception becomes unchecked, and its cause is not attached.
                throw new RuntimeException("Invalid manual URL");
            }
        }

        public static URL getHtmlManualUrl() {
            try {
                String urlStr = ProgramLinks.getInstance().getString("HTML_MANUAL");
                // The configured base must not end with "/", or the result will contain a double
                // slash.
                return new URL(urlStr + "/" + Geneious2.getShortVersion() + "/index.html");
            } catch(MalformedURLException e) {
                throw new RuntimeException("Invalid manual URL");
            }
        }

        public static URL getQuickstartVideoUrl() {
            try {
                String urlStr = ProgramLinks.getInstance().getString("QUICKSTART_VIDEO");
                return new URL(urlStr);
            } catch(MalformedURLException e) {
                throw new RuntimeException("Invalid video URL");
            }
        }

        public static URL getTutorialsUrl() {
            return ProgramLinks.getInstance().getUrl("TUTORIALS");
        }


        public static URL getWebsiteUrl() {
            return ProgramLinks.getInstance().getUrl("WEBSITE");
        }

        public static URL getUserForumUrl() {
            return ProgramLinks.getInstance().getUrl("USER_FORUM");
        }

        public static URL getPublicApiUrl() {
            return ProgramLinks.getInstance().getUrl("PUBLIC_API");
        }

        public static URL getPluginDevelopmentUrl() {
            return ProgramLinks.getInstance().getUrl("PLUGIN_DEVELOPMENT");
        }

        public static URL getJavadocIndexUrl() {
            try {
                return new URL(getJavadocBaseUrl() + "index.html");
            } catch(MalformedURLException e) {
                throw new RuntimeException("Invalid Javadoc URL");
            }
        }

        /** Gets the website base URL of the Javadocs, with a trailing slash. */
        public static String getJavadocBaseUrl() {
            // This deliberately ignores versionOverride.
            String appVersion = Geneious.getVersion();
            if (!isRunningFromDistribution()) {
                String majorVersion = Geneious.getMajorVersion().toString();
                // outside a distribution, use the previous minor version (not below 0)
                int minorVersion = Integer.parseInt(appVersion.substring(majorVersion.length()+1)) - 1;
                if(minorVersion < 0) {
                    minorVersion = 0;
                }
                appVersion = majorVersion + "." + minorVersion;
            }
            // The result always ends with "/", and getJavadocIndexUrl appends "index.html"
            // directly onto it.
            return ProgramLinks.getInstance().getString("PUBLIC_API_JAVADOC") + appVersion  + "/";
        }

        public static URL getReleaseNotesUrl() {
            return Utils.toUrl(ProgramLinks.getInstance().getString("RELEASE_NOTES") + "#v" + Geneious2.getVersion());
        }

        public static URL getStoreUrl() {
            return ProgramLinks.getInstance().getUrl("STORE");
        }

        public static URL getFaqUrl() {
            return ProgramLinks.getInstance().getUrl("FAQ");
        }

        public static URL getLicenseAgreementUrl() {
            return ProgramLinks.getInstance().getUrl("LICENSE_AGREEMENT");
        }

    }


    public static String getBuildDate() {
        return BuildInfo.BUILD_DATE;
    }

    /**
     * @return whether the application is running from a distribution.
     */
    public static boolean isRunningFromDistribution() {
        return PrivateApiUtilities.isRunningFromADistribution();
    }

    /**
     * @return {@code true} when not running from a distribution or when the devForce property is "1".
     * @see #isRunningFromDistribution()
     */
    public static boolean isDevMode() {
        // The devForce property turns on dev mode even inside a distribution, but only when its
        // value is exactly "1".
        return !isRunningFromDistribution() || "1".equals(System.getProperty("devForce"));
    }

    /** Whether reading system properties is denied by the security manager.
     * Checked once and cached. */
    private static final boolean sandboxed = checkSandboxed();

    /**
     * This probes a system property once, while the class initialises. AccessControlException
     * means a security manager denies property reads. Any other exception escapes into class
     * initialisation.
     */
    private static boolean checkSandboxed() {
        try {
            System.getProperty("java.class.path");
            return false;
        } catch (AccessControlException e) {
            return true;
        }
    }

    public static boolean isSandboxed() {
        return sandboxed;
    }
}
