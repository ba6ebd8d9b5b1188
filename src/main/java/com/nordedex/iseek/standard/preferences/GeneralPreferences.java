/*
 * Persists GeneralInfo in a generalPrefs node under this package's user Preferences node, and
 * applies the saved connection method and look and feel to the running JVM. savePreferences and
 * loadPreferences map each GeneralInfo field to a fixed key. applySystemProxySettings reloads the
 * saved values and sets system properties for browser, HTTP or SOCKS proxies; when no proxy type
 * is saved yet, it probes reachability to choose between HTTP and SOCKS and saves the winner. It
 * then sets the look and feel.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.GuiUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class GeneralPreferences {

    private static Preferences preferences = Preferences.userNodeForPackage(GeneralPreferences.class);


    /**
     * Saves the general preferences to the operating system
     * @param location the preferences to store
     */
    public static void savePreferences(GeneralInfo location) {
        // Field to key mapping: locale is stored as connectionMethod, firstName as proxyPort,
        // lastName as proxyServer, platform as currentLookNFeels, emailAddress as
        // autoConfigFileLocation and phoneNumber as proxyType.
        Preferences tbx = preferences.node("generalPrefs");
        //assign the preferences for the new node...
        tbx.put("connectionMethod", location.locale);
        tbx.put("proxyPort",location.firstName);
        tbx.put("proxyServer",location.lastName);
        tbx.put("currentLookNFeels",location.platform);
        tbx.put("autoConfigFileLocation", location.emailAddress);
        tbx.put("proxyType", location.phoneNumber);
        tbx.putBoolean("checkForUpdates", location.isCheckForUpdates());
        tbx.putBoolean("checkBetaVersions", location.isCheckBetaVersions());
    }

    /**
     * Loads the general preferences from the operating system
     * @return the general preferences stored in the operating system
     */
    public static GeneralInfo loadPreferences() {
        Logs.logFineSilently("getting general preferences from registry");
        Preferences tbx = preferences.node("generalPrefs");
        GeneralInfo prefs = new GeneralInfo();
        // Browser connection settings are the default method; other missing keys keep whatever the
        // new GeneralInfo already holds.
        prefs.locale = tbx.get("connectionMethod",  "Use browser connection settings");
        prefs.firstName = tbx.get("proxyPort", prefs.firstName);
        prefs.lastName = tbx.get("proxyServer", prefs.lastName );
        prefs.platform = tbx.get("currentLookNFeels", prefs.platform);
        prefs.emailAddress = tbx.get("autoConfigFileLocation", prefs.emailAddress);
        prefs.phoneNumber = tbx.get("proxyType", prefs.phoneNumber);
        prefs.setCheckForUpdates(tbx.getBoolean("checkForUpdates", prefs.isCheckForUpdates()));
        prefs.setCheckBetaVersions(tbx.getBoolean("checkBetaVersions", prefs.isCheckBetaVersions()));
        return prefs;
    }

    /**
     * Sets the System Proxy settings and the look and feel according to the stored preferences
     * @return false if the stored proxy settings could not be used
     */
    public static boolean applySystemProxySettings() {
        GeneralInfo info = loadPreferences();
        Logs.logFineSilently("loading general prefernces to system");
        String connectionType = info.locale;
        // Direct connection sets no properties here; it relies on
        // GeneralPreferencePane.applyChanges having set useSystemProxies to false.
        if(connectionType.equals("Use browser connection settings")) {

            System.setProperty("java.net.useSystemProxies", "true");
        }else if(connectionType.equals("Use Proxy Server") || connectionType.equals("Use auto config file")){
            String port = info.firstName;
            String host = info.lastName;
            String type = info.phoneNumber;
            // An empty type means no probe has run yet: HTTP is tried first, then SOCKS, and if
            // neither can reach the internet every proxy property is cleared and false is
            // returned.
            if(type.equals("")) {
                System.getProperties().put("proxySet", true);
                System.getProperties().put("http.proxyPort", port);
                System.getProperties().put("http.proxyHost", host);
                if(!isInternetReachable()) {
                    Logs.logFineSilently("http proxy failed, attempting socks...");
                    System.getProperties().put("socksProxyPort", port);
                    System.getProperties().put("socksProxyHost", host);
                    System.getProperties().remove("http.proxyPort");
                    System.getProperties().remove("http.proxyHost");
                    if(!isInternetReachable()) {
                        GuiUtils.showMessage(null, "The specified connection settings are not valid. Check your default\n" +
                                "browser for the correct settings.", "Invalid connection settings", JOptionPane.WARNING_MESSAGE);
                        System.getProperties().remove("socksProxyPort");
                        System.getProperties().remove("socksProxyHost");
                        System.getProperties().remove("proxySet");
                        return false;
                    }else {
                        // Saving the working type lets later calls set the properties directly
                        // without probing again.
                        info.phoneNumber = "socks";
                        savePreferences(info);
                    }
                }else {
                    info.phoneNumber = "http";
                    savePreferences(info);
                }
            }else if(type.equals("http")) {
                System.getProperties().put("proxySet", true);
                System.getProperties().put("http.proxyPort", port);
                System.getProperties().put("http.proxyHost", host);
            }else if(type.equals("socks")) {
                System.getProperties().put("proxySet", true);
                System.getProperties().put("socksProxyPort", port);
                System.getProperties().put("socksProxyHost", host);
            }
        }
        //apply the look and feel
        try {
            // A null or unknown class name throws inside this try, which leaves the current look
            // and feel in place.
            UIManager.setLookAndFeel(GeneralPreferencePane.getLookAndFeelClassName(info.platform));
        }catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * True if a fixed HTTP URL can be opened under the current proxy properties; any IOException,
     * including a 5 second connect timeout, counts as unreachable.
     */
    public static boolean isInternetReachable() {
        try {
            URL url = new URL("http://www.connection-check.example");
            URLConnection urlConnect = url.openConnection();
            urlConnect.setConnectTimeout(5000);
            urlConnect.getInputStream();
            return true;
        } catch (IOException e) {
            //No internet connection
            return false;
        }
    }

    public static GeneralInfo getGeneralInfo() {
        return loadPreferences();
    }

    /**
     * @param parent the component any message is shown over, or null
     */
    public static void saveGeneralInfo(GeneralInfo info, java.awt.Component parent) {
        savePreferences(info);
    }

    /**
     * Applies the saved connection settings and look and feel to the running JVM.
     */
    public static boolean applyGeneralInfo(GeneralInfo info) {
        // Saves first so that applySystemProxySettings, which reloads from storage, sees this
        // info.
        savePreferences(info);
        return applySystemProxySettings();
    }
}
