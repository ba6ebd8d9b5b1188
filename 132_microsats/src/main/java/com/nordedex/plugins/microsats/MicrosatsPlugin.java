/*
 * Registers the microsatellite importer and graph viewer factory with the host plugin system and
 * gives the plugin's name, description and supported API range.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class MicrosatsPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Microsats";
    }

    public String getDescription() {
        return "Enables the importing and viewing of Microsat data";
    }

    public String getHelp() {
        return null;
    }

    public String getVersion() {
        return "5.1.7";
    }

    public String getMinimumApiVersion() {
        return "4.0";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // One importer, for .fsa files, is registered.
        return new DocumentFileImporter[] {
                new MicrosatsImporter()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // One viewer factory is registered; it draws the imported traces.
        return new DocumentViewerFactory[] {
            new MicrosatGraphViewerFactory()
        };
    }
}
