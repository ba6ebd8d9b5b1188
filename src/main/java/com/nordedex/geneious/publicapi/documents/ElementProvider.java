package com.nordedex.geneious.publicapi.documents;

import java.io.IOException;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Supplies an XML element, typically a document's XML, when it is needed rather than up front.
 */
public interface ElementProvider {

    /**
     * @param progressListener reports progress and cancellation of the read
     * @return the element
     * @throws IOException if the element can't be read
     */
    Element getElement(ProgressListener progressListener) throws IOException;
}
