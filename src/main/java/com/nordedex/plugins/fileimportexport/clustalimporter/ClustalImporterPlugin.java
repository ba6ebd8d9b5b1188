/*
 * Registers a plugin whose only contribution is one Clustal(W) file importer, reporting its name,
 * description, version and supported API range through overridden accessors.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.importers.ClustalDocumentImporter;

/**
 * Plugin that provides the Clustal(W) document importer.
 */
public class ClustalImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Clustal(W) importer";
    }

    @Override
    public String getDescription() {
        return "Provides Clustal(W) import";
    }

    @Override
    public String getVersion() {
        return "5.1.7";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is an int while the minimum below is a string, so the range spans 4.0 up to
        // major version 4.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.0";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Creates a new importer instance on every call.
        return new DocumentFileImporter[]{new ClustalDocumentImporter()};
    }
    
}
