/*
 * Registers a plugin whose only contribution is a FASTQ document importer, along with the fixed
 * name, description, version and supported API range that the host reads from it.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Provides FASTQ file importing facilities
 *
 */
public class FastqImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "FASTQ Importer";
    }

    @Override
    public String getDescription() {
        return "Provides FASTQ file importing facilities";
    }

    @Override
    public String getVersion() {
        return "8.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.818";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh one-element array holding a new FastqImporter instance.
        return new DocumentFileImporter[]{new FastqImporter()};
    }
}
