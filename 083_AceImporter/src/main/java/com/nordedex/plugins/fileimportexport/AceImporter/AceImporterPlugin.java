/*
 * Registers one ace file importer, AceDocumentImporter, with the host plugin framework, together
 * with the plugin's name, description, own version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class AceImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Ace importer";
    }

    public String getDescription() {
        return "Provides ace (PHRAP) import";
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
        // A new importer array is built on each call.
        return new DocumentFileImporter[] {new AceDocumentImporter()};
    }
}
