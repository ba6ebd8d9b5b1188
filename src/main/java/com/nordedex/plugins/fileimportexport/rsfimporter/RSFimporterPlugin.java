/*
 * Plugin that supplies a single RSF document importer to the host, alongside its name,
 * description, version and supported API range.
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
        return "5.1.7";
    }

    /**
     * Paired with getMinimumApiVersion below, which reports the lower bound as the string "4.0"
     * while this reports the upper bound as the integer 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.0";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance.
        return new DocumentFileImporter[]{
                new RsfDocumentImporter()
        };
    }
}
