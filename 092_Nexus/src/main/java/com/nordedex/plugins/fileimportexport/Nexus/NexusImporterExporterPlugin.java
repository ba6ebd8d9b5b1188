/*
 * Registers Nexus import and export with the host: one importer and two exporters that differ only
 * in the interleave flag. Because of that flag they show up as separate file types with ids
 * "nexus" and "nexusInterleave".
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "Nexus importer/exporter";
    }


    public String getDescription() {
        return "Provides Nexus importing/exporting facilities";
    }

    public String getVersion() {
        return "4.8.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.10";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer is built on each call, while the exporter array is built once per plugin
        // instance and the same array is returned every time.
        return new DocumentFileImporter[] { new NexusDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    //export filter
    private DocumentFileExporter[] exporters = new DocumentFileExporter[] { new NexusFileExporter(false), new NexusFileExporter(true) };


}
