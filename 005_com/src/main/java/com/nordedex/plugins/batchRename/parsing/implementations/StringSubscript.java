package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.Expression;

public class StringSubscript extends Parser<String> {

    private String text;
    private Map<String, Expression<?>> variables;

    /**
     * @param text The text on which the unparsed characters will operate
     * @param variables the variables, {@link Expression}s keyed on their variable names, available in this context.
     */

    public StringSubscript(String text, Map<String, Expression<?>> variables) {
        this.text = text;
        this.variables = variables;
    }

    /**
     * Reads [n] or [m:n] with one-based inclusive positions. For "abcdef", [2] gives "b" and [2:4]
     * gives "bcd".
     */
    public String parse(TextCursor source) throws ParsingFailedException {

        // Make a special length field for 'length' parameter in the parser
        Map<String, Expression<?>> variables = new TreeMap<String, Expression<?>>(this.variables);
        // Added to a copy, so 'length' is visible only inside this subscript and the caller's map
        // is left unchanged. It replaces any variable already named 'length'; e.g. [2:length] runs
        // to the end of the text.
        variables.put("length", new FunctionCallParser<Integer>(variables, new ConstantFunction<Integer>(text.length())));

        // parses the bracketed arguments, separated by ':'
        DelimitedListParser parser = new DelimitedListParser(variables, ':');

        //note the initial position
        int pos = source.position();
        //parses the cursor's contents for any delimited arguments within brackets
        List<String> arguments = parser.parse(source);

        if (arguments.size() == 1) {
            try {
                // Converts to a zero-based index, so [0] becomes charAt(-1) and is reported as out
                // of bounds.
                return text.charAt(Integer.valueOf(arguments.get(0)) - 1) + "";
            }
            catch (NumberFormatException nfe) {
                throw new SemanticsException("Expected array element to be a number, result was " + arguments.get(0), pos);
            }
            catch (StringIndexOutOfBoundsException sioobe) {
                throw new SemanticsException("Index " + arguments.get(0) + " was out of bounds in string " + text, pos);
            }
        }
        if (arguments.size() == 2) {
            try {
                // The start moves to zero-based, while the end is used as-is because substring's
                // end is exclusive. [3:2] gives an empty string, but [4:2] is out of bounds.
                return text.substring(Integer.valueOf(arguments.get(0)) - 1, Integer.valueOf(arguments.get(1)));
            }
            catch (NumberFormatException nfe) {
                throw new SemanticsException("Expected array elements to be numbers, results were " + arguments, pos);
            }
            catch (StringIndexOutOfBoundsException sioobe) {
                throw new SemanticsException("Inclusive range " + arguments + " was out of bounds in string " + text, pos);
            }
        }
        else {
            throw new SemanticsException("Array of integers of size 1 or 2 expected, got array of length " + arguments.size(), pos);
        }


    }
}
