/*
 * Models an editable note type: a name, a description, a fixed code that may not contain '.', two
 * visibility flags and an ordered set of fields keyed by field code. Every setter, every field add
 * or remove, and every change reported by a registered field through the shared listener stamps
 * modifiedDate with the current time. modifiedDate therefore tracks the last edit to the type or
 * to any of its fields. toXML and fromXML round-trip this state as a "NoteType" element, and
 * createDocumentNote hands this type to a new Note.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class NoteType implements DocumentNoteType, XMLSerializable {

    private String name;
    private String code;
    private String description;

    public NoteType() {
    }

    /**
     * Name and description go through their setters, so null is rejected there. Fields are stored
     * in iteration order, and a later field with the same code replaces an earlier one in the map.
     */
    public NoteType(String name, String description, String code, List<DocumentNoteField> fields) {
        if(code == null) {
            throw new IllegalArgumentException("Code may not be null!");
        }
        if(code.contains(".")) {
            throw new IllegalArgumentException("DocumentNoteType code cannot conatin '.' characters");
        }
        setName(name);
        setDescription(description);
        this.code = code;

        for (DocumentNoteField field : fields) {
            field.addChangeListener(fieldChangeListener);
            this.fields.put(field.getCode(), field);
        }

        // Stamped last, so the timestamp covers the whole construction, including the stamps the
        // setters already made.
        modifiedDate = System.currentTimeMillis();
    }

    /**
     * Re-putting an existing code replaces the stored field but keeps that code's original
     * position, since LinkedHashMap order is unaffected by re-insertion.
     */
    public void setField(DocumentNoteField field) {
        if(field == null) {
            throw new IllegalArgumentException("field can not be null");
        }

        field.addChangeListener(fieldChangeListener);
        fields.put(field.getCode(), field);

        modifiedDate = System.currentTimeMillis();
    }

    /**
     * An unknown code leaves the map unchanged but still stamps modifiedDate.
     */
    public void removeField(String code) {
        DocumentNoteField field = fields.remove(code);
        if(field != null) {
            // Detaching the same listener instance stops edits to the removed field from bumping
            // this type's timestamp.
            field.removeChangeListener(fieldChangeListener);
        }

        modifiedDate = System.currentTimeMillis();
    }

    @Override
    public DocumentNote createDocumentNote() {
        return new Note(this);
    }

    public void setName(String name) {
        if(name == null) {
            throw new IllegalArgumentException("name can not be null");
        }
        this.name = name;
        modifiedDate = System.currentTimeMillis();
    }

    public void setDescription(String description) {
        if(description == null) {
            throw new IllegalArgumentException("description can not be null");
        }
        this.description = description;
        modifiedDate = System.currentTimeMillis();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public DocumentNoteField getField(String fieldCode) {
        return fields.get(fieldCode);
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
        modifiedDate = System.currentTimeMillis();
    }

    public boolean isDefaultVisibleInTable() {
        return isDefaultVisibleInTable;
    }

    public void setDefaultVisibleInTable(boolean defaultVisibleInTable) {
        isDefaultVisibleInTable = defaultVisibleInTable;
        modifiedDate = System.currentTimeMillis();
    }

    /**
     * Returns a new list in insertion order; changing the list does not change the type, but the
     * field objects themselves are shared.
     */
    @Override
    public List<DocumentNoteField> getFields() {
        List<DocumentNoteField> ret = new ArrayList<DocumentNoteField>();
        ret.addAll(fields.values());
        return ret;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    /**
     * Delegates to the global NoteTypeStorage instance, passing this type.
     */
    public boolean isStoredInConnectedNonLocalDatbase() {
        return NoteTypeStorage.getNoteTypeStorage().isStoredInConnectedNonLocalDatbase(this);
    }

    @Override
    public Element toXML() {
        Element doc = new Element(KEY_DOCUMENT_DEFINITION);

        Element nameElem = new Element(KEY_NAME);
        nameElem.setText(getName());
        doc.addContent(nameElem);

        Element codeElem = new Element(KEY_CODE);
        // Encoded here and decoded with Note.xmlNameDecode in fromXML.
        codeElem.setText(Note.xmlNameEncode(getCode()));
        doc.addContent(codeElem);

        Element descElem = new Element(KEY_DESCRIPTION);
        descElem.setText(getDescription());
        doc.addContent(descElem);

        Element isVisibleElem = new Element(KEY_IS_VISIBLE);
        // Booleans are written as "true" or "false", which Boolean.parseBoolean reads back.
        isVisibleElem.setText(isVisible() + "");
        doc.addContent(isVisibleElem);

        Element isVisibleInTableElem = new Element(KEY_IS_VISIBLE_IN_TABLE);
        isVisibleInTableElem.setText(isDefaultVisibleInTable() + "");
        doc.addContent(isVisibleInTableElem);

        Element modifiedElem = new Element(KEY_MODIFIED_DATE);
        modifiedElem.setText(modifiedDate + "");
        doc.addContent(modifiedElem);

        Element fieldsElem = new Element(KEY_FIELDS);
        for (DocumentNoteField f : getFields()) {
            // Each field is wrapped in a Field so it can be written through Field.toXML.
            Field field = new Field(f);
            fieldsElem.addContent(field.toXML());
        }
        doc.addContent(fieldsElem);

        return doc;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        Element nameElem = element.getChild(KEY_NAME);
        Element descElem = element.getChild(KEY_DESCRIPTION);
        Element codeElem = element.getChild(KEY_CODE);
        // The legacy isDeleted element is tested only for presence, whatever its text, and it wins
        // over isVisible: a type marked deleted loads as invisible.
        Element isDeletedElem = element.getChild(KEY_OLD_IS_DELETED);
        Element isVisibleElem = element.getChild(KEY_IS_VISIBLE); //new name
        Element isVisibleInTableElem = element.getChild(KEY_IS_VISIBLE_IN_TABLE);

        Element fieldsElem = element.getChild(KEY_FIELDS);
        // Loaded fields are added to whatever the map already holds, with the same listener wiring
        // as setField.
        for(Object obj : fieldsElem.getChildren()) {
            Element fieldElem = (Element)obj;
            Field f = new Field();
            f.fromXML(fieldElem);

            DocumentNoteField field = f.asDocumentNoteField();
            field.addChangeListener(fieldChangeListener);
            fields.put(field.getCode(), field);
        }

        // Assigned directly rather than through the setters, so loading neither null-checks these
        // values nor moves modifiedDate.
        name = nameElem.getValue();
        description = descElem.getValue();
        code = Note.xmlNameDecode(codeElem.getValue());
        // If neither visibility element is present, isVisible keeps its current value, true on a
        // fresh instance.
        if(isDeletedElem != null) {
            isVisible = false;
        } else if(isVisibleElem != null) {
            isVisible = Boolean.parseBoolean(isVisibleElem.getText());;
        }

        if(isVisibleInTableElem != null) {
            isDefaultVisibleInTable = Boolean.parseBoolean(isVisibleInTableElem.getText());
        }

        // A missing modifiedDate element leaves the current value, 0 on an instance built with the
        // no-argument constructor.
        String dateStr = element.getChildText(KEY_MODIFIED_DATE);
        if(dateStr != null) {
            modifiedDate = Long.parseLong(dateStr);
        }
    }

    private boolean isVisible = true;

    private boolean isDefaultVisibleInTable = true;

    private long modifiedDate = 0;

    /**
     * Insertion order is what getFields and toXML follow.
     */
    private Map<String, DocumentNoteField> fields = new LinkedHashMap<String, DocumentNoteField>();
    /**
     * Held in a final field so removeField can detach the exact object that was registered.
     */
    private final SimpleListener fieldChangeListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            modifiedDate = System.currentTimeMillis();
        }
    };

    /**
     * Element names of the stored XML; renaming any of them stops existing stored data from
     * loading.
     */
    private final static String KEY_DOCUMENT_DEFINITION = "NoteType";
    private final static String KEY_NAME = "name";
    private final static String KEY_DESCRIPTION = "description";
    private final static String KEY_CODE = "code";
    private final static String KEY_IS_VISIBLE = "isVisible";
    private final static String KEY_IS_VISIBLE_IN_TABLE = "isDefaultVisibleInTable";
    /**
     * Only read, never written, so it is recognised only in older stored data.
     */
    private final static String KEY_OLD_IS_DELETED = "isDeleted";
    private final static String KEY_FIELDS = "fields";
    private final static String KEY_MODIFIED_DATE = "modifiedDate";
}
