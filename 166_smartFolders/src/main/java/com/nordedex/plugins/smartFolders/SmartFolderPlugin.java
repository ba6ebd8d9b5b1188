/*
 * Registers a host plugin that checks for a bundled resource at startup and then hands a callback
 * to k. The callback shares one b per WritableDatabaseService and counts how many times each has
 * been handed out. Each acquisition through a(WritableDatabaseService) should be paired with a
 * release through a(m). The last release calls a_4() on the bundle and drops it from both maps.
 */
package com.nordedex.plugins.smartFolders;

import com.nordedex.geneious.common.privateapi.k;
import com.nordedex.geneious.common.privateapi.m;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SmartFolderPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Smart Folders";
    }

    @Override
    public String getDescription() {
        return "Provides smart folders which are intelligent folders that group similar documents together.";
    }

    @Override
    public String getVersion() {
        return "5.5.9";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.59";
    }

    private k.a smartFolderCallback = new k.a() {

        // Holds the single cached bundle for each service, so repeat requests return the same
        // object.
        Map<WritableDatabaseService, b> serviceBundles = new HashMap<WritableDatabaseService, b>();

        // Number of outstanding acquisitions per bundle, kept alongside serviceBundles.
        Map<b, Integer> referenceCounts = new HashMap<b, Integer>();

        public boolean initialized = false;

        // Synchronized so two concurrent requests for one service cannot both miss the cache and
        // build two bundles.
        public synchronized m a(WritableDatabaseService writableDatabaseService) {

            if (!initialized) {
                initialized = true;
            }

            b bundle = serviceBundles.get(writableDatabaseService);

            if (bundle != null) {
                // For example, a third request for the same service raises the count from 2 to 3
                // and returns the cached bundle.
                referenceCounts.put(bundle, referenceCounts.get(bundle) + 1);
                return bundle;
            }

            bundle = new b(writableDatabaseService);

            // On failure nothing is cached, so a later request builds a fresh bundle.
            if (!bundle.a()) {
                return null;
            }

            serviceBundles.put(writableDatabaseService, bundle);
            referenceCounts.put(bundle, 1);

            return bundle;
        }

        public void a(m bundle) {
            if (!(bundle instanceof b)) {
                return;
            }

            b rootNodeService = (b) bundle;

            int refCount = referenceCounts.get(rootNodeService);

            // A count of 2 drops to 1 and the bundle stays cached; a count of 1 removes the bundle
            // so the next request for its service builds a new one.
            if (refCount > 1) {
                referenceCounts.put(rootNodeService, refCount - 1);
            } else { // last reference released
                referenceCounts.remove(rootNodeService);
                rootNodeService.a_4();
                serviceBundles.remove(rootNodeService.a_3());
            }
        }
    };
    @Override
    public void initialize(File pluginDir, File pluginDataDir) {
        // check for the licence key file in the jar
        URL url = getClass().getResource("/com/reeltwo/config/reeltwo.key");
        // Throwing here skips the registration with k below.
        if (url == null) {
            throw new RuntimeException("Can't find /com/reeltwo/config/reeltwo.key");
        }
        k.a(smartFolderCallback);
    }
}
