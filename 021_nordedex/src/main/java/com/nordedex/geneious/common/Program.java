/*
 * Collects program identity strings and web addresses in static helpers. The version comes from a
 * test override or the plugin API, and the major version, the full names and the versioned
 * document URLs are all derived from it. The nested URLs class reads its addresses from the
 * UrlStrings table and turns its entries into URL objects. Two environment checks follow. The
 * distribution-or-servlet check caches its file probe after the first call. The applet-restriction
 * check is decided once, when the class loads.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;

/**
 * This class is meant to function as a wrapper for obtaining Strings representing the name of the program.
 */
public final class Program {

    // When set, this overrides the program version, for testing purposes
    public static String testingProgramVersion;

    private Program() {}

    /**
     * A non-null testingProgramVersion takes precedence over the API value, so tests can pin every
     * string derived from the version, such as majorVersion, nameAndVersion and the versioned
     * manual URLs.
     */
    public static String version() {
        if (testingProgramVersion != null) {
            return testingProgramVersion;
        }
        return com.nordedex.geneious.publicapi.plugin.Geneious.getVersion();
    }

    /**
     * Drops the last dot-separated part only when there are at least three parts. For example,
     * 5.1.7 gives 5.1, while 5.1 or 5 is returned unchanged.
     */
    public static String majorVersion() {
        String[] parts = version().split("\\.");
        if (parts.length >= 3) {
            return version().substring(0, version().lastIndexOf('.'));
        }
        return version();
    }

    public static String name() {
        return com.nordedex.geneious.publicapi.plugin.Geneious.getName();
    }
    
    public static String errorEmail() { return "bugs@vendor.example"; }
    public static String supportEmail() { return "support@vendor.example"; }
    public static String salesEmail() { return "sales@vendor.example"; }
    public static String feedbackEmail() { return "feedback@vendor.example"; }
    
    
    public static String compactName() { return "geneious"; }
    
    public static String nameAndVersion() { return (name() + " " + version()); }
    
    public static String proMenuName() {
    	return "Pro";
    }
    
    /**
     * The license state is queried on each call and not cached, so the pro or free suffix reflects
     * the state at that moment.
     */
    public static String fullName() {
        return (name() + " " +
                (License.isProVersion() ?
                        License.proVersionSuffix() : License.freeVersionSuffix()));
    }
    
    public static String fullNameAndVersion() { return (fullName() + " " + version()); }
    
    public static final class URLs {
        private URLs() { }
        
        /**
         * Builds an HTML anchor whose visible text is the plain URL string. A URL string
         * containing '@' gets a mailto: prefix inside the href only, and the displayed text stays
         * unprefixed.
         */
        public static String asLink(URL aURL) {
            String name = "<a href=\"";
            if (aURL.toString().contains("@")) name += "mailto:";
            name += aURL.toString() + "\">" + aURL.toString() + "</a>";
            return name;
        }
        
        /**
         * A trailing .pdf on the configured base is stripped before the major version and .pdf are
         * appended. For version 5.1.7, both Manual.pdf and Manual yield Manual5.1.pdf. A malformed
         * result is rethrown as an unchecked exception.
         */
        public static URL manual() {
            try {
                String manualBaseUrl = UrlStrings.get().getUrlString("MANUAL");
                if (manualBaseUrl.endsWith(".pdf")) {
                    manualBaseUrl = manualBaseUrl.substring(0, manualBaseUrl.length() - 4/*".pdf".length()*/);
                }
                return new URL(manualBaseUrl + Program.majorVersion() + ".pdf");
            } catch (MalformedURLException e) {
            	throw new RuntimeException("Invalid manual URL");
            }
        }
        
        /**
         * The configured base is used exactly as given, with the major version and .pdf appended
         * to it.
         */
        public static URL quickstartManual() {
            try {
                String quickstartBaseUrl = UrlStrings.get().getUrlString("QUICKSTART");
                return new URL(quickstartBaseUrl + Program.majorVersion() + ".pdf");
            } catch (MalformedURLException e) {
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
        
        /**
         * Targets the entry for the running version through a #v fragment. For example, #v5.1.7 is
         * appended to the configured release-notes address.
         */
        public static URL releaseNotes() {
        	String urlString = UrlStrings.get().getUrlString("RELEASE_NOTES");
        	return Utils.makeUrl(urlString+"#v"+version());
        }

        public static URL store() {
            return UrlStrings.get().getUrl("STORE");
            
        }
        
        public static URL faq() {
            return UrlStrings.get().getUrl("FAQ");
        }

        public static URL licenseAgreement() {
            return UrlStrings.get().getUrl("LICENSE_AGREEMENT");
        }

        public static URL plugins() {
            return UrlStrings.get().getUrl("PLUGINS");
        }
    }
    
    public static String buildDate() {
        return "2010-03-04 10:01";
    }

    /**
     * Cache for the distribution probe. distributionChecked makes the file check run at most once,
     * while the servlet flag can still be set separately at any time.
     */
    private static boolean distributionChecked = false;
    private static boolean runningFromDistribution = false;
    private static boolean runningFromServlet = false;

    /**
     * Whether the application is running from a distribution, detected by the presence of iSeek.jar
     * in the working directory (or assumed when file access is denied), or from a servlet.
     *
     * When running tests this is always false.
     *
     * @return true if running from a distribution or a servlet
     */
    public static boolean isRunningFromADistribution() {
        // Tests are answered before the cache is consulted, so a test run neither probes the file
        // system nor fills the cached flags.
        if (TestGeneious.isRunningTest()) {
            return false;
        }
        if (!distributionChecked) {
            try {
                runningFromDistribution = new File("iSeek.jar").exists();
            } catch (AccessControlException e) {
                runningFromDistribution = true;
            }
            // Marked as checked whichever branch ran, so the probe result, including the
            // access-denied assumption, is reused on every later call.
            distributionChecked = true;
        }
        // The servlet flag is read on every call, so setRunningFromServlet takes effect even after
        // the probe has been cached.
        return runningFromDistribution || runningFromServlet;
    }
    
    public static void setRunningFromServlet(boolean runningFromServlet) {
    	Program.runningFromServlet = runningFromServlet;
    }

    /**
     * true if this is running in an applet
     */
    private static final boolean runningFromApplet = checkAppletRestrictions();

    /**
     * Checks if there are security restrictions.
     *
     * @return true if there are security restrictions present
     */
    private static boolean checkAppletRestrictions() {
        try {
            //if you are running in an applet, accessing system properties usually results in an access control exception
            System.getProperty("java.class.path");
            return false;
        } catch (AccessControlException e) {
            return true;
        }
    }

    /**
     * Returns the value computed once at class load, so restrictions that change later are not
     * seen.
     */
    public static boolean isRunningFromAnApplet() {
        return runningFromApplet;
    }
}
