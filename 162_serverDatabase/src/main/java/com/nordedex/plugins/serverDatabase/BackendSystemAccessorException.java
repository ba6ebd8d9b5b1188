/*
 * Wraps low-level failures from the SQL or web-service back ends in a DatabaseServiceException and
 * decides whether each one counts as a lost connection; the message prefix follows that choice.
 * Callers go through convertException, since the constructor is private.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDatabaseException_Exception;

import java.sql.SQLException;

import javax.xml.ws.WebServiceException;

class BackendSystemAccessorException extends DatabaseServiceException {

    /**
     * @see DatabaseServiceException for an explanation of connectionLost
     */
    private BackendSystemAccessorException(Exception ex, boolean connectionLost) {
        super(ex, (connectionLost ? "Geneious lost connection to the server: " : "An error was encountered while accesing the server: ") + ex.getMessage(), connectionLost);
    }

    /**
     * An SQLException counts as connection-lost only when it is a
     * CouldNotObtainConnectionException. WebServiceException always counts as lost and
     * RemoteDatabaseException_Exception never does. Any other type prints its stack trace and
     * throws IllegalStateException instead of returning.
     */
    static BackendSystemAccessorException convertException(Exception ex) {
        if(ex instanceof SQLException) {
            if(ex instanceof CouldNotObtainConnectionException) {
                return new BackendSystemAccessorException(ex, true);
            } else {
                return new BackendSystemAccessorException(ex, false);
            }
        }
        if (ex instanceof WebServiceException) {
            return new BackendSystemAccessorException(ex, true);
        }
        if (ex instanceof RemoteDatabaseException_Exception) {
            return new BackendSystemAccessorException(ex, false);
        }
        ex.printStackTrace();
        throw new IllegalStateException("Unsupported exception type: "+ex.getClass().getName());
    }
}
