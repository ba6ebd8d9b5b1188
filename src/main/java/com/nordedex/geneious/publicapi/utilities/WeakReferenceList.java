package com.nordedex.geneious.publicapi.utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list that refers to its elements only weakly, so that being in the list does not keep an element from
 * being garbage collected. Collected elements drop out of the list. The list is thread safe.
 */
public class WeakReferenceList<T> implements Iterable<T> {
    private final List<WeakReference<T>> references = new ArrayList<WeakReference<T>>();

    public WeakReferenceList() {
    }

    /**
     * @param toCopy a list whose current elements this list starts with
     */
    public WeakReferenceList(WeakReferenceList<? extends T> toCopy) {
        for (T element : toCopy.toList()) {
            add(element);
        }
    }

    /**
     * @param element the element to add, referred to weakly
     */
    public synchronized void add(T element) {
        references.add(new WeakReference<T>(element));
    }

    /**
     * Removes every occurrence of the element (by identity) and any elements that have been collected.
     * @param element the element to remove
     */
    public synchronized void remove(T element) {
        for (Iterator<WeakReference<T>> iterator = references.iterator(); iterator.hasNext();) {
            T referent = iterator.next().get();
            if (referent == null || referent == element) {
                iterator.remove();
            }
        }
    }

    /**
     * @return a new list holding the elements not yet collected, in the order they were added
     */
    public synchronized List<T> toList() {
        List<T> list = new ArrayList<T>(references.size());
        for (Iterator<WeakReference<T>> iterator = references.iterator(); iterator.hasNext();) {
            T referent = iterator.next().get();
            if (referent == null) {
                iterator.remove();
            } else {
                list.add(referent);
            }
        }
        return list;
    }

    /**
     * Iterates over a copy of the elements, so the list may be changed while iterating.
     */
    public Iterator<T> iterator() {
        return toList().iterator();
    }
}
