package com.nordedex.utilities;

/**
 * A class for displaying an integer value as bytes.
 * <p/>
 * This class also implies that values returned from getValue() are unsigned (i.e. Integer.MIN_VALUE corresponds to 2^31, etc.)
 */
public class IntegerDisplayedAsBytes extends ExtendableInteger {
    public IntegerDisplayedAsBytes(int value) {
        super(value);
    }

    public IntegerDisplayedAsBytes() {
    }

    @Override
    public String toString() {
        // Negative values are read as unsigned by adding 2^32, then rounded to the nearest KB. For
        // example, 1536 gives 2 KB and -1 gives 4,194,304 KB.
        long value = super.value;
        if(value < 0) {
            value = value + 0x100000000l; //2^32
        }
        value = (value+512)/1024;
        return String.format("%,d KB", value);
    }
}
