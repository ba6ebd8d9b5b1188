/*
 * Plugin entry point. initialize makes sure the user data directory exists, then builds the single
 * ServerDatabaseConnectionService that getServices exposes, backed by this package's user
 * Preferences node. Before initialize runs, getServices falls back to the superclass result.
 * getSetupScriptsFolder finds the bundled setup scripts as a resource beside this class.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.io.File;
import java.net.URL;
import java.util.prefs.Preferences;

/**
 * Provides connections to remote RDBMS which branch off into new document plugins
 * which store documents in the database
 */
public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {
    /**
     * The node is keyed to this package for the current user, so stored account identifiers and
     * options persist across runs.
     */
    final Preferences preferences = Preferences.userNodeForPackage(getClass());
    ServerDatabaseConnectionService connectionService;

    public String getName() {
        return "Server Database Plugin";
    }

    public String getDescription() {
        return "Lets " + Program.name() + " store documents in a relational (SQL) database.";
    }

    public String getVersion() {
        return "5.1.7";
    }

    public String getMinimumApiVersion() {
        return "4.0";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        if(connectionService != null){
            return new GeneiousService[]{connectionService};
        }
        return super.getServices();
    }

    public void initialize(File pluginUserDataDirectory, File pluginScriptsDirectory) {
        // mkdirs runs only when the directory is missing, and failing to create it aborts
        // initialization.
        if(!pluginUserDataDirectory.exists() && !pluginUserDataDirectory.mkdirs()) {
            throw new IllegalArgumentException("Could not create user data directory for plugin at: " + pluginUserDataDirectory.getAbsolutePath());
        }

        connectionService = new ServerDatabaseConnectionService(preferences, pluginUserDataDirectory);
    }

    static File getSetupScriptsFolder() {
        URL resource = ServerDatabasePlugin.class.getResource("serverDatabaseSetupScripts");
        if(resource == null) {
            throw new IllegalStateException("The folder serverDatabaseSetupScripts is missing from server database plugin folder.");
        }
        // The resource URL's file path is percent-escaped; only %20 is turned back into spaces
        // here.
        return new File(resource.getFile().replace("%20", " "));
    }


}
