/*
 * Registers one PIR/NBRF document file importer with the host plugin framework, and supplies the
 * plugin's name, description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Both the name and the description are built from this constant, so they always show the same
     * format label.
     */
    private static final String FORMAT_NAME = "PIR/NBRF";

    @Override
    public String getDescription() {
        return "Provides " + FORMAT_NAME + " import";
    }

    @Override
    public String getName() {
        return FORMAT_NAME + " importer";
    }

    @Override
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

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new importer instance on each call.
        return new DocumentFileImporter[] {
                new PirImporter(),
        };
    }
}
