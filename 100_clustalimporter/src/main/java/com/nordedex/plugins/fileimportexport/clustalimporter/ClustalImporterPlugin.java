/*
 * Declares a plugin that offers Clustal(W) import, reports its name, description, version and
 * supported API range, and supplies its single document importer.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ClustalImporterPlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "Clustal(W) importer";
    }

    public String getDescription() {
        return "Provides Clustal(W) import";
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

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call returns a new one-element array holding a fresh ClustalDocumentImporter.
        return new DocumentFileImporter[] {
            new ClustalDocumentImporter()
        };
    }

}
