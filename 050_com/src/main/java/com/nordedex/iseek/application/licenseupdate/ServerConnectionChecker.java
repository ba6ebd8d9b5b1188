/*
 * Adds a reachability test for the license server to the heartbeat base class. The constructor
 * resolves the server URL once, from the system property when it is set and from ServerSettings
 * otherwise. isServerReachable opens a GET connection to that URL and reports whether any response
 * code came back.
 */
package com.nordedex.iseek.application.licenseupdate;

import com.nordedex.geneious.common.settings.ServerSettings;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

abstract class ServerConnectionChecker extends LicenseHeartbeat {
    /**
     * Stays null when resolving the URL throws, since that exception is only logged.
     */
    private URL serverUrl;

    protected ServerConnectionChecker(){
        try {
            String urlAsString = System.getProperties().getProperty("com.nordedex.geneious.license.server.url");
            if(urlAsString == null){
                serverUrl = ServerSettings.getInstance().getUrl("LICENSE_ACTIVATION_URL");
            } else {
                serverUrl = new URL(urlAsString);
            }
        } catch (Exception e) {
            Logs.warning("Exception configuring License update check." + e.getMessage());
        }
    }

    protected boolean isServerReachable(){
        boolean flg =pingServer();
        if (flg) {
            Logs.fine("Successfully Connected to licensing server");
        } else {
            Logs.warning("Cannot connect to licensing server");
        }
        return flg;
    }

    private boolean pingServer() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) serverUrl.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            // Any status code, including 4xx and 5xx, counts as reachable; only an IOException
            // counts as unreachable.
            connection.getResponseCode();
            return true;
        } catch (IOException e) {
            Logs.warning("Exception contacting server" +e.getMessage());
        } finally {
            if(connection != null)  {
                // Disconnects on both the success and failure paths to release the connection.
                connection.disconnect();
            }
        }
        Logs.warning("Cannot connect to server");
        return false;
    }
}
