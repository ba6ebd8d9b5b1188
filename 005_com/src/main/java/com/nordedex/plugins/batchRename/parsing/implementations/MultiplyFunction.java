/*
 * Multiplies two integer arguments given as strings. The product wraps on overflow, and
 * argumentParsers declares both arguments as integers so callers can check them first.
 */
package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingUtils;

import unnamed.Expression;
import unnamed.Function;

public class MultiplyFunction implements Function<Integer> {
    public Integer apply(String... arguments) {
        return Integer.valueOf(arguments[0]) *Integer.valueOf(arguments[1]);
    }

    public Expression<?>[] argumentParsers() {
        return new Expression<?>[] {ParsingUtils.integerParser, ParsingUtils.integerParser};
    }
}
