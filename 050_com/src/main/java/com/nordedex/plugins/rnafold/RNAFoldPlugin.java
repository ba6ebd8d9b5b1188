/*
 * Registers the plugin with the host application by returning its name, help, description, author,
 * version and supported API range, and by exposing document viewer factories that the host queries
 * for secondary-structure display.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.io.File;

public class RNAFoldPlugin extends GeneiousPlugin {

    @Override
    public String getName() {
        return "RNAFoldPlugin";
    }


    public String getHelp() {
        return "Calculates and displays Secondary Structure for RNA " +
                "and DNA sequences or primers using the <b>Vienna</b> tools";
    }


    public String getDescription() {
        return "Calculates secondary structure for RNA and DNA sequences or primers";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
    }


    public String getAuthors() {
        return "Example Labs";
    }


    public String getVersion() {
        return "2024.0.7";
    }


    public String getMinimumApiVersion() {
        return "4.202407";
    }


    public int getMaximumApiVersion() {
        return 4;
    }


    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array holding two instances of the same factory class, one
        // constructed with true and one with false.
        return new DocumentViewerFactory[]{new RNAFoldViewerFactory(true), new RNAFoldViewerFactory(false)};
    }

}
