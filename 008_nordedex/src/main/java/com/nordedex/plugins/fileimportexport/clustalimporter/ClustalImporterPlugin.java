/*
 * Registers a plugin with a fixed name and description whose sole file importer is a new
 * ClustalDocumentImporter, so reading Clustal(W) files is left entirely to that importer.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.ClustalDocumentImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ClustalImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Clustal(W) importer";
    }

    public String getDescription() {
        return "Provides Clustal(W) import";
    }

    public DocumentFileImporter[] getFileImporters() {
        return new DocumentFileImporter[]{
                new ClustalDocumentImporter()
        };
    }
}
