package com.nordedex.core.documents;

/**
 * Thrown when the plugin document inside an annotated document cannot be loaded: its XML could
 * not be read or serialised, or there is not enough memory to hold it.
 */
public class DocumentLoadException extends Exception {

    public DocumentLoadException(String message) {
        super(message);
    }

    public DocumentLoadException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public DocumentLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
