package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;

import java.util.Map;

import unnamed.Expression;

/**
 * Class for parsing any square braces that subscript a string
 *
 *
 * Slices strings according to one-indexed positions:<br>
 * available syntax:<br>
 * <code>
 * [n] - get the character at position n (the left-most character is 1)<br>
 * [m:n] - get the characters from position m to position n inclusive
 * </code>
 */
public class SubscriptParser extends Parser<String> {

    private Map<String, Expression<?>> variables;
    private String text;

    /**
     * @param text The text on which the unparsed characters will operate
     * @param variables the variables, {@link Expression}s keyed on their variable names, available in this context.
     */
    public SubscriptParser(String text, Map<String, Expression<?>> variables) throws DocumentOperationException {

        this.variables = variables;
        this.text = text;
    }

    /**
     * @param source source a cursor containing the text to parse
     * @return the text if there are no subscripts to parse in it, else the result of any operations on the text specified with subscripts [a:b] or just [a]
     */
    public String parse(TextCursor source) throws ParsingFailedException {

        // With no '[' next, the text is returned whole and nothing is read from the cursor.
        if (source.peek() != '[') {
            return text;
        }
        else {
            // The bracketed arguments and the slicing are handled by StringSubscript.
            StringSubscript parser = new StringSubscript(text, variables);
            return parser.parse(source);
        }
    }
}
