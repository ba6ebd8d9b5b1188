/*
 * Divides two integer arguments given as strings and returns the quotient as text: a whole number
 * when the division is exact, otherwise the double result.
 */
package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingUtils;

import unnamed.Expression;
import unnamed.Function;

public class DivideFunction implements Function<String> {
    public String apply(String... ll) {
        int l = Integer.valueOf(ll[0]);
        int r = Integer.valueOf(ll[1]);

        double raw = (double)l / r;
        int i = l / r;

        // For 6/3, raw is 2.0 and i is 2, so the result is "2". For 7/2, raw is 3.5 and i is 3, so
        // the result is "3.5".
        if (i == raw) {
            return "" + i;
        } else {
            return "" + raw;
        }
    }

    public Expression<?>[] argumentParsers() {
        return new Expression<?>[] {ParsingUtils.integerParser, ParsingUtils.integerParser};
    }
}
