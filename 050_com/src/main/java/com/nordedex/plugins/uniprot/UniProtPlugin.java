/*
 * Registers a plugin with the host, giving its metadata, supported plugin API version range and
 * the one service it contributes.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class UniProtPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "UniProt database";
    }

    @Override
    public String getDescription() {
        return "Provides access to UniProt's database at EBI";
    }

    @Override
    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum is a string with a finer-grained part after the major version, unlike the
     * integer maximum.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new service instance.
        return new GeneiousService[] {new UniProtService(),};
    }
}
