/*
 * Registers Newick file support with the host application by reporting a name, description,
 * version and API range, and by supplying one importer and two exporter variants through these
 * getters.
 */
package com.nordedex.plugins.fileimportexport.NewickImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Imports and exports Newick format text files
 */
public class NewickImporterExporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Newick importer/exporter";
    }

    public String getDescription() {
        return "Provides Newick importing and exporting facilities";
    }

    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is an integer while the lower bound below is a string.
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202407";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call creates a new importer, so callers never share an instance.
        NewickDocumentImporter importer = new NewickDocumentImporter();
        return new DocumentFileImporter[] {
            importer
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // The two exporters differ only in the boolean passed to their constructor, and each call
        // builds fresh instances.
        return new DocumentFileExporter[] {
                new NewickExporter(true),
                new NewickExporter(false)
        };
    }
}
