/*
 * Adds two integer arguments given as strings. argumentParsers declares both as integers, so
 * callers can check the strings before apply runs.
 */
package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingUtils;

import unnamed.Expression;
import unnamed.Function;

public class AddFunction implements Function<Integer> {
    public Integer apply(String... arguments) {
        // Overflow wraps: 2147483647 + 1 gives -2147483648.
        return Integer.valueOf(arguments[0]) + Integer.valueOf(arguments[1]);
    }

    public Expression<?>[] argumentParsers() {
        return new Expression<?>[] {ParsingUtils.integerParser, ParsingUtils.integerParser};
    }
}
