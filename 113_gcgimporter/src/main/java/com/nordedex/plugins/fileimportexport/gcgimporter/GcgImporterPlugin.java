/*
 * Registers a plugin that reports fixed name, description, version and API bounds, and offers a
 * GcgImporter as its sole document file importer.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {

    public GcgImporterPlugin() {
    }

    public String getDescription() {
        return "Provides GCG import";
    }

    public String getName() {
        return "GCG importer";
    }

    public String getVersion() {
        return "4.8.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.10";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh one-element array holding a new GcgImporter, so no importer
        // instance is shared between calls.
        return new DocumentFileImporter[] {new GcgImporter()};
    }
}
