package com.nordedex.geneious.publicapi.documents;

/**
 * Thrown when an object cannot be written to or restored from XML.
 */
public class XMLSerializationException extends Exception {

    public XMLSerializationException(String message) {
        super(message);
    }

    public XMLSerializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public XMLSerializationException(Throwable cause) {
        super(cause);
    }
}
