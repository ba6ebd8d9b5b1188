/*
 * Immutable pairing of a field name with an untyped value.
 */
package com.nordedex.plugins.serverDatabase;

public final class FieldValue {
    public final String name;
    public final Object value;

    public FieldValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
