/*
 * Registers a plugin with one importer, a ClustalDocumentImporter, and reports its name,
 * description, version and accepted plugin API range.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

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
        return "5.4.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API is a dotted version string, unlike the integer maximum above.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array and importer instance.
        return new DocumentFileImporter[] { new ClustalDocumentImporter() };
    }
}
