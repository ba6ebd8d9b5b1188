package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.util.Collections;
import java.util.List;

/**
 * Hands out the folder actions (new, delete, move, rename...) every {@link WritableDatabaseService} offers.
 * The program installs the implementation at start-up.
 */
public class WritableDatabaseServiceActionsProvider {
    private static Implementation implementation;

    private WritableDatabaseServiceActionsProvider() {
    }

    public interface Implementation {
        List<GeneiousAction> getActions(WritableDatabaseService service);
    }

    public static void setImplementation(Implementation implementation) {
        WritableDatabaseServiceActionsProvider.implementation = implementation;
    }

    /**
     * @return the folder actions for the service; none before the implementation is installed
     */
    public static List<GeneiousAction> getActions(WritableDatabaseService service) {
        if (implementation == null) {
            return Collections.emptyList();
        }
        return implementation.getActions(service);
    }
}
