/*
 * Registers the PIR importer with the host as a plugin, giving its name, description, version and
 * the range of API versions it supports.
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
        return "5.1.7";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.0";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call creates a new importer instance.
        return new DocumentFileImporter[] { new PirImporter() };
    }

}
