package com.nordedex.plugins.primerDesign.primer3io;

import java.util.Arrays;
import java.util.List;

public enum TypeMarker {
    LEFT("LEFT"), //the first primer that actually is on the left of the product
    RIGHT("RIGHT"), //the second primer that actually is on the right of the product
    /**
     * The insertion string differs from the constant name, and parsing matches on the string.
     */
    PROBE("INTERNAL"), //the internal probe
    PAIR("PAIR");

    private final String insertionString;

    TypeMarker(String insertionString) {
        this.insertionString = insertionString;
    }

    public String getInsertionString() {
        return insertionString;
    }

    /**
     * parse joins markers through toString to build its regex, so this must return the insertion
     * string.
     */
    @Override
    public String toString() {
        return getInsertionString();
    }

    public static final List<TypeMarker> LEFT_RIGHT = Arrays.asList(LEFT, RIGHT);
    public static final List<TypeMarker> LEFT_RIGHT_PROBE = Arrays.asList(LEFT, RIGHT, PROBE);
    public static final List<TypeMarker> LEFT_RIGHT_PAIR = Arrays.asList(LEFT, RIGHT, PAIR);
    /**
     * All markers in declaration order, PAIR included.
     */
    public static final List<TypeMarker> ALL = Arrays.asList(values());
}
