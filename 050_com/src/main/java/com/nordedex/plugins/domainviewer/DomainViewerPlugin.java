/*
 * Supplies the metadata a host reads from this plugin: its display name, description, version
 * string, and the range of host API versions it declares it works with.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

/**
 * Simple plugin that incorporates all viewers for domain/clan documents.
 */
public class DomainViewerPlugin extends NordedexGeneiousPlugin{
    public String getName() {
        return "Domain Viewer";
    }

    public String getDescription() {
        return "Incorporates specialized viewers for domain, domain sequence and clan documents";
    }

    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a plain int, while the minimum below is a string that adds a
        // part after the dot.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }
}
