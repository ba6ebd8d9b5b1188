/*
 * Registers a plugin that offers one RsfDocumentImporter and reports its name, description,
 * version and accepted API range.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class RSFimporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "RSF importer";
    }

    public String getDescription() {
        return "Provides RSF import";
    }

    public String getVersion() {
        return "5.4.2";
    }

    /**
     * The maximum is a bare major number, while the minimum is a string with a minor part.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer in a one-element array.
        return new DocumentFileImporter[]{new RsfDocumentImporter()};
    }

}
