/*
 * Subclasses the privateApi list of the same name without adding behaviour; each constructor
 * passes its arguments unchanged to the matching superclass constructor.
 */
package com.nordedex.geneious.common;

import java.util.Collection;

/**
 * The {@link com.nordedex.geneious.privateApi.NullIgnoringList} under the name some callers use.
 */
public class NullIgnoringList<T> extends com.nordedex.geneious.privateApi.NullIgnoringList<T> {
    public NullIgnoringList() {
    }

    @SafeVarargs
    public NullIgnoringList(T... elements) {
        super(elements);
    }

    public NullIgnoringList(Collection<? extends T> elements) {
        super(elements);
    }
}
