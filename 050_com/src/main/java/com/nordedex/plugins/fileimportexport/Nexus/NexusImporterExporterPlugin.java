/*
 * Describes a plugin to its host and supplies one Nexus document importer and one Nexus file
 * exporter, alongside fixed name, description, version and API bounds.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Nexus importer/exporter";
    }

    public String getDescription() {
        return "Provides Nexus importing/exporting facilities";
    }

    public String getVersion() {
        return "2024.0.7";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202407";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new importer.
        return new DocumentFileImporter[]{
                new NexusDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Unlike the importers, every call returns this same array and exporter instance, created
        // once per plugin object.
        return exporters;
    }

    private DocumentFileExporter[] exporters = new DocumentFileExporter[]{
            new NexusFileExporter()
    };

}
