package com.nordedex.iseek.databasepanel;

/**
 * A search that could not be started by the {@link DatabaseServiceModel}.
 */
public class DatabaseServiceModelException extends Exception {

    public DatabaseServiceModelException(String message) {
        super(message);
    }
}
