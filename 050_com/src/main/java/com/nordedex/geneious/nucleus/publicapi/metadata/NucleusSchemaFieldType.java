/*
 * Maps a document note field's Java value class to a schema field kind, and pairs each kind with
 * the matching value-type constants for top-level and nested schema-field creation requests.
 * Callers get a constant from fromNoteTypeField, then read whichever of the two public fields fits
 * the request they build.
 */
package com.nordedex.geneious.nucleus.publicapi.metadata;

import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.nucleus.rest.model.CreateNestedSchemaField;
import com.nordedex.nucleus.rest.model.CreateSchemaField;

import java.util.Date;

enum NucleusSchemaFieldType {
    /**
     * ENUM sends the same STRING value types as STRING, and fromNoteTypeField never returns it, so
     * code must pick it directly.
     */
    ENUM(CreateSchemaField.ValueTypeEnum.STRING, CreateNestedSchemaField.ValueTypeEnum.STRING),
    STRING(CreateSchemaField.ValueTypeEnum.STRING, CreateNestedSchemaField.ValueTypeEnum.STRING),
    DECIMAL(CreateSchemaField.ValueTypeEnum.DECIMAL, CreateNestedSchemaField.ValueTypeEnum.DECIMAL),
    INTEGER(CreateSchemaField.ValueTypeEnum.INTEGER, CreateNestedSchemaField.ValueTypeEnum.INTEGER),
    BOOLEAN(CreateSchemaField.ValueTypeEnum.BOOLEAN, CreateNestedSchemaField.ValueTypeEnum.BOOLEAN),
    TIMESTAMP(CreateSchemaField.ValueTypeEnum.TIMESTAMP, CreateNestedSchemaField.ValueTypeEnum.TIMESTAMP);

    public final CreateSchemaField.ValueTypeEnum createValueType;
    public final CreateNestedSchemaField.ValueTypeEnum createNestedValueType;

    NucleusSchemaFieldType(CreateSchemaField.ValueTypeEnum createValueType, CreateNestedSchemaField.ValueTypeEnum createNestedValueType) {
        this.createValueType = createValueType;
        this.createNestedValueType = createNestedValueType;
    }


    public static NucleusSchemaFieldType fromNoteTypeField(DocumentNoteField documentNoteField) {
        Class<?> valueType = documentNoteField.getValueType();
        // Classes are matched by exact equality, so a subclass such as java.sql.Timestamp does not
        // match Date and falls through to the exception.
        if(valueType.equals(String.class)) {
            return STRING;
        } else if(valueType.equals(Double.class)) {
            return DECIMAL;
        } else if(valueType.equals(Integer.class)) {
            return INTEGER;
        } else if(valueType.equals(Boolean.class)) {
            return BOOLEAN;
        } else if(valueType.equals(Date.class)) {
            return TIMESTAMP;
        } else {
            // Any other class, for example Long or Float, throws an unchecked exception instead of
            // returning null.
            throw new RuntimeException("Unsupported value type: " + valueType);
        }
    }
}
