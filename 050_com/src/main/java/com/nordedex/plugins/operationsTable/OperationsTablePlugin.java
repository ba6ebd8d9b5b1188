/*
 * Registers the operations table with the plugin framework: it supplies the name, description,
 * help text and version bounds the host reads, and hands back one OperationsTableService as the
 * plugin's only service.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

public class OperationsTablePlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Operations Table";
    }

    @Override
    public String getDescription() {
        return "Displays local and remote jobs and allows management of them";
    }

    @Override
    public String getHelp() {
        return "The operations table displays local and remote jobs in a convenient tabular format. The progress of running " +
                "operations is displayed and they may be canceled individually or as a group. The progress frames of running " +
                "operations may also be hidden and popped out again at will. ";
    }

    @Override
    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }

    /**
     * The upper bound is a bare int while the lower bound above is a dotted string, so the two are
     * written in different forms.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // A new service object is built on each call, so two calls yield two separate
        // OperationsTableService instances.
        return new GeneiousService[]{
                new OperationsTableService()
        };
    }

    public List<String> getDependencies() {
        return null;
    }
}
