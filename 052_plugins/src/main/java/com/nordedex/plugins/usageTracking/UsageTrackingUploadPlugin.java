/*
 * Plugin metadata plus one background service, which getServices supplies; the API bounds pair the
 * string minimum with the integer major maximum 4.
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
        return "2026.0.2" ;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Creates a new service on every call; this plugin has no fields, so nothing is shared
        // between calls at this level.
        return new GeneiousService[] { new UsageTrackingUploadService() };
    }
}
