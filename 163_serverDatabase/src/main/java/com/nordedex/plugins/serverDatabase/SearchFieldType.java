package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.utilities.IntegerDisplayedAsBytes;

import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fixed set of search field value types. Each maps a main Java type, plus any extra accepted
 * types, to the column named "<typeName>_search_field_value".
 */
class SearchFieldType {
    public static final SearchFieldType BOOLEAN = new SearchFieldType("boolean", Boolean.class);
    public static final SearchFieldType STRING = new SearchFieldType("string", String.class, URL.class, Author.class) {
        @Override protected final Object convertValue(Object value) {
            // URLs and Authors are stored as their upper-cased toString text, just like strings.
            return value.toString().toUpperCase();
        }
    };
    public static final SearchFieldType INTEGER = new SearchFieldType("integer", Integer.class, IntegerDisplayedAsBytes.class) {
        @Override protected final Object convertValue(Object value) {
            // IntegerDisplayedAsBytes is reduced to its plain int.
            return ((Number)value).intValue();
        }
    };
    public static final SearchFieldType LONG = new SearchFieldType("long", Long.class);
    public static final SearchFieldType DATE = new SearchFieldType("date", Date.class, java.util.Date.class) {
        @Override protected Object convertValue(Object value) {
            // A java.util.Date is converted to java.sql.Date using its millisecond time.
            return (value instanceof Date) ? value : new Date(((java.util.Date)value).getTime());
        }
    };
    public static final SearchFieldType DOUBLE = new SearchFieldType("double", Double.class, Percentage.class) {
        @Override protected final Object convertValue(Object value) {
            return ((Number)value).doubleValue();
        }
    };
    public static final SearchFieldType FLOAT = new SearchFieldType("float", Float.class);
    private final List<Class> supportedClasses;

    /**
     * Order matters to fromJavaType: the first type with a matching class wins.
     */
    static SearchFieldType[] getAll() {
        return new SearchFieldType[] { BOOLEAN, STRING, INTEGER, LONG, DATE, DOUBLE, FLOAT };
    }

    /**
     * Name of the search field value, eg. "string_search_field_value".
     * @return search field name, such as "string_search_field_value"
     */
    final String getValueFieldName() {
        return valueFieldName;
    }

    private final String typeName;
    private final String valueFieldName;
    private final Class javaType;

    private SearchFieldType(String typeName, Class mainJavaType, Class... additionalJavaTypes) {
        this.typeName = typeName;
        valueFieldName = typeName + "_search_field_value";
        this.javaType = mainJavaType;
        supportedClasses = new ArrayList<Class>();
        supportedClasses.add(javaType);
        supportedClasses.addAll(Arrays.asList(additionalJavaTypes));
    }

    /**
     * Takes a value of a type supported by this search field type and "normalises"
     * it into the corresponding "main" Java built-in type (per the constructor).
     *
     * @param val a value of a type supported by this search field
     * @return value, normalised into the main Java type
     */
    final Object normaliseValue(Object val) {
        // val must not be null, because getClass would throw. Subclasses of a supported class are
        // also accepted.
        boolean supported = false;
        for (Class c : supportedClasses) {
            if(c.isAssignableFrom(val.getClass())) {
                supported = true;
            }
        }
        if(!supported) {
            throw new IllegalArgumentException("Type " + val.getClass() + " (value " + val + ") not supported by " + this);
        }
        Object result = convertValue(val);

        // Guards the overrides: convertValue must return the main Java type.
        if(!this.javaType.isAssignableFrom(result.getClass())) {
            throw new IllegalStateException(this + "._normaliseValueToJavaBuiltInType() returned unexpected " +
                    "value type: " + result.getClass() + " [" + result + "]");
        }
        return result;
    }

    /**
     * Returns the value unchanged. This is enough only for types whose sole supported class is the
     * main type, such as BOOLEAN.
     */
    protected Object convertValue(Object value) {
        return value;
    }

    /**
     * Determines the SearchFieldType appropriate for the specified Java type.
     * @param javaType field type to be found
     * @return         SearchFieldType matching javaType, or null if none found
     */
    static SearchFieldType fromJavaType(Class javaType) {
        // Also matches subclasses of a supported class. Returns null when no type accepts
        // javaType.
        for(SearchFieldType t : getAll()) {
            for (Class c : t.supportedClasses) {
                if(c.isAssignableFrom(javaType)) {
                    return t;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "SearchFieldType[" + typeName + "]";
    }
}
