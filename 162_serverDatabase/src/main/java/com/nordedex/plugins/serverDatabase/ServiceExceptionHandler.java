/*
 * Converts any exception into a DatabaseServiceException, passes it to the subclass's handler, and
 * returns it so the caller can throw it.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

public abstract class ServiceExceptionHandler {

    public abstract void handleException(DatabaseServiceException ex);

    public final DatabaseServiceException getDatabaseServiceException(Exception ex) {
        DatabaseServiceException result = BackendSystemAccessorException.convertException(ex);
        handleException(result);
        return result;
    }
}
