/*
 * Keeps a document's field values by code, its displayable fields, its URN and its creation date,
 * and round-trips them through a JDOM element. Both collections share the fieldValues monitor, so
 * readers get copies or snapshots and fromXML swaps in fully parsed contents in one locked step.
 * toXML writes the urn, created, fields and displayableFields children in that order, and fromXML
 * looks each up by name. Field values are converted by XMLSerializer, which also works out the
 * version support from them.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A PluginDocument that keeps its field values by code, its displayable fields, its URN and its creation date,
 * and writes them all in {@link #toXML()}. Subclasses add their own content to the element returned by
 * super.toXML() and read it back after calling super.fromXML().
 */
public abstract class AbstractPluginDocument implements PluginDocument, XMLSerializable.OldVersionCompatible {

    /**
     * fromXML finds children by these exact names, so renaming one would stop XML written under
     * the old names from being read back.
     */
    private static final String URN_ELEMENT = "urn";
    private static final String CREATED_ELEMENT = "created";
    private static final String FIELDS_ELEMENT = "fields";
    private static final String DISPLAYABLE_FIELDS_ELEMENT = "displayableFields";
    private static final String FIELD_ELEMENT = "field";

    /**
     * Insertion order is kept, so toXML writes fields in the order they were first set; this map
     * is also the lock for displayableFields.
     */
    private final Map<String, Object> fieldValues = new LinkedHashMap<String, Object>();
    private final List<DocumentField> displayableFields = new ArrayList<DocumentField>();
    private URN urn;
    private Date creationDate;

    protected AbstractPluginDocument() {
        this(null, null);
    }

    /**
     * @param creationDate the creation date; null means now
     * @param urn          the URN of the document, or null
     */
    protected AbstractPluginDocument(Date creationDate, URN urn) {
        // A null date becomes the construction time, so only fromXML can later change it.
        this.creationDate = creationDate != null ? creationDate : new Date();
        this.urn = urn;
    }

    public URN getURN() {
        return urn;
    }

    public void setURN(URN urn) {
        this.urn = urn;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @return the fields added through addDisplayableField or setFieldValue(DocumentField, Object)
     */
    public List<DocumentField> getDisplayableFields() {
        // Returns a copy so callers can iterate without holding the lock while other threads add
        // fields.
        synchronized (fieldValues) {
            return new ArrayList<DocumentField>(displayableFields);
        }
    }

    /**
     * Adds the field to the displayable fields, unless a field with the same code is already there.
     */
    public void addDisplayableField(DocumentField field) {
        synchronized (fieldValues) {
            // Duplicates are found by code alone: after adding a field with code "len", a second
            // field with code "len" but another name is dropped.
            for (DocumentField displayableField : displayableFields) {
                if (displayableField.getCode().equals(field.getCode())) {
                    return;
                }
            }
            displayableFields.add(field);
        }
    }

    public Object getFieldValue(String fieldCode) {
        synchronized (fieldValues) {
            return fieldValues.get(fieldCode);
        }
    }

    /**
     * @param fieldCode the code of the field
     * @param value     the new value; null removes the value
     */
    public void setFieldValue(String fieldCode, Object value) {
        synchronized (fieldValues) {
            // Nulls never enter the map, so toXML writes no null values and getFieldValue gives
            // null for both unset and cleared codes.
            if (value == null) {
                fieldValues.remove(fieldCode);
            } else {
                fieldValues.put(fieldCode, value);
            }
        }
    }

    /**
     * Sets the value of the field and makes it displayable.
     */
    public void setFieldValue(DocumentField field, Object value) {
        // Holding the lock over both calls means no other thread sees the field as displayable
        // without its value; the inner synchronized blocks re-enter the same monitor.
        synchronized (fieldValues) {
            addDisplayableField(field);
            setFieldValue(field.getCode(), value);
        }
    }

    /**
     * @return the latest version needed to read any of this document's field values
     */
    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
        Object[] values;
        // The values are copied under the lock and the version is worked out outside it.
        synchronized (fieldValues) {
            values = fieldValues.values().toArray();
        }
        return XMLSerializer.getVersionSupport(versionSupportType, values);
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener progress) {
        Element root = new Element(ROOT_ELEMENT_NAME);
        // A null URN or date writes no element, and fromXML then keeps whatever the document
        // already had.
        if (urn != null) {
            root.addContent(urn.toXML(URN_ELEMENT));
        }
        if (creationDate != null) {
            root.addContent(XMLSerializer.fieldValueToElement(version, CREATED_ELEMENT, creationDate));
        }
        Element fieldsElement = new Element(FIELDS_ELEMENT);
        Element displayableFieldsElement = new Element(DISPLAYABLE_FIELDS_ELEMENT);
        synchronized (fieldValues) {
            for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
                fieldsElement.addContent(XMLSerializer.fieldValueToElement(version, entry.getKey(), entry.getValue()));
            }
            for (DocumentField field : displayableFields) {
                displayableFieldsElement.addContent(XMLSerializer.classToXML(FIELD_ELEMENT, field));
            }
        }
        root.addContent(fieldsElement);
        root.addContent(displayableFieldsElement);
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        Element urnElement = element.getChild(URN_ELEMENT);
        if (urnElement != null) {
            try {
                urn = URN.fromXML(urnElement);
            } catch (MalformedURNException e) {
                throw new XMLSerializationException("Invalid document URN", e);
            }
        }
        Element createdElement = element.getChild(CREATED_ELEMENT);
        if (createdElement != null) {
            try {
                // A created element holding a non-date value fails the cast with a
                // ClassCastException, reported as an invalid creation date.
                creationDate = (Date) XMLSerializer.getFieldValue(createdElement);
            } catch (RuntimeException e) {
                throw new XMLSerializationException("Invalid creation date", e);
            }
        }
        // Everything is parsed into locals first, so a failure partway through leaves the current
        // fields untouched.
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        List<DocumentField> fields = new ArrayList<DocumentField>();
        Element fieldsElement = element.getChild(FIELDS_ELEMENT);
        if (fieldsElement != null) {
            try {
                XMLSerializer.fieldsFromElement(fieldsElement, values);
            } catch (IllegalArgumentException e) {
                // An XMLSerializationException wrapped by XMLSerializer is rethrown as is, so the
                // caller sees the original error.
                if (e.getCause() instanceof XMLSerializationException) {
                    throw (XMLSerializationException) e.getCause();
                }
                throw new XMLSerializationException(e.getMessage(), e);
            }
        }
        Element displayableFieldsElement = element.getChild(DISPLAYABLE_FIELDS_ELEMENT);
        if (displayableFieldsElement != null) {
            for (Object child : displayableFieldsElement.getChildren(FIELD_ELEMENT)) {
                fields.add(XMLSerializer.classFromXML((Element) child, DocumentField.class));
            }
        }
        // Clearing and refilling under one lock means readers see the old set or the new set,
        // never a mix; a missing fields element therefore empties the values.
        synchronized (fieldValues) {
            fieldValues.clear();
            fieldValues.putAll(values);
            displayableFields.clear();
            displayableFields.addAll(fields);
        }
    }
}
