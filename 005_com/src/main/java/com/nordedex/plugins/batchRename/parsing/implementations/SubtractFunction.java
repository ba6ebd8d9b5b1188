/*
 * Subtracts the second integer argument from the first, both given as strings: "10" and "3" give
 * 7. argumentParsers declares both as integers.
 */
package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingUtils;

import unnamed.Expression;
import unnamed.Function;

public class SubtractFunction implements Function<Integer> {
    public Integer apply(String... arguments) {
        return Integer.valueOf(arguments[0]) - Integer.valueOf(arguments[1]);
    }

    public Expression<?>[] argumentParsers() {
        return new Expression<?>[] {ParsingUtils.integerParser, ParsingUtils.integerParser};
    }
}
