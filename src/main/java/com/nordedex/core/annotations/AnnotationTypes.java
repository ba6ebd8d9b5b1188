/*
 * Maps each supported annotation value type to a display name, a description and a Java class,
 * using three parallel arrays indexed alike, so an entry must be added at the same position in all
 * three.
 */
package com.nordedex.core.annotations;

import java.util.Date;
import java.util.List;

/**
 * The different types of annotation that can be created
 */
public class AnnotationTypes {

    private static String[] typeNames = new String[]{"Text", "True/False", "Integer", "Decimal", "Date", "Drop-down list"};

    private static String[] typeDescriptions = new String[]{
            "a sequence of characters and numbers",
            "true / false values",
            "... -2, -1, 0, 1, 2, ...",
            "<html>decimal up to 2<sup>1023</html>",
            "day, month and year",
            "create a predefined set of items for a drop-down list"
    };

    private static Class[] typeClasses = new Class[]{String.class, Boolean.class, Integer.class, Double.class, Date.class, List.class};

    public static String[] getTypeNames() {
        // Returns the internal array itself, so changes by a caller affect every later lookup.
        return typeNames;
    }

    public static Class getTypeClass(int typeIndex) {
        // An index outside 0–5 throws `ArrayIndexOutOfBoundsException`.
        return typeClasses[typeIndex];
    }

    public static String getTypeName(final Class typeClass) {
        for(int i=0; i<typeClasses.length; i++) {
            // Matches by class identity, so a subclass such as `ArrayList` gives "Unknown" rather
            // than the `List` entry.
            if(typeClasses[i]==typeClass)
                return typeNames[i];
        }
        return "Unknown";
    }

    public static String getTypeDescription(final Class typeClass) {
        for(int i=0; i<typeClasses.length; i++) {
            if(typeClasses[i]==typeClass)
                return typeDescriptions[i];
        }
        return "Unknown";
    }
}
