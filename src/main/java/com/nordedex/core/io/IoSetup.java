package com.nordedex.core.io;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Text;

/**
 * Reading and writing documents, their notes and settings as XML, through {@link XMLSerializer}.
 */
public class IoSetup {

    /**
     * Called once at start up, before any document is read. The {@link XMLSerializer} needs no
     * implementation installed, so there is nothing to set up.
     */
    public static void initialize() {
    }

    /**
     * @return the document's XML, which the document's fromXML reads back
     */
    public static Element serializeDocument(PluginDocument document, ProgressListener progress) throws XMLSerializationException {
        return XMLSerializer.classToXML(XMLSerializable.ROOT_ELEMENT_NAME, document, progress);
    }

    /**
     * @return an element holding each object as an element named itemName, or null when there are none
     */
    public static Element listToElement(String elementName, String itemName, List<? extends XMLSerializable> objects) {
        if (objects == null || objects.isEmpty()) {
            return null;
        }
        Element element = new Element(elementName);
        for (XMLSerializable object : objects) {
            element.addContent(XMLSerializer.classToXML(itemName, object));
        }
        return element;
    }

    /**
     * Reads back what {@link #listToElement} wrote; a null element gives an empty list.
     */
    public static <T> List<T> elementToList(Element element, Class<T> expectedClass) throws XMLSerializationException {
        List<T> list = new ArrayList<T>();
        if (element == null) {
            return list;
        }
        for (Object child : element.getChildren()) {
            list.add(XMLSerializer.classFromXML((Element) child, expectedClass));
        }
        return list;
    }

    public static Element mapToXml(String elementName, Map<?, ?> map) {
        Element element = XMLSerializer.fieldValueToElement(elementName, map);
        return element == null ? new Element(elementName) : element;
    }

    /**
     * Reads back what {@link #mapToXml} wrote.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> mapFromXml(Element element) {
        return (Map<K, V>) SerializationHelper.readMap(element);
    }

    /**
     * Replaces, in the text and attributes of the element and all its descendants, each URN
     * that is a key of the map by its value.
     */
    public static void replaceUrns(Element element, Map<URN, URN> replacements) {
        if (element == null || replacements.isEmpty()) {
            return;
        }
        for (Object attribute : element.getAttributes()) {
            Attribute a = (Attribute) attribute;
            a.setValue(replaceUrns(a.getValue(), replacements));
        }
        for (Object content : new ArrayList<Object>(element.getContent())) {
            if (content instanceof Element) {
                replaceUrns((Element) content, replacements);
            } else if (content instanceof Text) {
                Text text = (Text) content;
                text.setText(replaceUrns(text.getText(), replacements));
            }
        }
    }

    private static String replaceUrns(String text, Map<URN, URN> replacements) {
        if (text.indexOf("urn:") < 0 && text.indexOf("URN:") < 0) {
            return text;
        }
        for (Map.Entry<URN, URN> entry : replacements.entrySet()) {
            text = text.replace(entry.getKey().toString(), entry.getValue().toString());
        }
        return text;
    }
}
