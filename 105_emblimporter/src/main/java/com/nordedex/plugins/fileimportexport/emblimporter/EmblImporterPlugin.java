/*
 * Registers a plugin that reports its name, description and version, the range of host API
 * versions it accepts, and supplies a single EmblImporter as its only document file importer.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class EmblImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getDescription() {
        return "Provides EMBL import";
    }

    @Override
    public String getName() {
        return "EMBL importer";
    }

    @Override
    public String getVersion() {
        return "5.4.2";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is a bare major number, while the lower bound below is a dotted string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh array holding a new importer instance.
        return new DocumentFileImporter[] {
                new EmblImporter()
        };
    }
}
