/*
 * Plugin entry point that creates the server database connection service during initialize and
 * offers it as its only service. It gives the service a package-level preferences node, the data
 * folder and the setup scripts folder found among the class resources.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.io.File;
import java.net.URL;
import java.util.prefs.Preferences;

public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {
    /**
     * Node for this class's package, shared with the connection service.
     */
    final Preferences preferences = Preferences.userNodeForPackage(getClass());
    ServerDatabaseConnectionService connectionService;

    public String getName() {
        return "Server Database Plugin";
    }

    public String getDescription() {
        return "Lets " + Program.name() + " store documents in a relational (SQL) database.";
    }

    @Override
    public String getVersion() {
        return "4.8.5";
    }

    public String getMinimumApiVersion() {
        return "4.10";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Before initialize, or when the scripts folder is missing, the superclass's services are
        // returned.
        if(connectionService != null) {
            return new GeneiousService[]{connectionService};
        }
        return super.getServices();
    }

    @Override
    public void initialize(File dataFolder, File pluginFolder) {
        if(!dataFolder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dataFolder.mkdir();
        }
        File setupScriptsFolder;
        try {
            setupScriptsFolder = getSetupScriptsFolder();
        } catch (IllegalStateException e) {
            // Without the scripts folder no connection service is created.
            return;
        }
        connectionService = new ServerDatabaseConnectionService(preferences, dataFolder, setupScriptsFolder);
    }

    static File getSetupScriptsFolder() {
        // Resolved relative to this class's package on the class path.
        URL scriptsUrl = ServerDatabasePlugin.class.getResource("serverDatabaseSetupScripts");
        if(scriptsUrl == null) {
            throw new IllegalStateException("The folder serverDatabaseSetupScripts is missing from server database plugin folder.");
        }
        // Turns %20 in the URL path into spaces, e.g. "My%20Plugins" becomes "My Plugins".
        return new File(scriptsUrl.getFile().replace("%20", " "));
    }



}
