/*
 * Maps each supported field type to its value type in the two schema-creation models, flat and
 * nested. Each constant carries both values, so a caller picks the one for the model it is
 * building. ENUM has no value type of its own in either model and is sent as STRING. An ENUM field
 * and a STRING field therefore produce the same value type.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.nucleus.rest.model.CreateNestedSchemaField;
import com.nordedex.nucleus.rest.model.CreateSchemaField;

/**
 * This enum specifies the Nucleus schema field types supported by this plugin.
 */
@SuppressWarnings("EnumSwitchStatementWhichMissesCases")
enum NucleusSchemaFieldType {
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
}
