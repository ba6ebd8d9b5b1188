/*
 * Registers a plugin that names itself, gives its version and the API range it accepts, and
 * supplies a single PirImporter as its only file importer.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {
    public String getDescription() {
        return "Provides PIR/NBRF import";
    }

    public String getName() {
        return "PIR/NBRF importer";
    }

    public String getVersion() {
        return "5.4.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh array and a fresh importer.
        return new DocumentFileImporter[]{new PirImporter()};
    }
}
