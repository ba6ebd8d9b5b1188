/*
 * Registers a Geneious plugin that offers one GCG file importer, together with its name,
 * description and the API version range it accepts.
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
        return "6.0.6";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.606";
    }

    /**
     * Each call builds a new one-element array holding a new GcgImporter, so no importer instance
     * is shared between calls.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new GcgImporter()
        };
    }

   }
