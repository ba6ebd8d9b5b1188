/*
 * Registers a plugin whose only contribution is one upload service. It adds no document operations
 * and does no initialization.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class UsageTrackingUploadPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Usage Tracking Upload Plugin";
    }

    @Override
    public String getDescription() {
        return "Uploads data about usage of functions in Geneious if the user has opted in";
    }

    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * The maximum is given as a bare major number, while the minimum above is a string that also
     * carries a minor part.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Creates a new service instance on each call.
        return new GeneiousService[]{new UsageTrackingUploadService()};
    }
}
