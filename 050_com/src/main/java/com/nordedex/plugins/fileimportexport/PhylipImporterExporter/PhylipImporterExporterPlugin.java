/*
 * Registers a plugin that supplies the host with one PHYLIP document importer and one exporter,
 * along with its name, description, version and the range of plugin API versions it accepts.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PhylipImporterExporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "PHYLIP importer/exporter";
    }

    public String getDescription() {
        return "Provides Phylip import/export";
    }

    public String getVersion() {
        return "2024.0.7";
    }

    /**
     * The upper bound is an integer major version, while the lower bound is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }

    /**
     * Each call builds a new array holding a new importer instance.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new PhylipDocumentImporter()};
    }

    /**
     * As with the importers, each call creates a new exporter.
     */
    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new PhylipDocumentExporter()};
    }

}
