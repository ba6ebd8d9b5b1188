/*
 * Registers a plugin with the host application that supplies a single EMBL document importer and
 * declares the range of plugin API versions it works with.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class EmblImporterPlugin extends NordedexGeneiousPlugin {
    private static final String FORMAT_NAME = "EMBL";
    @Override
    public String getDescription() {
        return "Provides EMBL import";
    }

    @Override
    public String getName() {
        return "EMBL importer";
    }

    @Override
    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is an integer, while the lower bound below is given as a string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer in a new one-element array.
        return new DocumentFileImporter[]{new EmblImporter()};
    }
}
