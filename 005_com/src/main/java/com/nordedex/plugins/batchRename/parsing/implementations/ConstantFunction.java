/*
 * Ignores any arguments and returns the stored value, which setValue can replace between calls. It
 * declares no argument parsers, so callers pass none.
 */
package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingUtils;

import unnamed.Expression;
import unnamed.Function;

public class ConstantFunction<E> implements Function<E> {

    private E value;

    public ConstantFunction(E value) {
        this.value = value;
    }
    public void setValue(E value) {
        this.value = value;
    }

    public E apply(String... ll) {
        return value;
    }

    public Expression<?>[] argumentParsers() {
        return ParsingUtils.noArguments;
    }
}
