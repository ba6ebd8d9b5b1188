/*
 * Pairs a searchable field with the conditions it supports, and compares and hashes instances by
 * both parts.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Arrays;

/**
 * A field a database service can be searched on, with the conditions it supports on that field.
 */
public class QueryField {
    public final DocumentField field;
    public final Condition[] conditions;

    public QueryField(DocumentField field, Condition[] conditions) {
        this.field = field;
        // The array is kept as given, so later changes to the caller's array show here and alter
        // equals and hashCode.
        this.conditions = conditions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QueryField)) return false;
        QueryField that = (QueryField) o;
        // Conditions are compared element by element in order, so the same conditions listed in
        // another order are unequal.
        return field.equals(that.field) && Arrays.equals(conditions, that.conditions);
    }

    @Override
    public int hashCode() {
        return 31 * field.hashCode() + Arrays.hashCode(conditions);
    }

    @Override
    public String toString() {
        return field.getName() + " " + Arrays.toString(conditions);
    }
}
