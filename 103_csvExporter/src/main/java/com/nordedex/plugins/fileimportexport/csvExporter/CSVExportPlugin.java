/*
 * Describes a plugin that reports a fixed name, description, plugin version and supported API
 * range, and supplies one CSV exporter to the host application.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

/**
 * @noinspection UnusedDeclaration
 */
public class CSVExportPlugin extends NordedexGeneiousPlugin {

    public CSVExportPlugin() {
    }

    public String getName() {
        return "CSV file export";
    }

    public String getDescription() {
        return "Export table values to comma separated format";
    }

    public String getVersion() {
        return "4.8.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.10";
    }

    /**
     * Builds a new one-element array on each call, so every caller gets its own CSVExporter
     * instance.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new CSVExporter()};
    }
}
