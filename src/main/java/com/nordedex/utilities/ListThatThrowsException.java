package com.nordedex.utilities;

import java.util.List;

/**
 * This interface is similar to a list but allows exceptions to be thrown during underlying iteration.
 * If you do not care about throwing exceptions you should use a standard List.
 */
public interface ListThatThrowsException<ElementType, ExceptionType extends Exception> {

    /**
     * @return the number of elements that this list contains
     */
    int size();

    /**
     * @param index the index of the element to retrieve
     * @return The element at the given index
     * @throws ExceptionType in the event that an exception occurs when trying to retrieve the element at index
     */
    ElementType get(int index) throws ExceptionType;


    /**
     * Adapts a plain List to this interface. get never throws ExceptionType itself, only what
     * List.get throws, such as IndexOutOfBoundsException. The list is held, not copied, so changes
     * to it show through.
     */
    public static class BackedByStandardList<ElementType, ExceptionType extends Exception> implements ListThatThrowsException<ElementType, ExceptionType> {
        private List<ElementType> items;

        public BackedByStandardList(List<ElementType> items) {
            this.items = items;
        }

        public int size() {
            return items.size();
        }

        public ElementType get(int index) throws ExceptionType {
            return items.get(index);
        }
    }
}
