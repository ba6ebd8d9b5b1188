/*
 * Defines a plugin that provides local document database services and chooses their root folder
 * when the services are created. initialize stores the plugin directory, and
 * setLocalDatabaseLocation records an override for the whole process. getServices takes the folder
 * from the system property if set, otherwise from the override, otherwise from that directory, and
 * returns two services built from it.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.f;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.io.File;

public class LocalDatabasePlugin extends NordedexGeneiousPlugin {


    /**
     * Set by initialize and used as the root folder only when neither the system property nor the
     * override is set.
     */
    private File directory;

    public String getName() {
        return "Local Documents";
    }

    public String getDescription() {
        return "Provides the Local Documents";
    }

    public String getVersion() {
        return f.a();

    }

    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    public void initialize(File directory, File pluginInformationDirectory) {
        this.directory = directory;
    }

    /**
     * Static, so one override applies to every instance; getServices reads it on each call, so it
     * must be set before then to take effect.
     */
    private static String overrideLocation = null;

    public static void setLocalDatabaseLocation(String location) {
        overrideLocation = location;
    }

    public GeneiousService[] getServices() {
        // system property takes precedence over the override location and the plugin directory
        String rootFolder = System.getProperty("com.nordedex.plugins.local.LocalDatabasePlugin.localDatabaseLocation");
        if(rootFolder == null) {
            if(overrideLocation != null) {
                rootFolder = overrideLocation;
            }
            else {
                rootFolder = directory.toString();
            }
        }
        LocalDatabaseService primary = new LocalDatabaseService(rootFolder);
        LocalDatabaseService secondary = primary.a();
        // The primary service built from the chosen folder always comes first in the returned
        // array.
        return new GeneiousService[] { primary, secondary };
    }

    /**
     * factory method
     * @param folder the folder for the service to get its data from
     * @return a LocalDatabaseService looking at the passed in folder
     */
    public static WritableDatabaseService createWritableService(String folder) {
        return new LocalDatabaseService(folder);
    }

    public static Boolean available = null;
}
