package com.nordedex.geneious.publicapi.runtime.config;

/**
 * Thrown when the runtime configuration file cannot be created, read or written.
 */
public class PersistencyException extends RuntimeException {
    public PersistencyException(String message, Throwable cause) {
        super(message, cause);
    }
}
