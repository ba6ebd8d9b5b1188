/*
 * Plugs a Jmol-based 3D structure viewer into the host plugin framework, giving its display name,
 * description, version and the range of plugin API versions it declares support for.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class JmolPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "JMol";
    }

    /**
     * Builds a new one-element array on each call, so each caller gets its own fresh viewer
     * factory instance.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
               new JmolViewerFactory()
       };
    }

    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }

    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }
}
