package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class UsageTrackingUploadPlugin extends NordedexGeneiousPlugin {
	public UsageTrackingUploadPlugin() {
	}

	/**
	 * @return A very brief, human readable name for this plugin.
	 */
	public String getName() {
		return "Usage Tracking Upload Plugin";
	}

	/**
	 * @return A human readable, single-sentence description of what this plugin does.
	 */
	@Override
	public String getDescription() {
		return "Uploads data about usage of functions in Geneious if the user has opted in";
	}


	/**
	 * @return The version of this plugin.
	 */
	public String getVersion() {
		return "11.1.2";
	}

	public String getMinimumApiVersion() {
		return "4.1112";
	}

	/**
	 * The upper bound of 4 matches the leading major number of the minimum "4.1112" above.
	 */
	public int getMaximumApiVersion() {
		return 4;
	}

    @Override
    public GeneiousService[] getServices() {
        // Each call creates a new service instance rather than reusing one, so repeated calls
        // return distinct objects.
        return new GeneiousService[]{new UsageTrackingUploadService()};
    }
}
