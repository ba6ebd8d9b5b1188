/*
 * Registers a Geneious plugin that supplies a single document file importer, and reports fixed
 * name, description, help and version strings to the host.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ArtemisImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Artemis importer";
    }

    public String getDescription() {
        return "Imports files produced by Artemis";
    }

    public String getHelp() {
        return "Imports files produced by Artemis";
    }

    public String getVersion() {
        return "8.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.818";
    }

    /**
     * Unlike the minimum, which is a string, the maximum is returned as an int.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array holding a new importer instance, so callers
        // never share one.
        return new DocumentFileImporter[]{new ArtemisAggregateImporter()};
    }
}
