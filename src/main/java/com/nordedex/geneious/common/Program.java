/*
 * Gathers static facts about the running program: its name, version, contact addresses and web
 * locations, and whether it runs from a distribution or inside an applet sandbox. The version
 * string comes from the platform unless a test sets an override. majorVersion, the manual URLs and
 * the release notes link all build on that string. The nested URLs class turns configured URL
 * strings into URL objects, and applet detection runs once when the class loads.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;

/**
 * Cannot be instantiated, and every member is static.
 */
public final class Program {
    private Program() {
    }

    // for testing: this overrides the return value from version()
    public static String testingProgramVersion = null;

    public static String version() {
        if (testingProgramVersion != null) {
            return testingProgramVersion;
        }
        return Geneious.getVersion();
    }

    public static String majorVersion() {
        if (version().split("\\.").length == 3) {
            return version().substring(0, version().lastIndexOf('.'));
        }
        return version();
    }

    public static String name() {
        return Geneious.getName();
    }

    public static String errorEmail() {
        return "bugs@vendor.example";
    }
    
    public static String supportEmail() {
        return "support@vendor.example";
    }
    
    public static String salesEmail() {
        return "sales@vendor.example";
    }

    public static String feedbackEmail() {
        return "feedback@vendor.example";
    } 

    public static String compactName() {
        return "geneious";
    }

    public static String nameAndVersion() {
        return name() + " " + version();
    }

    public static String getProgramName() {
        return name();
    }

    /**
     * @return the name used for the program's files and folders
     */
    public static String getInternalName() {
        return compactName();
    }

    public static String getVersion() {
        return version();
    }

    public static String getNameAndVersion() {
        return nameAndVersion();
    }

    public static String proMenuName() {
        return "Pro";
    }
    
    /**
     * Appends the license's pro or free suffix to the name, so the result follows the current
     * license.
     */
    public static String fullName() {
        return name() + " " + (License.isProVersion() ? License.proVersionSuffix() : License.freeVersionSuffix());
    }

    public static String fullNameAndVersion() {
        return fullName() + " " + version();
    }

    public static final class URLs {
        private URLs() {
        }

        /**
         * @param url An URL to generate HTML from
         * @return The url as a link
         */
        public static String asLink(URL url) {
            // A URL whose text contains "@" is treated as a mail address and gets the mailto:
            // prefix; the URL text is used both as the target and as the link text.
            String s = "<a href=\"";
            if (url.toString().contains("@")) {
                s += "mailto:";
            }
            return s + url.toString() + "\">" + url.toString() + "</a>";
        }

        public static URL manual() {
            try {
                // A configured string ending in ".pdf" loses that extension, and then the major
                // version and ".pdf" are appended, so a base "manual.pdf" with version 1.2 becomes
                // "manual1.2.pdf".
                String urlString = UrlStrings.get().getUrlString("MANUAL");
                if(urlString.endsWith(".pdf")) {
                    urlString = urlString.substring(0, urlString.length()-4);
                }
                return new URL(urlString + Program.majorVersion() + ".pdf");
            } catch (MalformedURLException ignored) {
                throw new RuntimeException("Invalid manual URL");
            }
        }

        public static URL quickstartManual() {
            try {
                // Unlike manual(), this uses the configured string as given, with no ".pdf"
                // removed before the version is appended.
                String urlString = UrlStrings.get().getUrlString("QUICKSTART");
                return new URL(urlString + Program.majorVersion() + ".pdf");
            } catch (MalformedURLException ignored) {
                throw new RuntimeException("Invalid manual URL");
            }
        }

        public static URL website() {
            return UrlStrings.get().getUrl("WEBSITE");
        }

        public static URL featureComparison() {
            return UrlStrings.get().getUrl("FEATURE_COMPARISON");
        }

        public static URL userForum() {
            return UrlStrings.get().getUrl("USER_FORUM");
        }

        public static URL publicApi() {
            return UrlStrings.get().getUrl("PUBLIC_API");
        }

        public static URL releaseNotes() {
            // Adds an anchor of "#v" followed by the full version, such as "#v1.2.3", to the
            // configured release notes address.
            return Utils.makeUrl(UrlStrings.get().getUrlString("RELEASE_NOTES") + "#v" + version());
        }

        public static URL store() {
            return UrlStrings.get().getUrl("STORE");
        }

        public static URL faq() {
            return UrlStrings.get().getUrl("FAQ");
        }


        /**
         * @return a URL for the "license agreement" web page
         */
        public static URL licenseAgreement() {
            return UrlStrings.get().getUrl("LICENSE_AGREEMENT");
        }

        /**
         * @return a URL for the plug-ins web page
         */
        public static URL plugins() {
            return UrlStrings.get().getUrl("PLUGINS");
        }
    }



    public static String buildDate() {
        return "2010-11-03 09:28";
    }


    public static boolean isRunningFromADistribution() {
        return PrivateApiUtilities.isRunningFromADistribution();
    }

    /**
     * Computed once during class initialisation; every later call to isRunningFromAnApplet returns
     * this stored value.
     */
    private static final boolean appletMode = detectAppletSandbox();

    // reading the class path is denied inside an applet sandbox
    private static boolean detectAppletSandbox() {
        try {
            // The property value is discarded, because only whether the read throws matters.
            System.getProperty("java.class.path");
            return false;
        } catch (AccessControlException e) {
            return true;
        }
    }

    public static boolean isRunningFromAnApplet() {
        return appletMode;
    }
}
