/*
 * Registers PHYLIP file support with the host plugin framework by returning fixed name,
 * description, version and API-range values, plus one importer and one exporter.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PhylipImporterExporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "PHYLIP importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides Phylip import/export";
    }

    @Override
    public String getVersion() {
        return "5.5.9";
    }

    /**
     * The upper API bound is a bare major number, while the lower bound below is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.59";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters(){
        // Each call builds a new one-element array and importer, so callers never share an
        // instance.
        return new DocumentFileImporter[]{
                new PhylipDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new PhylipDocumentExporter()
        };
    }
}
