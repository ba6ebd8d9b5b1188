package com.nordedex.utilities;

/**
 * A growable list of ints kept unboxed, on an {@link IntArray}.
 */
public class ArrayListInteger extends IntArray {
    public ArrayListInteger() {
        super(16);
    }

    public void addInt(int value) {
        add(value);
    }

    /**
     * @param index from 0 to size() - 1
     */
    public int getInt(int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("Index " + index + " size " + length);
        }
        return array[index];
    }

    public int size() {
        return length;
    }

    /**
     * @return a new array holding the elements
     */
    public int[] toIntArray() {
        return toArray();
    }
}
