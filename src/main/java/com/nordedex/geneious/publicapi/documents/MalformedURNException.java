package com.nordedex.geneious.publicapi.documents;

/**
 * Thrown when a string or XML element does not hold a URN of the form urn:namespace:assigner:element.
 */
public class MalformedURNException extends Exception {

    public MalformedURNException(String message) {
        super(message);
    }
}
