/*
 * Holds one note's field values, keyed by field code, and writes them to and reads them from a
 * JDOM element. The note type is looked up lazily from its code, so a note read from XML needs
 * only the code; fromXML clears that cached type. The type code and field codes go through
 * xmlNameEncode so any string can be an element name, and xmlNameDecode reverses it on reading.
 * Each value is written with its class name, so parseValue can restore Integer, Double, Boolean
 * and Date values; any other class comes back as its text.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * A note attached to an annotated document: the values of the fields of one {@link NoteType},
 * keyed by field code. The fields themselves are those of the note type, looked up by its code.
 */
public class Note implements DocumentNote, XMLSerializable {

    private static final String KEY_NOTE_TYPE = "noteTypeCode";
    private static final String KEY_FIELDS = "fields";
    private static final String KEY_TYPE = "type";

    private String noteTypeCode;
    /**
     * Null until first looked up, and stays null while the code matches no registered type.
     */
    private DocumentNoteType noteType;
    /**
     * Insertion order is kept, so toXML writes values in the order they were first set; null
     * values are never stored.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * For XML deserialization only.
     */
    public Note() {
    }

    public Note(NoteType noteType) {
        this.noteType = noteType;
        this.noteTypeCode = noteType.getCode();
    }

    private DocumentNoteType getNoteType() {
        // An unknown code leaves the field null, so the lookup is retried on every later call.
        if(noteType == null) {
            noteType = DocumentNoteUtilities.getNoteType(noteTypeCode);
        }
        return noteType;
    }

    @Override
    public String getNoteTypeCode() {
        return noteTypeCode;
    }

    @Override
    public String getName() {
        DocumentNoteType type = getNoteType();
        // Falls back to the raw code when the type can't be found.
        return type == null ? noteTypeCode : type.getName();
    }

    /**
     * @return the fields of this note's type, or no fields when the type is unknown here
     */
    @Override
    public List<DocumentNoteField> getFields() {
        DocumentNoteType type = getNoteType();
        return type == null ? new ArrayList<DocumentNoteField>() : type.getFields();
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        return values.get(fieldCode);
    }

    /**
     * @return false when the note type has no such field or the field does not allow the value
     */
    @Override
    public boolean setFieldValue(String fieldCode, Object value) {
        DocumentNoteType type = getNoteType();
        DocumentNoteField field = type == null ? null : type.getField(fieldCode);
        // With an unknown type every set fails, because no field can be found.
        if(field == null || !field.isValueAllowed(value)) {
            return false;
        }
        // A null value the field allows clears the entry instead, since toXML calls getClass on
        // every stored value.
        if(value == null) {
            values.remove(fieldCode);
        }
        else {
            values.put(fieldCode, value);
        }
        return true;
    }

    @Override
    public Element toXML() {
        Element element = new Element("note");
        element.addContent(new Element(KEY_NOTE_TYPE).setText(xmlNameEncode(noteTypeCode)));
        Element fieldsElement = new Element(KEY_FIELDS);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            Element valueElement = new Element(xmlNameEncode(entry.getKey()));
            valueElement.setAttribute(KEY_TYPE, value.getClass().getName());
            // Dates are written as epoch milliseconds, which parseValue reads back with
            // Long.parseLong.
            valueElement.setText(value instanceof Date ? Long.toString(((Date) value).getTime()) : value.toString());
            fieldsElement.addContent(valueElement);
        }
        element.addContent(fieldsElement);
        return element;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        String code = element.getChildText(KEY_NOTE_TYPE);
        if(code == null) {
            throw new XMLSerializationException("Note has no note type code");
        }
        noteTypeCode = xmlNameDecode(code);
        // Dropping the cached type makes the next access look up the newly read code.
        noteType = null;
        values.clear();
        Element fieldsElement = element.getChild(KEY_FIELDS);
        if(fieldsElement == null) {
            return;
        }
        for (Object o : fieldsElement.getChildren()) {
            Element valueElement = (Element) o;
            // Values read here bypass isValueAllowed, so they are not checked against the note
            // type's fields.
            values.put(xmlNameDecode(valueElement.getName()), parseValue(valueElement.getAttributeValue(KEY_TYPE), valueElement.getText()));
        }
    }

    private static Object parseValue(String typeName, String text) throws XMLSerializationException {
        try {
            if(Integer.class.getName().equals(typeName)) {
                return Integer.valueOf(text);
            }
            if(Double.class.getName().equals(typeName)) {
                return Double.valueOf(text);
            }
            if(Boolean.class.getName().equals(typeName)) {
                // Never throws: any text other than "true" (ignoring case) gives false.
                return Boolean.valueOf(text);
            }
            if(Date.class.getName().equals(typeName)) {
                return new Date(Long.parseLong(text));
            }
        } catch(NumberFormatException e) {
            throw new XMLSerializationException("Invalid note value " + text + " of type " + typeName, e);
        }
        // A missing or unlisted type name keeps the value as a String.
        return text;
    }

    /**
     * Turns any text into a valid XML element name: letters, digits, '-' and '.' stay (not as
     * the first character), '_' becomes "__" and every other character "_" + 4 hex digits.
     */
    public static String xmlNameEncode(String name) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only ASCII letters may start a name, and digits, '-' and '.' may follow, so "a1"
            // stays "a1" but "1a" becomes "_0031a".
            boolean plain = (c < 128 && Character.isLetter(c)) || (i > 0 && c < 128 && (Character.isDigit(c) || c == '-' || c == '.'));
            if(plain) {
                builder.append(c);
            }
            else if(c == '_') {
                builder.append("__");
            }
            else {
                // Four hex digits cover every char value, so decoding always reads exactly four.
                builder.append('_').append(String.format("%04x", (int) c));
            }
        }
        // An empty name becomes "_", the one encoding xmlNameDecode maps back to "".
        if(builder.length() == 0) {
            builder.append("_");
        }
        return builder.toString();
    }

    /**
     * The reverse of {@link #xmlNameEncode(String)}.
     */
    public static String xmlNameDecode(String name) {
        // Encoding never produces a lone "_" for a non-empty name, because '_' becomes "__" and
        // escapes are five characters long.
        if(name.equals("_")) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if(c != '_') {
                builder.append(c);
            }
            else if(i + 1 < name.length() && name.charAt(i + 1) == '_') {
                builder.append('_');
                i++;
            }
            else if(i + 4 < name.length()) {
                builder.append((char) Integer.parseInt(name.substring(i + 1, i + 5), 16));
                i += 4;
            }
            else {
                // A trailing underscore without a full escape after it is kept as it is.
                builder.append(c);
            }
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        // Shows the type's name, or the type code when the type is unknown.
        return getName();
    }
}
