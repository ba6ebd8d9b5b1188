package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * The columns a folder shows (its property fields and the field it is sorted by) and, for each document in
 * the folder, the values of those columns, in the order the documents were added.
 */
public class FolderView implements XMLSerializable {
    private List<DocumentField> propertyFields = new ArrayList<DocumentField>();
    private DocumentField defaultSortingField;
    private final Map<URN, Map<String, Object>> documentProperties = new LinkedHashMap<URN, Map<String, Object>>();
    private final List<SimpleListener> changeListeners = new CopyOnWriteArrayList<SimpleListener>();

    /**
     * @param propertyFields      the columns shown
     * @param defaultSortingField the field the folder is sorted by, or null
     */
    public FolderView(List<DocumentField> propertyFields, DocumentField defaultSortingField) {
        this.propertyFields = new ArrayList<DocumentField>(propertyFields);
        this.defaultSortingField = defaultSortingField;
    }

    /**
     * For restoring with {@link #fromXML(Element)}.
     */
    public FolderView() {
    }

    public List<DocumentField> getPropertyFields() {
        return Collections.unmodifiableList(propertyFields);
    }

    public DocumentField getDefaultSortingField() {
        return defaultSortingField;
    }

    /**
     * Records the column values of a document added to the folder.
     *
     * @param properties values keyed by field code
     */
    public void addDocumentProperties(URN urn, Map<String, Object> properties) {
        synchronized (documentProperties) {
            documentProperties.put(urn, new HashMap<String, Object>(properties));
        }
        fireChanged();
    }

    /**
     * Forgets a document removed from the folder.
     */
    public void removeDocumentProperties(URN urn) {
        boolean removed;
        synchronized (documentProperties) {
            removed = documentProperties.remove(urn) != null;
        }
        if (removed) {
            fireChanged();
        }
    }

    /**
     * @return the column values of the document, or null if it isn't in the folder view
     */
    public Map<String, Object> getPropertiesForDocument(URN urn) {
        synchronized (documentProperties) {
            Map<String, Object> properties = documentProperties.get(urn);
            return properties == null ? null : Collections.unmodifiableMap(properties);
        }
    }

    /**
     * @return the documents of the folder view, in the order they were added
     */
    public List<URN> getDocumentUrns() {
        synchronized (documentProperties) {
            return new ArrayList<URN>(documentProperties.keySet());
        }
    }

    /**
     * @param listener told whenever documents are added or removed
     */
    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    private void fireChanged() {
        for (SimpleListener listener : changeListeners) {
            listener.objectChanged();
        }
    }

    public Element toXML() {
        Element root = new Element(ROOT_ELEMENT_NAME);
        root.addContent(XMLSerializer.listToXML("propertyFields", propertyFields));
        if (defaultSortingField != null) {
            root.addContent(XMLSerializer.classToXML("defaultSortingField", defaultSortingField));
        }
        Element documents = new Element("documents");
        synchronized (documentProperties) {
            for (Map.Entry<URN, Map<String, Object>> entry : documentProperties.entrySet()) {
                Element document = XMLSerializer.fieldValuesToElement("document", entry.getValue());
                document.setAttribute("urn", entry.getKey().toString());
                documents.addContent(document);
            }
        }
        root.addContent(documents);
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        propertyFields = XMLSerializer.listFromXML(element.getChild("propertyFields"), DocumentField.class);
        Element sortingElement = element.getChild("defaultSortingField");
        defaultSortingField = sortingElement == null ? null : XMLSerializer.classFromXML(sortingElement, DocumentField.class);
        synchronized (documentProperties) {
            documentProperties.clear();
            Element documents = element.getChild("documents");
            if (documents != null) {
                for (Object child : documents.getChildren("document")) {
                    Element document = (Element) child;
                    Map<String, Object> properties = new HashMap<String, Object>();
                    XMLSerializer.fieldsFromElement(document, properties);
                    try {
                        documentProperties.put(new URN(document.getAttributeValue("urn")), properties);
                    } catch (MalformedURNException e) {
                        throw new XMLSerializationException("Bad document URN in folder view: " + document.getAttributeValue("urn"), e);
                    }
                }
            }
        }
    }
}
