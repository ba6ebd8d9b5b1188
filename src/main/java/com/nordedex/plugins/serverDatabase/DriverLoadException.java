package com.nordedex.plugins.serverDatabase;

/**
 * Exception caused by not being able to load the driver required to use this connection.
 *
 */
public class DriverLoadException extends Exception {
    DriverLoadException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace survives.
     */
    DriverLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
