/*
 * Presents one WrapperPluginData to the plugin host as a plugin. The name, description, help,
 * authors and version getters read straight from that data, and the only document operation
 * offered is a WrapperOperation built over the same data object. Instances come from the static
 * create method, which passes the data to the private constructor.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * Allows the creation of plugins which wrap a command line program for some purpose.
 */
public class WrapperPlugin extends GeneiousPlugin {

    /**
     * Supplies every descriptive value this plugin reports, and is handed to each operation it
     * creates.
     */
    private final WrapperPluginData data;

    private WrapperPlugin(WrapperPluginData data) {
        this.data = data;
    }

    public static WrapperPlugin create(WrapperPluginData data) throws DocumentOperationException {
        return new WrapperPlugin(data);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new WrapperOperation is built on every call, each given this plugin's data object.
        return new DocumentOperation[]{new WrapperOperation(data)};
    }

    @Override
    public String getName() {
        return data.getName();
    }

    @Override
    public String getDescription() {
        // The plugin description is the data's own description text, read through its
        // package-private getDescription2.
        return data.getDescription2();
    }

    public String getHelp() {
        return data.getHelp();
    }

    @Override
    public String getAuthors() {
        return data.getAuthors();
    }

    @Override
    public String getVersion() {
        return data.getVersion();
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.600";
    }


    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
