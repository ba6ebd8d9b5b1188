package com.nordedex.core.io;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import org.jdom.Element;

/**
 * Writes XMLSerializable objects and arrays of them as XML and reads them back, through
 * {@link XMLSerializer}. Failures to read are IllegalArgumentExceptions.
 */
public class XMLSerialiser {

    /**
     * @return the object's XML, or null if the object can't be written
     */
    public static Element toXML(String elementName, Object object) {
        if (!(object instanceof XMLSerializable)) {
            return null;
        }
        return XMLSerializer.classToXML(elementName, (XMLSerializable) object);
    }

    /**
     * @param expectedClass the class the object must be of, or null for any
     */
    public static Object fromXML(Class<?> expectedClass, Element element) {
        return SerializationHelper.fromElement(expectedClass == null ? null : expectedClass.asSubclass(XMLSerializable.class), element);
    }

    /**
     * Reads the element into the given object.
     *
     * @return the object
     */
    public static Object restoreFromElement(XMLSerializable object, Element element) {
        try {
            object.fromXML(element);
        } catch (XMLSerializationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return object;
    }

    public static Element arrayToElement(String elementName, Object[] objects) {
        return SerializationHelper.toElement(elementName, objects);
    }

    public static Object[] arrayFromElement(Element element) {
        return SerializationHelper.readArray(element);
    }
}
