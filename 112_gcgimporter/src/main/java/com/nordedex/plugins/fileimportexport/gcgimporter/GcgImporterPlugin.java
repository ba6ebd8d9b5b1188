/*
 * Registers the GCG importer with the host application as a plugin. It supplies the importer's
 * name, description, version and supported API range, and getDocumentFileImporters returns a new
 * GcgImporter on each call.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {
    public String getDescription() {
        return "Provides GCG import";
    }

    public String getName() {
        return "GCG importer";
    }

    public String getVersion() {
        return "5.4.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new GcgImporter()
        };
    }
}
