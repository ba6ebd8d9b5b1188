/*
 * Registers a plugin that supplies one document file importer and reports its name, description,
 * plugin version and the minimum and maximum host API versions it accepts.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Both getName and getDescription build their text from this value, so changing it renames
     * both.
     */
    static String formatName = "DNA Strider";

    public String getName() {
        return formatName + " importer";
    }

    public String getDescription() {
        return "Provides " + formatName + " import";
    }

    public String getVersion() {
        return "6.0.6";
    }
    public int getMaximumApiVersion() {
        return 4;
    }
    public String getMinimumApiVersion() {
        return "4.606";
    }

    /**
     * Each call creates a new importer instance in a one-element array.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new DNAStriderDocumentImporter()};
    }
}
