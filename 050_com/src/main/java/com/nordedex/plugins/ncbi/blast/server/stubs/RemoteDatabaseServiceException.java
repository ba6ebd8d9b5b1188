package com.nordedex.plugins.ncbi.blast.server.stubs;

import javax.xml.ws.WebFault;

/**
 * Fault reported by the remote BLAST database service.
 * @see RemoteOperationFaultBean
 */
@WebFault(name = "RemoteOperationFaultBean", targetNamespace = "http://blast.geneiousserver.nordedex.com/")
public class RemoteDatabaseServiceException extends Exception {
    /**
     * Holds the fault detail the service sent. No null check is made, so it may be null.
     */
    private RemoteOperationFaultBean faultInfo;

    /**
     * @param message the exception message
     * @param faultInfo the fault details sent by the service
     */
    public RemoteDatabaseServiceException(String message, RemoteOperationFaultBean faultInfo ) {
        // The message goes to Exception and the detail is kept apart. JAX-WS finds the detail
        // through getFaultInfo, so that method's name and return type must stay.
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * @param message the exception message
     * @param faultInfo the fault details sent by the service
     * @param cause the exception cause
     */
    public RemoteDatabaseServiceException(String message, RemoteOperationFaultBean faultInfo, Throwable cause ) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * @return the fault details sent by the service
     */
    public RemoteOperationFaultBean getFaultInfo(){
        return faultInfo;
    }

}
