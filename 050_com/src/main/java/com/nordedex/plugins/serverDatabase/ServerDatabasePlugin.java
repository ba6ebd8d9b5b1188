/*
 * Plugin entry point that reports its name, description, version and API range. It exposes a
 * single connection service once initialize has created that service from the user data directory.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;

public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {
    static final String SETUP_SCRIPTS_NAME = "serverDatabaseSetupScripts";
    static final String VERSION_7_1_0 = "7.1.0";
    static final String VERSION_5_6_0 = "5.6.0";

    ServerDatabaseConnectionService connectionService;

    public String getName() {
        return "Shared Database Plugin";
    }

    public String getDescription() {
        return "Lets " + com.nordedex.geneious.common.f.c() + " store documents in a relational (SQL) database.";
    }

    public String getVersion() {
        return "8.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.818";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Before initialize runs the field is null, so the superclass's services are returned
        // instead.
        if (connectionService != null) {
            return new GeneiousService[] {connectionService};
        }

        return super.getServices();
    }

    public void initialize(File userDataDirectory, File resourceDirectory) {
        // Fails fast when the directory is absent and cannot be created, so the service is never
        // built around a missing directory.
        if (!userDataDirectory.exists() && !userDataDirectory.mkdirs()) {
            throw new IllegalArgumentException("Could not create user data directory for plugin at: " + userDataDirectory.getAbsolutePath());
        }

        connectionService = new ServerDatabaseConnectionService(userDataDirectory);
    }

    static File getSetupScriptsResource() {
        // Looks up the resource named SETUP_SCRIPTS_NAME relative to this class.
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, SETUP_SCRIPTS_NAME);
    }

}
