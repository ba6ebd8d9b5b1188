/*
 * Immutable holder pairing a name with a JDOM element and a timestamp, all fixed in the
 * constructor.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.Timestamp;

import org.jdom.Element;

public final class ElementRecord {
    public final String name;
    public final Element element;
    public final Timestamp timestamp;

    public ElementRecord(String name, Element element, Timestamp timestamp) {
        this.element = element;
        this.timestamp = timestamp;
        this.name = name;
    }
}
