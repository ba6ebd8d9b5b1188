/*
 * Registers a plugin that reports its name, description, version and supported API range, and
 * gives the host one Ace importer and one Ace exporter.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class AceImporterPlugin extends NordedexGeneiousPlugin {


    @Override
    public String getName() {
        return "Ace importer";
    }

    @Override
    public String getDescription() {
        return "Provides ace (PHRAP) import";
    }

    @Override
    public String getVersion() {
        return "8.1.8";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a bare major number, while the lower bound below is a
        // finer-grained version string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.818";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh array and importer instance.
        return new DocumentFileImporter[]{
                new AceDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new AceDocumentExporter()
        };
    }


}
