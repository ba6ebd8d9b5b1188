package com.nordedex.core.io;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Writes values (strings, numbers, enums, arrays, maps, XMLSerializable objects) as XML elements
 * and reads them back, through {@link XMLSerializer}.
 */
public class SerializationHelper {

    /**
     * @return the value as an element; an enum constant as its name, an array as a list. A null
     * value gives an empty element.
     */
    public static Element toElement(String elementName, Object value) {
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Enum) {
            return new Element(elementName).setText(((Enum<?>) value).name());
        }
        Element element = XMLSerializer.fieldValueToElement(elementName, value);
        return element == null ? new Element(elementName) : element;
    }

    public static Element toElement(String elementName, XMLSerializable object, ProgressListener progress) {
        return XMLSerializer.classToXML(elementName, object, progress);
    }

    /**
     * @param expectedClass the class the object must be of, or null for any
     * @throws IllegalArgumentException if the object can't be read
     */
    public static XMLSerializable fromElement(Class<? extends XMLSerializable> expectedClass, Element element) {
        try {
            Class<? extends XMLSerializable> readAs = expectedClass == null ? XMLSerializable.class : expectedClass;
            return XMLSerializer.classFromXML(element, readAs);
        } catch (XMLSerializationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Reads back an array written by {@link #toElement(String, Object)}.
     */
    public static Object[] readArray(Element element) {
        Object value = XMLSerializer.getFieldValue(element);
        if (value == null) {
            return new Object[0];
        }
        return value instanceof List ? ((List<?>) value).toArray() : new Object[] {value};
    }

    /**
     * Reads back a map written by {@link #toElement(String, Object)}; a missing or empty element
     * gives an empty map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> readMap(Element element) {
        Object value = XMLSerializer.getFieldValue(element);
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return new HashMap<String, Object>();
    }
}
