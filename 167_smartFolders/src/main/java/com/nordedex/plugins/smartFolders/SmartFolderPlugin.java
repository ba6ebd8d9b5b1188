/*
 * Registers a plugin that supplies the application's smart-folder factory. On initialize, it
 * checks that a key resource exists on the classpath, then installs the anonymous factory defined
 * here. The factory keeps one cached folder per writable database service and counts how many
 * create calls share it. Repeated creates for the same service return the cached folder and raise
 * its count; each remove lowers the count until the last one drops the folder.
 */
package com.nordedex.plugins.smartFolders;

import com.nordedex.geneious.common.privateapi.SmartFolder;
import com.nordedex.geneious.common.privateapi.SmartFolderFactory;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SmartFolderPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Smart Folders";
    }

    public String getDescription() {
        return "Provides smart folders which are intelligent folders that group similar documents together.";
    }

    public String getVersion() {
        return "4.8.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.10";
    }

    /**
     * folders maps each service to its cached folder, and usageCounts holds how many create calls
     * currently share that folder; the two maps are updated together.
     */
    private SmartFolderFactory.SmartFolderFactoryImplementation implementation = new SmartFolderFactory.SmartFolderFactoryImplementation() {
        Map<WritableDatabaseService, c> folders = new HashMap<WritableDatabaseService, c>();
        Map<c, Integer> usageCounts = new HashMap<c, Integer>();

        public boolean initialized = false;
        public synchronized SmartFolder createSmartFolderFor(WritableDatabaseService service) {
            if (!initialized) {
                initialized = true;
            }

            // Example: a second request for the same service finds the cached folder, its count
            // goes from 1 to 2, and the same instance is returned.
            c existingFolder = folders.get(service);
            if (existingFolder != null) {
                usageCounts.put(existingFolder, usageCounts.get(existingFolder) + 1);
                return existingFolder;
            }

            c newFolder = new c(service);
            // When a() returns false, null is returned and nothing is cached, so a later call for
            // that service starts again.
            if (!newFolder.a()) {
                return null;
            }
            folders.put(service, newFolder);
            usageCounts.put(newFolder, 1);
            return newFolder;
        }

        public void removeSmartFolder(SmartFolder folder) {
            // Folders that are not of type c are ignored and leave both maps unchanged.
            if (!(folder instanceof c)) {
                return;
            }
            c smartFolder = (c)folder;
            int usages = usageCounts.get(smartFolder);
            // With a count of 2, removal only lowers it to 1; at a count of 1 the folder's entries
            // are dropped from both maps after a_4() is called.
            if (usages > 1) {
                usageCounts.put(smartFolder, usages - 1);
            }
            else {
                usageCounts.remove(smartFolder);
                smartFolder.a_4();
                folders.remove(smartFolder.a_3());
            }
        }
    };

    @Override
    public void initialize(File pluginDirectory, File dataDirectory) {
        String licenceKeyPath = "/com/reeltwo/config/reeltwo.key";
        // Because the check runs first, a missing resource aborts initialization before the
        // factory is registered.
        if(getClass().getResource(licenceKeyPath) == null) {
            throw new RuntimeException("Can't find " + licenceKeyPath);
        }
        SmartFolderFactory.setImplementation(implementation);
    }
}
