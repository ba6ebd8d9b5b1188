/*
 * Reads a variable name, matched against the keys of the variables map. That variable's expression
 * then parses whatever follows, such as a bracketed index, and its result is returned as a string.
 */
package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;
import com.nordedex.plugins.batchRename.parsing.ParsingUtils;
import com.nordedex.plugins.batchRename.parsing.SyntaxException;

import java.util.Map;

import unnamed.Expression;

/**
 * Parses the name of a variable from a keyword and evaluates it.
 */
public class KeywordVariableParser extends Parser<String> {

    private Map<String, Expression<?>> variables;

    public KeywordVariableParser(Map<String, Expression<?>> variables) {
        this.variables = variables;
    }

    public String parse(TextCursor source) throws ParsingFailedException {

        KeywordParser parser = new KeywordParser(variables.keySet());

        int pos = source.position();
        String varName;
        try {
            varName = parser.parse(source);
        } catch (ParsingFailedException e) {
            // Any keyword failure becomes a SyntaxException at the position where the name began,
            // and the inner message is dropped.
            throw new SyntaxException("Unrecognised keyword", pos);
        }
        Expression<?> var = variables.get(varName);

        // Whitespace between the name and its suffix is skipped, so the variable's expression sees
        // a following '[' directly.
        ParsingUtils.skipWhitespace(source);

        Object parse = var.parse(source);
        // Concatenation turns any result into text, and a null result into "null".
        return parse + "";
    }


}
