/*
 * Registers the GFF importer and exporter with the host plugin framework and declares the plugin's
 * version and its supported API range.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GFFImportExportPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "GFF import/export";
    }

    @Override
    public String getDescription() {
        return "Adds support for importing/exporting Sanger GFF files";
    }

    @Override
    public String getHelp() {
        return "";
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
     * The minimum of "4.0" and this maximum of 4 both point at API major version 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new GFFFileImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new GFFFileExporter()};
    }
}
