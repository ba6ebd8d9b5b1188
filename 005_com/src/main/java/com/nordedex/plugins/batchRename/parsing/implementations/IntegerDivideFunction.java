/*
 * Divides two integer arguments with Java integer division, which truncates toward zero: 7/2 gives
 * 3 and -7/2 gives -3.
 */
package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingUtils;

import unnamed.Expression;
import unnamed.Function;

public class IntegerDivideFunction implements Function<Integer> {
    public Integer apply(String... arguments) {
        // A zero divisor throws ArithmeticException.
        return Integer.valueOf(arguments[0]) / Integer.valueOf(arguments[1]);
    }

    public Expression<?>[] argumentParsers() {
        return new Expression<?>[] {ParsingUtils.integerParser, ParsingUtils.integerParser};
    }
}
