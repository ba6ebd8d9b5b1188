package com.nordedex.iseek.application;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.standard.preferences.GeneralPreferences;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Checks the update address (UPDATE_CHECK in properties.txt) for a newer version. The address
 * answers with the latest version number on its first line. When it can't be reached, no update
 * is reported.
 */
public class Upgrade {

    /**
     * The periodic check: runs in the background only when the user has update checks turned on.
     */
    public static void upgradeCheck() {
        if (!GeneralPreferences.getGeneralInfo().isCheckForUpdates()) {
            return;
        }
        new Thread("Upgrade check") {
            public void run() {
                doUpgradeCheck(true);
            }
        }.start();
    }

    /**
     * Tells the user when a newer version is available.
     *
     * @param automatic true for the periodic check, false when the user asked for it
     * @return true if a newer version is available
     */
    public static boolean doUpgradeCheck(boolean automatic) {
        String latest = fetchLatestVersion();
        if (latest == null || VersionNumberUtilities.compare(latest, Program.version()) <= 0) {
            return false;
        }
        Dialogs.showMessageDialog("<html>" + Program.name() + " " + latest + " is available (you have " + Program.version() + ").<br>" +
                "Download it from " + Program.URLs.asLink(Program.URLs.website()) + "</html>",
                "New Version Available", null, Dialogs.DialogIcon.INFORMATION);
        return true;
    }

    private static String fetchLatestVersion() {
        String address = UrlStrings.get().getUrlString("UPDATE_CHECK");
        if (address == null) {
            return null;
        }
        try {
            URLConnection connection = new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line = reader.readLine();
                return line == null || line.trim().length() == 0 ? null : line.trim();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Logs.fine("Update check failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * True when running in a 64-bit virtual machine.
     */
    public static boolean is64BitVM() {
        String dataModel = System.getProperty("sun.arch.data.model");
        if (dataModel != null) {
            return dataModel.equals("64");
        }
        return System.getProperty("os.arch").contains("64");
    }
}
