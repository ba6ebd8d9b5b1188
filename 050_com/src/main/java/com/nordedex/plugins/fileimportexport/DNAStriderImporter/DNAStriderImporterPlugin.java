/*
 * Declares a plugin that offers one importer for the DNA Strider format, along with its name,
 * description, version and the API version range it accepts.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * getName and getDescription both build their text from this value, so changing it renames
     * both.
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
        // Each call creates a new importer instance.
        return new DocumentFileImporter[]{new DNAStriderDocumentImporter()};
    }
}
