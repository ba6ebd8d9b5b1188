/*
 * Defines the lazily created singleton database that owns one LocalBlastDatabaseFile and stores
 * its install location in user preferences. The domain, directory and version it reports are read
 * from the platform-specific LocalBlastFileDatabaseProperties, which must be initialised first.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseWithChangableLocation;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.PathManager;

import java.util.prefs.Preferences;

public class LocalBlastFileDatabase extends FileDatabaseWithChangableLocation{
    private static LocalBlastFileDatabase instance;

    public LocalBlastFileDatabase() {
    }

    @Override
    protected void addFiles() {
        addFile(new LocalBlastDatabaseFile());
    }

    /**
     * Synchronized, so concurrent first calls create a single shared instance; the public
     * constructor can still create others.
     */
    public static synchronized LocalBlastFileDatabase getInstance() {
        if(instance == null) {
            instance = new LocalBlastFileDatabase();
        }
        return instance;
    }


    public String getName() {
        return "Custom BLAST";
    }

    @Override
    protected PathManager createPathManager() {
        // The same key is used both for this class's package preference node and for the older
        // general node it migrates from.
        String preferenceName = "LOCAL_LOCATION";
        PathManager pathManager = new PathManager(this, Preferences.userNodeForPackage(LocalBlastFileDatabase.class), preferenceName, "BLAST");
        Preferences generalPreferences = Preferences.userRoot().node("com/nordedex/plugins/ncbi");
        String defaultLocation = generalPreferences.get(preferenceName, null);
        // A location stored under the general node is moved over once: it is removed there and
        // applied through setPath, so later calls find nothing to migrate.
        if(defaultLocation != null) {
            generalPreferences.remove(preferenceName);
            setPath(defaultLocation);
        }
        return pathManager;
    }

    public String getDomain() {
        return LocalBlastFileDatabaseProperties.getProperties().getDomain();
    }

    /**
     * Joins the configured directory and version with "/", for example "a" and "1.0" give "a/1.0";
     * this is the remote directory the FTP task downloads from.
     */
    public String getDirectory() {
        LocalBlastFileDatabaseProperties properties = LocalBlastFileDatabaseProperties.getProperties();
        return properties.getDirectory()+"/"+properties.getVersion();
    }

    public String getVersion() {
        return LocalBlastFileDatabaseProperties.getProperties().getVersion();
    }
}
