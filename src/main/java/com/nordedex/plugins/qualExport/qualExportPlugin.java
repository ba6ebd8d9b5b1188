/*
 * Declares a plugin that gives its name, description, version and supported API range, and offers
 * one exporter, a QualDocumentFileExporter, which writes the Phred quality scores of selected
 * nucleotide sequences as QUAL files.
 */
package com.nordedex.plugins.qualExport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

/**
 * Geneious plugin to provide the ability to export files in QUAL format.
 */
public class qualExportPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "QUAL sequence quality export";
    }

    @Override
    public String getDescription() {
        return "Provides support for exporting sequence quality as a QUAL file";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getVersion() {
        return "5.1.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.0";
    }

    /**
     * Paired with the "4.0" minimum above, this declares support for API version 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds a new exporter instance.
        return new DocumentFileExporter[] { new QualDocumentFileExporter() };
    }
}
