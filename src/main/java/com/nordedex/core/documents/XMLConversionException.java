package com.nordedex.core.documents;

/**
 * Thrown when a field value cannot be converted from or to its XML element.
 */
public class XMLConversionException extends Exception {

    public XMLConversionException(String message) {
        super(message);
    }
}
