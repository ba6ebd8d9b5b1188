package com.nordedex.utilities;

/**
 * A simple resizable array of integers.
 *
 */
public class IntArray {
    /**
     * Only the first size entries are meaningful, and values may be longer.
     */
    public int[] values;
    private int capacity;
    public int size;


    public IntArray(int initialCapacity) {
        ensureCapacity(initialCapacity);
    }


    /**
     * Grows by adding minimumSize to the capacity: capacity 4 asked for 5 becomes 9.
     */
    public final void ensureCapacity(int minimumSize) {
        if (minimumSize > capacity) {
            capacity += minimumSize;
            int newValues[];
            newValues = new int[capacity];
            if (values != null) System.arraycopy(values, 0, newValues, 0, values.length);
            values = newValues;
        }
    }


    public final void add(int i) {
        size += 1;
        ensureCapacity(size);
        values[size - 1] = i;
    }


    public final int[] toArray() {
        int result[] = new int[size];
        System.arraycopy(values, 0, result, 0, size);
        return result;
    }}
