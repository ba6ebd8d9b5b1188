package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An object that can be written to XML and restored from it. {@link XMLSerializer} writes the class name beside
 * the element so that the object can be recreated: either through a public constructor taking the Element, or
 * through a public no-argument constructor followed by {@link #fromXML(Element)}.
 * A class that only supports the constructor form throws UnsupportedOperationException from fromXML.
 */
public interface XMLSerializable {

    /**
     * The element name conventionally used by {@link #toXML()}. {@link XMLSerializer} renames it as needed.
     */
    String ROOT_ELEMENT_NAME = "XMLSerialisableRootElement";

    /**
     * @return an XML representation of this object
     */
    Element toXML();

    /**
     * Restores the state of this object from an element produced by {@link #toXML()}.
     *
     * @param element the element to read
     * @throws XMLSerializationException if the element cannot be read
     */
    void fromXML(Element element) throws XMLSerializationException;

    /**
     * The kinds of version information an {@link OldVersionCompatible} object reports.
     */
    enum VersionSupportType {
        /** the oldest major version that can read what this object writes for it */
        OldestVersionSerializableTo,
        /** the major version in which the format last changed in a way older versions can't read */
        FormatLastChanged,
        /** the major version in which the format last gained information older versions ignore */
        FormatLastExtended
    }

    /**
     * An XMLSerializable that can write itself in the format of an older major version.
     */
    interface OldVersionCompatible {

        /**
         * @param versionSupportType which version information to return
         * @return the major version for the given kind of version information
         */
        Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType);

        /**
         * @param version  the oldest major version that must be able to read the result
         * @param progress reports progress and cancellation
         * @return an XML representation readable by the given version
         */
        Element toXML(Geneious.MajorVersion version, ProgressListener progress);
    }
}
