package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Exporter/Importer plugin for the Nexus format files
 */
public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin {

    /**
     * @return The name of the plugin
     */
    public String getName() {
        return "Nexus importer/exporter";
    }

    /**
     * @return The description of the plugin
     */
    public String getDescription() {
        return "Provides Nexus importing/exporting facilities";
    }

    /**
     * @return The version of the plugin
     */
    public String getVersion() {
        return "5.4.2";
    }

    /**
     * Together with the minimum below, this declares support for API versions from 4.42 up to
     * major version 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.42";
    }

    /**
     * @return The registered importers
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer is built on every call, while the exporters below are created once per
        // plugin instance.
        return new DocumentFileImporter[]{new NexusDocumentImporter()};
    }

    /**
     * @return The registered exporters
     */
    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    /**
     * Every call to getDocumentFileExporters returns this same array and exporter instance.
     */
    private DocumentFileExporter[] exporters = new DocumentFileExporter[]{
        new NexusFileExporter()
    };
}
