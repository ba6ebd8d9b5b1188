/*
 * Describes the plugin to the host through fixed name, description and API-version values, and
 * supplies a single document viewer factory.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class DomainViewerPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Domain Viewer";
    }

    @Override
    public String getDescription() {
        return "Incorporates specialized viewers for domain, domain sequence and clan documents";
    }

    @Override
    public String getVersion() {
        return "4.8.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.10";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array with a new factory instance, so callers never share the
        // array or the factory between calls.
        return new DocumentViewerFactory[]{
                new DomainSequenceViewerFactory()
        };
    }
}
