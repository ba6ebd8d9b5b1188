/*
 * Registers one DNA Strider document importer with the host plugin framework, along with the name,
 * description, version and API range it reports.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin for importing DNA Strider files
 */
public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getName and getDescription, so changing it renames both.
     */
    static String formatName = "DNA Strider";

    @Override
    public String getName() {
        return formatName + " importer";
    }

    @Override
    public String getDescription() {
        return "Provides " + formatName + " import";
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
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new importer instance on each call; it is the only importer this plugin offers.
        return new DocumentFileImporter[] { new DNAStriderDocumentImporter() };
    }
}
