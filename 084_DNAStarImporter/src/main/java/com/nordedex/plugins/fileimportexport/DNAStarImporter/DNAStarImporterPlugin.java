/*
 * Describes a DNAStar import plugin to its base class by giving its name, description, version and
 * supported API range, and supplies one DNAStarImporter as its only file importer.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {
    public String getDescription() {
        return "Provides DNAStar import";
    }

    public String getName() {
        return "DNAStar importer";
    }

    public String getVersion() {
        return "5.4.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is returned as a string, unlike the integer maximum above.
     */
    public String getMinimumApiVersion() {
        return "4.42";
    }

    public DocumentFileImporter[] getDocumentFileImporters()
    {
        return new DocumentFileImporter[] {new DNAStarImporter()};
    }
}
