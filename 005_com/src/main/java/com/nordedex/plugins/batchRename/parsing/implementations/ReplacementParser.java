package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;
import com.nordedex.plugins.batchRename.parsing.ParsingUtils;

import java.util.Map;

import unnamed.Expression;

/**
 * This evaluates a keyword replacement. The keyword is output in braces and the parser records that it was
 * evaluated, along with the index given in square brackets, or -1 if there was none.
 */
public class ReplacementParser implements Expression<String> {

    private String name;
    private Map<String, Expression<?>> variables;
    private boolean evaluated;
    private int index;

    public ReplacementParser(String name, Map<String, Expression<?>> variables, boolean evaluated) {
        this.name = name;
        this.variables = variables;
        this.evaluated = evaluated;
    }

    public boolean isEvaluated() {
        return evaluated;
    }



    public void setEvaluated(boolean evaluated) {
        this.evaluated = evaluated;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the keyword in braces, e.g. "{x}" for name x, so the text is unchanged. Callers read
     * isEvaluated and getIndex afterwards.
     */
    public String parse(TextCursor source) throws ParsingFailedException {
        if (source.peek() != '[') {
            // -1 means no index was given. Before the first parse, getIndex returns 0.
            index = -1;
        } else {
            index = (Integer) ParsingUtils.indexParser(variables).parse(source);
        }
        evaluated = true;
        return "{" + name + "}";
    }
}
