package com.nordedex.geneious.plugins;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.plugin.AbstractGeneiousPlugin;

/**
 * A plugin base class that implements the basic abstract methods in the Geneious AbstractGeneiousPlugin base class
 *
 */
public abstract class NordedexGeneiousPlugin extends AbstractGeneiousPlugin{

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return Program.getVersion();
    }

    public String getHelp() {
        return null;
    }
}
