package com.nordedex.plugins.shareButton;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

/**
 * Plugin that adds a button to the viewers for sharing via Twitter and some email clients
 *
 */
public class ShareButtonPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Share Button";
    }

    public String getDescription() {
        return "Adds a button to viewers that allows sharing via Twitter and some email clients";
    }

    public String getHelp() {
        return "";
    }

    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }

    /**
     * Only the major number is given, so later 4.x APIs stay accepted while the minimum above sets
     * the earliest release.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
