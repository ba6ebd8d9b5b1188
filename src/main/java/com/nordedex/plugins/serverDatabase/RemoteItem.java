/*
 * Immutable holder pairing a URN string with its XML element and last-modified timestamp, all set
 * once by the constructor.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.Timestamp;

import org.jdom.Element;

public final class RemoteItem {
    public final String urn;
    public final Element xmlElement;
    public final Timestamp lastModified;

    public RemoteItem(String urn, Element xmlElement, Timestamp lastModified) {
        this.xmlElement = xmlElement;
        this.lastModified = lastModified;
        this.urn = urn;
    }
}
