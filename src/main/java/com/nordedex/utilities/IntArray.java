package com.nordedex.utilities;

/**
 * A simple resizable array of integers.
 *
 */
public class IntArray {
    /**
     * Only the first length entries are meaningful, and array may be longer.
     */
    public int[] array;
    private int capacity;
    public int length;


    public IntArray(int initialCapacity) {
        ensureCapacity(initialCapacity);
    }


    /**
     * Grows by adding minimumSize to the capacity: capacity 4 asked for 5 becomes 9.
     */
    public final void ensureCapacity(int minimumSize) {
        if (minimumSize > capacity) {
            capacity += minimumSize;
            int newArray[];
            newArray = new int[capacity];
            if (array != null) System.arraycopy(array, 0, newArray, 0, array.length);
            array = newArray;
        }
    }


    public final void add(int i) {
        length += 1;
        ensureCapacity(length);
        array[length - 1] = i;
    }


    public final int[] toArray() {
        int result[] = new int[length];
        System.arraycopy(array, 0, result, 0, length);
        return result;
    }}
