/*
 * Registers a plugin that supplies one PIR/NBRF importer and reports its name, description,
 * version and accepted API range.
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
        return "6.0.6";
    }

    /**
     * The maximum is the whole major version 4, while the minimum below is the finer string
     * "4.606".
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.606";
    }

    private static final String FORMAT_NAME = "PIR/NBRF";

    /**
     * Each call builds a new one-element array holding a new PirImporter.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new PirImporter()
        };
    }
}
