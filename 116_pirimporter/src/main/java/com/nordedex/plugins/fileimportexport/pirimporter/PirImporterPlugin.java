/*
 * Registers a PIR/NBRF file importer with the host plugin framework, and reports the plugin's
 * name, description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getDescription() {
        return "Provides PIR/NBRF import";
    }

    @Override
    public String getName() {
        return "PIR/NBRF importer";
    }

    @Override
    public String getVersion() {
        return "4.8.5";
    }
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower API bound is returned as a text value, while the upper bound above is a whole
     * number.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.10";
    }
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh one-element array holding a new importer.
        return new DocumentFileImporter[]{new PirImporter()};
    }
}
