/*
 * Registers the folding plugin with the host. It reports fixed name, help, description, author,
 * version and API-range strings. initialize stores the plugin and data directories, and
 * getDocumentViewerFactories passes those fields to its viewer factories. That ordering means
 * initialize must run first, or both factories receive null directories.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.io.File;

public class RNAFoldPlugin extends GeneiousPlugin {

    File pluginDirectory;
    File dataDirectory;

    @Override
    public String getName() {
        return "RNAFoldPlugin";
    }

    @Override
    public String getHelp() {
        return "RNAFoldPlugin";
    }

    @Override
    public String getDescription() {
        return "RNAFoldPlugin";
    }

    @Override
    public void initialize(File pluginDirectory, File dataDirectory){
        super.initialize(pluginDirectory, dataDirectory);
        this.pluginDirectory = pluginDirectory;
        this.dataDirectory = dataDirectory;
    }    
    
    @Override
    public String getAuthors() {
        return "Nordedex";
    }

    /**
     * @return the version number for your plugin
     */
    @Override
    public String getVersion() {
        return "5.1.7";
    }


    @Override
    public String getMinimumApiVersion() {
        return "4.0";
    }
    /**
     * Accepts API versions from "4.0" up to major version 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * @return some document viewer factories.
     * @see DocumentViewerFactory
     */
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Creates two factories that differ only in their first boolean argument and share the
        // same stored directories.
        return new DocumentViewerFactory[] {
            new RNAFoldViewerFactory(true, pluginDirectory, dataDirectory),
            new RNAFoldViewerFactory(false, pluginDirectory, dataDirectory)
        };
    }
}
