/*
 * Lists the value kinds a search field can hold and converts caller values to one built-in Java
 * class per kind. Each constant keeps its built-in class first, followed by the extra classes it
 * accepts. forJavaClass picks the first constant in values() order whose list accepts a class.
 * toBuiltInValue checks a value against the list, normalises it through the constant's override,
 * and checks that the result has the built-in class.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.utilities.IntegerDisplayedAsBytes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SearchFieldType {

    public static final SearchFieldType BOOLEAN = new SearchFieldType("boolean", Boolean.class);
    public static final SearchFieldType STRING = new SearchFieldType("string", String.class, java.net.URL.class, Author.class) {
        @Override
        protected final Object normaliseValue(Object o) {
            // URL and Author values become their upper-cased toString text, so values differing
            // only in letter case normalise to the same string.
            return o.toString().toUpperCase();
        }
    };
    public static final SearchFieldType INTEGER = new SearchFieldType("integer", Integer.class, IntegerDisplayedAsBytes.class) {
        @Override
        protected final Object normaliseValue(Object o) {
            return ((Number)o).intValue();
        }
    };
    public static final SearchFieldType LONG = new SearchFieldType("long", Long.class);
    public static final SearchFieldType DATE = new SearchFieldType("date", java.sql.Date.class, java.util.Date.class) {
        @Override
        protected Object normaliseValue(Object o) {
            // A java.util.Date becomes a java.sql.Date with the same millisecond time, and a
            // java.sql.Date is returned as is.
            return (o instanceof java.sql.Date) ? o : new java.sql.Date(((java.util.Date)o).getTime());
        }


    };
    public static final SearchFieldType DOUBLE = new SearchFieldType("double", Double.class, Percentage.class) {
        @Override
        protected final Object normaliseValue(Object o) {
            return ((Number)o).doubleValue();
        }
    };
    public static final SearchFieldType FLOAT = new SearchFieldType("float", Float.class);

    private final List<Class> supportedClasses;   // one class is always the built-in class; the rest are the 'other' classes we understand
    private final Class valueClass;
    private final String typeName;
    private final String valueFieldName;

    private SearchFieldType(String typeName, Class valueClass, Class... supportedClasses) {
        this.typeName = typeName;
        // For example, INTEGER gets the name integer_search_field_value.
        this.valueFieldName = this.typeName+"_search_field_value";
        this.valueClass = valueClass;
        this.supportedClasses = new ArrayList<Class>();
        this.supportedClasses.add(valueClass);
        this.supportedClasses.addAll(Arrays.asList(supportedClasses));
    }

    static SearchFieldType[] values() {
        return new SearchFieldType[] {BOOLEAN, STRING, INTEGER, LONG, DATE, DOUBLE, FLOAT};
    }

    final String getSearchFieldValueName() {
        return valueFieldName;
    }

    /**
     * Throws IllegalArgumentException when no accepted class fits the value. For example, an
     * Author given to STRING passes the check and comes back as its upper-cased text.
     */
    final Object toBuiltInValue(Object value) {
        boolean classOK = false;
        for(Class clazz : supportedClasses) {
            if(clazz.isAssignableFrom(value.getClass())) {
                classOK = true;
            }
        }
        if(!classOK) {
            throw new IllegalArgumentException("Type "+value.getClass()+" (value "+value+") not supported by "+this);
        }
        Object normalised = normaliseValue(value);
        // Guards the overrides: a normaliseValue result of the wrong class fails here with
        // IllegalStateException.
        if(!valueClass.isAssignableFrom(normalised.getClass())) {
            throw new IllegalStateException(this+"._normaliseValueToJavaBuiltInType() returned unexpected value type: "+normalised.getClass()+ " ["+normalised+"]");
        }
        return normalised;
    }

    protected Object normaliseValue(Object value) {
        return value;
    }

    /**
     * Matching uses assignability, so subclasses of an accepted class also match. The first hit in
     * values() order wins, and null means no kind fits.
     */
    static SearchFieldType forJavaClass(Class valueClass) {
        for(SearchFieldType type : values()) {
            for(Class clazz : type.supportedClasses) {
                if(clazz.isAssignableFrom(valueClass)) {
                    return type;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "SearchFieldType["+typeName+"]";
    }
}
