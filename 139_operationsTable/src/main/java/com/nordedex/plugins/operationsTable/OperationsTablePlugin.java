/*
 * Registers the operations table as a plugin, giving its display name, description, help text,
 * version, supported API range and the one service it contributes.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class OperationsTablePlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Operations Table";
    }

    public String getDescription() {
        return "Displays local and remote jobs and allows management of them";
    }

    public String getHelp() {
        return "The operations table displays local and remote jobs in a convenient tabular format. " +
                "The progress of running operations is displayed and they may be canceled individually or as a group. " +
                "The progress frames of running operations may also be hidden and popped out again at will. ";
    }

    public String getVersion() {
        return "5.1.7";
    }

    @Override
    public String getMinimumApiVersion() {
        // The supported range runs from "4.0" as the minimum string to 4 as the maximum integer.
        return "4.0";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new OperationsTableService instance.
        return new GeneiousService[]{new OperationsTableService()};
    }
}
