/*
 * Describes one document field: its display name, code, description, value class, allowed count
 * range, default visibility and editability, plus an optional enumerated value set and value
 * constraints. Instances are built from explicit arguments, stored preferences, a DocumentField or
 * a DocumentNoteField. They can be turned back into either API type, or written to and read from a
 * JDOM element by toXML and fromXML, which agree on the defaults they leave out. Equality uses
 * only the name, code and description. Static helpers filter and search lists of fields by
 * visibility or by code.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import org.jdom.Attribute;
import org.jdom.Element;

public class Field implements java.io.Serializable, XMLSerializable {
    /**
     * Builds a single-valued (1..1), unordered, non-enumerated field with no constraints; the two
     * flags set visibility and editability.
     */
    public Field(String name, String description, String code, Class type,
                 boolean defaultVisible, boolean isEditable) {
        this(name, description, code, type, null, false, 1, 1, defaultVisible, isEditable);
    }
    
    public Field(String name, String description, String code, Class type, boolean defaultVisible) {
        this(name, description, code, type, null, false, 1, 1, defaultVisible, false);
    }

    /**
     * Visible by default and not editable.
     */
    public Field(String name, String description, String code, Class type) {
        this(name, description, code, type, null, false, 1, 1, true, false);
    }

    /**
     * Leaves every property at its Java default: null strings and type, counts of 0, flags false.
     * equals and hashCode need the name, code and description to be set first, through setField or
     * fromXML.
     */
    public Field() {
    }

    /**
     * Reads only the name, description, code and three flags from the node. Editability stays
     * false, and no value set or constraints are loaded.
     */
    public Field(Preferences note) {
        name = note.get("name", null);
        description = note.get("description", null);
        code = note.get("code", null);

        boolean isNumerical = note.getBoolean("isNumerical", false);
        boolean isDate = note.getBoolean("isDate", false);
        defaultVisible = note.getBoolean("defaultVisible",true);
        isOrdered = false;

        // isNumerical takes precedence over isDate: with both true the type is Number, and with
        // neither it is String.
        type = isNumerical ? Number.class :  isDate ? Date.class : String.class;
        minCount = 1;
        maxCount = 1;
    }

    public Field(DocumentField documentField){
        this(documentField.name, documentField.description, documentField.code, documentField.type, documentField.defaultVisible, documentField.isEditable);
        // getOptions is called once here, so the value set is whatever the options held at
        // construction.
        if(documentField.enumerationOptions != null) {
            setEnumeratedType(true, documentField.enumerationOptions.getOptions());
        }
    }

    /**
     * A field with the name, code, type, values and constraints of a note field.
     */
    public Field(DocumentNoteField noteField) {
        this(noteField.getName(), noteField.getDescription(), noteField.getCode(), noteField.getValueType(), noteField.isVisibleByDefault(), noteField.isUserModificationAllowed());
        if(noteField.isEnumeratedField()) {
            setEnumeratedType(true, noteField.getEnumerationValues());
        }
        // getConstraints must not return null. An empty list leaves constraints null rather than
        // making a zero-length array.
        List<Constraint> noteConstraints = noteField.getConstraints();
        if(!noteConstraints.isEmpty()) {
            setConstraints(noteConstraints.toArray(new Constraint[noteConstraints.size()]));
        }
    }

    /**
     * The note field with this field's name, code, type, values and constraints.
     */
    public DocumentNoteField asDocumentNoteField() {
        // Picks a factory by exact class. Enumeration comes first, whatever the type, then
        // Integer, Double, Date and Boolean. Any other class, such as Long, Number, String or URN,
        // becomes a text note field. Enumerated and boolean note fields receive no constraints.
        List<Constraint> constraintList = constraints == null ? null : Arrays.asList(constraints);
        DocumentNoteField noteField;
        if(isEnumeratedType()) {
            noteField = DocumentNoteField.createEnumeratedNoteField(valueSet, name, description, code, defaultVisible);
        } else if(type == Integer.class) {
            noteField = DocumentNoteField.createIntegerNoteField(name, description, code, constraintList, defaultVisible);
        } else if(type == Double.class) {
            noteField = DocumentNoteField.createDecimalNoteField(name, description, code, constraintList, defaultVisible);
        } else if(type == Date.class) {
            noteField = DocumentNoteField.createDateNoteField(name, description, code, constraintList, defaultVisible);
        } else if(type == Boolean.class) {
            noteField = DocumentNoteField.createBooleanNoteField(name, description, code, defaultVisible);
        } else {
            noteField = DocumentNoteField.createTextNoteField(name, description, code, constraintList, defaultVisible);
        }
        // Editability is applied after creation because no factory takes it.
        noteField.setUserModificationAllowed(isEditable);
        return noteField;
    }

    public Field(String name, String description, String code, Class type, int minCount, int maxCount) {
        this(name, description, code, type, null, false, minCount, maxCount, true, false);
    }

    public Field(String name, String description, String code, Class type, String[] values, boolean isOrdered) {
       this(name, description, code, type, values, isOrdered, 1, 1, true, false);
    }

    /**
     * Enumeration and constraints are not set here; use setEnumeratedType and setConstraints.
     */
    public Field(String name, String description, String code, Class type, String[] values, boolean isOrdered, int minCount, int maxCount, boolean defaultVisible, boolean isEditable) {
        setField(name, description, code, type, isOrdered, minCount, maxCount, defaultVisible, isEditable);
    }

    /**
     * Passes through the current defaultVisible and isEditable, so callers who want other flags
     * must assign those fields first, as fromXML does. isOrdered becomes false.
     */
    private void setField(String name, String description, String code, Class type, int minCount, int maxCount) {
        setField(name, description, code, type, false, minCount, maxCount, defaultVisible, isEditable);
    }

    /**
     * Works like the overload above, but also resets both counts to 1.
     */
    private void setField(String name, String description, String code, Class type) {
        setField(name, description, code, type, false, 1, 1, defaultVisible, isEditable);
    }

    /**
    * Allows the parameters to be set without creating a new object.  This method
    * automatically overrides any information held by the previous field, so be careful
    * when using it!
    */
    public void setField(String name, String description, String code, Class type, boolean isOrdered, int minCount, int maxCount, boolean defaultVisible, boolean isEditable) {
        // Enumeration and constraints are left as they were.
        this.name = name;
        this.description = description;
        this.code = code;
        this.type = type;
        this.isOrdered = isOrdered;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.defaultVisible = defaultVisible;
        this.isEditable = isEditable;
    }

    public static Field createStringField(String name, String description, String code) {
        return new Field(name, description, code, String.class);
    }

    /**
     * Each null argument is replaced by its own default; non-null arguments are kept as given.
     */
    public static Field createURNField(String name, String description, String code) {
        if(description == null) {
            description = "The universal resource name";
        }
        if(name == null) {
            name = "URN";
        }
        if(code == null) {
            code = "urn";
        }
        return new Field(name, description, code, URN.class);
    }

    public static Field createDateField(String name, String description, String code) {
        return new Field(name, description, code, Date.class);
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public Class getType() {
        return type;
    }

    public boolean isOrdered() {
        return isOrdered;        
    }

    public int getMinCount() {
        return minCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public String[] getValueSet() {
        return valueSet;
    }

    public boolean isVisibleByDefault() {return defaultVisible;}

    public boolean isEditable() {return isEditable;}
    public DocumentField asDocumentField()
    {
        DocumentField field = new DocumentField(name, description, code, type, defaultVisible, isEditable);
        // The options read the value set on every call, so later setEnumeratedType calls on this
        // Field show through the returned DocumentField.
        if(isEnumeratedType()){
            field.enumerationOptions = new DocumentField.EnumerationOptions() {
                @Override
                public String[] getOptions() {
                    return Field.this.getValueSet();
                }
            };
        }
        return field;
    }

    /**
     * Compares codes only, unlike equals; f and f.code must be non-null.
     */
    public boolean same(Field f) {
        return f.code.equals(code);
    }

    private String name;
    private String code;
    private String description;
    private Class type;
    private boolean isOrdered;
    private int minCount;
    private int maxCount;
    private boolean defaultVisible;
    private boolean isEditable;
    /**
     * Non-null only while the field is enumerated, as setEnumeratedType enforces.
     */
    private String[] valueSet;

    public String toString(){
        return name;
    }

    /**
     * Type, counts, flags, value set and constraints are ignored, so two fields that differ only
     * in type are equal. The other field's name, code and description must be non-null.
     */
    public boolean equals(Object o) {
        if(o instanceof Field) {
            Field f = (Field)o;
            if(f.name.equals(name) && f.code.equals(code) && f.description.equals(description)) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Built from the same three strings as equals, so equal fields hash alike; all three must be
     * non-null on this field.
     */
    public int hashCode() {
        return name.hashCode() ^ code.hashCode() ^ description.hashCode();
    }

    public static final String KEY_FIELD = "field";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_CODE = "code";
    public static final String KEY_TYPE = "type";
    public static final String KEY_MIN_COUNT = "minCount";
    public static final String KEY_MAX_COUNT = "maxCount";
    public static final String KEY_VALUE_SET = "valueSet";
    public static final String KEY_VALUE = "value";
    public static final String KEY_CONSTRAINTS = "constraints";
    public static final String KEY_CONSTRAINT = "constraint";
    public static final String KEY_ENUMERATED_TYPE = "enumeratedType";
    /**
     * Element names used only by toXML and fromXML.
     */
    private static final String KEY_DEFAULT_VISIBLE = "visible";
    private static final String KEY_EDITABLE = "editable";

    /**
     * Writes optional parts only when they differ from the defaults fromXML assumes. The
     * enumeratedType attribute appears only when true, minCount and maxCount only when not 1,
     * visible only when false, and editable only when true. The type is stored as its class name
     * so that Class.forName can load it.
     */
    public Element toXML() {
        Element fieldElement = new Element(KEY_FIELD);
        Field aField = this;    //TODO What is the point of this?
        if(isEnumeratedType()) {
            fieldElement.setAttribute(KEY_ENUMERATED_TYPE, ""+isEnumeratedType());
        }

        Element nameElem = new Element(KEY_NAME);
        nameElem.setText(aField.getName());
        fieldElement.addContent(nameElem);

        Element descElem = new Element(KEY_DESCRIPTION);
        descElem.setText(aField.getDescription());
        fieldElement.addContent(descElem);

        Element codeElem = new Element(KEY_CODE);
        codeElem.setText(aField.getCode());
        fieldElement.addContent(codeElem);

        // For example, a 0..5 field writes minCount 0 and maxCount 5, while a 1..1 field writes
        // neither.
        if(aField.getMinCount() != 1) {
            Element minCountElem = new Element(KEY_MIN_COUNT);
            minCountElem.setText(String.valueOf(aField.getMinCount()));
            fieldElement.addContent(minCountElem);
        }

        if(aField.getMaxCount() != 1) {
            Element maxCountElemt = new Element(KEY_MAX_COUNT);
            maxCountElemt.setText(String.valueOf(aField.getMaxCount()));
            fieldElement.addContent(maxCountElemt);
        }

        if (!defaultVisible) {
            Element defaultVisibleElement = new Element(KEY_DEFAULT_VISIBLE);
            defaultVisibleElement.setText(String.valueOf(defaultVisible));
            fieldElement.addContent(defaultVisibleElement);
        }

        if(isEditable) {
            Element editableElem = new Element(KEY_EDITABLE);
            editableElem.setText(String.valueOf(isEditable));
            fieldElement.addContent(editableElem);
        }

        Element typeElem = new Element(KEY_TYPE);
        typeElem.setText(aField.getType().getName());
        fieldElement.addContent(typeElem);

        if(aField.isEnumeratedType()) {
            Element valueSetElem = new Element(KEY_VALUE_SET);
            // The value set must be non-null whenever the field is enumerated.
            for( String value : aField.getValueSet()) {
                Element valueElem = new Element(KEY_VALUE);
                valueElem.setText(value);
                valueSetElem.addContent(valueElem);
            }
            fieldElement.addContent(valueSetElem);
        }

        Constraint[] constraints = aField.getConstraints();
        if(constraints != null) {
            Element constraintsElem = new Element(KEY_CONSTRAINTS);
            for (Constraint constraint : constraints) {
                Element conditionElem = new Element("condition");
                conditionElem.setText(constraint.getCondition().name());
                Element operandElem = new Element("operand");
                // Dates use the shared xmlDateFormat so that parseConstraint can read them back;
                // every other operand is written with toString.
                operandElem.setText(aField.getType() == Date.class ? DocumentSerializer.xmlDateFormat.format(constraint.getOperand()) : constraint.getOperand().toString());
                Element constraintElem = new Element(KEY_CONSTRAINT);
                constraintElem.addContent(conditionElem);
                constraintElem.addContent(operandElem);
                constraintsElem.addContent(constraintElem);
            }
            fieldElement.addContent(constraintsElem);
        }

        return fieldElement;
    }

    public void fromXML(Element fieldElement) {
        // The name, code and description children are required. If one is missing, getChild
        // returns null and the read throws.
        String name = fieldElement.getChild(KEY_NAME).getValue();
        String code = fieldElement.getChild(KEY_CODE).getValue();
        String description = fieldElement.getChild(KEY_DESCRIPTION).getValue();
        Class type = String.class;
        try{
            // An unknown class name prints the trace and leaves the type as String.
            type = Class.forName(fieldElement.getChild(KEY_TYPE).getValue());
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }

        Attribute enumeratedTypeAttr = fieldElement.getAttribute(KEY_ENUMERATED_TYPE);
        boolean isEnumeratedType = false;
        if(enumeratedTypeAttr!=null) {
            // Only the exact text "true" enables enumeration. The visible and editable flags below
            // go through Boolean.parseBoolean, which ignores case.
            isEnumeratedType = enumeratedTypeAttr.getValue().equals("true");
        }
        
        Element maxCountEl = fieldElement.getChild(KEY_MAX_COUNT);
        int maxCount = 1;
        if(maxCountEl != null) {
            // Non-numeric text throws NumberFormatException.
            maxCount = Integer.parseInt(maxCountEl.getValue());
        }

        Element minCountEl = fieldElement.getChild(KEY_MIN_COUNT);
        int minCount = 1;
        if(minCountEl != null) {
            minCount = Integer.parseInt(minCountEl.getValue());
        }

        Element visibleEl = fieldElement.getChild(KEY_DEFAULT_VISIBLE);
        // These two fields are assigned before setField below because its short overloads pass the
        // current values through.
        defaultVisible = true;
        if (visibleEl != null) {
            defaultVisible = Boolean.parseBoolean(visibleEl.getValue());
        }
        
        Element editableEl = fieldElement.getChild(KEY_EDITABLE);
        isEditable = false;
        if(editableEl != null) {
            isEditable = Boolean.parseBoolean(editableEl.getValue());
        }

        Constraint[] constraints = null;
        if(fieldElement.getChild(KEY_CONSTRAINTS) != null) {
            // Each child is read as a constraint with condition and operand children, kept in
            // document order.
            List constraintElems = fieldElement.getChild(KEY_CONSTRAINTS).getChildren();
            constraints = new Constraint[constraintElems.size()];
            for(int i = 0; i < constraintElems.size(); i++) {
                Element constraintEl = (Element)constraintElems.get(i);
                constraints[i] = parseConstraint(type, constraintEl.getChild("condition").getValue(), constraintEl.getChild("operand").getValue());
            }
        }

        String[] valueSet = null;
        if(isEnumeratedType) {
            Element valueSetEl = fieldElement.getChild(KEY_VALUE_SET);
            // An enumerated field without a valueSet element throws here.
            List valueElems = valueSetEl.getChildren();
            valueSet = new String[valueElems.size()];
            for(int i = 0; i < valueElems.size(); i++) {
                Element valueElem = (Element)valueElems.get(i);
                valueSet[i] = valueElem.getValue();
            }
        }
        // With maxCount 1, the shorter overload sets both counts to 1; otherwise both parsed
        // counts are kept.
        if(maxCount == 1) {
            setField(name, description, code, type);
        }
        else {
            setField(name, description, code, type, minCount, maxCount);
        }
        // Set after setField, which leaves enumeration and constraints untouched.
        setEnumeratedType(isEnumeratedType, valueSet);
        setConstraints(constraints);
    }

    private boolean enumeratedType = false;
    /**
     * Turning enumeration off discards the values: (false, {"a"}) stores null.
     */
    public void setEnumeratedType(boolean isEnumeratedType, String[] values) {
        this.enumeratedType = isEnumeratedType;
        this.valueSet = isEnumeratedType ? values : null;
    }

    public boolean isEnumeratedType() {
        return enumeratedType;
    }
    
    public void setConstraints(Constraint[] constraints) {
        // Stores the array as given; null means no constraints.
        this.constraints = constraints;
    }

    public Constraint[] getConstraints() {
        return constraints;
    }

    private Constraint[] constraints;

    /**
     * @param type the class of the field's values, which the operand is read as
     * @param condition the name of a {@link Condition}
     * @param operand as written by toXML: a date in the {@link DocumentSerializer#xmlDateFormat}, other values by toString
     * @throws IllegalArgumentException if the condition or operand can't be read
     */
    private static Constraint parseConstraint(Class type, String condition, String operand) {
        Condition c = Condition.valueOf(condition);
        Object value;
        // String-length conditions always take an Integer operand, whatever the field type. For
        // example, a String field with STRING_LENGTH_LESS_THAN and " 10" yields 10. Number parsing
        // trims spaces, and NumberFormatException is a subclass of IllegalArgumentException.
        if (c == Condition.STRING_LENGTH_GREATER_THAN || c == Condition.STRING_LENGTH_LESS_THAN || type == Integer.class) {
            value = Integer.valueOf(operand.trim());
        } else if (type == Long.class) {
            value = Long.valueOf(operand.trim());
        } else if (type == Double.class) {
            value = Double.valueOf(operand.trim());
        } else if (type == Date.class) {
            try {
                // Date operands are parsed without trimming.
                value = DocumentSerializer.xmlDateFormat.parse(operand);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Invalid date: " + operand, e);
            }
        } else {
            // Any other type, such as String or URN, keeps the operand text unchanged.
            value = operand;
        }
        return Constraint.createConstraint(type, c, value);
    }

    /**
     * Returns a collection of all the fields that returns true for isVisibleByDefault().
     * @param fields The fields to test for visibility, not modified
     * @return fields that are visible by default
     */
    public static List getDefaultVisibleFields(List fields) {
        // Keeps the input order; every element must be a Field.
        List result = new ArrayList();
        for (Object o : fields) {
            Field f = (Field)o;
            if(f.isVisibleByDefault()) {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * Given a list of {@link Field}s, returns a {@link Set} of the codes belonging to all the supplied fields
     *
     * @param fieldsList list of {@link Field}s to get codes of
     * @return all the codes for the Fields in fieldsList.  Guaranteed not null
     */
    public static Set getFieldCodes(List fieldsList){
        // The result is a Set, so fields that share a code yield one entry; a null list gives an
        // empty set.
        Set codes = new HashSet();
        if(fieldsList == null){
            return codes;
        }

        for(Object field :  fieldsList ){
            codes.add(((Field)field).getCode());
        }
        return codes;
    }


    /**
     * Given a list of {@link Field}s, returns a list of all the corresponding names
     * @param fieldsList list of {@link Field}s to get names of
     * @return all the names for the Fields in fieldsList.  Guaranteed not null
     */
    public static List getFieldNames(List fieldsList){
        // Unlike getFieldCodes, this keeps order and duplicates.
        List names = new ArrayList();
        if(fieldsList == null){
            return names;
        }

        for(Object field :  fieldsList){
            names.add(((Field)field).getName());
        }
        return names;
    }
    
    /**
     * Given a list of {@link Field}s, returns the field name associated with the supplied fieldCode
     * @param fieldsList list of {@link Field}s to search.
     * @param fieldCode code to find name of
     * @return the associated name of the field with the supplied code, otherwise null
     */
    public static String getFieldName(List fieldsList, String fieldCode){
        if(fieldsList == null){
            return null;
        }

        // Returns the first match in list order. A null fieldCode matches nothing, but each field
        // checked must have a non-null code.
        for(Object f :  fieldsList){
            Field field = (Field)f;
            String code = field.getCode();
            if (code.equals(fieldCode)) {
                return field.getName();
            }
        }
        return null;
    }

    /**
     * Given a list of {@link Field}s, returns the field associated with the supplied fieldCode
     * @param fieldsList list of {@link Field}s to search.
     * @param fieldCode code to find field for
     * @return the associated field with the supplied code, otherwise null
     */
    public static Field getField(List fieldsList, String fieldCode) {
        if(fieldsList == null) {
            return null;
        }

        // Uses the same first-match rule as getFieldName.
        for(Object f :  fieldsList){
            Field field = (Field)f;
            if (field.getCode().equals(fieldCode)) {
                return field;
            }
        }
        return null;
    }

    public boolean conformsToConstraints(Object value) {
        Constraint[] constraints = getConstraints();
        // No constraints, or an empty array, accept any value. Otherwise every constraint must
        // hold, and the loop stops at the first one that fails.
        if(constraints != null) {
            for(Constraint c : constraints) {
                if(!c.isSatisfiedBy(value)) {
                    return false;
                }
            }
        }
        return true;
    }

}
