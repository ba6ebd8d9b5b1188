/*
 * Registers one document importer with the host plugin framework, building its name and
 * description from a shared product string and declaring supported API versions.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Feeds both getName and getDescription, so getName returns "DNA Strider importer".
     */
    static String productName = "DNA Strider";

    public String getName() {
        return productName + " importer";
    }

    public String getDescription() {
        return "Provides " + productName + " import";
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
        // Builds a fresh one-element array and importer on every call.
        return new DocumentFileImporter[]{new DNAStriderDocumentImporter()};
    }
}
