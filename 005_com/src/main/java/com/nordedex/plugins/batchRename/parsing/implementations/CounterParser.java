package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;
import com.nordedex.plugins.batchRename.parsing.ParsingUtils;

import java.util.Map;

import unnamed.Expression;

/**
 * This is an expression that simply outputs a counter as a string. The counter value is set
 * by calling {@link #setValue(int)}.
 *
 * Usage:
 * <code>{counter}</code>
 *
 * The counter can also be indexed - the indexing will be applied to the string form of the counter value.
 *
 * @see ConstantFunction
 */
public class CounterParser implements Expression<String> {

    private Map<String, Expression<?>> variables;
    private int value;

    public CounterParser(Map<String, Expression<?>> variables, int value) {
        this.variables = variables;
        this.value = value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A bare counter gives its number as text. With a '[' next, the index is applied to that text.
     */
    public String parse(TextCursor source) throws ParsingFailedException {
        if (source.peek() != '[') {
            return value + "";
        } else {
            int evaluate = (Integer)ParsingUtils.indexParser(variables).parse(source);
            // Indexes the decimal string, so it selects digits; for a negative value the '-' sign
            // is part of the string.
            return ParsingUtils.applyIndex(value + "", evaluate);
        }
    }
}
