package com.nordedex.geneious.publicapi.documents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.virion.jam.util.SimpleListener;

/**
 * A field of a {@link DocumentNoteType}: its name, code, value type and the constraints its values must meet.
 * Change listeners hear of every change, so a note type can track when it was last modified.
 */
public class DocumentNoteField {
    private final String name;
    private final String description;
    private final String code;
    private final Class valueType;
    private final String[] enumerationValues;
    private final boolean isVisibleByDefault;
    private List<Constraint> constraints;
    private boolean userModificationAllowed = true;
    private final List<SimpleListener> changeListeners = new CopyOnWriteArrayList<SimpleListener>();

    private DocumentNoteField(String name, String description, String code, Class valueType, String[] enumerationValues,
                              List<?> constraints, boolean isVisibleByDefault) {
        if (code == null || name == null) {
            throw new IllegalArgumentException("A note field needs a name and a code");
        }
        this.name = name;
        this.description = description;
        this.code = code;
        this.valueType = valueType;
        this.enumerationValues = enumerationValues;
        this.isVisibleByDefault = isVisibleByDefault;
        this.constraints = toConstraints(constraints);
    }

    private static List<Constraint> toConstraints(List<?> constraints) {
        List<Constraint> list = new ArrayList<Constraint>();
        if (constraints != null) {
            for (Object constraint : constraints) {
                list.add((Constraint) constraint);
            }
        }
        return list;
    }

    public static DocumentNoteField createTextNoteField(String name, String description, String code, List<?> constraints, boolean isVisibleByDefault) {
        return new DocumentNoteField(name, description, code, String.class, null, constraints, isVisibleByDefault);
    }

    public static DocumentNoteField createIntegerNoteField(String name, String description, String code, List<?> constraints, boolean isVisibleByDefault) {
        return new DocumentNoteField(name, description, code, Integer.class, null, constraints, isVisibleByDefault);
    }

    public static DocumentNoteField createDecimalNoteField(String name, String description, String code, List<?> constraints, boolean isVisibleByDefault) {
        return new DocumentNoteField(name, description, code, Double.class, null, constraints, isVisibleByDefault);
    }

    public static DocumentNoteField createDateNoteField(String name, String description, String code, List<?> constraints, boolean isVisibleByDefault) {
        return new DocumentNoteField(name, description, code, Date.class, null, constraints, isVisibleByDefault);
    }

    public static DocumentNoteField createBooleanNoteField(String name, String description, String code, boolean isVisibleByDefault) {
        return new DocumentNoteField(name, description, code, Boolean.class, null, null, isVisibleByDefault);
    }

    /**
     * A text field whose value is one of the given values.
     */
    public static DocumentNoteField createEnumeratedNoteField(String[] values, String name, String description, String code, boolean isVisibleByDefault) {
        return new DocumentNoteField(name, description, code, String.class, values.clone(), null, isVisibleByDefault);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return String, Integer, Double, Date or Boolean; String for enumerated fields
     */
    public Class getValueType() {
        return valueType;
    }

    public boolean isEnumeratedField() {
        return enumerationValues != null;
    }

    /**
     * @return the values an enumerated field can take, or null if it isn't enumerated
     */
    public String[] getEnumerationValues() {
        return enumerationValues == null ? null : enumerationValues.clone();
    }

    public boolean isVisibleByDefault() {
        return isVisibleByDefault;
    }

    public List<Constraint> getConstraints() {
        return Collections.unmodifiableList(constraints);
    }

    public void setConstraints(List<Constraint> constraints) {
        this.constraints = toConstraints(constraints);
        fireChanged();
    }

    /**
     * @return true if the value is allowed: of the value type (one of the values for enumerated fields) and
     * meeting every constraint. Null (unset) is always allowed.
     */
    public boolean isValueAllowed(Object value) {
        if (value == null) {
            return true;
        }
        if (!valueType.isInstance(value)) {
            return false;
        }
        if (enumerationValues != null) {
            boolean found = false;
            for (String enumerationValue : enumerationValues) {
                found |= enumerationValue.equals(value);
            }
            if (!found) {
                return false;
            }
        }
        for (Constraint constraint : constraints) {
            if (!constraint.isSatisfiedBy(value)) {
                return false;
            }
        }
        return true;
    }

    public boolean isUserModificationAllowed() {
        return userModificationAllowed;
    }

    /**
     * @param userModificationAllowed false if the user may only see, not edit, the values of this field
     */
    public void setUserModificationAllowed(boolean userModificationAllowed) {
        this.userModificationAllowed = userModificationAllowed;
        fireChanged();
    }

    /**
     * @return a DocumentField for showing the values of this field, e.g. as a table column
     */
    public DocumentField getDocumentFieldCopy() {
        if (enumerationValues != null) {
            final String[] values = enumerationValues.clone();
            return DocumentField.createEnumeratedField(new DocumentField.EnumerationOptions() {
                public String[] getOptions() {
                    return values.clone();
                }
            }, name, description, code, isVisibleByDefault, userModificationAllowed);
        }
        return new DocumentField(name, description, code, valueType, isVisibleByDefault, userModificationAllowed);
    }

    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }

    private void fireChanged() {
        for (SimpleListener listener : changeListeners) {
            listener.objectChanged();
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
