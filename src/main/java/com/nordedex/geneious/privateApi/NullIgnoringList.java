package com.nordedex.geneious.privateApi;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList that silently drops nulls: adding null leaves the list unchanged, so callers can add optional
 * elements without checking them.
 */
public class NullIgnoringList<T> extends ArrayList<T> {
    public NullIgnoringList() {
    }

    /**
     * @param elements the initial elements; nulls among them are left out
     */
    @SafeVarargs
    public NullIgnoringList(T... elements) {
        for (T element : elements) {
            add(element);
        }
    }

    /**
     * @param elements the initial elements; nulls among them are left out
     */
    public NullIgnoringList(Collection<? extends T> elements) {
        addAll(elements);
    }

    @Override
    public boolean add(T element) {
        return element != null && super.add(element);
    }

    @Override
    public void add(int index, T element) {
        if (element != null) {
            super.add(index, element);
        }
    }

    @Override
    public T set(int index, T element) {
        if (element == null) {
            return remove(index);
        }
        return super.set(index, element);
    }

    @Override
    public boolean addAll(Collection<? extends T> elements) {
        boolean changed = false;
        for (T element : elements) {
            changed |= add(element);
        }
        return changed;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> elements) {
        boolean changed = false;
        for (T element : elements) {
            if (element != null) {
                super.add(index++, element);
                changed = true;
            }
        }
        return changed;
    }
}
