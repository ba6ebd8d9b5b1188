/*
 * Registers a DNAStar file importer with the host plugin framework, giving it a name, a
 * description, a version and the range of API versions it accepts.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {

    public DNAStarImporterPlugin() {
    }

    private static final String DNA_STAR = "DNAStar";

    @Override
    public String getDescription() {
        return "Provides DNAStar import";
    }

    @Override
    public String getName() {
        return "DNAStar importer";
    }

    @Override
    public String getVersion() {
        return "8.1.8";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a whole major version number, while the lower bound is a version
        // string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.818";
    }

    /**
     * Each call builds a new one-element array holding a new DNAStarImporter.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new DNAStarImporter()};
    }


}
