/*
 * Registers one FASTQ importer with the host application by returning fixed name, description and
 * version strings. Each call to getDocumentFileImporters builds a new FastqImporter instance.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Just a simple plugin to provide the {@link FastqImporter}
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
        return "4.8.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.10";
    }

    @Override
    public int getMaximumApiVersion() {
        // The minimum API version is given as a string, while the maximum is an int major version.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new FastqImporter()};
    }
}
