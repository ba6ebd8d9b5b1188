/*
 * Registers a plugin that supplies the host with one file importer, a FastqImporter, along with
 * fixed name, description and version strings.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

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
        return "6.0.6";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.606";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new FastqImporter, so separate callers never
        // share an importer instance.
        return new DocumentFileImporter[]{
                new FastqImporter()
        };
    }
}
