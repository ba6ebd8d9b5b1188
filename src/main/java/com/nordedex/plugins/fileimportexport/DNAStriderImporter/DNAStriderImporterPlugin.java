package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * DNA Strider file importer plugin.
 *
 */
public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Shared by getName and getDescription, so changing it renames both. Being static,
     * package-private and not final, any class in this package can reassign it.
     */
    static String formatName = "DNA Strider";

    /**
     * Returns the name of this plugin.
     *
     * @return the name of this plugin
     */
    @Override
    public String getName() {
        return formatName + " importer";
    }

    /**
     * Returns a description of what the plugin does.
     *
     * @return a description of what the plugin does
     */
    @Override
    public String getDescription() {
        return "Provides " + formatName + " import";
    }

    /**
     * Returns the plugin version.
     *
     * @return the plugin version
     */
    @Override
    public String getVersion() {
        return "5.1.7";
    }

    /**
     * Returns the maximum Geneious API version which was considered when this plugin was compiled.
     *
     * @return the maximum Geneious API version which was considered when this plugin was compiled.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * @return the minimum Geneious API version which this plugin will run on
     */
    public String getMinimumApiVersion() {
        return "4.0";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new importer, so separate callers never receive
        // the same instance.
        return new DocumentFileImporter[] {
                new DNAStriderDocumentImporter()
        };
    }
}
