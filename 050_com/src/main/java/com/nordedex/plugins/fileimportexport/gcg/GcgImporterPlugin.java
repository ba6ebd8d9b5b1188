/*
 * Registers a plugin that offers one importer, GcgImporter, and reports the name, description,
 * version and API version range the host reads.
 */
package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "GCG";

    public String getDescription() {
        return "Provides GCG import";
    }

    public String getName() {
        return "GCG importer";
    }

    public String getVersion() {
        return "8.1.8";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.818";
    }

    /**
     * Each call returns a new array holding a fresh GcgImporter instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{ new GcgImporter() };
    }

}
