/*
 * Converts any exception into a BackendSystemAccessorException, passes it to the subclass's
 * handleException, then returns it for the caller to throw.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

public abstract class ServiceExceptionConverter {
    public abstract void handleException(DatabaseServiceException dse);

    public final DatabaseServiceException getDatabaseServiceException(Exception e) {
        BackendSystemAccessorException dse = BackendSystemAccessorException.convertException(e);
        handleException(dse);
        return dse;
    }
}
