package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * The options of an operation that can run elsewhere: where it runs (the location options) and
 * the operation's own options, shown together, with the folder the results go to.
 */
public class RemoteServiceOperationOptions extends Options {
    private final OperationLocationOptions locationOptions;
    private final Options operationOptions;
    private final WritableDatabaseService resultsDestination;

    public RemoteServiceOperationOptions(OperationLocationOptions locationOptions, Options operationOptions, WritableDatabaseService resultsDestination) {
        this.locationOptions = locationOptions;
        this.operationOptions = operationOptions;
        this.resultsDestination = resultsDestination;
        addChildOptions("location", "", null, locationOptions);
        if (operationOptions != null) {
            addChildOptions("operation", "", null, operationOptions);
        }
    }

    public OperationLocationOptions getLocationOptions() {
        return locationOptions;
    }

    /**
     * @return the operation's own options, or null if it has none.
     */
    public Options getOperationOptions() {
        return operationOptions;
    }

    public WritableDatabaseService getResultsDestination() {
        return resultsDestination;
    }
}
