package com.nordedex.geneious.publicapi.documents;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An XMLSerializable whose serialization can take long enough to report progress.
 * A class implementing this may also declare fromXML(Element, ProgressListener), which is then used
 * when the object is restored.
 */
public interface XMLSerializableWithProgress extends XMLSerializable {

    /**
     * @param progressListener reports progress and cancellation
     * @return an XML representation of this object
     */
    Element toXML(ProgressListener progressListener);
}
