package com.nordedex.geneious.publicapi.databaseservice;

/**
 * Thrown when a database service fails, for example to search, retrieve or store documents.
 */
public class DatabaseServiceException extends Exception {

    private final boolean isNetworkConnectionError;

    /**
     * @param message                  a description of the failure, for the user
     * @param isNetworkConnectionError whether the failure came from the network connection
     */
    public DatabaseServiceException(String message, boolean isNetworkConnectionError) {
        super(message);
        this.isNetworkConnectionError = isNetworkConnectionError;
    }

    /**
     * @param cause                    the failure that caused this one
     * @param message                  a description of the failure, for the user
     * @param isNetworkConnectionError whether the failure came from the network connection
     */
    public DatabaseServiceException(Throwable cause, String message, boolean isNetworkConnectionError) {
        super(message, cause);
        this.isNetworkConnectionError = isNetworkConnectionError;
    }

    /**
     * @return whether the failure came from the network connection, so that trying again later may succeed
     */
    public boolean isNetworkConnectionError() {
        return isNetworkConnectionError;
    }
}
