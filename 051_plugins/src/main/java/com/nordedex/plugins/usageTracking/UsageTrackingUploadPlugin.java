/*
 * Describes a usage-tracking plugin whose only contribution among the shown overrides is a single
 * upload service, along with its name, description, version and API bounds.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Uploads data about usage of functions in Geneious if the user has opted in
 *
 */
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
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is just the major API number, while the minimum is a full version
        // string.
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // A new service instance is built on every call rather than kept in a field.
        return new GeneiousService[] {
                new UsageTrackingUploadService()
        };
    }
}
